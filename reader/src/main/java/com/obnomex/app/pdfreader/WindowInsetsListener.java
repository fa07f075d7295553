/*
 * Hands the same, unconsumed insets to every child of a ViewGroup, so earlier children cannot use
 * them up for later ones. It returns the last child's result, or the input unchanged for a view
 * that is not a group or has no children.
 */
package com.obnomex.app.pdfreader;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

final class WindowInsetsListener implements View.OnApplyWindowInsetsListener
{
	@Override
	public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets)
	{
		if (view instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup)view;
			WindowInsets result = windowInsets;

			// every child gets the full insets
			for (int i = 0; i < vg.getChildCount(); ++i)
			{
				View child = vg.getChildAt(i);
				result = child.dispatchApplyWindowInsets(windowInsets);
			}

			return result;
		}

		return windowInsets;
	}
}
