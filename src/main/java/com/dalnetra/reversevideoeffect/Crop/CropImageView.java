/*
 * Shows a bitmap, optionally rotated, fitted and centred in the view, with a yellow crop
 * rectangle, dimmed surroundings and four edge handles drawn over it. setBitmap only stores the
 * image and marks layout as needed. The next onDraw computes the fit scale, the drawing matrix and
 * a fresh CropBounds from the view's current size. Touches pass through CropTouchHandler, which
 * calls back onTouchDown, onTouchMove and onTouchUp to hit-test, drag and release the bounds.
 * getCropRect maps the result back to pixels of the displayed bitmap.
 */
package com.dalnetra.reversevideoeffect.Crop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalnetra.reversevideoeffect.R;

/**
 * A crop image view.
 * 
 */
public class CropImageView extends View implements CropTouchHandler.Callback {

	/**
	 * Options for cropping.
	 * 
	 */
	public static class CropOptions {
		/**
		 * Sizes are given in bitmap pixels, and layoutImage copies them into view pixels before
		 * building CropBounds. Zero means unset, and fixed sizes take precedence over max sizes
		 * and the aspect ratio.
		 */
		public int aspectX = 0; // Crop Aspect ratio X:Y
		public int aspectY = 0;
		public int fixedWidth = 0; // Fixed width crop bounds size
		public int fixedHeight = 0;
		public int maxWidth = 0; // Maximum width crop bounds size
		public int maxHeight = 0;
	}

	private Bitmap sourceBitmap;
	private RotatedBitmap rotatedBitmap;
	private Matrix imageMatrix = new Matrix();
	/**
	 * Stays true from setting a bitmap until onDraw has laid it out; meanwhile cropBounds and
	 * scale still describe the previous layout or are unset.
	 */
	private boolean needsLayout = true;

	private float scale = 1;

	private Paint fillPaint;
	private Paint strokePaint;

	private CropOptions options;
	private CropBounds cropBounds;
	private CropTouchHandler touchHandler = new CropTouchHandler();

	/**
	 * Holds one drawable per handle point in getHandlePoints order, with left and right using the
	 * x drawable and top and bottom the y one. This field initializer runs after the View
	 * constructor, so getResources is available.
	 */
	private Drawable[] handles = {
			getResources().getDrawable(R.drawable.ic_crop_drag_x),
			getResources().getDrawable(R.drawable.ic_crop_drag_y),
			getResources().getDrawable(R.drawable.ic_crop_drag_x),
			getResources().getDrawable(R.drawable.ic_crop_drag_y) };

