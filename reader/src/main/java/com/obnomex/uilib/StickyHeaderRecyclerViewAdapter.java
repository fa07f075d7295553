package com.obnomex.uilib;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter whose rows may be marked as sticky headers (e.g. the date separators of
 * the TMGS lists): a header decoration keeps the last marked row above the current one pinned.
 */
public abstract class StickyHeaderRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Whether the row at this adapter position is a header that sticks.
     */
    public abstract boolean isStickyHeader(int position);
}
