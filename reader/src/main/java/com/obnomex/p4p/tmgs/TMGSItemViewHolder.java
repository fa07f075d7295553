/*
 * Binds one list row to its TMGSItem and passes taps to the hosting fragment. The constructor
 * finds every optional view once, and setup fills those that exist according to the item type and
 * syncs the delete mark. onClick either toggles the delete mark or opens the hit or bookmark,
 * depending on the host's delete mode.
 */
package com.obnomex.p4p.tmgs;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4plib.R;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.SimpleDateFormat;

/**
 * A row of a TMGS list: a search hit, a bookmark, a date or section header, or one of the special
 * rows. Views a row layout lacks stay null. A tap opens the hit or the bookmark, or, in delete
 * mode, marks the row for deletion.
 */
public class TMGSItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected final TMGSAdapter mAdapter;
    protected final int mViewType;
    protected TMGSItem mItem;

    protected TextView mTitleText;
    protected TextView mSubtitleText;
    protected TextView mGroupText;
    protected TextView mDateText;
    protected ImageView mImage;
    protected View mBookmarkBtn;
    protected View mNoAccessMark;

    /**
     * Each holder keeps its own formatter, and dates show as day, month and four-digit year.
     */
    protected final SimpleDateFormat mDateFormat = new SimpleGMTDateFormat("dd.MM.yyyy");

    public TMGSItemViewHolder(TMGSAdapter adapter, View itemView, int viewType) {
        super(itemView);
        mAdapter = adapter;
        mViewType = viewType;

        // findViewById returns null for views the row layout lacks, so every later use checks for
        // null.
        mTitleText = itemView.findViewById(R.id.tmgs_item_title);
        mSubtitleText = itemView.findViewById(R.id.tmgs_item_subtitle);
        mGroupText = itemView.findViewById(R.id.tmgs_item_group);
        mDateText = itemView.findViewById(R.id.tmgs_item_date);
        mImage = itemView.findViewById(R.id.tmgs_item_image);
        mBookmarkBtn = itemView.findViewById(R.id.tmgs_item_bookmark_btn);
        mNoAccessMark = itemView.findViewById(R.id.tmgs_item_no_access_mark);

        itemView.setOnClickListener(this);
        if (mBookmarkBtn != null)
            mBookmarkBtn.setOnClickListener(this);
    }

    /**
     * The text under the title: the hit's subtitle, else its intro.
     */
    @Nullable
    protected Spanned getBodyText() {
        String text = mItem.getSubtitle();
        // A subtitle that is null or only whitespace falls back to the intro. Either text is
        // parsed as HTML, and null stays null.
        if (text == null || text.trim().length() == 0)
            text = mItem.getTextIntro();
        return text != null ? Html.fromHtml(text) : null;
    }

    protected String getGroupName() {
        return mItem.getGroupName();
    }

    /**
     * Holders are reused, so the image visibility and the activated state are set on every bind,
     * not only when they change.
     */
    public void setup(TMGSItem item) {
        mItem = item;

        switch (item.getType()) {
            case DATE_SEPARATOR:
                if (mTitleText != null && item.getDate() != null)
                    mTitleText.setText(mDateFormat.format(item.getDate()));
                break;

            case SECTION_SEPARATOR:
                if (mTitleText != null)
                    mTitleText.setText(item.getSectionId());
                break;

            case ARTICLE:
            case ARTICLE_BOOKMARK:
            case PAGE_BOOKMARK:
            case PAGE_CUT_BOOKMARK:
                if (mTitleText != null)
                    mTitleText.setText(item.getTitle() != null ? Html.fromHtml(item.getTitle()) : null);
                if (mSubtitleText != null)
                    mSubtitleText.setText(getBodyText());
                if (mGroupText != null)
                    mGroupText.setText(getGroupName());
                if (mDateText != null)
                    mDateText.setText(item.getDate() != null ? mDateFormat.format(item.getDate()) : null);
                if (mBookmarkBtn != null)
                    mBookmarkBtn.setActivated(item.isBookmarked());
                if (mImage != null) {
                    String uri = item.getImageUri();
                    if (uri != null) {
                        mImage.setVisibility(View.VISIBLE);
                        // The image is loaded through the app callback with its version tag, tied
                        // to the host fragment.
                        TMGSManager.get().getAppCallback().loadImage(mAdapter.getHostFragment(), uri, item.getImageVersionTag(), mImage);
                    } else {
                        mImage.setVisibility(View.GONE);
                    }
                }
                break;

            default:
                break;
        }

        // This runs for every item type, so a recycled row does not keep the previous item's
        // delete mark.
        itemView.setActivated(mAdapter.getHostFragment().itemMarkedForDelete(item));
    }

    @Override
    public void onClick(View v) {
        // Only taps on the row itself act here. Taps that reach this listener from the bookmark
        // button return at once, as do taps before the first setup.
        if (v != itemView || mItem == null)
            return;

        TMGSFragment host = mAdapter.getHostFragment();
        if (host.isDeleteModeActive()) {
            // In delete mode a tap toggles the mark in the host and updates the row's activated
            // state directly instead of rebinding it.
            boolean mark = !host.itemMarkedForDelete(mItem);
            host.setItemMarkedForDelete(mItem, mark);
            itemView.setActivated(mark);
            return;
        }

        switch (mItem.getType()) {
            case ARTICLE:
                // Hits open as articles, and the three bookmark types go through
                // onBookmarkClicked. Separators and other rows ignore taps, as do items missing
                // their article or bookmark.
                if (mItem.getArticle() != null)
                    host.onArticleClicked(mItem.getArticle());
                break;
            case ARTICLE_BOOKMARK:
            case PAGE_BOOKMARK:
            case PAGE_CUT_BOOKMARK:
                if (mItem.getBookmark() != null)
                    host.onBookmarkClicked(mItem.getBookmark());
                break;
            default:
                break;
        }
    }
}
