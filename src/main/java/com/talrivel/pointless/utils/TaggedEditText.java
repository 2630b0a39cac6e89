/*
 * An EditText that carries an extra int, set and read through setMyTag and getMyTag, kept apart
 * from the View tag; it is 0 until set.
 */
package com.talrivel.pointless.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class TaggedEditText extends EditText {
	private int myTag;

	public TaggedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TaggedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TaggedEditText(Context context) {
		super(context);
	}

	public int getMyTag() {
		return myTag;
	}

	public void setMyTag(int myTag) {
		this.myTag = myTag;
	}

}
