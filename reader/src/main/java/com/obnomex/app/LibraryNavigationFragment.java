/*
 * Hosts the library screen in a navigation container, with one lazily created LibraryFragment as
 * its base fragment. It wires the back, profile, logo and title views inherited from
 * NavigationFragment. Arguments set on this fragment are handed on to the base and root fragments.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.app.gui.NavigationFragment;

public class LibraryNavigationFragment extends NavigationFragment {

    private Fragment mBaseFragment = null;

    @Override
    public Fragment getBaseFragment() {
        // The base fragment is created once and reused on later calls.
        if (mBaseFragment == null)
            mBaseFragment = new LibraryFragment();

        // Arguments are copied onto the base fragment on each call, so it sees whatever was set
        // most recently.
        if (getArguments() != null)
            mBaseFragment.setArguments(getArguments());

        return mBaseFragment;
    }

    @Override
    public int getNaviationContainerId() {
        return R.id.librarySubnavigationContainerLayout;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_library, container, false);

        mBackButton = rootView.findViewById(R.id.backButton);
        mBackButton.setOnClickListener(this);

        mProfileButton = rootView.findViewById(R.id.profileButton);
        mProfileButton.setOnClickListener(this);

        mLogo = rootView.findViewById(R.id.navigationLogoImage);
        mTitleView = (TextView) rootView.findViewById(R.id.titleTextView);

        return rootView;
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);

        // The root fragment may not exist yet when arguments arrive; then only this fragment keeps
        // them.
        if (getRootFragment() != null)
            getRootFragment().setArguments(args);
    }
}
