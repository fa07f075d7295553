/*
 * DiffUtil callback that compares two TMGSItem lists and treats a null list as empty. Two rows
 * count as the same item only when their types match, and then when their article ids, their
 * bookmark ids or their unique ids are equal. Content equality adds a check of the title,
 * subtitle, intro text and bookmark state.
 */
package com.obnomex.p4p.tmgs;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

public class TMGSItemDiffCallback extends DiffUtil.Callback  {
    /**
     * Either list may be null; the size methods then report 0.
     */
    List<TMGSItem> oldList;
    List<TMGSItem> newList;

    public TMGSItemDiffCallback(List<TMGSItem> oldList, List<TMGSItem> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    public int getOldListSize() {
        return oldList != null? oldList.size(): 0;
    }

    public int getNewListSize() {
        return newList != null? newList.size(): 0;
    }

    /**
     * The checks run in order: article ids when both rows have an article, then bookmark ids when
     * both have a bookmark, then unique ids as the fallback.
     */
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        TMGSItem oldData = oldList.get(oldItemPosition);
        TMGSItem newData = newList.get(newItemPosition);

        if(oldData.getType() == newData.getType()){
            if((oldData.getArticle() != null && newData.getArticle() != null) && oldData.getArticle().mArticleId == newData.getArticle().mArticleId){
                return true;
            } else if((oldData.getBookmark() != null && newData.getBookmark() != null) && oldData.getBookmark().mId == newData.getBookmark().mId){
                return true;
            }

            return oldData.getUniqueId() == newData.getUniqueId();
        } else {
            return false;
        }
    }

    /**
     * The same identity test as areItemsTheSame, then the shown title, texts and bookmark state,
     * so a row whose ids stay but whose content changed is rebound.
     */
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {

        // The result stays false for rows of different types and for positions outside either
        // list, which the catch absorbs.
        boolean result = false;

        try {

            TMGSItem oldData = oldList.get(oldItemPosition);
            TMGSItem newData = newList.get(newItemPosition);

            if (oldData.getType() == newData.getType()) {

                if (oldData.getArticle() != null &&
                        newData.getArticle() != null &&
                        oldData.getArticle().mArticleId == newData.getArticle().mArticleId) {
                    result = true;

                } else if (oldData.getBookmark() != null &&
                        newData.getBookmark() != null &&
                        oldData.getBookmark().mId == newData.getBookmark().mId) {
                    result = true;

                } else if (oldData.getUniqueId() == newData.getUniqueId()) {
                    result = true;
                }
                // For article rows, isBookmarked queries TMGSManager and rewrites each item's
                // cached bookmark, so running the diff also refreshes both lists.
                result = result && Objects.equals(oldData.getTitle(), newData.getTitle())
                        && Objects.equals(oldData.getSubtitle(), newData.getSubtitle())
                        && Objects.equals(oldData.getTextIntro(), newData.getTextIntro())
                        && oldData.isBookmarked() == newData.isBookmarked();
            }


        } catch (IndexOutOfBoundsException ignore){}

        return result;
    }
}
