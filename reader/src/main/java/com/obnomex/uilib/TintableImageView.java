package com.obnomex.uilib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.obnomex.p4plib.R;

public class TintableImageView extends AppCompatImageView {

    /*
      Image view whose color filter follows a ColorStateList (tintColorStateList attribute)
      according to the current drawable state.
    */

    private ColorStateList tint;

    // Constructor
    public TintableImageView(Context context) {
        // Without attrs, tint stays null, so no color filter is ever set.
        super(context);

    }

    //Constructor
    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);

    }

    // Constructor
    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }


    private void init(Context context, AttributeSet attrs, int defStyle) {
        //Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.TintableImageView, defStyle, 0);

        tint = a.getColorStateList(
                R.styleable.TintableImageView_tintColorStateList);

        a.recycle();
    }

    // Apply correct color state to the image when state changes
    private void updateTintColor() {
        // Falls back to 0 (fully transparent) when no state in the list matches.
        setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists are applied, so a tint without state entries leaves the image
        // unfiltered.
        if (tint != null && tint.isStateful()) {
            updateTintColor();
        }
    }
}
