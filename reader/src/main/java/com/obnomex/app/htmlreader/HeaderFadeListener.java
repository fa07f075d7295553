/*
 * Listener for a header fade: when showing, it sets the view VISIBLE as the fade starts so the
 * fade-in is seen; when hiding, it sets GONE once the fade ends, freeing its layout space.
 */
package com.obnomex.app.htmlreader;

import android.animation.Animator;
import android.view.View;

import androidx.annotation.NonNull;

final class HeaderFadeListener extends ArticleTopBarTransitions.NoOpAnimatorListener {
    final boolean visible;
    final View view;

    HeaderFadeListener(boolean visible, View view) {
        this.visible = visible;
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(@NonNull Animator animator) {
        if (!visible) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onAnimationStart(@NonNull Animator animator) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
