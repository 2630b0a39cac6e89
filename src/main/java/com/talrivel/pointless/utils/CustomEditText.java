/*
 * An EditText whose constructors each end in setup, which applies the MainActivity.NINA typeface
 * and opaque white (ARGB 0xffffffff) text.
 */
package com.talrivel.pointless.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.talrivel.pointless.MainActivity;

public class CustomEditText extends EditText {

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public CustomEditText(Context context) {
		super(context);
		setup(context);
	}

	private void setup(Context context) {
		// Edit mode skips the initialisation call but still applies whatever NINA holds.
		if (!isInEditMode()) {
			MainActivity.initialiseFontsIfNeeded(context);
		}
		setTypeface(MainActivity.NINA);
		setTextColor(0xffffffff);
	}
}
