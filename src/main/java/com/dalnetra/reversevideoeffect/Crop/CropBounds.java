/*
 * Models a crop rectangle inside an image rectangle, both in view pixels, and turns touch gestures
 * into moves or resizes of it. The constructor sizes the rectangle from the options and centres
 * it. On touch-down, hitTest records in dragFlags which edges or the interior were grabbed. Each
 * movement delta then goes to drag, which acts on those flags, and resetDrag clears them so the
 * next gesture starts fresh. Getters return the result as floats, integer rects, overlay tiles,
 * handle points, or a rect scaled back to bitmap pixels.
 */
package com.dalnetra.reversevideoeffect.Crop;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The bounds used to crop an image.
 * 
 */
public class CropBounds {
	private CropImageView.CropOptions options;
	private float left;
	private float top;
	private float width;
	private float height;
	private RectF imageRect;
	/**
	 * Bit set for the current gesture. 1 means nothing is grabbed, 2, 4, 8 and 16 add the left,
	 * right, top and bottom edges, and 32 on its own means the whole rect moves. hitTest only ORs
	 * bits in, so it relies on resetDrag having restored 1 after the previous gesture.
	 */
	private int dragFlags = 1;

	/**
	 * Creates new bounds centered in the given image rectangle.
	 */
	public CropBounds(RectF initialBounds, CropImageView.CropOptions options) {
		// The default is a square four fifths of the image's shorter side, e.g. 400 for a 500x800
		// image rect; fixed or max sizes replace it below.
		this.width = Math.min(initialBounds.width(), initialBounds.height())
				* 4 / 5;
		this.height = this.width;

		if (options.fixedWidth != 0 && options.fixedHeight != 0) {
			this.width = options.fixedWidth;
			this.height = options.fixedHeight;

		} else {
			if (options.maxWidth != 0 && options.maxHeight != 0) {
				this.width = options.maxWidth;
				this.height = options.maxHeight;
			}

			// The aspect ratio is applied to whatever size was chosen above by shrinking the
			// shorter-ratio side, e.g. 16:9 on a 400 square gives height 400 * 9 / 16 = 225.
			if (options.aspectX != 0 && options.aspectY != 0) {
				if (options.aspectX > options.aspectY) {
					this.height = this.width * options.aspectY / options.aspectX;
				} else {
					this.width = this.height * options.aspectX / options.aspectY;
				}
			}
		}

		// Centres the rect in the image rect. Nothing clamps here, so fixed or max sizes larger
		// than the image put edges outside it.
		this.left = initialBounds.left + (initialBounds.width() - this.width)
				/ 2;
		this.top = initialBounds.top + (initialBounds.height() - this.height)
				/ 2;

		this.imageRect = initialBounds;
		this.options = options;
	}

	/**
	 * Gets the left edge of the crop bounds.
	 */
	public float getLeft() {
		return this.left;
	}

	/**
	 * Gets the right edge of the crop bounds.
	 */
	public float getRight() {
		return this.left + this.width;
	}

	/**
	 * Gets the top edge of the crop bounds.
	 */
	public float getTop() {
		return this.top;
	}

	/**
	 * Gets the bottom edge of the crop bounds.
	 */
	public float getBottom() {
		return this.top + this.height;
	}

	/**
	 * Gets the width of the crop bounds.
	 */
	public float getWidth() {
		return this.width;
	}

	/**
	 * Gets the height of the crop bounds.
	 */
	public float getHeight() {
		return this.height;
	}

	/**
	 * Gets the crop bounds as a rectangle.
	 */
	public Rect getRectInt() {
		return new Rect((int) getLeft(), (int) getTop(), (int) getRight(),
				(int) getBottom());
	}

	public RectF getRectF() {
		return new RectF(getLeft(), getTop(), getRight(), getBottom());
	}

