/*
 * A TextView whose three constructors each end in setup, which applies MainActivity.AKKURAT as its
 * typeface.
 */
package com.talrivel.pointless.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talrivel.pointless.MainActivity;

public class AkkuratTextView extends TextView {

	public AkkuratTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	public AkkuratTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public AkkuratTextView(Context context) {
		super(context);
		setup(context);
	}

	private void setup(Context context) {
		// In edit mode (the layout editor) the initialisation is skipped, but the AKKURAT field is
		// still applied as it stands.
		if (!isInEditMode()) {
			MainActivity.initialiseFontsIfNeeded(context);
		}
		setTypeface(MainActivity.AKKURAT);
	}
}
