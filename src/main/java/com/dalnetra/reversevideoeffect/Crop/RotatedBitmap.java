/*
 * Pairs a bitmap with a rotation in degrees and reports the size and transform needed to draw it
 * rotated. Quarter turns swap the display width and height. After recycle, both sizes report 0.
 */
package com.dalnetra.reversevideoeffect.Crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatedBitmap {
	private Bitmap bitmap;
	private int rotation;

	public RotatedBitmap(Bitmap bitmap, int rotation) {
		this.bitmap = bitmap;
		this.rotation = rotation % 360;
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public Matrix getRotationMatrix() {
		Matrix m = new Matrix();
		if (bitmap != null && rotation != 0) {
			// Moves the bitmap centre to the origin, rotates, then shifts it to the middle of the
			// display area. E.g. a 200x100 bitmap at 90 degrees ends up filling a 100x200 area
			// from the origin.
			m.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
			m.postRotate(rotation);
			m.postTranslate((getDisplayWidth()) / 2,
					(getDisplayHeight()) / 2);
		}

		return m;
	}

	public boolean isRotatedQuarter() {
		// Returns true for 90 and 270, and also for negative quarter turns: -90 % 360 is -90,
		// giving -1 % 2 = -1.
		return (rotation / 90) % 2 != 0;
	}

	public int getDisplayHeight() {
		if (bitmap == null)
			return 0;
		return isRotatedQuarter() ? bitmap.getWidth() : bitmap.getHeight();
	}

	public int getDisplayWidth() {
		if (bitmap == null)
			return 0;
		return isRotatedQuarter() ? bitmap.getHeight() : bitmap.getWidth();
	}

	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
