/*
 * A TextView whose constructors each finish in setup, applying the MainActivity.NINA typeface.
 */
package com.talrivel.pointless.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talrivel.pointless.MainActivity;

public class NinaTextView extends TextView {

	public NinaTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	public NinaTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public NinaTextView(Context context) {
		super(context);
		setup(context);
	}

	private void setup(Context context) {
		// The initialisation call does not run in the layout editor's edit mode, though NINA is
		// still applied as it stands.
		if (!isInEditMode()) {
			MainActivity.initialiseFontsIfNeeded(context);
		}
		setTypeface(MainActivity.NINA);
	}
}
