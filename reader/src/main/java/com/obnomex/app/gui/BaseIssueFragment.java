/*
 * Issue-list fragment base that returns its host as a MainActivity, and its parent fragment as a
 * NavigationFragment when the parent is one, otherwise null.
 */
package com.obnomex.app.gui;

import com.obnomex.app.MainActivity;
import com.obnomex.p4p.ui.P4PBaseMyIssuesFragment;

public class BaseIssueFragment extends P4PBaseMyIssuesFragment {
	
	public MainActivity getMainActivity() {
		return (MainActivity) getP4PBaseActivity();
	}

	public NavigationFragment getNavigationFragment() {
		if (getParentFragment() instanceof NavigationFragment)
			return (NavigationFragment) getParentFragment();
		return null;
	}
}
