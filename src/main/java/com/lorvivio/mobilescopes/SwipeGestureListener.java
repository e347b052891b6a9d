/*
 * Turns vertical flings into showing or hiding MainActivity's controls; the other gesture
 * callbacks do nothing. An upward fling toggles the controls according to the activity's
 * controlsHidden flag. A downward fling shows them and clears the flag.
 */
package com.lorvivio.mobilescopes;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureListener implements GestureDetector.OnGestureListener 
{
	private int minSwipeDistance = 100;
    private int maxSwipeDistance = 350;
    private int minSwipeVelocity = 5000;
    
    private MainActivity	activity	= null;

	public SwipeGestureListener(MainActivity parent)
	{
		activity = parent;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	{
		boolean ret = false;

        // Only vertical travel counts. For example, a fling from y=900 to y=700 at -6000 px/s
        // passes both thresholds (200 > 100, 6000 > 5000) and, since it moves up, toggles the
        // controls.
        float swipeLength = Math.abs(e1.getY() - e2.getY());

        // X swipe is ignored          
        if (Math.abs(velocityY) > minSwipeVelocity && swipeLength > minSwipeDistance) 
        {
        	// down to up
        	if (e1.getY() > e2.getY())
        	{
        		if(!activity.controlsHidden){
        			activity.hideControls();
        		}else{
        			activity.showControls();
        		}
        	}
        	// up to down
        	else
        	{
        		activity.showControls();
        		activity.controlsHidden = false;
        	}
        	
            ret = true;
        }
        
        return ret; 
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		// The detector returns this result for the down event; a caller that passes it back from
		// onTouchEvent needs true to keep receiving the later events that onFling is built from.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
}
