/*
 * A TypefaceSpan that draws and measures its text with a given Typeface and colour instead of
 * resolving a family name.
 */
package com.obnomex.app.gui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan
{

	private final int color;

	private final Typeface typeface;

	public CustomTypefaceSpan(String family, Typeface type, int color)
	{
		super(family);
		typeface = type;
		this.color = color;
	}

	/**
	 * Example: if the paint had a bold typeface and tf is plain, fake is BOLD, so fake bold is
	 * switched on. A null previous typeface counts as style 0, so nothing is faked.
	 */
	private static void applyCustomTypeFace(Paint paint, Typeface tf, int color)
	{
		int oldStyle;
		Typeface old = paint.getTypeface();
		if (old == null)
		{
			oldStyle = 0;
		}
		else
		{
			oldStyle = old.getStyle();
		}

		// fake the styles the previous typeface had but the new one lacks
		int fake = oldStyle & ~tf.getStyle();
		if ((fake & Typeface.BOLD) != 0)
			paint.setFakeBoldText(true);

		if ((fake & Typeface.ITALIC) != 0)
			paint.setTextSkewX(-0.25f);

		paint.setColor(color);
		paint.setTypeface(tf);
	}

	@Override
	public void updateDrawState(TextPaint ds)
	{
		applyCustomTypeFace(ds, typeface, color);
	}

	/**
	 * Applying the same typeface during measuring keeps text widths consistent with what
	 * updateDrawState draws.
	 */
	@Override
	public void updateMeasureState(TextPaint paint)
	{
		applyCustomTypeFace(paint, typeface, color);
	}

}
