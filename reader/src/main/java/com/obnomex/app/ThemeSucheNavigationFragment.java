/*
 * Navigation container whose base screen is one ThemeSucheFragment, created on first request and
 * reused. It inflates the navigation bar views and passes any arguments it gets on to its base or
 * root fragment, so a requested screen type reaches the page switcher.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.app.gui.NavigationFragment;

public class ThemeSucheNavigationFragment extends NavigationFragment {
	
	private Fragment mBaseFragment = null;
	
	@Override
	public Fragment getBaseFragment() {
		if(mBaseFragment == null){
			mBaseFragment = new ThemeSucheFragment();
		}
		// Arguments are copied on every call, so a base fragment created before they were set
		// still receives them.
		if(getArguments() != null) {
			mBaseFragment.setArguments(getArguments());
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
	public void setArguments(@Nullable Bundle args) {
		super.setArguments(args);
		// Without a root fragment, the arguments reach ThemeSucheFragment only when
		// getBaseFragment copies them.
		if(getRootFragment() != null){
			getRootFragment().setArguments(args);
		}
	}
	
	@Override
	public int getNaviationContainerId() {
		return R.id.navigationFragment_layout;
	}
}
