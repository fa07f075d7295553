/*
 * Runs the search screen: the user types a phrase or picks a suggested topic, and the shared
 * FAZTMGSManager builds a TMGSQuery from that phrase plus the filter held by TMGSFilterController.
 * The first page is requested at once, and later pages are requested when the list scrolls.
 * Results arrive later through the EV bus, which is registered in onResume, and setEmptyState then
 * switches between the intro, results and no-results layouts. The filter lives in the static
 * mRunPersistedFilter, so it is shared by every instance in the process; it is rebuilt from the
 * arguments whenever it is null. mPredefinedTopic takes precedence over the typed text until the
 * text stops matching it, and the save-topic button adds or removes the current phrase as a topic.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.app.gui.NavigationFragment;
import com.obnomex.app.tmgs.FAZTMGSItemViewHolder;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.tmgs.TMGSAdapter;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSFilterController;
import com.obnomex.p4p.tmgs.TMGSFragment;
import com.obnomex.p4p.tmgs.TMGSItemViewHolder;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;
import com.obnomex.uilib.AppBarLayoutScrollLock;
import com.obnomex.uilib.AppBarStateChangeListener;
import com.localytics.androidx.TestModeButton;

import java.util.ArrayList;
import java.util.List;

/**
 * One fragment serves as listener for clicks, focus, the checked switch, editor actions, text
 * changes, filter changes, suggestions and bus events; onClick and onCheckedChanged tell their
 * sources apart by view identity.
 */
