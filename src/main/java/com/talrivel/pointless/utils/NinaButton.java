/*
 * A Button whose three constructors each end in setup, which applies the MainActivity.NINA
 * typeface; EnableAffectedButton builds on it.
 */
package com.talrivel.pointless.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.talrivel.pointless.MainActivity;

public class NinaButton extends Button {

	public NinaButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	public NinaButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public NinaButton(Context context) {
		super(context);
		setup(context);
	}

	private void setup(Context context) {
		// Edit mode skips the initialisation call but still applies NINA as it stands.
		if (!isInEditMode()) {
			MainActivity.initialiseFontsIfNeeded(context);
		}
		setTypeface(MainActivity.NINA);
	}
}
