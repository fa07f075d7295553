/*
 * Abstract base for settings screens: each supplies a title, and every resume refreshes the
 * navigation fragment's back button when one exists.
 */
package com.obnomex.app.settings;

import com.obnomex.app.gui.BaseFragment;
import com.obnomex.app.gui.NavigationFragment;

public abstract class SettingsBaseFragment extends BaseFragment {

    public abstract String getTitle();

    @Override
    public void onResume(){
        super.onResume();
        NavigationFragment navFrag=getNavigationFragment();
        if (navFrag!=null){
            navFrag.updateBackButton();
        }
    }

}
