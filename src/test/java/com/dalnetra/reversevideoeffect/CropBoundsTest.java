/*
 * Checks the crop box on a 200x100 image: touches outside miss, a dragged edge stops at a 30 px
 * width and at the image border, and a grab inside moves the whole box.
 */
package com.dalnetra.reversevideoeffect;

import android.graphics.RectF;

import com.dalnetra.reversevideoeffect.Crop.CropBounds;
import com.dalnetra.reversevideoeffect.Crop.CropImageView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CropBoundsTest extends AppTest {

    @Test
    public void edgesStopAtThirtyPixelsAndTheImageAndTheBoxStaysInside() {
        // A 200x100 image: the box is an 80 px square at (60, 10).
        CropBounds box = new CropBounds(new RectF(0, 0, 200, 100), new CropImageView.CropOptions());
        assertFalse(box.hitTest(5, 5));
        assertFalse(box.drag(10, 10));

        assertTrue(box.hitTest(140, 50));
        box.drag(-100, 0);
        // The right edge at 140, pulled 100 left, would pass the left edge at 60, so the width
        // stops at 30.
        assertEquals(30, box.getWidth(), 0.01);
        box.drag(500, 0);
        assertEquals(200, box.getRight(), 0.01);
        assertEquals(80, box.getHeight(), 0.01);
        box.resetDrag();

        // With the edge released, x 130 lies inside the 60..200 box, so the whole box moves,
        // stopping at 0, 0 with its width of 140.
        assertTrue(box.hitTest(130, 50));
        box.drag(-500, -500);
        assertEquals(0, box.getLeft(), 0.01);
        assertEquals(0, box.getTop(), 0.01);
        assertEquals(140, box.getWidth(), 0.01);
    }
}
