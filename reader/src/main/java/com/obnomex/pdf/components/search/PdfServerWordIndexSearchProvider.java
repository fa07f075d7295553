package com.obnomex.pdf.components.search;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * pdf text search provider implemented as index file in the server
 * 
 *
 */
public class PdfServerWordIndexSearchProvider implements PdfTextSearchProvider {

	/**
	 * async search task: allows user to cancel
	 * 
	 *
	 */
	private final class SearchTask extends Thread implements PdfTextSearchTask {

		private ArrayList<PdfTextSearchResult> results = new ArrayList<PdfTextSearchResult>();
		private String searchPhrase;
		private PdfTextSearchListener listener;
		private boolean cancelled = false;
		private boolean completed = false;

		/**
		 * The thread starts in the constructor, so the task is already running when searchText
		 * returns it.
		 */
		SearchTask(String searchText, PdfTextSearchListener listener) {
			// prepare
			searchPhrase = searchText;
			this.listener = listener;
			// run async
			start();
		}

		@Override
		public final void cancel() {
			cancelled = true;
		}

		@Override
		public final List<PdfTextSearchResult> getResults() {
			return results;
		}

		@Override
		public final String getSearchPhrase() {
			return searchPhrase;
		}

		@Override
		public final boolean isCompleted() {
			return completed;
		}

		@Override
		public final void run() {
			// main text search thread
			// prepare
			if (PdfReaderActivity.getPdfLib() == null) {
				return;
			}
			PdfRawPage[] pages = PdfReaderActivity.getPdfLib().getAllPages();
			// iterate all pages
			for (int i = 0; i < pages.length; i++) {
				// get next page
				PdfRawPage page = pages[i];
				// check if cancelled
				if (cancelled) {
					// Returning here leaves completed false, so a cancelled task never reports
					// completion.
					return;
				}
				// notify listener
				if (listener != null) {
					// Called before each page is scanned, so the list holds only the results of
					// earlier pages.
					listener.pdfTextSearchOnPageScan(this, page, this.results);
				}
				// run search on current page
				List<PdfTextSearchResult> pageResults = scanPage(i, this.searchPhrase);
				results.addAll(pageResults);
				// notify new results
				if (listener != null && !cancelled) {
					// Page results are added first, so the full list passed here already includes
					// them.
					listener.pdfTextSearchOnNewResults(this, pageResults, this.results);
				}
			}
			// notify search completed
			this.completed = true;
			if (listener != null && !cancelled) {
				listener.pdfTextSearchOnSearchCompleted(this, this.results);
			}
		}

		@Override
		public final void setListener(PdfTextSearchListener listener) {
			this.listener = listener;
		}

	}

	private boolean mSearchAvailable = false;
	private File mWordindexDir;
	private int mMinCharsPerResult = 80;

	private PdfRawPage[] mRawPages;

	private PdfRawPageWordIndex[] mWordIndexSet;
	private SearchTask mCurrScan = null;

	public PdfServerWordIndexSearchProvider(File baseDir, PdfLib lib) {
		// load page handles
		try {
			mRawPages = lib.getAllPages();
			mWordIndexSet = new PdfRawPageWordIndex[mRawPages.length];

			// check if word index is available
			mWordindexDir = new File(baseDir, "wordindex");
			// Search is offered only if the wordindex directory holds at least one json file.
			mSearchAvailable = mWordindexDir.isDirectory() && mWordindexDir.exists();
			if (mSearchAvailable) {
				mSearchAvailable = mWordindexDir.listFiles(FilesUtil.JSON_FILENAME_FILTER).length > 0;
			}

			// get min chars in a search result
			mMinCharsPerResult = ((AppCompatActivity) PdfReaderActivity.get()).getResources().getInteger(R.integer.pdfTextSearchMinCharsInResult);
		} catch (Throwable e) {
			Log.e(getClass().getSimpleName(), "Error PdfServerWordIndexSearchProvider init", e);
			mSearchAvailable = false;
		}
	}

	@Override
	public void cancel() {
		if(mCurrScan != null){
			mCurrScan.cancel();
			mCurrScan = null;
		}
	}

	@Override
	public boolean isSearchAvailable() {
		return mSearchAvailable;
	}

	/**
	 * scan given page for input search text
	 * 
	 * @param pageIndex
	 * @param searchText
	 * 
	 * @return
	 */
	@Override
	public List<PdfTextSearchResult> scanPage(int pageIndex, String searchText) {
		List<PdfTextSearchResult> results = new ArrayList<PdfTextSearchResult>();
		// check if word index available
		if (pageIndex < 0 || pageIndex >= mWordIndexSet.length) {
			return results;
		}
		// get word index
		if (mWordIndexSet[pageIndex] == null) {
			// Index files are loaded on first scan and cached. On disk pages count from 1, so page
			// index 0 reads 1.json.
			mWordIndexSet[pageIndex] = PdfRawPageWordIndex.parseJsonFile(new File(mWordindexDir, (pageIndex+1) + ".json"));
		}
		PdfRawPageWordIndex pageIndex2 = mWordIndexSet[pageIndex];
		String searchTextLower = searchText.toLowerCase();
		// Matching ignores case: the lowercased phrase is searched in the lowercased text. Words
		// are joined by single spaces, so a phrase can span several words.
		int index = pageIndex2.mText.indexOf(searchTextLower);
		ArrayList<PdfTextRect> rects = new ArrayList<PdfTextRect>();
		while (index >= 0) {
			rects.clear();
			// identify first word on result start
			int iFirst = -1;
			for(int i = 0; i < pageIndex2.mWords.length; i++){
				// Find the first word starting after the match; the word before it holds the match
				// start. With offsets 0, 4, 9 and a match at 6, that is word 1. If no word starts
				// after, the match is in the last word.
				if(pageIndex2.mWords[i].offsetInPageText <= index){
					continue;
				}
				// check if previous word is the one
				if(i > 0){
					iFirst = i-1;
				}else{
					iFirst = i;
				}
				break;
			}
			if (iFirst < 0) {
				iFirst = pageIndex2.mWords.length-1;
			}
			// get all words in result
			int searchEnd = index + searchText.length();
			PdfTextRect firstRect = pageIndex2.mWords[iFirst];
			PdfTextRect currRect = firstRect;
			// Every word starting before the match end is collected, giving one rect per word of
			// the phrase.
			while (currRect.offsetInPageText < searchEnd) {
				rects.add(currRect);
				iFirst++;
				if(iFirst >= pageIndex2.mWords.length){
					break;
				}
				currRect = pageIndex2.mWords[iFirst];
			}
			
			// Preview is up to mMinCharsPerResult chars of the original-case text from the match
			// start, cut at the text end.
			PdfTextSearchResult result = new PdfTextSearchResult(searchText, index, pageIndex2.mTextUnchanged.substring(index, Math.min(index+mMinCharsPerResult, pageIndex2.mTextUnchanged.length())), mRawPages[pageIndex], rects.toArray(new PdfTextRect[rects.size()]));
			
			// next result
			index = pageIndex2.mText.indexOf(searchTextLower, index + 1);
			results.add(result);
		}
		return results;
	}

	@Override
	public PdfTextSearchTask searchText(String searchText, PdfTextSearchListener listener) {
		// cancel current scan
		if(mCurrScan != null){
			// The old task is only flagged and stops at its next page check, not at once.
			mCurrScan.cancel();
		}
		// start async scan task
		return mCurrScan = new SearchTask(searchText, listener);
	}

}
