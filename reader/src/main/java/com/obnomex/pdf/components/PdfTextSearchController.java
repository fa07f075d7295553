/*
 * Drives the PDF reader's text search panel. It watches a search EditText and asks the provider
 * for a new search once the phrase reaches the minimum length. It collects hits from the running
 * task's callbacks and feeds them to a RecyclerView, whose first row shows scan status and count
 * and whose later rows show each hit with a page thumbnail. Callbacks count only when they come
 * from the task stored in mCurrentTask, so a replaced search cannot mix its hits into the list.
 * initializeInterface attaches the views. Tapping a row records it as selected and posts
 * EV_SEARCH_RESULT_SELECTED.
 */
package com.obnomex.pdf.components;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.components.search.PdfTextSearchListener;
import com.obnomex.pdf.components.search.PdfTextSearchProvider;
import com.obnomex.pdf.components.search.PdfTextSearchResult;
import com.obnomex.pdf.components.search.PdfTextSearchTask;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;

import java.util.ArrayList;
import java.util.List;

public class PdfTextSearchController implements PdfTextSearchListener, TextWatcher {

    /**
     * Event name posted with the tapped PdfTextSearchResult as its payload.
     */
    public static final String EV_SEARCH_RESULT_SELECTED = "evSearchResultSelected";

    protected PdfReaderActivity mPdfActivity;
    protected SearchResultsAdapter mAdapter;
    protected PdfTextSearchProvider mProvider;

    protected List<PdfTextSearchResult> mCurrentResults = new ArrayList<>();
    /**
     * Phrase of the last completed search; initializeInterface puts it back into the edit field
     * when no task is running.
     */
    protected String                  mCurrentResultsPhrase = null;
    /**
     * Logical page number of the page the running task scanned last; cleared when the search
     * completes or the task is replaced.
     */
    protected int[]                   mCurrentScanTargetLogicalPageNo;
    protected PdfTextSearchTask       mCurrentTask;
    protected EditText                mSearchEdit;
    protected RecyclerView            mResultsRecyclerView;
    protected PdfTextSearchResult     mSelectedResult;

    /**
     * Phrases shorter than this never start a search; the constructor replaces the default with an
     * integer resource.
     */
    protected int     mMinSearchPhraseLen = 3;
    /**
     * Set only when a search completes and reset on every text change. It picks the count row's
     * text and keeps the row count above zero after mCurrentTask is cleared.
     */
    protected boolean mScanComplete       = false;
    /**
     * Number of result rows the adapter reports. It is a copy of mCurrentResults.size() taken on
     * the main thread, so the adapter's count changes only together with a notify.
     */
    protected int     mCount              = 0;

    public PdfTextSearchController(PdfReaderActivity activity, PdfTextSearchProvider provider) {
        mPdfActivity = activity;
        mProvider = provider;
        // Reads resources from the static activity instance rather than the activity argument.
        mMinSearchPhraseLen = ((AppCompatActivity) PdfReaderActivity.get()).getResources().getInteger(R.integer.pdfTextSearchMinPhraseLen);
        mAdapter = new SearchResultsAdapter();
    }

