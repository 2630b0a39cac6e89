/*
 * A TextView whose constructors each finish in setup, applying the
 * MainActivity.HELVETICA_NEUE_BLACK typeface.
 */
package com.talrivel.pointless.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talrivel.pointless.MainActivity;

public class HelveticaNeueBlackTextView extends TextView {

	public HelveticaNeueBlackTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	public HelveticaNeueBlackTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public HelveticaNeueBlackTextView(Context context) {
		super(context);
		setup(context);
	}

	private void setup(Context context) {
		// Edit mode skips the initialisation call, yet the typeface field is still applied in
		// whatever state it is in then.
		if (!isInEditMode()) {
			MainActivity.initialiseFontsIfNeeded(context);
		}
		setTypeface(MainActivity.HELVETICA_NEUE_BLACK);
	}
}
