package com.obnomex.app.htmlreader;

import android.view.View;

import com.obnomex.app.R;

/**
 * Shows a page's info text. Null views and pages without that text are skipped.
 */
final class ShowInfoOp extends GalleryActivity.ViewOp {
    @Override
    public final void apply(View view) {
        View findViewById;
        if (view != null && (findViewById = view.findViewById(R.id.comp_htmlreader_image_info_text)) != null) {
            findViewById.setVisibility(View.VISIBLE);
        }
    }
}
