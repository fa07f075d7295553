package com.obnomex.app.htmlreader;

import android.view.View;

import com.obnomex.app.R;

/**
 * Uses INVISIBLE rather than GONE, so the info text keeps its layout space.
 */
final class HideInfoOp extends GalleryActivity.ViewOp {
    @Override
    public final void apply(View view) {
        View findViewById;
        if (view != null && (findViewById = view.findViewById(R.id.comp_htmlreader_image_info_text)) != null) {
            findViewById.setVisibility(View.INVISIBLE);
        }
    }
}
