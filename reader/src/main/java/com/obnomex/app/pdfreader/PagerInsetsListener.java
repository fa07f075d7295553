/*
 * Installed on the page pager. It hands every child page the same window insets and returns the
 * last child's result; a view that is not a group gets the insets back unchanged.
 */
package com.obnomex.app.pdfreader;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

final class PagerInsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            WindowInsets newinsets = insets;

            // Every child gets the original insets; the last child's result is returned
            for(int i = 0; i < group.getChildCount(); ++i) {
                newinsets = group.getChildAt(i).dispatchApplyWindowInsets(insets);
            }
            insets = newinsets;
        }

        return insets;
    }
}
