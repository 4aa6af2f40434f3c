package com.calretec.smarthome.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A plain EditText (only the EditText members are used).
 */
public class PwdEditText extends EditText {

	public PwdEditText(Context context) {
		super(context);
	}

	public PwdEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
