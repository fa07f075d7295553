/*
 * Hosts a stack of child fragments in a container view, with a toolbar of back, profile, close,
 * logo and title views. On resume it installs the base fragment under the tag "navigationRoot"
 * without a back stack entry, so popping never removes it. pushFragment adds further fragments to
 * the child back stack, and back presses go to the current fragment first and then pop. A back
 * stack listener, registered only between onResume and onPause, refreshes the revealed fragment
 * and the toolbar after each change.
 */
package com.obnomex.app.gui;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.app.R;
import com.obnomex.app.settings.SettingsBaseFragment;
import com.obnomex.p4p.core.BackPressHandler;

public abstract class NavigationFragment extends BaseFragment implements View.OnClickListener
{
	protected View mProfileButton;
	protected View mBackButton;
	protected View mCloseButton;
	protected View mLogo;

	protected TextView mTitleView;

	private String lastPushTag = null;
	private boolean mAnimationsEnabled = true;
	/**
	 * Calls onResume by hand on the fragment left on top after a back stack change, so a fragment
	 * that was only hidden can refresh. The fragment whose tag equals the last pushed class name
	 * is skipped.
	 */
	private FragmentManager.OnBackStackChangedListener mBackStackListener = new FragmentManager.OnBackStackChangedListener()
	{
		@Override
		public void onBackStackChanged()
		{
			if (getFragmentManager() != null)
			{
				Fragment currentFragment = getCurrentFragment();
				if (currentFragment != null)
					if (currentFragment.getTag() == null || lastPushTag == null || !currentFragment.getTag().equals(lastPushTag))
						currentFragment.onResume();
			}
			updateBackButton();
		}
	};

	public boolean animationsEnabled()
	{
		return mAnimationsEnabled;
	}

	/**
	 * Only entries added by pushFragment count; the root fragment is not on the back stack.
	 */
	public boolean canHandleBackPressed()
	{
		return getChildFragmentManager().getBackStackEntryCount() > 0;
	}

	public abstract Fragment getBaseFragment();

	/**
	 * Returns null until the view exists and contains the container; otherwise the fragment the
	 * child manager holds in that container.
	 */
	public Fragment getCurrentFragment()
	{
		if (getView() != null && getView().findViewById(getNaviationContainerId()) != null)
		{
			return getChildFragmentManager().findFragmentById(getNaviationContainerId());
		}
		else
			return null;
	}

	public abstract int getNaviationContainerId();

	public Fragment getRootFragment()
	{
		if (getView() != null && getView().findViewById(getNaviationContainerId()) != null)
		{
			return getChildFragmentManager().findFragmentByTag("navigationRoot");
		}
		else
		{
			return null;
		}
	}

	@Override
	public boolean handleBackPressed()
	{
		// The current fragment may consume the press; otherwise a pop happens, and false leaves
		// the press to the caller.
		if (getCurrentFragment() instanceof BackPressHandler && ((BackPressHandler) getCurrentFragment()).handleBackPressed())
		{
			// the current fragment handled the event
			return true;
		}
		else if (canHandleBackPressed())
		{
			popFragment();
			return true;
		}
		return false;
	}

	public boolean isNavigationEnabled()
	{
		return true;
	}

