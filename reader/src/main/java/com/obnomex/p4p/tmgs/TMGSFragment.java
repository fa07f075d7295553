/*
 * Base for fragments that show lists of TMGSItem rows. It forwards article and bookmark clicks to
 * the app callback that TMGSManager holds, and builds the row view holders. It also keeps the
 * delete-mode state: a flag and a set of items marked for deletion. When a new item list replaces
 * the old one, updateMarkedItems must be called so the marks move onto the new item instances,
 * matched by unique id.
 */
package com.obnomex.p4p.tmgs;

import android.view.View;

import com.obnomex.p4p.core.P4PBaseFragment;

import java.util.HashSet;
import java.util.List;

public abstract class TMGSFragment extends P4PBaseFragment {

    /**
     * Membership follows TMGSItem equality, which the shown TMGSItem leaves as object identity, so
     * a fresh list of items needs updateMarkedItems to keep its marks.
     */
    protected HashSet<TMGSItem> mMarkedForDelete = new HashSet<>();
    protected boolean mDeleteModeActive = false;

    public abstract void onLoadMoreTriggered(int items);

    public TMGSItemViewHolder createItemViewHolder(TMGSAdapter adapter, View view, int position){
        return new TMGSItemViewHolder(adapter, view, position);
    }

    public boolean isDeleteModeActive(){
        return mDeleteModeActive;
    }

    /**
     * Marks survive while delete mode is off, but they are reported only while it is on.
     */
    public boolean itemMarkedForDelete(TMGSItem item){
        if(mDeleteModeActive)
            return mMarkedForDelete.contains(item);

        return false;
    }

    public void onArticleClicked(TMGSArticle article){
        TMGSManager.get().getAppCallback().articleClicked(this, article);
    }

    public void onBookmarkClicked(TMGSBookmark bookmark){
        TMGSManager.get().getAppCallback().onBookmarkClicked(this, bookmark);
    }

    /**
     * Synchronized like updateMarkedItems, so a mark cannot be added or removed while that method
     * has the set cleared.
     */
    public synchronized void setItemMarkedForDelete(TMGSItem item, boolean markForDelete){
        if(markForDelete){
            mMarkedForDelete.add(item);
        } else {
            mMarkedForDelete.remove(item);
        }
    }

    /**
     * Rebuilds the set from the new list: an item is kept when its unique id equals that of any
     * old mark, and other marks are dropped. For example, marks with ids {5, 9} and new ids 5 and
     * 7 leave only the new item 5. The result is true whenever marks existed beforehand, even if
     * none survive.
     */
    protected synchronized boolean updateMarkedItems(List<TMGSItem> items){
        if(mMarkedForDelete != null && mMarkedForDelete.size() > 0){
            HashSet<TMGSItem> currentMarked = new HashSet<>(mMarkedForDelete);
            mMarkedForDelete.clear();

            for(TMGSItem newItem : items){
                for(TMGSItem oldItem : currentMarked){
                    if(oldItem.getUniqueId() == newItem.getUniqueId()){
                        mMarkedForDelete.add(newItem);
                        break;
                    }
                }
            }

            return true;
        }

        return false;
    }
}
