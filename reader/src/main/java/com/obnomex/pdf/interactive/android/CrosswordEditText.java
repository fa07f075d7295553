package com.obnomex.pdf.interactive.android;

import android.content.Context;
import android.graphics.Color;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The input field CrosswordUIHelper lays over the edited cell. It shows nothing itself (no
 * background, text or cursor): the renderer draws the letters into the cells.
 */
public class CrosswordEditText extends AppCompatEditText {

	public CrosswordEditText(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(Color.TRANSPARENT);
		setCursorVisible(false);
	}
}