	@Override
	public void onClick(View v)
	{

		if (v == mBackButton)
		{
			// The back button goes through the activity's back handling, which can reach
			// handleBackPressed.
			getActivity().onBackPressed();
		}
		else if (v == mProfileButton)
		{
			getBaseActivity().showSettings();
		}
		else if (v == mCloseButton)
		{
			getBaseActivity().goToPreviousFragment();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		getChildFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
	}

	@Override
	public void onResume()
	{

		super.onResume();

		Fragment currentFragment = getCurrentFragment();
		if (currentFragment == null)
		{
			// push new fragment
			if (getRootFragment() == null)
			{
				FragmentTransaction tr = getChildFragmentManager().beginTransaction();
				tr.replace(getNaviationContainerId(), getBaseFragment(), "navigationRoot");
				tr.commit();
			}
		}
		else
		{
			// send on resume to the fragment for refresh
			currentFragment.onResume();
		}

		// register back stack listener
		getChildFragmentManager().addOnBackStackChangedListener(mBackStackListener);
		updateBackButton();
	}

	/**
	 * Pops the top fragment off the child back stack
	 */
	public void popFragment()
	{
		// pop only up to the first child so that the navigation view stays
		FragmentManager mgr = getChildFragmentManager();
		// With an empty back stack nothing is popped, leaving the root in place.
		if (mgr.getBackStackEntryCount() > 0)
			mgr.popBackStackImmediate();
	}

	/**
	 * @param animationsEnabled
	 *            temporarily enables/disables the transition animations while popping
	 */
	public synchronized void popToRootFragment(boolean animationsEnabled)
	{
		// animationsEnabled() reports this flag while the loop runs; it is set back to true
		// afterwards.
		this.mAnimationsEnabled = animationsEnabled;
		FragmentManager mgr = getChildFragmentManager();
		// pop only up to the first child so that the navigation view stays
		while (mgr.getBackStackEntryCount() > 0)
		{
			Fragment current = getCurrentFragment();
			if (current != null)
			{
				// make sure fragment gets removed
				FragmentTransaction trans = mgr.beginTransaction();
				trans.remove(current);
				trans.commitAllowingStateLoss();
			}

			mgr.popBackStackImmediate();
		}
		this.mAnimationsEnabled = true;
	}

	/**
	 * Pushes the fragment into the navigation stack
	 * 
	 * @param f
	 *            the fragment to push
	 */
	public void pushFragment(Fragment f, Fragment target, boolean animated)
	{
		// Returns without doing anything when this fragment is detached or being removed, since
		// its child manager cannot take the transaction then.
		if (f == null || !isAdded() || isRemoving())
			return;

		FragmentTransaction tr = getChildFragmentManager().beginTransaction();

		// animation resource ids
		if (animated)
		{
			tr.setCustomAnimations(R.anim.push_enter, R.anim.push_exit,
					R.anim.pop_enter, R.anim.pop_exit);
		}
		else
		{
			// The non-animated push swaps only the enter animation; exit and pop animations stay
			// the same.
			tr.setCustomAnimations(R.anim.push_enter_instant, R.anim.push_exit,
					R.anim.pop_enter, R.anim.pop_exit);
		}

		if (target != null)
		{
			tr.add(getNaviationContainerId(), f, f.getClass().getName());
			tr.hide(target);
		}
		else
		{
			tr.replace(getNaviationContainerId(), f, f.getClass().getName());
		}
		// The class name serves as both the fragment tag and lastPushTag, which the back stack
		// listener compares against.
		lastPushTag = f.getClass().getName();
		tr.addToBackStack(null);

		tr.commit();
		// commit runs later, so the current fragment here may still be the old one; the back stack
		// listener calls this again once the change applies.
		updateBackButton();
	}

	/**
	 * Expects mBackButton, mTitleView and mLogo to be assigned before it runs. Only a
	 * SettingsBaseFragment with a non-empty title replaces the logo with a title.
	 */
	public void updateBackButton()
	{
		Fragment currentFragment = getCurrentFragment();
		String mTitle = null;
		if (currentFragment != null)
		{
			if (currentFragment instanceof SettingsBaseFragment)
			{
				mTitle = ((SettingsBaseFragment) currentFragment).getTitle();
			}
		}
		// Since supportsBackToKiosk returns true here, the button stays visible unless a subclass
		// returns false and the back stack is empty.
		if (!canHandleBackPressed() && !supportsBackToKiosk())
		{
			mBackButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			mBackButton.setVisibility(View.VISIBLE);
		}

		if (mTitle != null && mTitle.length() > 0)
		{
			mTitleView.setText(mTitle);
			mTitleView.setVisibility(View.VISIBLE);
			mLogo.setVisibility(View.GONE);
		}
		else
		{
			mTitleView.setText(null);
			mTitleView.setVisibility(View.GONE);
			mLogo.setVisibility(View.VISIBLE);
		}
	}

	public boolean supportsBackToKiosk()
	{
		return true;
	}
}
