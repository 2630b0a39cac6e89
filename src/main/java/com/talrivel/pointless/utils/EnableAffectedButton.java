/*
 * A NinaButton whose disabled state is drawn greyed and half transparent; each constructor
 * reapplies its current enabled flag so the look matches it from the start.
 */
package com.talrivel.pointless.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

public class EnableAffectedButton extends NinaButton {

	public EnableAffectedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setEnabled(isEnabled());
	}

	public EnableAffectedButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		setEnabled(isEnabled());
	}

	public EnableAffectedButton(Context context) {
		super(context);

		setEnabled(isEnabled());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		if (!enabled) {
			// Multiplying by 0xff888888 scales each colour channel by 136/255, about 0.53.
			getBackground().setColorFilter(0xff888888, PorterDuff.Mode.MULTIPLY);
			setAlpha(0.5f);
		} else {
			getBackground().setColorFilter(null);
			setAlpha(1.0f);
		}

		invalidate();
	}
}
