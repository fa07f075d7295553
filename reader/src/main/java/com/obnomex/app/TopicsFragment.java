package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.app.databinding.FragmentTopicsBinding;
import com.obnomex.app.tmgs.FAZTMGSItemViewHolder;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.app.tmgs.FAZTMGSTopicAdapter;
import com.obnomex.app.tmgs.FAZTMGSTopicQuery;
import com.obnomex.p4p.tmgs.TMGSAdapter;
import com.obnomex.p4p.tmgs.TMGSItemViewHolder;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSTopicMonitorFragment;

/**
 * The saved topics, or with ARG_AUTHORS the followed authors, each a collapsible row with its hits
 * (FAZTMGSTopicAdapter). The header's settings button switches to the settings mode (info header
 * with a close button); back or close leaves it.
 */
public class TopicsFragment extends TMGSTopicMonitorFragment {

    public static final String ARG_AUTHORS = "ARG_AUTHORS";

    private FragmentTopicsBinding mBinding;
    private boolean mSettingsMode = false;

    public boolean isAuthors() {
        return getArguments() != null && getArguments().getBoolean(ARG_AUTHORS, false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mBinding = FragmentTopicsBinding.inflate(inflater, container, false);
        setupListViews(mBinding.tmgsRecyclerView, mBinding.tmgsProgressView, mBinding.tmgsEmptyView);
        ((FAZTMGSTopicAdapter) mAdapter).setAuthor(isAuthors());
        mBinding.topicsSettingsCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSettingsMode(false);
            }
        });
        updateSettingsMode();
        return mBinding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBinding = null;
    }

    @Override
    protected TMGSAdapter createAdapter() {
        return new FAZTMGSTopicAdapter(this);
    }

    @Override
    public TMGSItemViewHolder createItemViewHolder(TMGSAdapter adapter, View view, int viewType) {
        return new FAZTMGSItemViewHolder(adapter, view, viewType);
    }

    /**
     * The FAZ manager builds topic queries per kind (topics or authors); the last loaded one is
     * shown at once, then the list is reloaded from cache and server.
     */
    @Override
    protected void loadTopics() {
        FAZTMGSManager man = FAZTMGSManager.get();
        if (man == null || man.getTopicFolders(isAuthors()) == null)
            return;
        FAZTMGSTopicQuery last = man.getLastTmQuery(isAuthors());
        if (last != null && last.getReponse() != null)
            onQueryUpdated(last);
        FAZTMGSTopicQuery q = man.getTopicMonitor(man.getAppCallback().getDefaultFilter(), isAuthors(), true);
        if (q == null)
            return;
        setQuery(q);
        q.loadFromServerAndCache(isAuthors() ? FAZTMGSManager.CACHE_TM_GET_AUTHORS : FAZTMGSManager.CACHE_TM_GET_TOPICS);
    }

    @Override
    public void onLoadMoreTriggered(int items) {
        // topic queries load their pages per folder
    }

    @Override
    public boolean uiEvent(String name, Object data) {
        // a topic query of this kind loaded elsewhere (after adding or deleting a topic) replaces the shown one
        if (TMGSManager.EV_QUERY_RESULT_SET_UPDATED.equals(name) && data instanceof FAZTMGSTopicQuery
                && data != mCurrQuery && ((FAZTMGSTopicQuery) data).isAuthors() == isAuthors()
                && isAdded() && !isRemoving() && mAdapter != null) {
            mCurrQuery = (FAZTMGSTopicQuery) data;
        }
        return super.uiEvent(name, data);
    }

    public void setSettingsMode(boolean settingsMode) {
        mSettingsMode = settingsMode;
        updateSettingsMode();
    }

    private void updateSettingsMode() {
        if (mBinding != null)
            mBinding.topicsInfoHeader.setVisibility(mSettingsMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean handleBackPressed() {
        if (mSettingsMode) {
            setSettingsMode(false);
            return true;
        }
        return super.handleBackPressed();
    }
}