	/**
	 * Gets the crop bounds as a rectangle scaled from the given value.
	 */
	public Rect getScaledRect(float scale) {
		// Removes the image rect's offset and divides by the display scale, e.g. scale 0.5 with
		// the crop 20 px right of the image's left edge gives l = 40. Right and bottom are built
		// as l + w and t + h, so size and position are each truncated separately.
		int w = (int) (getWidth() / scale);
		int h = (int) (getHeight() / scale);
		int l = (int) ((getLeft() - imageRect.left) / scale);
		int t = (int) ((getTop() - imageRect.top) / scale);

		return new Rect(l, t, w + l, h + t);
	}

	/**
	 * Gets four rectangles representing the outside area of the crop imageView.
	 */
	public RectF[] getOverlayRects() {
		RectF[] rects = new RectF[4];
		Rect crop = getRectInt();

		// The top and bottom bands span the full image width, while the side pieces cover only the
		// crop's vertical span, so the four tiles never overlap.
		rects[0] = new RectF(imageRect.left, imageRect.top, imageRect.right,
				crop.top);
		rects[1] = new RectF(imageRect.left, crop.top, crop.left, crop.bottom);
		rects[2] = new RectF(crop.right, crop.top, imageRect.right, crop.bottom);
		rects[3] = new RectF(imageRect.left, crop.bottom, imageRect.right,
				imageRect.bottom);

		return rects;
	}

	/**
	 * Gets the center points of the crop handles.
	 */
	public Point[] getHandlePoints() {
		Point[] points = new Point[4];
		Rect crop = getRectInt();

		// The order is left, top, right, bottom edge midpoints; CropImageView pairs each index
		// with its own handle drawable.
		points[0] = new Point(crop.left, crop.centerY());
		points[1] = new Point(crop.centerX(), crop.top);
		points[2] = new Point(crop.right, crop.centerY());
		points[3] = new Point(crop.centerX(), crop.bottom);

		return points;
	}

	/**
	 * Returns the region an edge may be dragged within: the image rect, narrowed when a max size
	 * is set so the opposite edge stays within maxWidth or maxHeight. E.g. right = 300 and
	 * maxWidth = 200 stop the left edge at 100.
	 */
	private RectF getLimitRect() {
		RectF limit = new RectF(imageRect);

		if (options.maxWidth != 0) {
			limit.left = Math.max(getRight() - options.maxWidth, imageRect.left);
			limit.right = Math.min(getLeft() + options.maxWidth,
					imageRect.right);
		}

		if (options.maxHeight != 0) {
			limit.top = Math.max(getBottom() - options.maxHeight, imageRect.top);
			limit.bottom = Math.min(getTop() + options.maxHeight,
					imageRect.bottom);
		}

		return limit;
	}

	/**
	 * Pushes the rect back inside the image after a move without resizing it. Left and top are
	 * checked before right and bottom, so a rect larger than the image ends up aligned to the
	 * right or bottom edge.
	 */
	private void clampToBounds() {
		left = getLeft() < imageRect.left ? imageRect.left : getLeft();
		left = getRight() >= imageRect.right ? imageRect.right - width
				: getLeft();
		top = getTop() < imageRect.top ? imageRect.top : getTop();
		top = getBottom() >= imageRect.bottom ? imageRect.bottom - height
				: getTop();
	}

	/**
	 * An edge is grabbed within 30 px of it, but only when the point also lies within 30 px of the
	 * rect's span on the other axis; near a corner two flags are set. With a fixed size, edges are
	 * never tested and only a move can start. Returns whether anything was grabbed.
	 */
	public boolean hitTest(float x, float y) {
		RectF cropRect = getRectF();

		if (options.fixedWidth == 0 && options.fixedHeight == 0) {
			boolean xFlag = x >= (cropRect.left - 30)
					&& x < (cropRect.right + 30);
			boolean yFlag = y >= (cropRect.top - 30)
					&& y < (cropRect.bottom + 30);

			if (Math.abs(cropRect.left - x) < 30 && yFlag) {
				dragFlags = dragFlags | 2;
			}

			if (Math.abs(cropRect.right - x) < 30 && yFlag) {
				dragFlags = dragFlags | 4;
			}

			if (Math.abs(cropRect.top - y) < 30 && xFlag) {
				dragFlags = dragFlags | 8;
			}

			if (Math.abs(cropRect.bottom - y) < 30 && xFlag) {
				dragFlags = dragFlags | 16;
			}
		}

		if (dragFlags == 1 && cropRect.contains((int) x, (int) y)) {
			dragFlags = 32;
		}

		return dragFlags != 1;
	}

