package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.app.gui.NavigationFragment;
import com.obnomex.p4p.tmgs.TMGSManager;

/**
 * Navigation container of the bookmarks tab ("Merkzettel"); its base is the TMGS bookmarks
 * fragment of the app's fragment factory (BookmarksFragment).
 */
public class BookmarksNavigationFragment extends NavigationFragment {

	private Fragment mBaseFragment = null;

	@Override
	public Fragment getBaseFragment() {
		// Created once, so the list keeps its state while the tab is re-entered.
		if (mBaseFragment == null) {
			if (TMGSManager.get() == null) {
				FAZApp.get().initTmgs(); // a cold start by a deeplink comes before the splash's init
			}
			mBaseFragment = TMGSManager.get().getAppCallback().getFragmentFactory().createBookmarksFragment();
		}
		return mBaseFragment;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_navigation, container, false);
		mBackButton = view.findViewById(R.id.navigationFragment_backButton);
		mBackButton.setOnClickListener(this);
		mProfileButton = view.findViewById(R.id.navigationFragment_profileButton);
		mProfileButton.setOnClickListener(this);
		mLogo = view.findViewById(R.id.navigationFragment_logoDefaultImageView);
		mTitleView = view.findViewById(R.id.navigationFragment_titleView);
		return view;
	}

	@Override
	public int getNaviationContainerId() {
		return R.id.navigationFragment_layout;
	}
}
