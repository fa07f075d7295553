package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

/**
 * A row of page indicator items in a container; the selected item is marked with
 * View.setSelected, so the item's drawables show the state. Tapping an item selects it and tells
 * the delegate.
 */
public class PageControl implements View.OnClickListener {

    public interface PageControlDelegate {
        void onPageControlPageSelect(int index);

        /** @return the view of the item at the index, not yet attached to a parent */
        View onPageControlRequestItemView(int index);
    }

    protected final ViewGroup mContainer;
    protected final PageControlDelegate mDelegate;
    protected final View[] mItems;

    public PageControl(ViewGroup container, PageControlDelegate delegate, int count) {
        mContainer = container;
        mDelegate = delegate;
        mItems = new View[Math.max(count, 0)];
        for (int i = 0; i < mItems.length; i++) {
            View item = delegate.onPageControlRequestItemView(i);
            item.setTag(i);
            item.setOnClickListener(this);
            if (container != null)
                container.addView(item);
            mItems[i] = item;
        }
        if (mItems.length > 0)
            select(0, false);
    }

    /**
     * Marks the item at the index as selected; an index out of range is ignored.
     *
     * @param notifyDelegate true to tell the delegate about the selection
     */
    public void select(int index, boolean notifyDelegate) {
        if (index < 0 || index >= mItems.length)
            return;
        for (int i = 0; i < mItems.length; i++)
            mItems[i].setSelected(i == index);
        if (notifyDelegate)
            mDelegate.onPageControlPageSelect(index);
    }

    @Override
    public void onClick(View v) {
        select((Integer) v.getTag(), true);
    }
}
