/*
 * An EditText with the NINA typeface and 14dp opaque white text that forces its contents to upper
 * case as they change.
 */
package com.talrivel.pointless.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.talrivel.pointless.MainActivity;

public class CapitalisedCustomEditText extends EditText {

	public CapitalisedCustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	public CapitalisedCustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public CapitalisedCustomEditText(Context context) {
		super(context);
		setup(context);
	}

	private void setup(Context context) {
		if (!isInEditMode()) {
			MainActivity.initialiseFontsIfNeeded(context);
		}
		setTypeface(MainActivity.NINA);
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f);
		setTextColor(0xffffffff);
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int after) {
		// Reads the whole text, not just the changed range. The setText below re-enters this
		// method once, finds the text already upper case, and stops there; e.g. 'ab' becomes 'AB'
		// with the cursor at 2, the end.
		String newText = getText().toString();

		if (!newText.equals(newText.toUpperCase())) {
			setText(newText.toUpperCase());
			setSelection(newText.length());
		}
	}
}
