/*
 * Passes a container's window insets on to each of its child views.
 */
package com.obnomex.app.htmlreader;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

final class InsetsPropagatorAlt implements View.OnApplyWindowInsetsListener {
    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            WindowInsets lastResult = windowInsets;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                // Every child gets the original insets, not its previous sibling's result; the
                // last child's result is returned, or the input when there are no children.
                lastResult = viewGroup.getChildAt(i).dispatchApplyWindowInsets(windowInsets);
            }
            return lastResult;
        }
        return windowInsets;
    }
}
