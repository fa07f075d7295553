/*
 * Inflates the bookmarks layout, hands its recycler view to the base class's list setup, and after
 * each query update chooses which empty text and count line to show. The headers-only switch
 * drives the adapter's compact mode, both when the view is created and on each toggle. The binding
 * is dropped in onDestroyView, so a query update that arrives without a view does nothing here.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.app.databinding.FragmentBookmarksBinding;
import com.obnomex.app.tmgs.FAZTMGSItemViewHolder;
import com.obnomex.p4p.tmgs.TMGSAdapter;
import com.obnomex.p4p.tmgs.TMGSBookmarksFragment;
import com.obnomex.p4p.tmgs.TMGSItemViewHolder;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSQuery;

/**
 * The bookmarks tab ("Merkzettel"): the library's bookmarks list in this app's layout, with a
 * headers-only switch (compact rows) and two empty texts: no bookmark set at all, or bookmarks
 * set whose articles the server did not find.
 */
public class BookmarksFragment extends TMGSBookmarksFragment implements CompoundButton.OnCheckedChangeListener {

    private FragmentBookmarksBinding mBinding;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mBinding = FragmentBookmarksBinding.inflate(inflater, container, false);
        setupListViews(mBinding.tmgsRecyclerView, null, null);
        // The switch binding can be null when the inflated layout variant lacks it; the adapter's
        // compact mode is then left unchanged.
        if (mBinding.tmgsHeadersOnlySwitch != null) {
            mBinding.tmgsHeadersOnlySwitch.setOnCheckedChangeListener(this);
            // Makes the adapter match the switch's state at creation, so rows and switch agree
            // before any toggle.
            mAdapter.setCompactItemsMode(mBinding.tmgsHeadersOnlySwitch.isChecked());
        }
        return mBinding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a later query update finds no destroyed views to touch.
        mBinding = null;
    }

    @Override
    public TMGSItemViewHolder createItemViewHolder(TMGSAdapter adapter, View view, int viewType) {
        // Rows of this list use the app's own view holder.
        return new FAZTMGSItemViewHolder(adapter, view, viewType);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mAdapter.setCompactItemsMode(isChecked);
    }

    @Override
    protected void onQueryUpdated(TMGSQuery query) {
        super.onQueryUpdated(query);
        if (mBinding == null)
            return;
        TMGSManager man = TMGSManager.get();
        // Stored bookmarks are counted, giving 0 when the manager or its bookmarks store is
        // absent.
        int count = man != null && man.getAppCallback().getBookmarksIO() != null ? man.getAppCallback().getBookmarksIO().getBookmarks().size() : 0;
        boolean empty = mAdapter.getItemCount() == 0;
        // Example: an empty adapter with 0 stored bookmarks shows this text. With 3 stored it
        // shows the no-results text instead, and a filled adapter hides both.
        mBinding.p4pTmgsNoBookmarksText.getRoot().setVisibility(empty && count == 0 ? View.VISIBLE : View.GONE);
        mBinding.p4pTmgsNoResultsText.getRoot().setVisibility(empty && count > 0 ? View.VISIBLE : View.GONE);
        // A count of 0 clears the info line.
        mBinding.p4pTmgsSearchInfoText.setText(count > 0 ? getString(R.string.screens_bookmarks_count, count) : null);
    }
}