	public boolean resetDrag() {

		dragFlags = 1;

		return true;
	}

	/**
	 * Moves the rect when flag 32 is set and resizes it otherwise. Returns false when nothing is
	 * grabbed, or when a resize is asked of a fixed size.
	 */
	public boolean drag(float dx, float dy) {
		if (dragFlags == 1) {
			return false;
		}

		if (dragFlags == 32) {
			left += dx;
			top += dy;
			clampToBounds();

			return true;
		}

		if (options.fixedWidth != 0 && options.fixedHeight != 0) {
			return false;
		}

		// With an aspect ratio, a resize needs both the right and bottom flags, i.e. the
		// bottom-right corner, and scales both sides by one factor with left and top kept in
		// place. The factor is the smallest of the requested and limit-rect scales, but never
		// below the factor that keeps both sides at least 30 px; e.g. width 200 and dx 20 request
		// 1.1.
		if (options.aspectX != 0 && options.aspectY != 0) {
			if ((dragFlags & 4) == 0 || (dragFlags & 16) == 0) {
				return false;
			}

			float minScale = Math.max(30 / width, 30 / height);

			RectF lim = getLimitRect();
			float maxScaleX = (lim.right - getLeft()) / getWidth();
			float maxScaleY = (lim.bottom - getTop()) / getHeight();
			float scaleX = (getWidth() + dx) / getWidth();
			float scaleY = (getHeight() + dy) / getHeight();

			float scale = Math.min(Math.min(scaleX, maxScaleX),
					Math.min(scaleY, maxScaleY));

			width *= Math.max(scale, minScale);
			height *= Math.max(scale, minScale);

			return true;
		}

		// In a free resize, each grabbed edge moves by its delta, stops at the limit rect, and
		// stays at least 30 px from the opposite edge. The result is then written back into left,
		// top, width and height.
		RectF cropRect = getRectF();
		RectF lim = getLimitRect();

		if ((dragFlags & 2) != 0) {
			cropRect.left += dx;
			cropRect.left = cropRect.left < lim.left ? lim.left : cropRect.left;
			cropRect.left = cropRect.left > cropRect.right - 30 ? cropRect.right - 30
					: cropRect.left;
		}

		if ((dragFlags & 4) != 0) {
			cropRect.right += dx;
			cropRect.right = cropRect.right > lim.right ? lim.right
					: cropRect.right;
			cropRect.right = cropRect.right < cropRect.left + 30 ? cropRect.left + 30
					: cropRect.right;
		}

		if ((dragFlags & 8) != 0) {
			cropRect.top += dy;
			cropRect.top = cropRect.top < lim.top ? lim.top : cropRect.top;
			cropRect.top = cropRect.top > cropRect.bottom - 30 ? cropRect.bottom - 30
					: cropRect.top;
		}

		if ((dragFlags & 16) != 0) {
			cropRect.bottom += dy;
			cropRect.bottom = cropRect.bottom > lim.bottom ? lim.bottom
					: cropRect.bottom;
			cropRect.bottom = cropRect.bottom < cropRect.top + 30 ? cropRect.top + 30
					: cropRect.bottom;
		}

		left = cropRect.left;
		top = cropRect.top;
		width = cropRect.right - cropRect.left;
		height = cropRect.bottom - cropRect.top;

		return true;
	}
}
