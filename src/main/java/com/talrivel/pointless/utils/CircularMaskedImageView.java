/*
 * Shows the image clipped to a circle: each draw rebuilds a path around the view's centre and
 * clips the canvas to it before ImageView draws.
 */
package com.talrivel.pointless.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/* An ImageView that shows its image inside a circle filling the view */
public class CircularMaskedImageView extends ImageView
{
	private Path circle = new Path();

	public CircularMaskedImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CircularMaskedImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CircularMaskedImageView(Context context)
	{
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		circle.reset();
		// The radius is half the shorter side, so a 200x120 view gets a circle of radius 60
		// centred at (100, 60).
		circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.clipPath(circle);
		super.onDraw(canvas);
	}
}
