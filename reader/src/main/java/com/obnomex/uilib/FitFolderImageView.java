package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The cover image of a library item (item_library's cover, bound by ItemLibraryBinding), where the
 * library's supplement items use a plain AppCompatImageView. Its one user reads nothing beyond
 * the ImageView it is.
 */
public class FitFolderImageView extends AppCompatImageView {

    public FitFolderImageView(Context context) {
        super(context);
    }

    public FitFolderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitFolderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
