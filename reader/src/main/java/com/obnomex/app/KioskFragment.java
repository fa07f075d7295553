/*
 * Builds a kiosk screen with two issue panels, one for the FAZ group type and one for the FAS
 * group type, and a list of adverts below them. Each panel shows the issue for a chosen date and
 * switches between its html and pdf edition. Events from EV drive the screen: app start-up
 * triggers a reload, a change of issue type reloads a group, a date picked for a group redraws
 * that panel, and external subscription checks refresh the adverts. The chosen and latest dates
 * per group survive recreation through the saved instance state. The protected loadData overloads
 * and getIssuesByGroups are empty here, so the actual issue data comes from any subclass that
 * overrides them.
 */
package com.obnomex.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.gui.BaseIssueFragment;
import com.obnomex.app.gui.BaseIssueItemViewHolder;
import com.obnomex.app.gui.KioskAdLinearDividerItemDecoration;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4p.model.Advertisement;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.ui.IssueItemViewHolder;
import com.obnomex.p4p.ui.P4PBaseMyIssuesFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KioskFragment extends BaseIssueFragment
        implements View.OnClickListener {

    public static final String ARG_SHOW_SPECIFIC_GROUP = "argShowGroup";

    private final CoroutineRunner runner = new CoroutineRunner(LibraryFragment.class.toString());
    protected KioskIssueItemViewHolder mFasItem, mFazItem;
    protected ViewGroup mFasLayout, mFazLayout;
    protected View mGroupsLoadingView;
    /**
     * The date the user last picked for each group. onClick passes it to the date popup as its
     * preselection, and evChangeDateForGroup updates it.
     */
    protected Date mCurrentFazIssueDate, mCurrentFasIssueDate;
    /**
     * Saved and restored with the "_latest" key suffix. Nothing else in this class reads or writes
     * them.
     */
    protected Date mLatestFazIssueDate, mLatestFasIssueDate;
    /**
     * Set when evAppInitDone arrives while the fragment cannot handle UI events, so the next
     * onResume or accumulated access update reloads with force.
     */
    protected boolean mForceLoad = false;
    /**
     * Reloads the data when document access updates arrive
     */
    private DocAccessUpdateAccumulator mLoader;
    private TextView mFasDateButton;
    private TextView mFazDateButton;
    private static final String LATEST_DATE_POSTFIX = "_latest";
    private View mSettingsButton;
    private KioskAdvertsAdapter mAdvertsAdapter;
    private RecyclerView mAdvertsRecyclerView;
    private View mAdvertsDivider;
    /**
     * A private copy of the cache timestamp of the "p4pPdfPlaces" data source, as seen at the last
     * evAppInitDone. A different timestamp at the next start-up means the places changed, which
     * forces a reload.
     */
    protected Date mLatestPdfPlaceUpdateDate;

    /**
     * Shows which format is selected only by its font: the active button gets bold and the other
     * gets regular. Both fonts are looked up again on each call.
     */
    private void activateButtons(TextView activeButton, TextView inactiveButton) {
        Typeface bold = ResourcesCompat.getFont(App.get(), R.font.roboto_condensed_bold);
        Typeface regular = ResourcesCompat.getFont(App.get(), R.font.roboto_condensed_regular);

        activeButton.setTypeface(bold);
        inactiveButton.setTypeface(regular);
    }

    /**
     * Restores the dates under the same keys onSaveInstanceState writes. A date saved as null was
     * never put, so getSerializable returns null for it and the field stays unset.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentFazIssueDate = (Date) savedInstanceState.getSerializable("FAZ");
            mCurrentFasIssueDate = (Date) savedInstanceState.getSerializable("FAS");
            mLatestFazIssueDate = (Date) savedInstanceState.getSerializable("FAZ" + LATEST_DATE_POSTFIX);
            mLatestFasIssueDate = (Date) savedInstanceState.getSerializable("FAS" + LATEST_DATE_POSTFIX);
        }
    }

    /**
     * Returns an empty list in this class. setupGroups then hides the panel, and
     * setupIssueGroupFilter still opens a popup with no issues.
     */
    protected List<Issue> getIssuesByGroups(List<Group> groups) {
        return new ArrayList<>();
    }

    /**
     * Inflates the kiosk layout and wires both date buttons and the settings button to this
     * fragment's onClick. It gives each panel its own KioskIssueItemViewHolder and sets up the
     * advert list according to whichever layout manager the layout declares.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View thisFragment = inflater.inflate(R.layout.fragment_kiosk, container, false);
        mGroupsLoadingView = thisFragment.findViewById(R.id.groups_loading);

        mSettingsButton = thisFragment.findViewById(R.id.kiosk_settings);
        mSettingsButton.setOnClickListener(this);

        mFazLayout = thisFragment.findViewById(R.id.kiosk_faz);
        mFazDateButton = mFazLayout.findViewById(R.id.issue_grouped_date);
        mFazDateButton.setOnClickListener(this);

        mFasLayout = thisFragment.findViewById(R.id.kiosk_fas);
        mFasDateButton = mFasLayout.findViewById(R.id.issue_grouped_date);
        mFasDateButton.setOnClickListener(this);

        mFazItem = new KioskIssueItemViewHolder(mFazLayout, this);
        mFasItem = new KioskIssueItemViewHolder(mFasLayout, this);

        mAdvertsDivider = thisFragment.findViewById(R.id.kiosk_ads_divider);
        mAdvertsRecyclerView = thisFragment.findViewById(R.id.kiosk_adverts);
        // In a grid, a landscape advert spans 2 columns and any other advert, or a position with
        // no item, spans 1. The lookup reads mAdvertsAdapter lazily, so it can be installed before
        // the adapter is created a few lines below.
        if (mAdvertsRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) mAdvertsRecyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    Advertisement ad = mAdvertsAdapter.getItem(position);
                    if (ad != null && KioskAdvertsAdapter.isAdvertisementLandscape(ad)) {
                        return 2;
                    }
                    return 1;
                }
            });
        } else if (mAdvertsRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            // A linear list gets dividers from an item decoration instead of span sizes.
            mAdvertsRecyclerView.addItemDecoration(new KioskAdLinearDividerItemDecoration());
        }

        mAdvertsAdapter = new KioskAdvertsAdapter(this);
        mAdvertsRecyclerView.setAdapter(mAdvertsAdapter);

        return thisFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases work started through the runner when the view goes away, since the views it
        // could touch no longer exist.
        runner.cleanUp();
    }

    @Override
    public void onResume() {
        // Events are registered on each resume. evDocAccessUpdated is not registered here; it
        // reaches the DocAccessUpdateAccumulator created below.
        super.onResume();

        EV.register("evAppInitDone", this);
        EV.register("ISSUES_TYPE_CHANGED", this);
        EV.register("evChangeDateForGroup", this);
        EV.register("evExternalAboCheckStatusValid", this);
        EV.register("evExternalAboCheckStatusInvalid", this);
        EV.register("evExternalAboCheckStatusFailedToCheck", this);

        if (mLoader == null) {
            mLoader = new DocAccessUpdateAccumulator();
        }
        // mForceLoad may have been set by an evAppInitDone that arrived while events could not be
        // handled.
        loadData(mForceLoad);
        loadAds();

        // The "Kiosk" view is tracked only when the splash screen is not shown.
        if (!getMainActivity().splashDisplayed())
            FAZTrackingManager.get().trackView("Kiosk");
        // Re-runs the title padding check for both panels after a delay of 500, once the layout
        // has likely settled. The null checks cover a call made before onCreateView.
        App.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mFazItem != null)
                                            mFazItem.onGlobalLayout();
                                        if (mFasItem != null)
                                            mFasItem.onGlobalLayout();
                                    }
                                }, 500
        );
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null dates are skipped because putSerializable would store a null entry that onCreate
        // casts back to null anyway.
        if (mCurrentFazIssueDate != null) {
            outState.putSerializable("FAZ", mCurrentFazIssueDate);
        }
        if (mCurrentFasIssueDate != null) {
            outState.putSerializable("FAS", mCurrentFasIssueDate);
        }

        if (mLatestFazIssueDate != null) {
            outState.putSerializable("FAZ" + LATEST_DATE_POSTFIX, mLatestFazIssueDate);
        }

        if (mLatestFasIssueDate != null) {
            outState.putSerializable("FAS" + LATEST_DATE_POSTFIX, mLatestFasIssueDate);
        }
    }

    /**
     * Fills one panel for one date. It hides the panel when the list is null or empty. It shows
     * the html and pdf buttons only for the formats that exist on that date, and shows the
     * separator only when both exist.
     */
    protected void setupGroups(FAZUserIssuesPolicy.GroupType groupType, List<Issue> issues, ViewGroup groupLayout, IssueItemViewHolder itemViewHolder, Date date, String preferred) {
        if (issues == null || issues.size() == 0) {
            groupLayout.setVisibility(View.GONE);
        } else {
            groupLayout.setVisibility(View.VISIBLE);
        }

        Pair<Issue, Issue> res = getIssuesByDate(date, issues);
        final Issue htmlIssue = res.first;
        final Issue pdfIssue = res.second;

        TextView htmlButton = groupLayout.findViewById(R.id.issue_grouped_button_html);
        TextView pdfButton = groupLayout.findViewById(R.id.issue_grouped_button_pdf);

        htmlButton.setVisibility(htmlIssue == null ? View.GONE : View.VISIBLE);
        pdfButton.setVisibility(pdfIssue == null ? View.GONE : View.VISIBLE);

        View horz = groupLayout.findViewById(R.id.issue_grouped_buttons_separator);
        horz.setVisibility(htmlIssue == null || pdfIssue == null ? View.GONE : View.VISIBLE);

        // The format comes from the policy for this group type unless the caller passes a
        // preferred one. The conditions below let at most one branch run. For example, with both
        // editions present and "pdf" as the format, only the second branch runs. With only an html
        // edition, the first branch runs whatever the format is. With both editions present and a
        // format that is neither "html" nor "pdf", neither branch runs and the holder keeps its
        // previous issue.
        String defFormat = ((FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy()).getIssueType(groupType);
        if (preferred != null) {
            defFormat = preferred;
        }
        if (htmlIssue != null && (defFormat.equals("html") || pdfIssue == null)) {
            activateButtons(htmlButton, pdfButton);
            itemViewHolder.setup(htmlIssue);
        }
        if (pdfIssue != null && (defFormat.equals("pdf") || htmlIssue == null)) {
            activateButtons(pdfButton, htmlButton);
            itemViewHolder.setup(pdfIssue);
        }
    }

    /**
     * Scans all issues whose full release date equals the date and returns them as (html, pdf).
     * Any file type other than "html" counts as pdf, and a later match replaces an earlier one of
     * the same kind. A null date matches nothing, so both results are null.
     */
    private Pair<Issue, Issue> getIssuesByDate(Date date, List<Issue> issues) {
        Issue htmlIssue = null;
        Issue pdfIssue = null;
        if (issues != null)
            for (Issue iss : issues) {
                if (iss.getReleaseDateFull().equals(date)) {
                    if (iss.getFiletype().equals("html"))
                        htmlIssue = iss;
                    else
                        pdfIssue = iss;
                }
            }
        return new Pair<>(htmlIssue, pdfIssue);
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // While the fragment cannot take UI events, the only thing it keeps is that start-up
        // finished. It does this through mForceLoad and returns false for every event.
        if (!canHandleUIEvent()) {
            if (event.equals("evAppInitDone"))
                mForceLoad = true;
            return false;
        }

        if (event.equals("evAppInitDone")) {
            AppState state = (AppState) data;
            boolean shouldLoad = false;

            // Reload when the pdf places cache timestamp is new or first seen, or when the
            // timestamps match but the source just loaded from the server. For example, stored
            // 1000 and cached 1000 with a status other than LOADED_SERVER gives shouldLoad false.
            // Any exception, for instance a missing source, leaves shouldLoad false.
            try {
                if (mLatestPdfPlaceUpdateDate == null || mLatestPdfPlaceUpdateDate.getTime() != state.getDataSourceByKey("p4pPdfPlaces").getCachedDate().getTime()) {
                    mLatestPdfPlaceUpdateDate = new Date(state.getDataSourceByKey("p4pPdfPlaces").getCachedDate().getTime());
                    shouldLoad = true;
                } else {
                    shouldLoad = state.getDataSourceByKey("p4pPdfPlaces").getStatus() == P4PDataSource.STATUS.LOADED_SERVER;
                }
            } catch (Throwable th) {
                // pdf places data source not available: no forced reload
            }

            if (shouldLoad || mForceLoad)
                loadData(true);
            else
                loadData(false);

            loadAds();

            return true;

        } else if (event.equals("evDocAccessUpdated")) {
            return true;

        } else if (event.equals("evExternalAboCheckStatusValid")
                || event.equals("evExternalAboCheckStatusInvalid")
                || event.equals("evExternalAboCheckStatusFailedToCheck")) {
            loadAds();
            return true;
        } else if (event.equals("ISSUES_TYPE_CHANGED") && data instanceof FAZUserIssuesPolicy.GroupType) {
            FAZUserIssuesPolicy.GroupType type = (FAZUserIssuesPolicy.GroupType) data;
            List<Group> groups = FAZUserIssuesPolicy.getGroupsForType(type);
            loadData(groups, type, false);
            return true;
        } else if (event.equals("evChangeDateForGroup")) {
            // The payload must be an Object[] holding the groups, then the group type, then the
            // new date, in that order. The casts throw on any other shape.
            Object[] objects = (Object[]) data;
            List<Group> groups = (List<Group>) objects[0];
            FAZUserIssuesPolicy.GroupType groupType = (FAZUserIssuesPolicy.GroupType) objects[1];
            Date date = (Date) objects[2];


            List<Issue> issues = getIssuesByGroups(groups);

            // The date is stored per group so that onClick and onSaveInstanceState see the new
            // choice. A group type other than FAZGroup or FASGroup is consumed without any change.
            if (groupType == FAZUserIssuesPolicy.GroupType.FAZGroup) {
                mCurrentFazIssueDate = date;
                setupGroups(groupType, issues, mFazLayout, mFazItem, date, null);
            } else if (groupType == FAZUserIssuesPolicy.GroupType.FASGroup) {
                mCurrentFasIssueDate = date;
                setupGroups(groupType, issues, mFasLayout, mFasItem, date, null);
            }
            return true;
        }

        return false;
    }

    /**
     * Does nothing until the app state exists. Otherwise it hands the adverts to the adapter and
     * shows or hides the list and its optional divider together, based on how many items the
     * adapter ends up with.
     */
    private void loadAds() {
        if (App.get().getState() != null) {
            mAdvertsAdapter.loadAdverts(App.get().getState().getAdvertisments());
            if (mAdvertsAdapter.getItemCount() > 0) {
                mAdvertsRecyclerView.setVisibility(View.VISIBLE);
                if (mAdvertsDivider != null) {
                    mAdvertsDivider.setVisibility(View.VISIBLE);
                }
            } else {
                mAdvertsRecyclerView.setVisibility(View.GONE);
                if (mAdvertsDivider != null) {
                    mAdvertsDivider.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Empty in this class. It is called from onResume, evAppInitDone and the access-update
     * accumulator, and force is true when a reload is required.
     */
    protected void loadData(boolean force) {

    }

    protected void loadData(List<Group> groups, FAZUserIssuesPolicy.GroupType type, boolean forceLoad) {

    }

    /**
     * Settings is checked separately from the date buttons. Each date button opens the picker for
     * its own group, starting from that group's current date.
     */
    @Override
    public void onClick(View v) {
        if (v == mSettingsButton) {
            getMainActivity().showSettings();
        }

        if (v == mFazDateButton) {
            setupIssueGroupFilter(FAZUserIssuesPolicy.GroupType.FAZGroup, mFazDateButton, mCurrentFazIssueDate);
        } else if (v == mFasDateButton) {
            setupIssueGroupFilter(FAZUserIssuesPolicy.GroupType.FASGroup, mFasDateButton, mCurrentFasIssueDate);
        }
    }

    /**
     * Opens the date popup anchored to the tapped date button, under the tag "KioskDatePopup",
     * with all issues of the group type. If getIssuesByGroups returns null, no popup is shown.
     */
    private void setupIssueGroupFilter(FAZUserIssuesPolicy.GroupType groupType, TextView anchorText, Date currentDate) {
        List<Group> groups = FAZUserIssuesPolicy.getGroupsForType(groupType);
        List<Issue> issues = getIssuesByGroups(groups);

        if (issues == null) {
            return;
        }

        KioskDateFilterFragment fragment = new KioskDateFilterFragment();
        fragment.setAnchorView(anchorText);
        fragment.setIssues(issues, currentDate, groups, groupType);
        fragment.show(getActivity().getSupportFragmentManager(), "KioskDatePopup");
    }

    /**
     * Binds one panel. The superclass handles the main issue view, a second holder handles the
     * supplement shown beside it, and the panel's date label is added to the superclass date list.
     * The holder listens to global layout changes to keep the supplement label inside the screen.
     */
    public static class KioskIssueItemViewHolder extends BaseIssueItemViewHolder implements ViewTreeObserver.OnGlobalLayoutListener {
        private View mDownloadButton;
        private BaseIssueItemViewHolder mMagazineViewHolder;

        public KioskIssueItemViewHolder(View itemView, P4PBaseMyIssuesFragment fragment) {
            super(itemView.findViewById(R.id.issue_grouped_issue1), fragment);

            mMagazineViewHolder = new BaseIssueItemViewHolder(itemView.findViewById(R.id.issue_grouped_issue2), fragment);
            mDownloadButton = itemView.findViewById(R.id.download);

            TextView dateText = itemView.findViewById(R.id.issue_grouped_date);
            if (dateText != null) {
                if (mDateText == null) {
                    mDateText = new ArrayList<>(1);
                }
                mDateText.add(dateText);
            }

            itemView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        @Override
        public void onGlobalLayout() {
            // Computes the right padding that pulls the supplement label back inside the screen.
            // For example, with a screen width of 1080, a label at x 900 and a width of 300, diff
            // is 120; with a margin of 16 the padding becomes 104. A diff of 0 or less resets the
            // padding to 0. It runs only while the fragment is attached and not being removed.
            View title = mMagazineViewHolder.itemView.findViewById(R.id.issue_magazine_label);
            if (title != null && mFragment != null && mFragment.getActivity() != null && !mFragment.isRemoving() && mFragment.isAdded()) {
                int[] res = new int[2];
                title.getLocationInWindow(res);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                mFragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;
                int x = res[0];

                int diff = x + title.getWidth() - width;

                int paddingRight = 0;
                if (diff > 0) {
                    paddingRight = diff - mFragment.getResources().getDimensionPixelSize(R.dimen.issue_horz_margin);
                }

                // Padding is set and layout requested only on change. Each requestLayout fires
                // another global layout, so setting it unconditionally would repeat this
                // endlessly.
                if (title.getPaddingRight() != paddingRight) {
                    title.setPadding(0, 0, paddingRight, 0);
                    title.requestLayout();
                }
            }
        }

        /**
         * After binding the main issue, it shows the supplement holder only when the policy finds
         * a supplement issue. It then repeats the padding check right away, because the label may
         * have moved.
         */
        @Override
        public void setup(Issue issue) {
            super.setup(issue);

            Issue magazineIssue = FAZUserIssuesPolicy.getBeilageIssue(issue);
            if (magazineIssue != null) {
                mMagazineViewHolder.setup(magazineIssue);
                mMagazineViewHolder.itemView.setVisibility(View.VISIBLE);
            } else {
                mMagazineViewHolder.itemView.setVisibility(View.GONE);
            }

            onGlobalLayout();
        }

        @Override
        protected boolean loadBigCover() {
            return true;
        }

        /**
         * The buy button reads "get issue" when the access policy has a valid external
         * subscription, and "buy magazine" otherwise.
         */
        @Override
        protected void setupBuyButton(View button) {
            super.setupBuyButton(button);
            if (button instanceof TextView) {
                boolean hasAbo = false;
                ExternalAbo firstAbo = App.get().getAccessPolicy().getFirstValidExternalAbo();
                if (firstAbo != null && firstAbo.isValid()) {
                    hasAbo = true;
                }

                int textRes = hasAbo ? R.string.button_get_issue : R.string.button_buy_magazine;

                ((TextView) button).setText(button.getContext().getString(textRes));
            }
        }

        /**
         * Skips reloading the cover when a drawable is already shown and both the url and the
         * version tag match the last load, ignoring case. Otherwise it records the new pair before
         * delegating, so the next call with the same pair is skipped.
         */
        @Override
        protected void setupCover(ImageView iv) {
            String versionTag = mIssue.getCoverVersion();
            String url = mIssue.getCoverUrl(loadBigCover());

            if (iv.getDrawable() != null && mImageTagLoaded != null && mImageVersionLoaded != null && mImageTagLoaded.equalsIgnoreCase(url) && mImageVersionLoaded.equalsIgnoreCase(versionTag)) {
                return;
            }
            mImageTagLoaded = url;
            mImageVersionLoaded = versionTag;
            super.setupCover(iv);
        }

        @Override
        protected void setupTitle(TextView tv) {
            // Issues whose group the policy marks as WOCHE show a fixed title string in place of
            // the default title.
            if (mIssue != null && FAZUserIssuesPolicy.isWOCHE(mIssue.getGroup())) {
                tv.setText(R.string.time);
            } else {
                super.setupTitle(tv);
            }
        }
    }

    /**
     * Created once in onResume. It is built with 2000L and the "evDocAccessUpdated" event name,
     * and on each delivered batch it reloads with the current mForceLoad.
     */
    private final class DocAccessUpdateAccumulator extends EventAccumulator {
        public DocAccessUpdateAccumulator() {
            super(2000L, "evDocAccessUpdated");
        }

        @Override
        public void onAccumulatedEvents(List<AccumulatedEvent> list) {
            loadData(mForceLoad);
        }
    }

}
