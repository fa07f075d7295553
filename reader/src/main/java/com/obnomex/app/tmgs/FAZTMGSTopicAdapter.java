/*
 * Drives the expandable topic list. The query response supplies a flat list in which each topic
 * item is followed by its hit items. mItems is rebuilt from it to hold the header, every topic,
 * and the hits of expanded topics only. Each mutator (data source, author flag, toggle, removal)
 * rebuilds mItems through filterItems and then notifies the list.
 */
package com.obnomex.app.tmgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.app.R;
import com.obnomex.p4p.tmgs.TMGSAdapter;
import com.obnomex.p4p.tmgs.TMGSFragment;
import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSItemViewHolder;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;

import java.util.ArrayList;
import java.util.List;

public class FAZTMGSTopicAdapter extends TMGSAdapter {
    /**
     * Expanded topics are matched through FAZTMGSTopicItem.equals, i.e. by gs id, so expansion
     * survives a reload that creates new item objects.
     */
    protected List<FAZTMGSTopicItem> mExpandedItems = new ArrayList<>();
    /**
     * Stays null until setAuthor runs, yet filterItems always puts it at position 0.
     */
    protected FAZTMGSTopicHeaderItem mHeaderItem = null;
    /**
     * The unfiltered response items; null when the query has no response.
     */
    protected List<TMGSItem> mAllItems;

    public FAZTMGSTopicAdapter(TMGSFragment hostFragment) {
        super(hostFragment);
    }

    /**
     * Returns null without source data. The itemsVisible flag carries over from the last topic
     * seen, e.g. [A, a1, B, b1] with only B expanded yields [header, A, B, b1]; non-topic items
     * before the first topic are never shown.
     */
    @Nullable
    private List<TMGSItem> filterItems() {
        if (mAllItems == null) {
            return null;
        }

        final List<TMGSItem> result = new ArrayList<>();
        result.add(mHeaderItem);

        boolean itemsVisible = false;
        for (final TMGSItem i : mAllItems) {
            if (i instanceof FAZTMGSTopicItem) {
                final FAZTMGSTopicItem topic = (FAZTMGSTopicItem) i;
                result.add(topic);
                itemsVisible = mExpandedItems.contains(topic);
            } else {
                if (itemsVisible) {
                    result.add(i);
                }
            }
        }

        return result;
    }

    /**
     * Walks backwards from position to the nearest topic item, which owns the hits below it;
     * returns null when no topic precedes it, as for the header row.
     */
    public TMGSTopicFolder getFolderForPosition(int position) {
        while (position >= 0) {
            final TMGSItem item = mItems.get(position);
            if (item instanceof FAZTMGSTopicItem) {
                return ((FAZTMGSTopicItem) item).getFolder();
            }
            position--;
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end of the list get view type 0.
        if (position >= mItems.size()) {
            return 0;
        }

        final TMGSItem item = mItems.get(position);
        if (item.getType() == TMGSItem.ItemType.CUSTOM
                && item instanceof FAZTMGSTopicItem) {
            return R.layout.list_item_tmgs_topic;
        } else if (item.getType() == TMGSItem.ItemType.CUSTOM
                && item instanceof FAZTMGSTopicHeaderItem) {
            return R.layout.list_item_tmgs_topic_header;
        } else if (item.getType() == TMGSItem.ItemType.CUSTOM
                && item instanceof FAZTMGSEmptyItem) {
            // Empty items use their unique id as view type, so distinct ids yield distinct view
            // types.
            return (int) item.getUniqueId();
        }

        return super.getItemViewType(position);
    }

    @Override
    public boolean isStickyHeader(int position) {
        // Every CUSTOM row sticks as a header: the header item, topics and empty items alike.
        final TMGSItem item = mItems.get(position);
        return item.getType() == TMGSItem.ItemType.CUSTOM;
    }

    public void removeTopic(FAZTMGSTopicItem topicItem) {
        if (topicItem == null) {
            return;
        }

        // Removes the topic and its trailing hits from the source list, then refilters the shown
        // list.
        int startIndex = mAllItems.indexOf(topicItem);
        mAllItems.remove(startIndex);

        // the topic's hits follow it until the next topic
        while (startIndex < mAllItems.size() && !(mAllItems.get(startIndex) instanceof FAZTMGSTopicItem)) {
            mAllItems.remove(startIndex);
        }

        mItems = filterItems();
        notifyDataSetChanged();
    }

    public void setAuthor(boolean isAuthor) {
        // Replaces the header item with a new title; until this runs the header slot holds null.
        mHeaderItem = new FAZTMGSTopicHeaderItem(mHostFragment.getString(isAuthor ? R.string.topics_header_author : R.string.topics_header));
        mItems = filterItems();
        notifyDataSetChanged();
    }

    @Override
    public synchronized void setDataSource(TMGSQuery query) {
        if (query.getReponse() != null) {
            mAllItems = query.getReponse().getDisplayedItems();
        } else {
            mAllItems = null;
        }
        mItems = filterItems();
        notifyDataSetChanged();
    }

    public synchronized void toggleTopic(FAZTMGSTopicItem topicItem) {
        // Toggling relies on equals, so any item with the same gs id flips the same entry.
        if (mExpandedItems.contains(topicItem)) {
            mExpandedItems.remove(topicItem);
        } else {
            mExpandedItems.add(topicItem);
        }
        mItems = filterItems();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull TMGSItemViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        TMGSItem item = mItems.get(position);

        if (holder instanceof FAZTMGSItemViewHolder
                && item instanceof FAZTMGSTopicItem) {
            final FAZTMGSTopicItem topic = (FAZTMGSTopicItem) item;
            // Collapsed topics show the empty separator instead of the normal one.
            final boolean isExpanded = mExpandedItems.contains(topic);

            ((FAZTMGSItemViewHolder) holder).setEmptySeparatorVisible(!isExpanded);
        }
    }
}
