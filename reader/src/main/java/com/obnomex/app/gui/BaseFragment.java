/*
 * Fragment base that returns its host as a BaseActivity, and its parent as a NavigationFragment
 * when the parent is one, otherwise null.
 */
package com.obnomex.app.gui;

import com.obnomex.p4p.core.P4PBaseFragment;

public class BaseFragment extends P4PBaseFragment {

	public BaseActivity getBaseActivity() {
		return (BaseActivity) getP4PBaseActivity();
	}

	public NavigationFragment getNavigationFragment() {
		if (getParentFragment() instanceof NavigationFragment)
			return (NavigationFragment) getParentFragment();
		return null;
	}
}
