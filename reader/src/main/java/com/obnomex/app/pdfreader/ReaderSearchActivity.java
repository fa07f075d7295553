/*
 * Hosts the search navigation fragment that the layout declares under the tag "READER_SEARCH" and
 * forwards intent extras to it as arguments. Back presses, settings display and navigation all go
 * through that fragment. The audio helper is called from onCreate, onStart, onResume and onStop to
 * follow the activity lifecycle.
 */
package com.obnomex.app.pdfreader;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.obnomex.app.R;
import com.obnomex.app.audio.FAZMediaBrowserService;
import com.obnomex.app.gui.BaseActivity;
import com.obnomex.app.settings.SettingsRootFragment;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.p4p.core.P4PBaseFragment;

public class ReaderSearchActivity extends BaseActivity
{

	private SearchNavigationFragment mNavigationFragment;

	@Override
	public P4PBaseFragment getCurrentFragment()
	{
		return mNavigationFragment;
	}

	@Override
	public boolean goToPreviousFragment()
	{
		// Back is always reported as handled: either the navigation fragment pops a level or the
		// activity finishes.
		boolean handlesBack = mNavigationFragment.handleBackPressed();
		if (!handlesBack)
		{
			finish();
			return true;
		}
		return true;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reader);
		// The fragment is looked up rather than created, so activity_reader must declare it with
		// this tag before any call below uses it.
		mNavigationFragment = (SearchNavigationFragment) getSupportFragmentManager().findFragmentByTag("READER_SEARCH");

		if (getIntent() != null)
		{
			// The extras may be null; SearchNavigationFragment.setArguments also passes them on to
			// its root fragment when one exists.
			mNavigationFragment.setArguments(getIntent().getExtras());
		}


		// Phone layouts are locked to portrait.
		if (isSmartphoneUi())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, FAZMediaBrowserService.class);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (intent != null)
		{
			// Extras from a new intent replace the arguments, so the root search fragment receives
			// them as well.
			mNavigationFragment.setArguments(intent.getExtras());

		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AudioActivityCompat.onResumeAudioActivity(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		AudioActivityCompat.onStartAudioActivity(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		AudioActivityCompat.onStopAudioActivity(this);
	}

    @Override
    public void showSettings()
    {
        SettingsRootFragment fragment = new SettingsRootFragment();
        // Settings are pushed on top of the current fragment inside the navigation stack, not in a
        // new activity.
        mNavigationFragment.pushFragment(fragment, mNavigationFragment.getCurrentFragment(), true);

    }

    @Override
    public void showKiosk()
    {
        // Nothing to do here
    }
}
