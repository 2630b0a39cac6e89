/*
 * Makes a horizontal scroll view snap to whole pages. Acting as the touch listener, it stops any
 * running snap on every event. When the finger lifts or drags outside the touched view's starting
 * bounds, it picks the nearest page and starts a 500 ms overshooting scroll toward it. A runnable
 * advances the Scroller, applies its position and reposts itself on the scroll view until the
 * Scroller finishes.
 */
package com.talrivel.pointless.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

public class ScrollPager implements View.OnTouchListener
{
	private HorizontalScrollView mScrollView;
	private ViewGroup mContentView;
	private Scroller scroller;
	private Runnable task;
	private Rect rect;
	private Activity activity;
	
	public ScrollPager(HorizontalScrollView aScrollView, ViewGroup aContentView, Activity _activity)
	{
		activity = _activity;
	    mScrollView = aScrollView;
	    mContentView = aContentView;
	    scroller = new Scroller(mScrollView.getContext(), new OvershootInterpolator());
	    task = new Runnable()
	    {
          public void run()
          {
            scroller.computeScrollOffset();
            mScrollView.scrollTo(scroller.getCurrX(), 0);
            if (!scroller.isFinished()) mScrollView.post(this);
          }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // A new touch stops a snap in progress at once, so the finger takes over from it.
        scroller.forceFinished(true);
        mScrollView.removeCallbacks(task);
        // The bounds are stored in parent coordinates, while event coordinates are relative to v.
        // That is why v's left and top are added before the contains check.
        if (event.getAction() == MotionEvent.ACTION_DOWN) rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        boolean wentOut = event.getAction() == MotionEvent.ACTION_MOVE && rect != null &&
                          !rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY());
        if (event.getAction() == MotionEvent.ACTION_UP || wentOut)
        {
          int currX = mScrollView.getScrollX();
          int width = mScrollView.getWidth();
          int pl = mContentView.getPaddingLeft();
          int pr = mContentView.getWidth() - mContentView.getPaddingRight();
          int maxX = pr - width;
          // Rounds to the nearest page. For width 300, padding 0 and scrollX 420: (420 + 150) /
          // 300 = 1, so newX is 300.
          int currPage = ((currX + width / 2 - pl) / width);
          int newX = pl + currPage * width;
          // Clamps the target between the left padding and the last full page, then scrolls by the
          // difference; from the example, 300 - 420 = -120 over 500 ms.
          scroller.startScroll(currX, 0, Math.max(Math.min(maxX, newX), pl) - currX, 0, 500);
          currX = Math.max(Math.min(maxX, newX), pl);
          currPage = ((currX) / width);        
           
          //TODO Save current page in activity...
          
          mScrollView.post(task);
          // Consuming the event stops the scroll view from running its own fling against the snap.
          return true;
        }
        // Other events pass through, so the scroll view still follows the finger while dragging.
        return false;
    }
}
