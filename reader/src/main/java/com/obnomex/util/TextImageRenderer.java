package com.obnomex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.p4p.core.App;

/**
 * Renders a text into a bitmap through a layout, so the text's look (font, size, colours,
 * padding, background) comes from the layout. The layout's root is a TextView, or holds one.
 */
public class TextImageRenderer {

    protected final View mView;
    protected final TextView mTextView;
    protected int mWidth;

    protected TextImageRenderer(View view) {
        mView = view;
        mTextView = findTextView(view);
        if (mTextView == null)
            throw new IllegalArgumentException("layout holds no TextView");
    }

    public static Builder withLayout(int layoutRes) {
        return new Builder(layoutRes);
    }

    private static TextView findTextView(View v) {
        if (v instanceof TextView)
            return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                TextView tv = findTextView(vg.getChildAt(i));
                if (tv != null)
                    return tv;
            }
        }
        return null;
    }

    /**
     * The width of the bitmaps made from now on, in pixels; the height follows the text.
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    /**
     * @return the text laid out at the set width, or null for a null text or a width below 1
     */
    public Bitmap createBitmapWithText(String text) {
        if (text == null || mWidth < 1)
            return null;
        mTextView.setText(text);
        mView.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = Math.max(1, mView.getMeasuredHeight());
        mView.layout(0, 0, mWidth, height);
        Bitmap bmp = Bitmap.createBitmap(mWidth, height, Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(bmp));
        return bmp;
    }

    public static class Builder {
        protected final int mLayoutRes;

        protected Builder(int layoutRes) {
            mLayoutRes = layoutRes;
        }

        public TextImageRenderer create() {
            View v = LayoutInflater.from(App.get()).inflate(mLayoutRes, null, false);
            return new TextImageRenderer(v);
        }
    }
}