	public CropImageView(Context context) {
		super(context);
		initPaints();
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	private void initPaints() {
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(3);
		strokePaint.setColor(Color.YELLOW);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setARGB(125, 50, 50, 50);
		fillPaint.setStrokeWidth(1);
	}

	public void setBitmap(Bitmap bitmap, CropOptions options) {
		setBitmap(bitmap, 0, options);
	}

	/**
	 * The rotation in degrees goes to RotatedBitmap; the options object is kept by reference and
	 * read at the next layout.
	 */
	public void setBitmap(Bitmap bitmap, int rotation, CropOptions options) {
		this.options = options;
		sourceBitmap = bitmap;
		setRotatedBitmap(bitmap, rotation);
	}

	public Bitmap getCropBitmap() {
		return rotatedBitmap != null ? rotatedBitmap.getBitmap() : null;
	}

	public Rect getCropRect() {
		Rect rect = new Rect(0, 0, 0, 0);
		// Empty rect until the bitmap set last has been drawn. Otherwise the crop is in pixels of
		// the displayed, rotated bitmap.
		return rotatedBitmap != null && !needsLayout ? cropBounds.getScaledRect(scale) : rect;
	}

	private void setRotatedBitmap(Bitmap source, int rotation) {
		// The old wrapper's bitmap is recycled only if it differs from the bitmap just stored in
		// sourceBitmap, so setting the same bitmap again leaves it intact.
		if (rotatedBitmap != null && rotatedBitmap.getBitmap() != sourceBitmap) {
			rotatedBitmap.recycle();
		}
		rotatedBitmap = new RotatedBitmap(source, rotation);
		needsLayout = true;
		invalidate();
	}

	private void layoutImage(RotatedBitmap image) {
		// Uses a fit-inside scale: a 1000x500 image in a 500x500 view gets min(0.5, 1.0) = 0.5 and
		// is shown as 500x250 with offsetY 125. The matrix first rotates into display orientation,
		// then scales, then centres.
		scale = Math.min((float) getWidth() / image.getDisplayWidth(),
				(float) getHeight() / image.getDisplayHeight());

		float offsetX = (getWidth() - image.getDisplayWidth() * scale) / 2f;
		float offsetY = (getHeight() - image.getDisplayHeight() * scale) / 2f;

		imageMatrix.reset();
		imageMatrix.postConcat(image.getRotationMatrix());
		imageMatrix.postScale(scale, scale);
		imageMatrix.postTranslate(offsetX, offsetY);

		RectF imageRect = new RectF(offsetX, offsetY, image.getDisplayWidth()
				* scale + offsetX, image.getDisplayHeight() * scale + offsetY);

		// CropBounds works in view pixels, so the size limits are multiplied by scale and
		// truncated; the aspect ratio is unitless and is copied unchanged.
		CropOptions drawOptions = new CropOptions();
		drawOptions.aspectX = this.options.aspectX;
		drawOptions.aspectY = this.options.aspectY;
		drawOptions.fixedWidth = (int) (this.options.fixedWidth * scale);
		drawOptions.fixedHeight = (int) (this.options.fixedHeight * scale);
		drawOptions.maxWidth = (int) (this.options.maxWidth * scale);
		drawOptions.maxHeight = (int) (this.options.maxHeight * scale);

		cropBounds = new CropBounds(imageRect, drawOptions);

		// The callback is set only here, so before the first layout handleTouch rejects every
		// event.
		touchHandler.setCallback(this);
	}

	private void drawOverlay(Canvas canvas) {
		RectF[] rects = cropBounds.getOverlayRects();

		for (RectF rect : rects) {
			canvas.drawRect(rect, fillPaint);
		}
	}

	private void drawHandles(Canvas canvas) {
		int w = 10;

		Point[] points = cropBounds.getHandlePoints();

		for (int i = 0; i < points.length; i++) {
			// Each handle is drawn as a 20x20 square centred on its point.
			handles[i].setBounds(points[i].x - w, points[i].y - w, points[i].x + w, points[i].y + w);
			handles[i].draw(canvas);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();

		if (rotatedBitmap != null) {

			// Layout happens lazily at the first draw after a bitmap change, once the view has its
			// size. Drawing then goes bitmap, border, overlay and handles, so the handles sit on
			// top.
			if (needsLayout) {
				layoutImage(rotatedBitmap);
				needsLayout = false;
			}

			canvas.drawBitmap(rotatedBitmap.getBitmap(), imageMatrix,
					strokePaint);

			canvas.drawRect(cropBounds.getRectF(), strokePaint);
			drawOverlay(canvas);
			drawHandles(canvas);
		}
		canvas.restore();

		super.onDraw(canvas);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a bitmap, touches are consumed and ignored.
		return rotatedBitmap != null ? touchHandler.handleTouch(event) : true;
	}

	@Override
	public void onTouchMove(float sourceX, float sourceY, float dX, float dY) {
		cropBounds.drag(dX, dY);
		this.invalidate();
	}

	@Override
	public void onTouchDown(float x, float y) {
		cropBounds.hitTest(x, y);
	}

	@Override
	public void onTouchUp(float x, float y) {
		cropBounds.resetDrag();
	}
}