public class SearchFragment extends TMGSFragment
        implements CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, View.OnClickListener, EvReceiver, TextView.OnEditorActionListener, TextWatcher, TMGSFilterController.Callback, SearchSuggestionFragment.SearchSuggestionFilter {
    protected View mRootView;
    protected RecyclerView mRecycler;
    protected TMGSAdapter mAdapter;
    protected TMGSQuery mCurrQuery;
    protected TMGSFilterController mFilterController;

    protected View mSearchActionBtn;
    protected AppCompatEditText mSearchEdit;
    protected TextView mEmptyTxt;
    protected View mEmptyInfoText;
    protected View mNoResultsInfoText;
    protected View mClearEditBtn;

    protected View mTopSeparator;

    protected AppBarLayoutScrollLock mAppBarScrollLock;

    protected View mFilterContainer;
    protected View mFilterOptionsBtn;
    protected View mFilterOptionsContainer;
    protected SwitchCompat mExpandSwitch;
    protected View mExpandSwitchBar;
    protected View mSearchProgress;

    protected View mSuggestionContainer;
    protected TestModeButton mTestModeButton;

    static final String TEST_MODE_BUTTON_TAG = "marketing_test_mode_button";

    protected TextView mFilterSaveTopicBtn;
    protected TextView mFilterSaveTopicTextView;

    protected TMGSTopicFolder mPredefinedTopic = null;   // topic picked from the suggestions, takes precedence over the typed phrase

    /**
     * Static, so it outlives the fragment and its view: it is created lazily in onCreateView,
     * replaced in onFiltersChanged and set back to null by setArguments when a document id is
     * passed.
     */
    protected static TMGSFilter mRunPersistedFilter;

    /**
     * An int argument where -1, the default when the key is absent, means no document.
     */
    public static final String ARG_DOCUMENT_ID = "ARG_DOCUMENT_ID";
    public static final String ARG_OPENED_FROM_READER = "ARG_OPENED_FROM_READER";
    private Bundle savedState = null;

    /**
     * Null means nothing has been reported since the last onPause, so trackView's next call always
     * reports.
     */
    private Boolean lastTrackedState = null;

    @Override
    public TMGSItemViewHolder createItemViewHolder(TMGSAdapter tmgsAdapter, View view, int itemViewType) {
        return new FAZTMGSItemViewHolder(tmgsAdapter, view, itemViewType);
    }

    public NavigationFragment getNavigationFragment() {
        // Returns null when the parent is absent or is not a NavigationFragment.
        return getParentFragment() instanceof NavigationFragment ? (NavigationFragment) getParentFragment() : null;
    }

    /**
     * Starts from the user's selected groups. When the arguments carry a document id that resolves
     * to an Issue, it narrows the filter to that issue's group, to its file type and to its
     * release date as both start and end, which is a single day. Without arguments, or with an
     * unknown id, only the group matching stays.
     */
    protected TMGSFilter createDefaultFilter() {
        TMGSFilter.Builder filter = new TMGSFilter.Builder();
        filter.matchUsersSelectedGroups();

        Issue issue = null;

        if (getArguments() != null) {
            int documentId = getArguments().getInt(ARG_DOCUMENT_ID, -1);

            if (documentId != -1) {
                issue = getIssue(documentId);

            }
        }

        if (issue != null) {
            filter
                    .setGroupSelected(issue.getGroupId(), true)
                    .setStartDate(issue.getReleaseDateFull())
                    .setEndDate(issue.getReleaseDateFull())
                    .setSelectedContentTypeOption(issue.getFiletype());
        }

        return filter.build();
    }

    /**
     * Looks in the PDF places first and then in the user's issues model; the first non-null hit
     * wins. Any Throwable from either lookup is caught, and the method returns null, so
     * createDefaultFilter falls back to the plain group filter.
     */
    private Issue getIssue(int documentId) {
        try {
            // check if Epaper document id
            Issue issue = App.get().getState().getPdfPlaces().findDocumentById(documentId);

            if (issue != null) {
                return issue;
            }

            // otherwise check if it is a issue document
            Issue datedIss = App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(documentId);

            if (datedIss != null) {
                return datedIss;
            }

        } catch (Throwable e) {

        }

        return null;
    }

    /**
     * Returns silently when offline or when the term is invalid. A picked topic's phrase wins over
     * the typed text. Results are not shown here: the list stays hidden and the progress view
     * stays visible until uiEvent receives the update for this query.
     */
    protected void executeSearch() {
        if (getTMGSManager().getAppCallback().noNetworkForTMGSAction())
            return;

        String query = mPredefinedTopic != null ? mPredefinedTopic.getPhrase() : mSearchEdit.getText().toString();

        if (!getTMGSManager().isValidSearchTerm(query))
            return;

        // Replacing mCurrQuery makes uiEvent ignore any further updates from the previous query,
        // because it compares query instances by identity.
        mCurrQuery = getTMGSManager().search(query, mFilterController.getCurrentFilter());

        // execute first search action (additional "load more" executed on scrolling)
        mCurrQuery.loadNextSubset();
        // The override below also clears the edit field's focus, which lets onFocusChange restore
        // the hint.
        hideKeyboard(mSearchEdit);

        // Hiding the list here is what lets uiEvent recognise the first page of this query.
        mRecycler.setVisibility(View.GONE);
        mSuggestionContainer.setVisibility(View.GONE);

        if (mSearchProgress != null)
            mSearchProgress.setVisibility(View.VISIBLE);

        // The typed text is tracked even when the query used a picked topic's phrase.
        FAZTrackingManager.get().trackSearchPhrase(mSearchEdit.getText().toString());
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only the search action is consumed; for any other action it returns false, which leaves
        // the default handling to the system.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            executeSearch();
            return true;
        }
        return false;
    }

    @Override
    public boolean handleBackPressed() {
        // Consumes back while results are visible or text is present, and resets to the intro;
        // otherwise it returns false so the host handles back. setText fires onTextChanged
        // synchronously while mCurrQuery is still set, and only then is the query dropped.
        if (mRecycler.getVisibility() == View.VISIBLE || (mSearchEdit.getText() != null && mSearchEdit.getText().length() > 0)) {
            mSearchEdit.setText("");
            mSearchEdit.performClick();
            setEmptyState(true);
            mCurrQuery = null;
            mPredefinedTopic = null;
            hideKeyboard();
            return true;
        }

        return false;
    }

    @Override
    public void hideKeyboard() {
        hideKeyboard(mSearchEdit);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The test mode button is hidden before the layout is inflated.
        SearchFragmentExtensionsKt.hideTestModeButton(this, getP4PBaseActivity());
        mRootView = inflater.inflate(R.layout.fa__frag_search, container, false);
        mAdapter = new TMGSAdapter(this);

        mRecycler = (RecyclerView) mRootView.findViewById(R.id.recycler);
        mRecycler.setAdapter(mAdapter);

        // The controller works on the inflated root and calls back into onFiltersChanged when the
        // user changes a filter.
        mFilterController = new TMGSFilterController((ViewGroup) mRootView, this);

        // A filter already held from an earlier instance is reused, so a new screen keeps the last
        // filter unless setArguments cleared it.
        if (mRunPersistedFilter == null) {

            mRunPersistedFilter = createDefaultFilter();

        }
        mFilterController.setFilter(mRunPersistedFilter, false);

        mSearchActionBtn = mRootView.findViewById(R.id.search_action);
        mSearchActionBtn.setOnClickListener(this);

        mSearchEdit = (AppCompatEditText) mRootView.findViewById(R.id.search_edit);
        mSearchEdit.setOnEditorActionListener(this);
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchEdit.addTextChangedListener(this);

        mSearchEdit.setOnFocusChangeListener(this);

        mClearEditBtn = mRootView.findViewById(R.id.clear_edit);
        mClearEditBtn.setOnClickListener(this);

        mEmptyInfoText = mRootView.findViewById(R.id.empty_info);
        mEmptyTxt = mRootView.findViewById(R.id.empty_txt);
        mNoResultsInfoText = mRootView.findViewById(R.id.no_search_info);


        // Only on smartphones with an app bar in the layout: once the bar collapses, its scrolling
        // is locked and nested scrolling on the list is turned off.
        if (getTMGSManager() != null && getTMGSManager().getAppCallback().isSmartphone()) {
            AppBarLayout appBarLayout = (AppBarLayout) mRootView.findViewById(R.id.appbar);

            if (appBarLayout != null) {
                mAppBarScrollLock = AppBarLayoutScrollLock.obtain(appBarLayout);

                appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
                    @Override
                    public void onStateChanged(AppBarLayout appBarLayout, State state) {
                        if (state == State.COLLAPSED) {
                            mAppBarScrollLock.lockScrolling(true, false);
                            mRecycler.setNestedScrollingEnabled(false);
                        }
                    }
                });
            }
        }

        mTopSeparator = mRootView.findViewById(R.id.top_separator);

        mFilterContainer = mRootView.findViewById(R.id.filter_container);

        mFilterOptionsBtn = mRootView.findViewById(R.id.filter_options_button);
        mFilterOptionsBtn.setOnClickListener(this);

        mFilterOptionsContainer = mRootView.findViewById(R.id.filter_options_container);

        mFilterSaveTopicTextView = (TextView) mRootView.findViewById(R.id.filter_save_topic_info);

        mFilterSaveTopicBtn = (TextView) mRootView.findViewById(R.id.filter_save_topic_button);
        mFilterSaveTopicBtn.setOnClickListener(this);

        mExpandSwitchBar = mRootView.findViewById(R.id.filter_expand_switch_bar);
        mExpandSwitch = (SwitchCompat) mRootView.findViewById(R.id.filter_expand_switch);

        // Compact mode follows the switch's saved checked state; layouts without the switch always
        // use the full item mode.
        if (mExpandSwitch != null) {
            mExpandSwitch.setOnCheckedChangeListener(this);
            mExpandSwitch.setTypeface(ResourcesCompat.getFont(getContext(), R.font.ptsans_regular));
            mAdapter.setCompactItemsMode(mExpandSwitch.isChecked());
        } else {
            mAdapter.setCompactItemsMode(false);
        }

        mSuggestionContainer = mRootView.findViewById(R.id.suggestion_container);


        mSearchProgress = mRootView.findViewById(R.id.search_progress);


        if (savedInstanceState != null && savedState == null) {
            savedState = savedInstanceState.getBundle(INSTANCE_DATA_STATE);
        }

        savedState = null;

        if (getArguments() != null) {

            // A valid phrase passed in the arguments is filled in and searched straight away. The
            // text watcher is already attached, so setText runs onTextChanged while there is no
            // query yet, which keeps the save button hidden.
            String term = getArguments().getString("PHRASE_TO_FILL_IN");

            if (getTMGSManager() != null && getTMGSManager().isValidSearchTerm(term)) {
                mSearchEdit.setText(term);
                executeSearch();
                hideKeyboard(mSearchEdit);
            }
        }

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The state is snapshotted when the view goes away, so an onSaveInstanceState that runs
        // later still has the query timestamp after mCurrQuery's views are gone.
        savedState = saveState();
    }

    //surviving process kill
    private static final String INSTANCE_DATA_STATE = "state";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Prefers the snapshot taken in onDestroyView over a fresh one.
        outState.putBundle(INSTANCE_DATA_STATE, savedState != null ? savedState : saveState());
    }

    /**
     * Returns an empty bundle when there is no query, otherwise a bundle holding only the
     * timestamp under "tmgsLastResultTs".
     */
    private Bundle saveState() {
        Bundle out = new Bundle();
        //persist only the timestamp of the current query
        if (mCurrQuery != null)
            out.putLong("tmgsLastResultTs", mCurrQuery.getTimestampMillis());

        return out;
    }

    private boolean isOpenedFromReader() {
        // False when there are no arguments or the flag is absent.
        return getArguments() != null && getArguments().getBoolean(ARG_OPENED_FROM_READER, false);
    }

    /**
     * True shows the intro text, and the suggestions unless the screen was opened from the reader,
     * with list, filters and switch bar hidden. False picks between two layouts from the current
     * response: at least one article item shows the results list; no response or zero items shows
     * the no-results text while the list, filters and switch bar remain visible. Each branch hides
     * the progress view.
     */
    private void setEmptyState(boolean b) {
        if (b) {
            mNoResultsInfoText.setVisibility(View.GONE);
            mRecycler.setVisibility(View.GONE);

            if (mExpandSwitchBar != null)
                mExpandSwitchBar.setVisibility(View.GONE);
            mEmptyInfoText.setVisibility(View.VISIBLE);

            if (mFilterContainer != null) {
                mFilterContainer.setVisibility(View.GONE);
            }

            if (mSuggestionContainer != null) {
                mSuggestionContainer.setVisibility(isOpenedFromReader() ? View.GONE : View.VISIBLE);
            }

            if (mTopSeparator != null) {
                mTopSeparator.setVisibility(View.INVISIBLE);
            }

            if (mSearchProgress != null)
                mSearchProgress.setVisibility(View.GONE);

        } else {
            if (mCurrQuery != null && mCurrQuery.getReponse() != null && mCurrQuery.getReponse().getArticleItems().size() > 0) {
                mNoResultsInfoText.setVisibility(View.GONE);
                mRecycler.setVisibility(View.VISIBLE);

                if (mExpandSwitchBar != null)
                    mExpandSwitchBar.setVisibility(View.VISIBLE);
                mEmptyInfoText.setVisibility(View.GONE);

                if (mFilterContainer != null) {
                    mFilterContainer.setVisibility(View.VISIBLE);
                }

                if (mSuggestionContainer != null) {
                    mSuggestionContainer.setVisibility(View.GONE);
                }

                if (mTopSeparator != null) {
                    mTopSeparator.setVisibility(View.VISIBLE);
                }


                if (mSearchProgress != null)
                    mSearchProgress.setVisibility(View.GONE);
            } else {

                // The list is made visible even with no results, so trackView reports this state
                // as a visible search.
                mNoResultsInfoText.setVisibility(View.VISIBLE);
                mRecycler.setVisibility(View.VISIBLE);
                mEmptyInfoText.setVisibility(View.GONE);

                if (mExpandSwitchBar != null)
                    mExpandSwitchBar.setVisibility(View.VISIBLE);
                mEmptyInfoText.setVisibility(View.GONE);

                if (mFilterContainer != null) {
                    mFilterContainer.setVisibility(View.VISIBLE);
                }

                if (mSuggestionContainer != null) {
                    mSuggestionContainer.setVisibility(View.GONE);
                }

                if (mTopSeparator != null) {
                    mTopSeparator.setVisibility(View.INVISIBLE);
                }

                if (mSearchProgress != null)
                    mSearchProgress.setVisibility(View.GONE);
            }
        }

        // On smartphones every state change locks the app bar again with the same arguments as the
        // collapse listener, and nested list scrolling is turned off.
        if (mAppBarScrollLock != null) {
            mAppBarScrollLock.lockScrolling(true, false);
            mRecycler.setNestedScrollingEnabled(false);
        }

        // track only while the fragment is visible
        if (mVisible) {
            trackView();
        }
    }

    /**
     * No-op; only onTextChanged reacts to edits.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * No-op; only onTextChanged reacts to edits.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * The comparison ignores case, so a topic shown as "Economy" survives the text "economy" but
     * is dropped for "Economy2". It then relabels the save button with the typed text, and shows
     * the clear button only while there is text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // tmp clear the predefined topic so that it does not override the intended search
        if (mPredefinedTopic != null && s != null && !mPredefinedTopic.getDisplayedName().equalsIgnoreCase(s.toString())) {
            mPredefinedTopic = null;
        }

        updateSetTopic(s != null ? s.toString() : null);


        if (s != null && s.length() > 0) {
            mClearEditBtn.setVisibility(View.VISIBLE);
        } else {
            mClearEditBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference; clicks from any other view are ignored.
        if (v == mSearchActionBtn) {
            executeSearch();
        } else if (v == mClearEditBtn) {
            // Same reset as handleBackPressed: the text is cleared first, while the query is still
            // set, and then the query and the picked topic are dropped.
            mSearchEdit.setText("");
            mSearchEdit.performClick();
            setEmptyState(true);
            mCurrQuery = null;
            mPredefinedTopic = null;
            hideKeyboard();
        } else if (v == mFilterOptionsBtn) {
            // On smartphones the button toggles the app bar scroll lock and nested list scrolling
            // together; otherwise it toggles the visibility of the options container.
            if (mAppBarScrollLock != null) {
                if (mAppBarScrollLock.isScrollingLocked()) {
                    mAppBarScrollLock.lockScrolling(false, true);
                    mRecycler.setNestedScrollingEnabled(true);
                } else {
                    mAppBarScrollLock.lockScrolling(true, false);
                    mRecycler.setNestedScrollingEnabled(false);
                }
            } else {
                if (mFilterOptionsContainer != null) {
                    if (mFilterOptionsContainer.getVisibility() == View.VISIBLE) {
                        mFilterOptionsContainer.setVisibility(View.GONE);
                    } else {
                        mFilterOptionsContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (v == mFilterSaveTopicBtn) {

            // The button's activated state decides the action. When inactive, the picked topic is
            // added, or else the typed phrase is set as a topic. When active, the topic is removed
            // by its displayed phrase, which is the topic's clean phrase or the typed text. The
            // action is tracked with the new state and nothing happens when offline or the term is
            // invalid.
            String filterText = mPredefinedTopic != null ? mPredefinedTopic.getPhrase() : mSearchEdit.getText().toString();

            if (!getTMGSManager().getAppCallback().noNetworkForTMGSAction() && getTMGSManager().isValidSearchTerm(filterText)) {

                String displayed = mPredefinedTopic != null ? mPredefinedTopic.getCleanPhrase() : filterText;

                boolean authorTopic = mPredefinedTopic != null ? FAZTMGSManager.isAuthorTopic(mPredefinedTopic) : FAZTMGSManager.isAuthorTopic(filterText);

                if (!mFilterSaveTopicBtn.isActivated()) {
                    if (mPredefinedTopic != null) {
                        getTMGSManager().addTopic(mPredefinedTopic);
                    } else {
                        getTMGSManager().setTopicForPhrase(filterText);
                    }

                    mFilterSaveTopicBtn.setActivated(true);

                } else {
                    // Removal goes by the clean phrase while adding goes by the topic object or
                    // the raw phrase, so a picked topic is added and removed under different
                    // strings.
                    getTMGSManager().unsetTopicForPhrase(displayed);
                    mFilterSaveTopicBtn.setActivated(false);
                }

                FAZTrackingManager.get().trackTopicAction(displayed, mFilterSaveTopicBtn.isActivated(), authorTopic);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The hint is cleared while the field has focus and restored when it loses focus.
        if (hasFocus) {
            mSearchEdit.setHint("");
        } else {
            mSearchEdit.setHint(getString(R.string.fa__search_info_cta));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the expand switch changes the adapter's compact mode.
        if (buttonView == mExpandSwitch) {
            mAdapter.setCompactItemsMode(isChecked);
        }
    }

    @Override
    public boolean uiEvent(String s, Object o) {
        if (!canHandleUIEvent())
            return false;

        if (s.equals("EV_QUERY_RESULT_SET_UPDATED")) {
            TMGSQuery q = (TMGSQuery) o;

            // check if correct query and response exists
            if (mCurrQuery == q && mCurrQuery.getReponse() != null) {
                // the list stays hidden from the search until its first page is in
                boolean firstPage = mRecycler.getVisibility() != View.VISIBLE;
                // The adapter is given the query itself, so later pages from loadNextSubset reach
                // it through the same data source.
                mAdapter.setDataSource(mCurrQuery);
                setEmptyState(false);

                // For second search results, the list scrolls back to the top (not after a further page).
                if (firstPage && mCurrQuery.getReponse().isDisplayingSecondSearchResults()) {
                    mRecycler.smoothScrollToPosition(0);
                }

                // Null makes updateSetTopic label the button with the query's phrase, or with the
                // picked topic's name.
                updateSetTopic(null);
            }


        } else if (s.equals("EV_TOPIC_FOLDERS_UPDATED")) {
            // Topic folders may have changed elsewhere, so the button's activated state is
            // recomputed.
            updateSetTopic(null);
        } else if (s.equals("ISSUES_TYPE_CHANGED")) {
            // The current query's filter is adapted to the newly selected groups; a null result
            // leaves the controller unchanged.
            if (mCurrQuery != null && mCurrQuery.getFilter() != null) {
                TMGSFilter filter = getTMGSManager().adjustFiltersForSelectedGroups(mCurrQuery.getFilter());

                if (filter != null) {
                    mFilterController.setFilter(filter, true);
                }
            }


        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before setEmptyState below, so trackView reports the state on each resume.
        mVisible = true;

        EV.register("ISSUES_TYPE_CHANGED", this);
        EV.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EV.register("EV_TOPIC_FOLDERS_UPDATED", this);

        // Refilling the text fires onTextChanged; a picked topic survives because the text equals
        // its displayed name.
        if (mCurrQuery != null) {
            mAdapter.setDataSource(mCurrQuery);

            if (mPredefinedTopic != null) {
                mSearchEdit.setText(mPredefinedTopic.getDisplayedName());
            } else {
                mSearchEdit.setText(mCurrQuery.getPhrase());
            }

            setEmptyState(false);
        } else {
            setEmptyState(true);
            mSearchEdit.setText("");
        }

        updateSetTopic(null);
        updateHeader();

        // Reports a screen view under a fixed name on every resume, separately from trackView's
        // state changes.
        FAZTrackingManager.get().trackView("Suche");
    }

    private void updateHeader() {
        // The intro heading differs when the screen was opened from the reader.
        if (isOpenedFromReader()) {
            mEmptyTxt.setText(R.string.info_search_tag_intro);
        } else {
            mEmptyTxt.setText(R.string.fa__search_info_head);
        }
    }

    /**
     * Without a query the button is hidden and inactive, and the info text uses the regular label.
     * With a picked topic, the label is its displayed name and the saved state is looked up by its
     * clean phrase. Otherwise the label is the given phrase, or the query's phrase when the
     * argument is null, and the lookup uses that same string.
     */
    protected void updateSetTopic(String phrase) {
        boolean isSet = false;
        boolean isAuthorTopic = false;

        if (mCurrQuery != null) {
            if (mPredefinedTopic != null) {

                phrase = mPredefinedTopic.getDisplayedName();
                TMGSTopicFolder tf = getTMGSManager().getTopicFolderByPhrase(mPredefinedTopic.getCleanPhrase());
                isAuthorTopic = FAZTMGSManager.isAuthorTopic(mPredefinedTopic);
                isSet = tf != null;
            } else {
                if (phrase == null)
                    phrase = mCurrQuery.getPhrase();

                TMGSTopicFolder tf = getTMGSManager().getTopicFolderByPhrase(phrase);
                isAuthorTopic = FAZTMGSManager.isAuthorTopic(tf);
                isSet = tf != null;
            }

            mFilterSaveTopicBtn.setText(phrase);
            mFilterSaveTopicBtn.setVisibility(View.VISIBLE);
            mFilterSaveTopicBtn.setActivated(isSet);
        } else {
            mFilterSaveTopicBtn.setText(null);
            mFilterSaveTopicBtn.setVisibility(View.GONE);
            mFilterSaveTopicBtn.setActivated(false);
        }
        mFilterSaveTopicTextView.setText(isAuthorTopic ? R.string.search_save_theme_author : R.string.search_save_theme);
    }


    @Override
    public void onFiltersChanged(TMGSFilter filter) {
        if (getTMGSManager().getAppCallback().noNetworkForTMGSAction()) {
            if (mFilterController.getPreviousFilter() != null) {//restore last state
                mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
            }
        } else {
            mRunPersistedFilter = filter;
            executeSearch();
        }
    }

    @Override
    public void onLoadMoreTriggered(int itemsTotalCount) {
        if (mCurrQuery == null)
            return;

        if (getTMGSManager().getAppCallback().noNetworkForTMGSAction())
            return;

        mCurrQuery.loadNextSubset();
    }

    @Override
    public List<TMGSTopicFolder> filterItems(List<TMGSTopicFolder> in) {
        if (in == null)
            return null;

        ArrayList<TMGSTopicFolder> out = new ArrayList<>();

        for (TMGSTopicFolder tf : in) {
            boolean sel = getTMGSManager().getTopicFolderByPhrase(tf.getCleanPhrase()) != null;

            if (!sel) {
                out.add(tf);
            }
        }

        return out;
    }

    /**
     * A null topic resets to the intro. The topic is stored before the network and term checks, so
     * on failure it remains set while no search runs. Storing it before setText lets onTextChanged
     * keep it, since the text equals its displayed name. Unlike executeSearch, no search phrase is
     * tracked here.
     */
    public void showSuggestedTopic(TMGSTopicFolder tf) {
        mPredefinedTopic = tf;

        if (mPredefinedTopic == null) {
            mSearchEdit.setText("");
            mSearchEdit.performClick();
            setEmptyState(true);
            hideKeyboard();
            return;
        }

        // check for network
        if (getTMGSManager().getAppCallback().noNetworkForTMGSAction()) {
            return;
        }

        String phrase = mPredefinedTopic.getPhrase();

        //check for valid query
        if (!getTMGSManager().isValidSearchTerm(phrase)) {
            return;
        }

        mSearchEdit.setText(mPredefinedTopic.getDisplayedName());
        mCurrQuery = getTMGSManager().search(phrase, mFilterController.getCurrentFilter());

        // execute first search action (additional "load more" executed on scrolling)
        mCurrQuery.loadNextSubset();
        hideKeyboard(mSearchEdit);

        mRecycler.setVisibility(View.GONE);
        mSuggestionContainer.setVisibility(View.GONE);

        if (mSearchProgress != null)
            mSearchProgress.setVisibility(View.VISIBLE);

    }

    private FAZTMGSManager getTMGSManager() {
        return FAZTMGSManager.get();
    }

    @Override
    public void hideKeyboard(View v) {
        super.hideKeyboard(v);
        mSearchEdit.clearFocus();
    }

    /**
     * True between onResume and onPause; setEmptyState and trackView report only while it is set.
     */
    private boolean mVisible = false;

    /**
     * Reports only changes in list visibility: on a resume into the intro it reports false, when
     * results arrive it reports true, and a further page on the same query reports nothing.
     */
    private void trackView() {

        boolean searchVisible = mRecycler.getVisibility() == View.VISIBLE;


        if (mVisible && (lastTrackedState == null || lastTrackedState != searchVisible)) {
            lastTrackedState = searchVisible;
            FAZTrackingManager.get().trackSearchView(searchVisible);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mTestModeButton != null) {
            mTestModeButton.show(requireActivity().getFragmentManager(), TEST_MODE_BUTTON_TAG);
        }
        mVisible = false;
        // Clearing the last state makes the first trackView after the next resume report again.
        lastTrackedState = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);

        if (args != null) {
            int documentId = args.getInt(ARG_DOCUMENT_ID, -1);

            if (documentId != -1) {
                mRunPersistedFilter = null;
            }
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
