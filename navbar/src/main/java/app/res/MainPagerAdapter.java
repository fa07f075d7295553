package app.res;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.settings.NavigationPreferencesFragment;
import app.settings.SettingsFragment;

/**
 * The two tabs of the main screen: page 0 the settings, page 1 the navigation-button actions.
 * MainActivity finds the live page fragments through getFragment.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private static final String[] TITLES = {"Settings", "Navigation"};

    // The fragments the pager has instantiated, by position. Also filled for fragments the
    // FragmentManager restored, since instantiateItem returns those.
    private final SparseArray<Fragment> fragments = new SparseArray<>();

    public MainPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 1) {
            return new NavigationPreferencesFragment();
        }
        return new SettingsFragment();
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The page's fragment, or null while the pager has not created it.
     */
    public Fragment getFragment(int position) {
        return fragments.get(position);
    }
}
