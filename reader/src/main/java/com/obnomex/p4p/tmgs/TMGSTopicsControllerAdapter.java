/*
 * Feeds the topic list where position 0 is always the add row and positions 1 to n map to
 * `mTopics[position - 1]`. The view type is the layout resource id itself, so `onCreateViewHolder`
 * inflates it directly and the holder uses it to pick its behaviour. Item ids come from each
 * topic's unique id. The popup width and offset are loaded once here for holders to read on long
 * press.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4plib.R;

import java.util.List;

public class TMGSTopicsControllerAdapter extends RecyclerView.Adapter<TMGSTopicItemViewHolder> {

    protected List<TMGSTopicFolder> mTopics;

    protected TMGSFragment mHostFragment;

    protected int mItemAddTopicLayoutId, mItemLayoutId;

    protected int mPopupWidthTab, mPopupYOffsTab;

    public TMGSTopicsControllerAdapter(TMGSFragment hostFragment) {
        this(R.layout.p4p_tmgs_topic_add_item,
                R.layout.p4p_tmgs_topic_item,
                hostFragment);
    }


    public TMGSTopicsControllerAdapter(int itemAddTopicLayoutId, int itemLayoutId,
                                       TMGSFragment hostFragment) {
        mHostFragment = hostFragment;
        mItemAddTopicLayoutId = itemAddTopicLayoutId;
        mItemLayoutId = itemLayoutId;
        // Stable ids rely on `getItemId`, where the add row gets -1 and topics get their unique
        // id.
        setHasStableIds(true);
        mPopupWidthTab = mHostFragment.getResources().
                getDimensionPixelSize(R.dimen.p4p_tmgs_topic_delete_popup_width_tab);
        mPopupYOffsTab = mHostFragment.getResources().
                getDimensionPixelSize(R.dimen.p4p_tmgs_topic_delete_popup_y_offs_tab);
    }

    @NonNull
    @Override
    public TMGSTopicItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // `viewType` is a layout id returned by `getItemViewType`, so it can be inflated without a
        // lookup.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new TMGSTopicItemViewHolder(v, viewType, this);
    }

    @Override
    public void onBindViewHolder(@NonNull TMGSTopicItemViewHolder holder, int position) {
        // Position 0 is the add row and has no data to bind; every other position is shifted down
        // by one into the list.
        if (position > 0 && position < this.getItemCount()) {
            holder.setup(mTopics.get(position - 1));
        }
    }

    @Override
    public int getItemCount() {
        int count = mTopics == null ? 0 : mTopics.size();
        // The extra one is the add row, so a null or empty list still yields a count of 1.
        return ++count;
    }

    @Override
    public long getItemId(int position) {
        if (position > 0 && mTopics != null && position - 1 < mTopics.size()) {
            return mTopics.get(position - 1).getUniqueId();
        }
        // Returned for the add row and for any position outside the list.
        return -1L;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? mItemAddTopicLayoutId : mItemLayoutId;
    }

    public List<TMGSTopicFolder> getTopics() {
        return mTopics;
    }

    public void setData(List<TMGSTopicFolder> topics) {
        mTopics = topics;
        // Every row is redrawn, since no finer change notification is sent.
        notifyDataSetChanged();
    }
}
