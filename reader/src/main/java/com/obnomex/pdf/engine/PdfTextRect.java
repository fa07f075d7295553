package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * One word of a page's text and where it stands on the page: its rect in page points (top-left
 * origin) on a page of pageWidth x pageHeight, and its offset in the page's text.
 */
public class PdfTextRect {

    public final String text;
    public final int offsetInPageText;
    public final float pageWidth;
    public final float pageHeight;
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public PdfTextRect(String text, int offsetInPageText, float pageWidth, float pageHeight,
                       float left, float top, float right, float bottom) {
        this.text = text;
        this.offsetInPageText = offsetInPageText;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * @return the offset in the page's text just after the word
     */
    public int endOffsetInPageText() {
        return offsetInPageText + text.length();
    }

    /**
     * Draws the part of the word from character relStart up to character relLength, both counted
     * from the word's start (characters taken as equally wide, cut at the word's end), on a page
     * drawn at pageX, pageY with size pageW x pageH.
     */
    public void drawRect(Canvas canvas, Paint paint, int relStart, int relLength,
                         float pageX, float pageY, float pageW, float pageH) {
        float charWidth = text.length() == 0 ? 0 : (right - left) / text.length();
        float l = left + relStart * charWidth;
        float r = Math.min(right, left + relLength * charWidth);
        float sx = pageW / pageWidth;
        float sy = pageH / pageHeight;
        canvas.drawRect(pageX + l * sx, pageY + top * sy, pageX + r * sx, pageY + bottom * sy, paint);
    }
}
