/*
 * A TextView whose three constructors each end in setup, which applies MainActivity.AKKURAT_LIGHT
 * as its typeface.
 */
package com.talrivel.pointless.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talrivel.pointless.MainActivity;

public class AkkuratLightTextView extends TextView {

	public AkkuratLightTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	public AkkuratLightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public AkkuratLightTextView(Context context) {
		super(context);
		setup(context);
	}

	private void setup(Context context) {
		// Runs even in the layout editor's edit mode, and always before the typeface field below
		// is read.
		MainActivity.initialiseFontsIfNeeded(context);
		setTypeface(MainActivity.AKKURAT_LIGHT);
	}
}
