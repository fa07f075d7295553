/*
 * Hosts three pages (search, topics and authors) in a ViewPager2 with swiping turned off; the user
 * switches pages by tapping section views taken from a tabs layout. The pager adapter creates each
 * page's fragment once through the app callback's fragment factory and keeps it in a field, which
 * handleBackPressed uses to forward back presses to the current page. The starting page comes from
 * the ARG_SHOW_SCREEN_TYPE argument, else from state kept across view destruction or saved
 * instance state, else page 0. Each page change re-activates the matching section title and tracks
 * that screen once until the next pause.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.tmgs.TMGSManager;

import java.util.ArrayList;
import java.util.List;

public class ThemeSucheFragment extends P4PBaseFragment implements EvReceiver {
    
    /**
     * Holds a ThemeSucheScreenType whose ordinal is the page to open; it is removed after being
     * read, so it applies only once.
     */
    public static final String ARG_SHOW_SCREEN_TYPE = "ARG_SHOW_SCREEN_TYPE";
    /**
     * Used in onSaveInstanceState when set, so the page recorded when the view was destroyed is
     * saved instead of reading the pager again.
     */
    private Bundle savedState = null;
    
    /**
     * The order matters: each constant's ordinal is used as the pager position (Search 0, Topics
     * 1, Authors 2).
     */
    public enum ThemeSucheScreenType {Search, Topics, Authors}
    
    /**
     * Filled on first request by createFragment and reused, so handleBackPressed can reach the
     * page that is shown.
     */
    private SearchFragment mSearchFragment = null;
    private TopicsFragment mTopicsFragment = null;
    private TopicsFragment mAuthorsFragment = null;
    
    /**
     * Reads mPager, so it needs the view to have been created.
     */
    private Bundle saveState() {
        Bundle save = new Bundle();
        save.putInt("page", mPager.getCurrentItem());
        return save;
    }
    
    /**
     * -1 means nothing is tracked yet; onPause resets it. Example: resuming on tab 1 tracks topics
     * once, and selecting tab 1 again tracks nothing until the next pause.
     */
    private int lastTrackedScreen = -1;
    private void trackScreen(int currentTabPosition) {
        if(lastTrackedScreen != currentTabPosition){
            lastTrackedScreen = currentTabPosition;
            if(currentTabPosition == 0){
                FAZTrackingManager.get().trackOpenSearchFromKiosk();
            } else if(currentTabPosition == 1){
                FAZTrackingManager.get().trackOpenTopics();
            } else if(currentTabPosition == 2){
                FAZTrackingManager.get().trackOpenAuthors();
            }
        }
    }
    
    private ViewPager2 mPager;
    private ThemeSucheSectionAdapter mPagerAdapter;
    private List<ThemeSucheSectionHolder> mSectionHolders;
    
    /**
     * Only onPageSelected adds behaviour, refreshing section activation and tracking; the other
     * overrides just call super.
     */
    private  ViewPager2.OnPageChangeCallback mPageCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        @Override
        public final void onPageSelected(int position) {
            super.onPageSelected(position);
            updateSectionsState();
        }
        @Override
        public final void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }
    };
    
    private final class ThemeSucheSectionAdapter extends FragmentStateAdapter {
        
        /**
         * Section titles from resources; getTitle returns null outside their range, which makes
         * bind hide that section.
         */
        private String[] titles;
        
        public ThemeSucheSectionAdapter(Fragment fragment) {
            super(fragment);
            titles = getResources().getStringArray(R.array.themenSuche_titles);
        }
        
        public final String getTitle(int index) {
            String returnValue = null;
            if (titles != null && index >= 0 && index < titles.length) returnValue = titles[index];
            return returnValue;
        }
        
        @NonNull
        @Override
        public final Fragment createFragment(int position) {
            // Positions above 2 return null; getItemCount is at most 3, so the pager does not ask
            // for them.
            if (position == 0){
                if(mSearchFragment == null) mSearchFragment = (SearchFragment) ((FAZTMGSManager) TMGSManager.get()).getAppCallback().getFragmentFactory().createSearchFragment();
                return mSearchFragment;
            } else if (position == 1) {
                if(mTopicsFragment == null) mTopicsFragment = (TopicsFragment) ((FAZTMGSManager)TMGSManager.get()).getAppCallback().getFragmentFactory().createTopicMonitorFragment();
                return mTopicsFragment;
            } else if (position == 2) {
                if(mAuthorsFragment == null) mAuthorsFragment = (TopicsFragment) ((FAZTMGSManager)TMGSManager.get()).getAppCallback().getFragmentFactory().createTopicMonitorAuthorsFragment();
                return mAuthorsFragment;
            }
            return null;
        }
        
        @Override
        public final int getItemCount() {
            // No pages until the TMGS manager exists; uiEvent calls notifyDataSetChanged after app
            // init, so the three pages then appear.
            return TMGSManager.get() != null ? 3 : 0;
        }
    }
    
    /**
     * Wraps one child view of the sections layout; its index is the pager position it selects.
     */
    private final class ThemeSucheSectionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        
        private TextView titleView;
        private int sectionIndex;
        
        ThemeSucheSectionHolder(View sectionView) {
            super(sectionView);
            titleView = sectionView.findViewById(R.id.sectionView_titleView);
            sectionView.setOnClickListener(this);
        }
        
        /**
         * A null title hides the section, for instance when the layout has more children than
         * there are titles.
         */
        final void bind(String sectionTitle, int sectionIndex) {
            this.sectionIndex = sectionIndex;
            if (sectionTitle != null) {
                titleView.setText(sectionTitle);
                itemView.setVisibility(View.VISIBLE);
            }
            else {
                titleView.setText(null);
                titleView.setActivated(false);
                itemView.setVisibility(View.GONE);
            }
            updateActivation();
        }
        
        /**
         * Returns whether this section matches the current page, so updateSectionsState knows
         * which page to track.
         */
        final boolean updateActivation() {
            boolean activate = mPager.getCurrentItem() == this.sectionIndex;
            if(activate){
                titleView.setActivated(true);
            } else {
                titleView.setActivated(false);
            }
            return activate;
        }
        
        @Override
        public final void onClick(View v) {
            // updateSectionsState also runs through onPageSelected, but trackScreen ignores a
            // repeat for the same tab.
            mPager.setCurrentItem(this.sectionIndex, true);
            updateSectionsState();
        }
        
    }
    
    private void updateSections() {
        for (int i = 0; i < mSectionHolders.size(); i++) {
            ThemeSucheSectionHolder h = mSectionHolders.get(i);
            h.bind(mPagerAdapter.getTitle(i), i);
        }
    }
    
    private void updateSectionsState() {
        for (int i = 0; i < mSectionHolders.size(); i++) {
            ThemeSucheSectionHolder h = mSectionHolders.get(i);
            if(h.updateActivation()){
                trackScreen(i);
            }
        }
    }
    
    @Override
    public boolean handleBackPressed() {
        // A page's own handler is asked only if that page's fragment was created; otherwise the
        // back press is not consumed.
        if (mPager.getCurrentItem() == 0) {
            if (mSearchFragment != null) {
                return mSearchFragment.handleBackPressed();
            }
        }
        if (mPager.getCurrentItem() == 1) {
            if (mTopicsFragment != null) {
                return mTopicsFragment.handleBackPressed();
            }
        }
        if (mPager.getCurrentItem() == 2) {
            if (mAuthorsFragment != null) {
                return mAuthorsFragment.handleBackPressed();
            }
        }
        return false;
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_theme_suche, container, false);
        
        mPager = view.findViewById(R.id.themeSuche_layout);
        // A limit of 3 keeps all three pages alive together; with user input off, only section
        // taps and code change the page.
        mPager.setOffscreenPageLimit(3);
        // The pager does not save its own state; the page is restored from this fragment's Bundle
        // below.
        mPager.setSaveEnabled(false);
        mPager.setUserInputEnabled(false);
        mPager.registerOnPageChangeCallback(mPageCallback);
        
        LinearLayout tabsLayout = view.findViewById(R.id.themeSuche_sectionsLayout);
        mSectionHolders = new ArrayList<>();
        // One holder for each child of the tabs layout, in child order, so child i selects page i.
        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
            View tab = tabsLayout.getChildAt(i);
            mSectionHolders.add(new ThemeSucheSectionHolder(tab));
        }
        
        mPagerAdapter = new ThemeSucheSectionAdapter(this);
        mPager.setAdapter(mPagerAdapter);
        
        // Priority is argument, then kept or saved state, then page 0. Example: screen type
        // Authors gives 2 and skips the saved state entirely.
        int presetTabPosition = -1;
        if(getArguments() != null){
            ThemeSucheScreenType screenType = (ThemeSucheScreenType) getArguments().getSerializable(ARG_SHOW_SCREEN_TYPE);
            if(screenType != null){
                presetTabPosition = screenType.ordinal();
            }
            getArguments().remove(ARG_SHOW_SCREEN_TYPE);
        }
        if(presetTabPosition == -1){
            // savedInstanceState is read only when no in-memory state exists, so the state kept
            // from onDestroyView wins.
            if (savedInstanceState != null && savedState == null){
                savedState = savedInstanceState.getBundle("state");
            }
            if (savedState != null) {
                presetTabPosition = savedState.getInt("page", 0);
            }
            // reset save state
            savedState = null;
        }
        if (presetTabPosition == -1){
            presetTabPosition = 0;
        }
        mPager.setCurrentItem(presetTabPosition, false);
        
        return view;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps the current page so the next onCreateView can restore it even without a new
        // instance state.
        savedState = saveState();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        lastTrackedScreen = -1;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Sections are bound before activation is updated, so titles and visibility are current
        // when tracking runs.
        updateSections();
        FAZTrackingManager.get().trackView("Themensuche");
        updateSectionsState();
        EV.register("evAppInitDone", this);
        
        // Handles an argument that arrives after the view was created, switching page without
        // animation; if the page changes, onPageSelected updates the sections.
        if(getArguments() != null){
            ThemeSucheScreenType screenType = (ThemeSucheScreenType) getArguments().getSerializable(ARG_SHOW_SCREEN_TYPE);
            if(screenType != null){
                int presetTabPosition = screenType.ordinal();
                mPager.setCurrentItem(presetTabPosition, false);
            }
            getArguments().remove(ARG_SHOW_SCREEN_TYPE);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("state", savedState != null ? savedState : saveState());
    }
    
    @Override
    public boolean uiEvent(String event, Object params) {
        // Events are ignored while the fragment is not added or is being removed.
        if (!isAdded() || isRemoving()) {
            return false;
        }
        
        if (event.equalsIgnoreCase("evAppInitDone")) {
            if (TMGSManager.get() != null) {
                mPagerAdapter.notifyDataSetChanged();
            }
        }
        
        return true;
    }
    
    
}
