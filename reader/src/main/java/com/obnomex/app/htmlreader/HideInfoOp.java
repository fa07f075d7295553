/*
 * Hides the image info text in one gallery pager child; a null view, or a view without that text,
 * is left alone.
 */
package com.obnomex.app.htmlreader;

import android.view.View;

import com.obnomex.app.R;

final class HideInfoOp extends GalleryActivity.ViewOp {
    @Override
    public final void apply(View view) {
        View infoText;
        if (view != null && (infoText = view.findViewById(R.id.comp_htmlreader_image_info_text)) != null) {
            infoText.setVisibility(View.INVISIBLE);
        }
    }
}
