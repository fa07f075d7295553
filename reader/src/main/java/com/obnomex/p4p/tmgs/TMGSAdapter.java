/*
 * RecyclerView adapter for search results and bookmarks, with sticky date headers. It holds the
 * displayed items of a TMGSQuery response and maps each item type, together with the compact flag,
 * to a layout resource id that serves as the view type. The host fragment builds the view holders.
 * Binding a load-more item asks the fragment for the next page once per such item.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;

import com.obnomex.p4plib.R;
import com.obnomex.uilib.StickyHeaderRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class TMGSAdapter extends StickyHeaderRecyclerViewAdapter<TMGSItemViewHolder>
{
    protected List<TMGSItem> mItems;
    protected boolean mItemDragLocked;
    protected TMGSFragment mHostFragment;
    protected int mItemLayoutId;
    protected int mItemCompactLayoutId;
    /**
     * Unique id of the last load-more item that fired, so rebinding it does not request the same
     * page again.
     */
    protected long mLastTriggeredLoadMoreItemId;
    protected boolean mCompactView;

    public TMGSAdapter(TMGSFragment hostFragment)
    {
        this(R.layout.p4p_tmgs_item, R.layout.p4p_tmgs_item_compact, hostFragment);
    }

    public TMGSAdapter(int itemLayoutId, int itemCompactLayoutId, TMGSFragment hostFragment)
    {
        mItems = new ArrayList<>();
        mItemDragLocked = false;
        mHostFragment = hostFragment;
        mItemLayoutId = itemLayoutId;
        mItemCompactLayoutId = itemCompactLayoutId;
        // Stable ids require getItemId to give each item a lasting unique id, which it takes from
        // the item.
        setHasStableIds(true);
    }

    @Override
    public boolean isStickyHeader(int position)
    {
        // Only date separators are sticky; section separators are not.
        return mItems.get(position).getType() == TMGSItem.ItemType.DATE_SEPARATOR;
    }

    public boolean isItemDragLocked() { return mItemDragLocked; }
    public void setItemDragLocked(boolean drag) { mItemDragLocked = drag; }

    public TMGSFragment getHostFragment() { return mHostFragment; }

    /**
     * Returning false selects the full-refresh path in setDataSource; subclasses can override this
     * to diff instead.
     */
    public boolean useDiffUtil()
    {
        return false;
    }

    public void setCompactItemsMode(boolean compactModeOn)
    {
        mCompactView = compactModeOn;
        notifyDataSetChanged();
    }

    public void setDataSource(TMGSQuery sourceQuery)
    {
        if (useDiffUtil())
        {
            List<TMGSItem> newDataSet = new ArrayList<>();

            if (sourceQuery.getReponse() != null)
                newDataSet = sourceQuery.getReponse().getDisplayedItems();

            // The diff is computed against the old list before it is replaced. In this path mItems
            // is refilled in place, so it must not be null.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new TMGSItemDiffCallback(mItems, newDataSet));

            mItems.clear();
            mItems.addAll(newDataSet);

            diffResult.dispatchUpdatesTo(this);
        }
        else
        {
            // Without a response mItems becomes null, which getItemCount reports as zero items.
            mItems = sourceQuery.getReponse() != null ? sourceQuery.getReponse().getDisplayedItems() : null;
            notifyDataSetChanged();
        }
    }

    public void removeItem(int position)
    {
        mItems.remove(position);
        notifyItemRemoved(position);
        // Positions after the removed one shift down, so the range from there is rebound to keep
        // the holders' positions current.
        notifyItemRangeChanged(position, mItems.size());
    }

    @Override
    public TMGSItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // the view type is the layout resource id
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // viewType here is the layout id from getItemViewType, which the host fragment also
        // receives to pick a holder.
        return mHostFragment.createItemViewHolder(this, itemView, viewType);
    }

    @Override
    public void onBindViewHolder(TMGSItemViewHolder holder, int position)
    {
        final TMGSItem item = mItems.get(position);

        // Example: a load-more item with id 42 that is bound twice fires onLoadMoreTriggered once;
        // a new load-more item with id 43 fires again.
        if (item.getType() == TMGSItem.ItemType.SPEC_LAYOUT_LOAD_MORE && item.getUniqueId() != mLastTriggeredLoadMoreItemId)
        {
            mLastTriggeredLoadMoreItemId = item.getUniqueId();
            mHostFragment.onLoadMoreTriggered(position);
        }

        holder.setup(item);
    }

    public long getItemId(int position)
    {
        // Positions past the end give id 0 rather than throwing.
        if (position >= mItems.size())
            return 0;

        return mItems.get(position).getUniqueId();
    }

    @Override
    public int getItemCount()
    {
        if (mItems == null)
            return 0;

        return mItems.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Positions past the end map to view type 0.
        if (position >= mItems.size())
            return 0;

        TMGSItem item = mItems.get(position);

        final int viewType;
        switch(item.getType())
        {
            case PAGE_CUT_BOOKMARK:

                if (mCompactView)
                    viewType = R.layout.p4p_tmgs_item_bm_cut_compact;
                else
                    viewType = R.layout.p4p_tmgs_item_bm_cut;

                break;

            case PAGE_BOOKMARK:

                if (mCompactView)
                    viewType = R.layout.p4p_tmgs_item_bm_page_compact;
                else
                    viewType = R.layout.p4p_tmgs_item_bm_page;

                break;

            case ARTICLE_BOOKMARK:

                // An article bookmark with an image uses the image layout only in full mode;
                // compact mode always uses the text-only compact layout.
                if (item.getImageUri() != null && mCompactView == false)
                    viewType = R.layout.p4p_tmgs_img_item;
                else
                {
                    if (mCompactView)
                        viewType = R.layout.p4p_tmgs_item_bm_av_compact;
                    else
                        viewType = R.layout.p4p_tmgs_item_bm_av;
                }

                break;

            case ARTICLE:

                // Example: an article with an image gives p4p_tmgs_img_item in full mode and
                // p4p_tmgs_item_compact in compact mode; without an image, full mode gives
                // p4p_tmgs_item.
                if (item.getImageUri() != null && mCompactView == false)
                    viewType = R.layout.p4p_tmgs_img_item;
                else
                {
                    if (mCompactView)
                        viewType = R.layout.p4p_tmgs_item_compact;
                    else
                        viewType = R.layout.p4p_tmgs_item;
                }

                break;

            case DATE_SEPARATOR:
            case SECTION_SEPARATOR:

                viewType = item.getType() == TMGSItem.ItemType.DATE_SEPARATOR ? R.layout.p4p_tmgs_item_date_sep : R.layout.p4p_tmgs_item_section_sep;

                break;

            case SPEC_LAYOUT_LOAD_MORE:

                viewType = R.layout.p4p_tmgs_item_load_more;

                break;

            case SPEC_LAYOUT_OTHER_RESULTS:

                viewType = R.layout.p4p_tmgs_item_displaying_other_results;

                break;

            default:

                // Item types not listed above get view type 0.
                viewType = 0;

                break;
        }

        return viewType;
    }
}
