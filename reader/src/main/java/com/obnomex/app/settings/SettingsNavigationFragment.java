/*
 * Hosts the settings pages in a navigation container whose base page is SettingsRootFragment, and
 * drives the shared header buttons. onClick maps close, back and profile to leaving the settings,
 * stepping back one page and returning to the root page. onResume can open a subpage directly when
 * the arguments name one, and updateBackButton swaps the close and profile buttons depending on
 * the current page.
 */
package com.obnomex.app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.app.R;
import com.obnomex.app.gui.NavigationFragment;

public class SettingsNavigationFragment extends NavigationFragment {

    /**
     * Argument key naming a subpage to open on top of the root page when this fragment resumes.
     */
    public static final String ARG_SHOW_SUBPAGE_TYPE = "argShowSubpageType";

    @Override
    public Fragment getBaseFragment() {
        return new SettingsRootFragment();
    }

    @Override
    public void onClick(View v) {
        if (v == mCloseButton) {
            getBaseActivity().goToPreviousFragment();
        } else if (v == mBackButton) {
            getActivity().onBackPressed();
        } else if (v == mProfileButton) {
            popToRootFragment(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings_navigation, container, false);

        mBackButton = view.findViewById(R.id.fragment_settings_navigation_back);
        mBackButton.setOnClickListener(this);
        mCloseButton = view.findViewById(R.id.fragment_settings_navigation_close);
        mCloseButton.setOnClickListener(this);
        mProfileButton = view.findViewById(R.id.fragment_settings_navigation_profile);
        mProfileButton.setOnClickListener(this);
        mLogo = view.findViewById(R.id.fragment_settings_logo);
        mTitleView = view.findViewById(R.id.fragment_settings_title);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Names are compared ignoring case, and an unknown name pushes nothing. The key is removed
        // either way, so a later resume does not push the same page again.
        if(getArguments()!=null){
            String subpageType = getArguments().getString(ARG_SHOW_SUBPAGE_TYPE);
            if(subpageType!=null) {
                if (subpageType.equalsIgnoreCase("ausgabenverwaltung")) {
                    pushFragment(new SettingsIssueDownloadFragment(), getRootFragment(), false);
                } else if (subpageType.equalsIgnoreCase("ausgabenformat")) {
                    pushFragment(new SettingsIssueTypeFragment(), getRootFragment(), false);
                } else if (subpageType.equalsIgnoreCase("code")) {
                    pushFragment(new SettingsGutscheinFragment(), getRootFragment(), false);
                }
            }
            getArguments().remove(ARG_SHOW_SUBPAGE_TYPE);
        }
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        // The bundle is also handed to the root fragment when one already exists, so both see the
        // same arguments.
        super.setArguments(args);
        if(getRootFragment()!=null)
            getRootFragment().setArguments(args);
    }

    @Override
    public boolean supportsBackToKiosk() {
        return false;
    }

    @Override
    public int getNaviationContainerId() {
        return R.id.fragment_settings_fragment_container;
    }

    @Override
    public void updateBackButton() {
        super.updateBackButton();

        // On a settings page the close button shows only when back cannot be handled here, and the
        // profile button is hidden; on any other page close is hidden and profile shown.
        if (getCurrentFragment() instanceof SettingsBaseFragment) {
            if (!canHandleBackPressed())
                mCloseButton.setVisibility(View.VISIBLE);
            else
                mCloseButton.setVisibility(View.INVISIBLE);

            mProfileButton.setVisibility(View.INVISIBLE);
        } else {
            mCloseButton.setVisibility(View.INVISIBLE);
            mProfileButton.setVisibility(View.VISIBLE);
        }
    }
}
