/*
 * Checks that ScrollPager, set as the touch listener of a horizontal scroll view holding four
 * equal pages, moves a scroll released between two pages to the nearer page edge, running the main
 * looper one frame at a time.
 */
package com.talrivel.pointless.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ScrollPagerTest {

	@Test
	public void releasingSnapsToTheNearestPage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HorizontalScrollView scroll = new HorizontalScrollView(activity);
		LinearLayout pages = new LinearLayout(activity);
		for (int i = 0; i < 4; i++)
			pages.addView(new View(activity), 400, 100);
		scroll.addView(pages);
		activity.setContentView(scroll, new LinearLayout.LayoutParams(400, 100));
		// Layout runs first, so the row has its width before scrollTo uses it.
		shadowOf(Looper.getMainLooper()).idle();
		scroll.setOnTouchListener(new ScrollPager(scroll, pages, activity));
		scroll.scrollTo(650, 0);
		// 650 is 250 past the edge at 400 and 150 short of 800, so the snap has to end at 800.
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 650, 50, 0));
		for (int frame = 0; frame < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); frame++) {  // the snap reposts itself each frame
			// Moving the clock 16 ms per task lets a time-driven animation advance, and the
			// 100-frame cap fails the test instead of looping forever if the snap never settles.
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(800, scroll.getScrollX());
	}
}
