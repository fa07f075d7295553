/*
 * Shows four onboarding images in a ViewPager with a row of checkboxes below that acts as the page
 * indicator. The adapter creates the page fragments and keeps the indicator in sync: it builds the
 * row in notifyDataSetChanged and updates it in setPrimaryItem. Tapping a checkbox scrolls to its
 * page. The close button ends the activity, and finish marks onboarding as shown. Each page
 * fragment tracks a screen view when it becomes visible.
 */
package com.obnomex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.p4p.core.P4PBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class OnboardingActivity extends P4PBaseActivity implements View.OnClickListener {

    public static class OnboardingPage1Fragment extends OnboardingPageFragment {
        @Override
        public int getPageId() {
            return 0;
        }

        @Override
        public int getImageResouceId() {
            return R.drawable.onboarding_page_1;
        }
    }

    public static class OnboardingPage2Fragment extends OnboardingPageFragment {
        @Override
        public int getPageId() {
            return 1;
        }

        @Override
        public int getImageResouceId() {
            return R.drawable.onboarding_page_2;
        }
    }

    public static class OnboardingPage3Fragment extends OnboardingPageFragment {
        @Override
        public int getPageId() {
            return 2;
        }

        @Override
        public int getImageResouceId() {
            return R.drawable.onboarding_page_3;
        }
    }

    public static class OnboardingPage4Fragment extends OnboardingPageFragment {
        @Override
        public int getPageId() {
            return 3;
        }

        @Override
        public int getImageResouceId() {
            return R.drawable.onboarding_page_4;
        }
    }

    /**
     * Shared page: inflates one layout and fills its image from the subclass. getPageId is
     * zero-based.
     */
    public abstract static class OnboardingPageFragment extends Fragment {

        private ImageView mImageView;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View pageView = inflater.inflate(R.layout.onboarding_page, container, false);
            mImageView = pageView.findViewById(R.id.image_view);
            mImageView.setImageResource(getImageResouceId());
            return pageView;
        }

        /**
         * With the single-argument FragmentStatePagerAdapter constructor, this hint is set when a
         * page becomes primary. The tracked name is one-based, e.g. page id 2 gives "Onboarding -
         * Seite 3".
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser) {
                String screenName = "Onboarding - Seite " + (getPageId() + 1);
                FAZTrackingManager.get().trackView(screenName);
            }
        }

        public abstract int getPageId();

        public abstract int getImageResouceId();
    }

    private final class OnboardingPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Position of the last primary page, starting at 0, read by notifyDataSetChanged and
         * setPrimaryItem.
         */
        private int currentPosition = 0;

        OnboardingPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new OnboardingPage1Fragment();
                case 1:
                    return new OnboardingPage2Fragment();
                case 2:
                    return new OnboardingPage3Fragment();
                case 3:
                    return new OnboardingPage4Fragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        /**
         * onCreate calls this once after setAdapter, which builds the first indicator row.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            createPageControl();
            updatePageControl(currentPosition);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            int oldPosition = currentPosition;
            currentPosition = position;
            // The row is rebuilt only when moving onto or off page 0, e.g. 0→1 or 2→0 but not 1→2;
            // the checked state is refreshed on every call.
            if (((position == 0 && oldPosition != 0) || (position != 0 && oldPosition == 0))) {
                createPageControl();
            }
            updatePageControl(currentPosition);
        }
    }

    private static final int NUM_PAGES = 4;

    private ViewPager mPager;
    private LinearLayout mPageControl;
    private View mCloseButton;
    private OnboardingPagerAdapter mPagerAdapter;
    private int lastTrackedPageIdx = -1;

    /**
     * Reuses existing checkbox children in order, creates new ones only when there are fewer than
     * the page count, and removes leftover checkboxes, so repeated calls end with one checkbox per
     * page. Example: four pages and four existing checkboxes means all are reused and nothing is
     * added or removed. Children that are not checkboxes are left alone.
     */
    private void createPageControl() {
        List<CheckBox> usableCheckboxes = new ArrayList<>();
        for (int i = 0; i < mPageControl.getChildCount(); i++) {
            View childView = mPageControl.getChildAt(i);
            if (childView instanceof CheckBox) {
                usableCheckboxes.add((CheckBox) childView);
            }
        }

        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            CheckBox checkBox = usableCheckboxes.size() > 0 ? usableCheckboxes.remove(0) : null;
            View view = createPageControlItem(checkBox, i);
            if (view.getParent() == null) {
                mPageControl.addView(view, i);
            }
        }

        while (usableCheckboxes.size() > 0) {
            CheckBox cb = usableCheckboxes.remove(0);
            if (cb.getParent() == mPageControl) {
                mPageControl.removeView(cb);
            }
        }
    }

    /**
     * Only new checkboxes get the listener, minimum size and margins. The margin is split across
     * both sides, e.g. 5px gives 2.5, so left 3 and right 2, and neighbours end up 5px apart. Both
     * new and reused checkboxes get the drawable and the position tag.
     */
    private CheckBox createPageControlItem(CheckBox checkBox, int position) {
        if (checkBox == null) {
            checkBox = new CheckBox(this);
            checkBox.setOnClickListener(this);
            checkBox.setText(null);

            int checkboxSize = getResources().getDimensionPixelSize(R.dimen.onboarding_page_control_item_size);
            checkBox.setMinHeight(checkboxSize);
            checkBox.setMinWidth(checkboxSize);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            float checkboxMargin = (float) getResources().getDimensionPixelSize(R.dimen.onboarding_page_control_item_margin) / 2;
            lp.leftMargin = (int) Math.ceil(checkboxMargin);
            lp.rightMargin = (int) Math.floor(checkboxMargin);
            checkBox.setLayoutParams(lp);
        }
        checkBox.setButtonDrawable(R.drawable.onboarding_page_control_item);
        // The position tag is what onClick and updatePageControl read back to identify the page.
        checkBox.setTag(position);
        return checkBox;
    }

    private void updatePageControl(int position) {
        // update page control
        for (int i = 0; i < mPageControl.getChildCount(); i++) {
            View child = mPageControl.getChildAt(i);
            if (child instanceof CheckBox) {
                CheckBox checkbox = (CheckBox) child;
                // The current page's checkbox is checked and disabled so it can't be tapped; all
                // others are unchecked and enabled.
                if (checkbox.getTag() instanceof Integer && (int) checkbox.getTag() == position) {
                    checkbox.setChecked(true);
                    checkbox.setEnabled(false);
                } else {
                    checkbox.setChecked(false);
                    checkbox.setEnabled(true);
                }
            }
        }


        if (this.lastTrackedPageIdx != position) {
            this.lastTrackedPageIdx = position;
        }
    }

    @Override
    public void finish() {
        // Runs on every call to finish, so any exit through finish marks onboarding as shown.
        FAZApp.get().setOnboardingShown();
        super.finish();
    }

    //region - Lifecycle methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity);
        // Nothing in this class sets any other result, so callers always get RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        // keep smartphones in portrait
        if (isSmartphoneUi()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        mPager = findViewById(R.id.view_pager);
        mPageControl = findViewById(R.id.page_control);

        mCloseButton = findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(this);

        mPagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // This explicit call runs the adapter override that builds the indicator row for the first
        // time.
        mPagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FAZTrackingManager.get().onNewIntent(this, intent);
    }

    //endregion

    //region - Override methods

    @Override
    public void onClick(View v) {
        if (v == mCloseButton) {
            FAZApp.get().setOnboardingShown();
            finish();
        } else if (v.getParent() == mPageControl) {
            if (v.getTag() instanceof Integer) {
                int position = (int) v.getTag();
                scrollToPage(position);
            }
        }
    }

    //endregion

    //region - Methods

    protected void scrollToPage(int position) {
        // Scrolls with animation; the adapter's setPrimaryItem then updates the indicator.
        mPager.setCurrentItem(position, true);
    }

    //endregion
}
