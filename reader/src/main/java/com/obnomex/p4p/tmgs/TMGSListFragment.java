package com.obnomex.p4p.tmgs;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

/**
 * The common part of the library's TMGS list screens: one query whose results an adapter shows,
 * with a progress view while it runs and an empty view when it found nothing.
 */
public abstract class TMGSListFragment extends TMGSFragment implements EvReceiver {

    protected RecyclerView mRecyclerView;
    protected View mProgressView;
    protected View mEmptyView;
    protected TMGSAdapter mAdapter;
    protected TMGSQuery mCurrQuery;

    protected TMGSAdapter createAdapter() {
        return new TMGSAdapter(this);
    }

    /**
     * Wires the list views of the fragment's layout; views the layout lacks may be null.
     */
    protected void setupListViews(RecyclerView recyclerView, View progressView, View emptyView) {
        mRecyclerView = recyclerView;
        mProgressView = progressView;
        mEmptyView = emptyView;
        mAdapter = createAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        EV.register(TMGSManager.EV_QUERY_RESULT_SET_UPDATED, this);
    }

    protected void setQuery(TMGSQuery query) {
        mCurrQuery = query;
        showProgress(query != null && !query.isSuccess());
        if (query != null && query.isSuccess() && mAdapter != null)
            onQueryUpdated(query);
    }

    protected void showProgress(boolean show) {
        if (mProgressView != null)
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the query's results once it has answered.
     */
    protected void onQueryUpdated(TMGSQuery query) {
        showProgress(false);
        mAdapter.setDataSource(query);
        if (mEmptyView != null)
            mEmptyView.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadMoreTriggered(int items) {
        if (mCurrQuery != null && mCurrQuery.getReponse() != null && mCurrQuery.getReponse().canLoadMoreResults())
            mCurrQuery.loadNextSubset();
    }

    @Override
    public boolean uiEvent(String name, Object data) {
        if (!isAdded() || isRemoving() || mAdapter == null)
            return false;
        if (TMGSManager.EV_QUERY_RESULT_SET_UPDATED.equals(name) && data == mCurrQuery && data != null)
            onQueryUpdated(mCurrQuery);
        return true;
    }
}
