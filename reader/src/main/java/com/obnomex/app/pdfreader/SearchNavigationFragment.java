/*
 * Navigation container for the search screen. Its base fragment is the search fragment from the
 * TMGS fragment factory, and any arguments it receives are copied to that fragment, both when it
 * is created and later. updateBackButton resizes the navigation bar and shows or hides the close
 * and profile buttons depending on whether a settings fragment is on top. Going back to the kiosk
 * is not offered.
 */
package com.obnomex.app.pdfreader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.gui.NavigationFragment;
import com.obnomex.app.settings.SettingsBaseFragment;
import com.obnomex.p4p.tmgs.TMGSManager;

public class SearchNavigationFragment extends NavigationFragment
{

	private View mNavigationBar;

	@Override
	public boolean supportsBackToKiosk()
	{
		return false;
	}

	@Override
	public Fragment getBaseFragment()
	{
		// TMGS is initialised on demand, because the fragment factory comes from TMGSManager.
		if (TMGSManager.get() == null)
		{
			FAZApp.get().initTmgs();
		}
		Fragment f = TMGSManager.get().getAppCallback().getFragmentFactory().createSearchFragment();
		// Arguments stored before the base fragment exists are applied here; later ones reach it
		// through setArguments.
		if (getArguments() != null)
		{
			f.setArguments(getArguments());
		}
		return f;
	}


	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_navigation, container, false);
		mNavigationBar = view.findViewById(R.id.navigation_bar);
		// The button and logo fields are inherited, and this fragment handles the clicks of all
		// three buttons.
		mBackButton = view.findViewById(R.id.left_nav_bar_button);
		mBackButton.setOnClickListener(this);
		mCloseButton = view.findViewById(R.id.right_nav_bar_button);
		mCloseButton.setOnClickListener(this);
		mProfileButton = view.findViewById(R.id.profile_nav_bar_button);
		mProfileButton.setOnClickListener(this);
		mLogo = view.findViewById(R.id.mag_logo_icon);
		mTitleView = (TextView) view.findViewById(R.id.title_view);
		return view;
	}

	@Override
	public void setArguments(@Nullable Bundle args)
	{
		super.setArguments(args);
		// Before navigation is set up there is no root fragment, so only this fragment keeps the
		// arguments and getBaseFragment passes them on.
		if (getRootFragment() != null)
		{
			getRootFragment().setArguments(args);
		}
	}

	@Override
	public int getNaviationContainerId()
	{
		return R.id.content_container;
	}

	@Override
	public void updateBackButton()
	{
		super.updateBackButton();
		// The back button stays visible even on the base fragment.
		mBackButton.setVisibility(View.VISIBLE);
		Fragment currentFragment = getCurrentFragment();
		ViewGroup.LayoutParams lp = mNavigationBar.getLayoutParams();
		// Settings screens get a taller bar and hide the profile button, and show the close button
		// only when back cannot be handled inside the stack; other screens use the normal height,
		// no close button and a visible profile button.
		if (currentFragment instanceof SettingsBaseFragment)
		{
			lp.height = getResources().getDimensionPixelSize(R.dimen.navigation_bar_height_settings);
			if (!canHandleBackPressed())
			{
				mCloseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				mCloseButton.setVisibility(View.INVISIBLE);
			}
			mProfileButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			lp.height = getResources().getDimensionPixelSize(R.dimen.navigation_bar_height);
			mCloseButton.setVisibility(View.INVISIBLE);
			mProfileButton.setVisibility(View.VISIBLE);
		}
		// Setting the params again makes the height change take effect.
		mNavigationBar.setLayoutParams(lp);
	}

}
