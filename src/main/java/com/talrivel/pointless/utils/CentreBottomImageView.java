package com.talrivel.pointless.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/* An ImageView that draws its image scaled to the view's width, centred, with its bottom on the view's bottom */
public class CentreBottomImageView extends ImageView
{
	public CentreBottomImageView(Context context)
	{
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Drawable d = getDrawable();
		// Without a positive intrinsic size there is no aspect ratio to scale by, and a zero width
		// would divide by zero. Plain ImageView drawing is used instead.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
		{
			super.onDraw(canvas);
			return;
		}
		int w = getWidth();
		// The aspect ratio is kept. A 200x100 image in a 360-wide view is drawn 180 high.
		int h = Math.round(d.getIntrinsicHeight() * w / (float) d.getIntrinsicWidth());
		// The top goes negative when the scaled image is taller than the view, so its top is cut
		// off.
		d.setBounds(0, getHeight() - h, w, getHeight());
		d.draw(canvas);
	}
}
