/*
 * Turns single-pointer MotionEvents into down, move and up callbacks, with each move carrying its
 * delta from the previous event. Any event with more than one pointer is refused and ends the
 * gesture. lastPoint is updated after every accepted event, so a move below 0.05 px on both axes
 * is skipped and its movement is not carried into the next delta.
 */
package com.dalnetra.reversevideoeffect.Crop;

import android.graphics.PointF;
import android.view.MotionEvent;

public class CropTouchHandler {
	private boolean touching = false;
	private PointF lastPoint = new PointF(0, 0);
	private Callback callback;
	
	public static interface Callback {
		public void onTouchMove(float sourceX, float sourceY, float dX, float dY);
		public void onTouchDown(float x, float y);
		public void onTouchUp(float x, float y);
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	public boolean handleTouch(MotionEvent event)
    {
	    // Clearing touching ignores later moves until a fresh ACTION_DOWN; no onTouchUp is sent in
	    // this case.
	    if (callback == null || event.getPointerCount() != 1)
	    {
	        touching = false;
	        return false;
	    }

	    boolean handled = true;
	    switch (event.getAction() & MotionEvent.ACTION_MASK)
	    {
	        case MotionEvent.ACTION_DOWN:
	            callback.onTouchDown(event.getX(), event.getY());
	            touching = true;
	            break;
	
	        case MotionEvent.ACTION_UP:
	            callback.onTouchUp(event.getX(), event.getY());
	            touching = false;
	            break;
	            
	        case MotionEvent.ACTION_MOVE:
	        	if (touching) {
	        		// The delta is measured from the last event, e.g. a move from (100,100) to
	        		// (103,98) reports dX 3 and dY -2.
	        		if (Math.abs(lastPoint.x - event.getX()) > 0.05f || Math.abs(lastPoint.y - event.getY()) > 0.05f)
	        			callback.onTouchMove(lastPoint.x, lastPoint.y, (event.getX() - lastPoint.x), (event.getY() - lastPoint.y));
	            }
	            break;
	
	        default:
	            break;
	    }
	
	    lastPoint.set(event.getX(), event.getY());
	    
	    return handled;
	}
}