    @Override
    public synchronized void afterTextChanged(final Editable editable) {
        try {
            clearSelectedResult();
            mScanComplete = false;

            final String phrase = editable.toString();
            // Only a phrase that differs ignoring case cancels the old task. Changing "Word" to
            // "word" keeps it here.
            if (mCurrentTask != null && !mCurrentTask.getSearchPhrase().equalsIgnoreCase(phrase)) {
                mCurrentTask.cancel();
                mCurrentTask = null;
                mCurrentScanTargetLogicalPageNo = null;
            }

            ((Activity) PdfReaderActivity.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A phrase below the minimum keeps the old list but starts nothing. Example:
                    // after "abc" completes, deleting to "ab" leaves mScanComplete false and
                    // mCurrentTask null, so getItemCount returns 0 and the list is hidden.
                    mCount = mCurrentResults.size();

                    if (phrase.length() >= mMinSearchPhraseLen) {
                        // mCount is zeroed before clearing, so the adapter never reports rows the
                        // cleared list no longer holds.
                        mCount = 0;
                        mCurrentResults.clear();
                        mCurrentTask = mProvider.searchText(phrase, PdfTextSearchController.this);
                    }

                    mAdapter.notifyDataSetChanged();
                }
            });
        } catch (Throwable e) {
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Delegates to the provider only; mCurrentTask and the results are left as they are.
     */
    public void cancel() {
        try {
            mProvider.cancel();
        } catch (Throwable e) {
        }
    }

    public synchronized void clearSelectedResult() {
        mSelectedResult = null;
    }

    /**
     * The adapter always builds its rows through these two methods, so overriding them changes the
     * holders it uses.
     */
    public SearchCountItemViewHolder createSearchCountItemViewHolder(@NonNull View searchCountView) {
        return new SearchCountItemViewHolder(searchCountView);
    }

    public SearchResultItemViewHolder createSearchResultThumbViewHolder(@NonNull View searchResultView) {
        return new SearchResultItemViewHolder(searchResultView);
    }

    public void unload() {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Layout inflated for row 0, the count row.
     */
    public int getSearchCountRecourceId() {
        return R.layout.pdf_text_search_count_item;
    }

    public int getSearchResultRecourceId() {
        return R.layout.pdf_text_search_result_item;
    }

    public synchronized PdfTextSearchResult getSelectedResult() {
        return mSelectedResult;
    }

    /**
     * setText runs before the listener is added, so restoring the phrase does not start a new
     * search. A running task's phrase takes priority over the last completed one.
     */
    public synchronized void initializeInterface(EditText searchEdit, RecyclerView resultsRecyclerView) {
        mSearchEdit = searchEdit;
        if (mSearchEdit != null) {
            if (mCurrentTask != null) {
                mSearchEdit.setText(mCurrentTask.getSearchPhrase());
            } else {
                mSearchEdit.setText(mCurrentResultsPhrase);
            }

            mSearchEdit.addTextChangedListener(this);
        }

        mResultsRecyclerView = resultsRecyclerView;
        if (mResultsRecyclerView != null) {
            mResultsRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public synchronized void pdfTextSearchOnNewResults(PdfTextSearchTask task, List<PdfTextSearchResult> results, List<PdfTextSearchResult> all) {
        try {
            if (task != mCurrentTask) {
                return;
            }
            mCurrentResults.addAll(results);
            new Handler(Looper.getMainLooper()).post(mNotifyDataSetChanged);

            if (mResultsRecyclerView != null) {
                mResultsRecyclerView.postInvalidateDelayed(500);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public synchronized void pdfTextSearchOnPageScan(PdfTextSearchTask task, PdfRawPage page, List<PdfTextSearchResult> results) {
        try {
            if (task != mCurrentTask) {
                return;
            }
            mCurrentScanTargetLogicalPageNo = page.getLogicalPageNumber();
            new Handler(Looper.getMainLooper()).post(mNotifyDataSetChanged);

            if (mResultsRecyclerView != null) {
                mResultsRecyclerView.postInvalidateDelayed(500);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public synchronized void pdfTextSearchOnSearchCompleted(PdfTextSearchTask task, List<PdfTextSearchResult> results) {
        try {
            if (task != mCurrentTask) {
                return;
            }
            mCurrentResults.clear();
            mCurrentResults.addAll(results);
            mCurrentResultsPhrase = mCurrentTask.getSearchPhrase();
            mCurrentTask = null;
            mScanComplete = true;
            mCurrentScanTargetLogicalPageNo = null;
            new Handler(Looper.getMainLooper()).post(mNotifyDataSetChanged);

            if (mResultsRecyclerView != null) {
                mResultsRecyclerView.postInvalidateDelayed(500);
            }
        } catch (Throwable e) {
        }
    }

    protected class SearchCountItemViewHolder extends RecyclerView.ViewHolder {

        protected TextView mTitle;

        public SearchCountItemViewHolder(View itemView) {
            super(itemView);

            mTitle = (TextView) itemView.findViewById(R.id.pdfTextSearchCountTitle);
        }

        public void setSearchActive() {
            mTitle.setText(R.string.pdf_text_search_item_scanning);
        }

        public void setSearchFinished(int count) {
            // The finished count text is built from a format string that takes the result count.
            mTitle.setText(((Context) mPdfActivity).getString(R.string.pdf_text_search_scanning_completed, count));
        }
    }

    protected class SearchResultItemViewHolder extends RecyclerView.ViewHolder implements PdfTileListener, View.OnClickListener {

        protected PdfTextSearchResult mResult;

        protected TextView  mText;
        protected TextView  mTitle;
        protected ImageView mThumbImg;
        protected ImageView mThumbDoubleImg;

        public SearchResultItemViewHolder(View itemView) {
            super(itemView);

            // Only item layouts that are clickable get the tap listener.
            if (itemView.isClickable()) {
                itemView.setOnClickListener(this);
            }

            mTitle = (TextView) itemView.findViewById(R.id.pdfTextSearchResultTitle);
            mText = (TextView) itemView.findViewById(R.id.pdfTextSearchResultText);
            mThumbImg = (ImageView) itemView.findViewById(R.id.pdfTextSearchResultThumbImg);
            mThumbDoubleImg = (ImageView) itemView.findViewById(R.id.pdfTextSearchResultDoubleThumbImg);
        }

        public PdfTextSearchResult getResult() {
            return mResult;
        }

        @Override
        public void onClick(View view) {
            if (mResult != null) {
                // Writes the controller's selected result directly, then broadcasts the hit to
                // event listeners.
                mSelectedResult = mResult;
                EV.post(EV_SEARCH_RESULT_SELECTED, mResult);
            }
        }

        @Override
        public void onTileAvailable(final PdfTileManager.Tile tile, boolean isPreviewTile) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (tile.getRawPageIdx() == mResult.getRawPage().getIdx()) {
                        if (mResult.getRawPage().isSinglePage()) {
                            mThumbImg.setImageBitmap(tile != null ? tile.getBitmap() : null);
                        } else {
                            mThumbDoubleImg.setImageBitmap(tile != null ? tile.getBitmap() : null);
                        }
                    }
                }
            });
        }

        public void setResult(PdfTextSearchResult result) {
            mResult = result;
            // The tile manager may return a tile at once. Otherwise a null bitmap clears any image
            // left from a previous binding, and onTileAvailable fills it in later.
            PdfTileManager.Tile tile = PdfReaderActivity.get().getTileManager().requestThumbTile(mResult.getRawPage().getIdx(), SearchResultItemViewHolder.this);

            // Single pages and double spreads use separate image views; the unused one is hidden.
            if (mResult.getRawPage().isSinglePage()) {
                mThumbImg.setVisibility(View.VISIBLE);
                mThumbDoubleImg.setVisibility(View.GONE);
                mThumbImg.setImageBitmap(tile != null ? tile.getBitmap() : null);
            } else {
                mThumbImg.setVisibility(View.GONE);
                mThumbDoubleImg.setVisibility(View.VISIBLE);
                mThumbDoubleImg.setImageBitmap(tile != null ? tile.getBitmap() : null);
            }

            mTitle.setVisibility(View.VISIBLE);
            mText.setVisibility(View.VISIBLE);
            // The title shows the page's logical number as formatted by the activity; the text
            // shows the matched snippet.
            mTitle.setText(mPdfActivity.formatThumbPageIdxText(mResult.getRawPage().getLogicalPageNumber()));
            mText.setText(mResult.getResultText());
        }
    }

    protected class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public static final int SEARCH_COUNT_TYPE  = 1;
        public static final int SEARCH_RESULT_TYPE = 0;

        /**
         * Takes the controller lock so a read cannot interleave with a callback that is changing
         * mCurrentResults.
         */
        public synchronized PdfTextSearchResult getItem(int position) {
            synchronized (PdfTextSearchController.this) {
                if (position >= 0 && position < mCurrentResults.size()) {
                    return mCurrentResults.get(position);
                }
                return null;
            }
        }

        @Override
        public int getItemCount() {
            // index 0 is the search count item
            if (mScanComplete) {
                return mCount + 1;
            }
            // Example: with a search running and mCount at 4, the list has 5 rows, the count row
            // plus 4 hits. With no task and no completed scan it shows nothing.
            return mCurrentTask != null ? mCount + 1 : 0;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Row 0 shows "scanning" until the completion callback sets mScanComplete, then shows
            // the final count.
            if (position == 0 && holder instanceof SearchCountItemViewHolder) {
                SearchCountItemViewHolder countHolder = (SearchCountItemViewHolder) holder;
                if (mScanComplete) {
                    countHolder.setSearchFinished(mCount);
                } else {
                    countHolder.setSearchActive();
                }
            } else if (holder instanceof SearchResultItemViewHolder) {
                SearchResultItemViewHolder resultHolder = (SearchResultItemViewHolder) holder;
                // Subtracts the count row. getItem returns null for an index outside
                // mCurrentResults; that row is bound again by the notify that follows.
                PdfTextSearchResult result = getItem(position - 1);
                if (result != null)
                    resultHolder.setResult(result);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // getItemViewType yields only these two types, so the null return is not reached
            // through it.
            if (viewType == SEARCH_COUNT_TYPE) {
                View countView = LayoutInflater.from(parent.getContext()).inflate(PdfTextSearchController.this.getSearchCountRecourceId(), parent, false);
                return PdfTextSearchController.this.createSearchCountItemViewHolder(countView);
            } else if (viewType == SEARCH_RESULT_TYPE) {
                View resultView = LayoutInflater.from(parent.getContext()).inflate(PdfTextSearchController.this.getSearchResultRecourceId(), parent, false);
                return PdfTextSearchController.this.createSearchResultThumbViewHolder(resultView);
            }

            return null;
        }

        @Override
        public int getItemViewType(int position) {
            // Row 0 is always the count row; every other position is a hit at position minus one.
            return position == 0 ? SEARCH_COUNT_TYPE : SEARCH_RESULT_TYPE;
        }
    }

    /**
     * Runs on the main thread. It copies the list size into mCount just before notifying, so the
     * adapter's count and its data change in the same frame.
     */
    private Runnable mNotifyDataSetChanged = new Runnable() {
        @Override
        public void run() {
            mCount = mCurrentResults.size();
            mAdapter.notifyDataSetChanged();
        }
    };
}
