/*
 * Loads a PDF, or a directory of pages that are downloaded one at a time, on a background task. It
 * turns the loaded library into a list of view pages for portrait or landscape and shows them in a
 * ViewPager through a fragment state adapter. Static fields keep the library, media, controllers
 * and tile manager across activity instances, so a recreated activity rebuilds its pages without
 * loading again. Selecting a page updates the base class's current indices, records the last-read
 * page and, in PPD mode, asks the download service for missing pages. finish runs unload, which
 * shuts down the controllers and closes the library on an executor; onDestroy clears the static
 * fields only after that.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarksManager;
import com.obnomex.p4p.tracking.PdfMediaGestureTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleGestureTracker;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.components.PPDProgressController;
import com.obnomex.pdf.components.PdfBookmarkController;
import com.obnomex.pdf.components.PdfCutOutController;
import com.obnomex.pdf.components.PdfShareController;
import com.obnomex.pdf.components.PdfTextSearchController;
import com.obnomex.pdf.components.search.PdfServerWordIndexSearchProvider;
import com.obnomex.pdf.components.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.util.TextImageRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract base reader; subclasses supply the overlay and the layout. setupLayoutOnCreate must
 * assign mPager, because onCreate uses it immediately after that call.
 */
public abstract class PdfReaderActivity extends PdfReaderBaseActivity implements PdfPPDService.PPDListener, EvReceiver, View.OnSystemUiVisibilityChangeListener{

	public static final String TAG = "PdfReaderActivity";

	/**
	 * Shared by every instance, so a rotated or recreated activity reuses the open library. It is
	 * assigned only in PdfLoadTask.onPostExecute and cleared on a failed load or in onDestroy once
	 * unload has flagged closing.
	 */
	protected static PdfLib mPdfLib = null;
	/**
	 * These controllers are assigned on the loading task's background thread, in doInBackground,
	 * before the library itself is published.
	 */
	protected static PdfTextSearchController mTextSearchController = null;
	protected static PdfBookmarkController mBookmarkController = null;
	protected static PdfShareController mShareController = null;
	protected static PdfMedia mPdfMedia = null;

	/**
	 * Created by the loading task only when none exists yet. unload destroys it, and onDestroy
	 * drops the reference while closing.
	 */
	protected static PdfTileManager mTileManager;

	/**
	 * Set in onCreate and cleared in onDestroy, so get() returns null outside that span.
	 */
	private static PdfReaderActivity mInstance = null;

	//Thumbs
	protected int mPdfPageThumbWidth;
	/**
	 * Thumbnail sizes in pixels, read from resources in onCreate and possibly enlarged there to
	 * meet the minimum single-page width.
	 */
	protected int mPdfPageDoubleThumbWidth;
	protected int mPdfSinglePageThumbMinPixelWidth;
	protected int mPdfPageThumbHeight;

	/**
	 * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState.
	 */
	public static final String EXTRA_RAW_PAGE_IDX = "rawPageIdx";
	public static final String EXTRA_LOGICAL_PAGE_IDX = "logicalPageIdx";

	public static final String EXTRA_IS_OVERLAY_SHOWN = "isOverlayShown";

	/**
	 * Registered in onStart only in PPD mode and unregistered in onStop.
	 */
	private PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;

	protected PdfPagerAdapter mAdapter;
	protected ViewPager mPager;

	/**
	 * Non-null only while a load is running. onPostExecute clears it, and onDestroy cancels it.
	 */
	protected PdfLoadTask mPdfLoadingTask = null;

	protected PPDProgressController mPPDProgressController = null;

	protected PdfCutOutController mCutOutController = null;

	/**
	 * Ordered pager pages: adapter positions index straight into this list. It is rebuilt each
	 * time loading finishes.
	 */
	protected List<PdfViewPage> mPages;

	protected TextImageRenderer mPhotoDescriptionImageRenderer;

	protected boolean mOverlayToggleEnabled = true;

	protected PdfMediaGestureTracker mPdfMediaGestureTracker;

	//Stores the current logical page idx before pages are modified, to reselect it afterwards
	protected int[] mPreModificationLogicalPageIdx;

	/**
	 * Makes trackOpeningIssue report only once for each activity instance.
	 */
	protected boolean mOpeningIssueTracked = false;

	protected boolean mIsPortrait = true;
	/**
	 * Stays false until fireOnPdfLoadingFinished runs. A restore that arrives earlier is parked in
	 * mStateToRestoreOnLoadingFinished and replayed once the pages exist.
	 */
	private boolean mIsLoaded = false;
	private Bundle mStateToRestoreOnLoadingFinished = null;

	/**
	 * unload sets this and onStart resets it. onDestroy releases the shared static objects only
	 * while it is true, so a plain recreation keeps the loaded document.
	 */
	protected AtomicBoolean mIsClosing = new AtomicBoolean(false);

	/**
	 * Updated only by the insets listener that onCreate installs when windowSoftInputAdjustResize
	 * returns true; otherwise it stays null.
	 */
	protected WindowInsetsCompat mCurrentWindowInsets;

	//**********************************
	// Abstracts
	//**********************************
	protected abstract void initOverlay();
	public abstract void hideOverlay(boolean withAnim);

	public abstract void notifyOverlayDataSetChanged();
	public abstract boolean isOverlayShown();
	public abstract void showOverlay(boolean withAnim);
	public abstract void refreshOverlayState();

	/**
	 * Returning true makes onCreate use adjust-resize soft input and record window insets; the
	 * default false uses adjust-pan.
	 */
	public boolean windowSoftInputAdjustResize() {
		return false;
	}

	protected abstract void setupLayoutOnCreate();

	public PdfMediaGestureTracker createPdfMediaGestureTracker() {
		return new PdfMediaItemArticleGestureTracker(this);
	}


	//**********************************
	// Init Overridables
	//**********************************
	protected PPDProgressController initPPDProgressController() {
		// Each progress layout is attached only if its include exists in the current layout, so
		// the controller may end up with none, one or both.
		PPDProgressController b = new PPDProgressController();

		View inclPPDBar = this.findViewById(R.id.pdfReaderInclPPDBar);
		if(inclPPDBar != null) {
			b.addReaderLayout(inclPPDBar, (ProgressBar)inclPPDBar.findViewById(R.id.ppdProgressBar), (TextView)inclPPDBar.findViewById(R.id.ppdProgressTextView));
		}

		View inclPPDBarOvl = this.findViewById(R.id.pdfReaderOverlayInclPPDBar);
		if(inclPPDBarOvl != null) {
			b.addOverlayLayout(inclPPDBarOvl, (ProgressBar)inclPPDBarOvl.findViewById(R.id.ppdProgressBar), (TextView)inclPPDBarOvl.findViewById(R.id.ppdProgressTextView));
		}

		return b;
	}

	/**
	 * In preview mode this yields null, and customizeShareController then receives that null.
	 */
	protected PdfShareController initShareController(PdfLib lib) {

		if(!this.isPdfPreviewMode()) {
			return new PdfShareController(this);
		}

		return null;

	}

	/**
	 * The server word index is preferred when it is enabled and available. Otherwise the library's
	 * own search is used if local search is enabled and the library supports it. Example: server
	 * search enabled but its index unavailable and local search disabled gives null, so
	 * getTextSearch returns null.
	 */
	protected PdfTextSearchController initTextSearch(PdfLib lib) {
		if(isServerTextSearchEnabled()) {
			PdfServerWordIndexSearchProvider searchProvider = new PdfServerWordIndexSearchProvider(getPdfDir(), lib);
			if (searchProvider.isSearchAvailable()) {
				return new PdfTextSearchController(this, searchProvider);
			} else if (isLocalTextSearchEnabled() &&  lib.isSearchAvailable()) {
				return new PdfTextSearchController(this, lib);
			}
		}else{
			if(isLocalTextSearchEnabled() && lib.isSearchAvailable()){
				return new PdfTextSearchController(this, lib);
			}
		}
		return null;
	}

	protected PdfBookmarkController initBookmarksManager(PdfLib lib) {
		return new PdfBookmarkController(this);
	}

	protected void customizeBookmarksManager(PdfBookmarkController mgr) {

	}

	protected void customizePPDProgressController(PPDProgressController ctr) {

	}

	protected void customizeTextSearch(PdfTextSearchController controller) {

	}

	protected void customizeShareController(PdfShareController controller) {

	}

	//**********************************
	// Individual Overridables
	//**********************************
	protected PageFragment getCustomFragment(int pagePosition, PdfViewPage viewPage) {
		return null;
	}

	/**
	 * Created lazily once and shared by every media item; the base version ignores the item
	 * argument.
	 */
	public TextImageRenderer getPhotoDescriptionImageRenderer(PdfMedia.PdfMediaItem item) {

		if(mPhotoDescriptionImageRenderer == null) {
			mPhotoDescriptionImageRenderer = TextImageRenderer.withLayout(R.layout.pdf_photo_description).create();
		}

		return mPhotoDescriptionImageRenderer;
	}

	public void drawRichMediaRectDecoration(Canvas c, PdfMedia.PdfMediaItem item, RectF rect, float scaleCss) {

	}

	public boolean pdfView2FingerTapOverride(PdfView view) {
		return false;
	}

	public boolean pdfViewLongPressOverride(PdfView view) {
		return false;
	}

	//**********************************
	// Util
	//**********************************
	public boolean canDismissOverlayWithBackButton() {
		return this.mOverlayToggleEnabled;
	}

	//**********************************
	// Getter
	//**********************************
	public static PdfReaderActivity get() {
		return mInstance;
	}

	public static PdfLib getPdfLib() {
		return mPdfLib;
	}

	public PdfPagerAdapter getAdapter() {
		return mAdapter;
	}

	public PdfBookmarkController getBookmarkController() {
		return mBookmarkController;
	}

	public WindowInsetsCompat getCurrentWindowInsets() {
		return mCurrentWindowInsets;
	}

	public PdfTileManager getTileManager() {
		return mTileManager;
	}

	public int getPdfPageThumbWidth() {
		return mPdfPageThumbWidth;
	}

	public int getPdfPageThumbHeight() {
		return mPdfPageThumbHeight;
	}

	public int getPdfDoublePageThumbWidth() {
		return mPdfPageDoubleThumbWidth;
	}

	public PdfTextSearchController getTextSearch() {
		return this.mTextSearchController;
	}

	public PdfViewPage getCurrentViewPage() {
		// currentPosition starts at -1 until the adapter's first setPrimaryItem, so the bounds
		// check returns null before any page has been shown.
		if (mAdapter != null && mPages != null && mAdapter.currentPosition >= 0 && mAdapter.currentPosition < mPages.size()) {
			return mPages.get(mAdapter.currentPosition);
		}

		return null;
	}

	public PdfViewPage getViewPage(int position) {
		if (mPages != null && position >= 0 && position < mPages.size()) {
			return mPages.get(position);
		}

		return null;
	}

	/**
	 * Returns 0 before loading finishes, which the adapter reports as its count.
	 */
	public int getViewablePageCount() {
		return mPages == null ? 0 : mPages.size();
	}

	public PdfShareController getShareController() {
		return mShareController;
	}

	public PdfMedia getPdfMedia() {
		return mPdfMedia;
	}

	/**
	 * Returns null when the document was loaded without media.
	 */
	public List<PdfMedia.PdfMediaItem> getPdfMediaForPage(int logicalPageIdx) {

		if(mPdfMedia == null) {
			return null;
		}

		return mPdfMedia.getMediaForPage(logicalPageIdx);
	}

	/**
	 * Only the first item is handled, and true means the click was consumed. Video, viewable and
	 * page-link items return true even when launching fails, and they are tracked only on success.
	 * The boolean passed to trackRichMedia is true for article, HTML5 and page-link items and
	 * false for video, viewable and browser-URL items.
	 */
	public boolean onPdfMediaClick(List<PdfMedia.PdfMediaItem> items) {
		if (items == null || items.isEmpty()) {
			return false;
		}

		PdfMedia.PdfMediaItem item = items.get(0);

		if(item == null) {
			return false;
		}

		// The tracker is created lazily here and in onPdfMediaGestureEvent, whichever runs first.
		if(this.mPdfMediaGestureTracker == null) {
			this.mPdfMediaGestureTracker = createPdfMediaGestureTracker();
		}

		if(item instanceof PdfMedia.PdfVideo) {
			if(((PdfMedia.PdfVideo)item).launchVideo(this, this.getText(R.string.pdf_pick_video_player))) {
				this.mPdfMediaGestureTracker.trackRichMedia(item, false);
			}
			return true;

		}else if(item instanceof PdfMedia.PdfArticleHtml) {

			// Article items need a configured article activity class. Without one, false lets the
			// caller treat the click as unhandled.
			if(PdfReader.get().mArticleViewActivityClass == null) {
				return false;
			}

			if(PdfArticleViewActivity.showArticle(this, item, this.mPdfMedia)) {
				this.mPdfMediaGestureTracker.trackRichMedia(item, true);
				return true;
			}else{
				return false;
			}

		}else if(item instanceof PdfMedia.PdfArticleJson) {
			if(PdfReader.get().mArticleViewActivityClass == null) {
				return false;
			}

			if(PdfArticleViewActivity.showArticle(this, item, this.mPdfMedia)) {
				this.mPdfMediaGestureTracker.trackRichMedia(item, true);
				return true;
			}else{
				return false;
			}

		}else if(item instanceof PdfMedia.PdfHtml5) {

			if(PdfHTML5Activity.showHtml5Box(this, (PdfMedia.PdfHtml5)item, this.getPdfMedia())) {
				this.mPdfMediaGestureTracker.trackRichMedia(item, true);
				return true;
			}else{
				return false;
			}

		}else if(item instanceof PdfMedia.PdfViewable) {
			if(((PdfMedia.PdfViewable)item).view(this)) {
				this.mPdfMediaGestureTracker.trackRichMedia(item, false);
			}
			return true;
		}else if(item instanceof PdfMedia.PdfPage) {

			// A page link jumps within the document by logical index, without smooth scrolling.
			this.selectLogicalPageIdx(new int[] {((PdfMedia.PdfPage) item).getGotoPageLogicalIdx()}, false);
			this.mPdfMediaGestureTracker.trackRichMedia(item, true);
			return true;
		}else if(item instanceof PdfMedia.PdfVideoBrightcove) {
			// Any failure to open the URL, such as no app handling it, is swallowed, and the click
			// still counts as consumed.
			try {
				this.openUrlInBrowser(((PdfMedia.PdfVideoBrightcove)item).getVideoUrl());
				mPdfMediaGestureTracker.trackRichMedia(item, false);
			}catch(Throwable e) {
				//no-op
			}
			return true;
		}else {
			return false;
		}

	}

	/**
	 * Stops at the first item whose gesture the tracker reports as handled. items must not be
	 * null.
	 */
	public boolean onPdfMediaGestureEvent(List<PdfMedia.PdfMediaItem> items, String action) {

		if(mPdfMediaGestureTracker == null) {
			mPdfMediaGestureTracker = createPdfMediaGestureTracker();
		}

		for(PdfMedia.PdfMediaItem item : items) {
			if(mPdfMediaGestureTracker.trackGesture(item, action)) {
				return true;
			}
		}

		return false;
	}

	//**********************************
	// Pager Listener
	//**********************************
	protected boolean firePdfLoadingStart() {
		// Returns false when the file is missing or starting the task throws, and onCreate then
		// finishes. On success the result arrives later through onPostExecute and
		// fireOnPdfLoadingFinished.
		try {
			File f = new File(super.getPdfFilePath());
			if (!f.exists()) {
				return false;
			}

			mPdfLoadingTask = new PdfLoadTask();
			mPdfLoadingTask.execute(f);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * A failed load closes the reader. Pages are built before the adapter is set, because the
	 * adapter's count and items read mPages.
	 */
	protected void fireOnPdfLoadingFinished(boolean success) {

		if (!success) {
			finish();
			return;
		}

		//generate pages based on current orientation
		if(mIsPortrait) {
			// The page layout follows the orientation captured in onCreate. After a rotation,
			// onCreate comes back here with the held library and rebuilds the pages for the new
			// orientation.
			mPages = pdfProcessPagesForPortrait(mPdfLib);

		}else{
			mPages = pdfProcessPagesForLandscape(mPdfLib);
		}

		mCutOutController.hideCutMenu(false);
		mAdapter = new PdfPagerAdapter();
		mPager.setAdapter(mAdapter);

		mTileManager.requestPreRenderAllThumbs();
		customizeTextSearch(mTextSearchController);

		// Select start page
		if (getIntent() != null) {
			// A logical start page in the intent takes precedence over a raw one.
			if (getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX")) {
				this.selectLogicalPageIdx(new int[] {getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0)}, false);
			} else if (getIntent().hasExtra("PDF_START_RAW_PAGE_IDX")) {
				this.selectRawPageIdx(new int[] {getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0)}, false);
			}

			// The extras are removed so that a later pass through this method, such as after
			// recreation, does not jump back to the start page.
			getIntent().removeExtra("PDF_START_LOGICAL_PAGE_IDX");
			getIntent().removeExtra("PDF_START_RAW_PAGE_IDX");

			this.trackOpeningIssue();
		}

		// mIsLoaded is set after the start page, so a pending saved state replayed next overrides
		// the intent's start page.
		mIsLoaded = true;
		if(mStateToRestoreOnLoadingFinished != null) {
			onRestoreInstanceState(mStateToRestoreOnLoadingFinished);
			mStateToRestoreOnLoadingFinished = null;
		}

		this.refreshOverlayState();
		// Refreshes the overlay a second time one second later. Exceptions are ignored because the
		// activity may be gone by then.
		mPager.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					PdfReaderActivity.this.refreshOverlayState();
				} catch (Throwable t) {
					//no-op
				}
			}
		}, 1000);
		onPdfLoadingFinished(success);
	}

	protected void onPdfLoadingFinished(boolean success) {

	}

	private void fireOnCustomPageSelected(final PageFragment fragment, final int pagePosition) {
		onCustomPageSelected(fragment, pagePosition);
	}

	protected void onCustomPageSelected(final PageFragment fragment, final int pagePosition) {

	}
	/**
	 * Runs once for each change of the selected pager position. It calls the subclass hook, checks
	 * for auto-launch media, stores the last-read page (raw index to cloud bookmarks, logical
	 * index to the reader) when the issue id is non-negative, then requests PPD downloads.
	 */
	private void fireOnPdfPageSelected(final PdfViewPageFragment fragment, final int pagePosition, final int[] rawPageIdx, final int[] logicalPageIdx, final int[] logicalPageNo) {

		// Redraws the fragment 500 ms later.
		fragment.postInvalidate(500);

		onPdfPageSelected(fragment, pagePosition, rawPageIdx, logicalPageIdx, logicalPageNo);

		this.onPdfPageCheckAutoLaunchMedia(fragment, pagePosition, rawPageIdx, logicalPageIdx, logicalPageNo);

		if(this.getIssueId() >= 0) {

			if(CloudBookmarksManager.get() != null) {
				CloudBookmarksManager.get().setLastReadPage(this.getIssueId(), rawPageIdx[0]);
			}
			PdfReader.get().setLastReadPageIdx(this.getIssueId(), logicalPageIdx[0]);
		}

		if (mPdfLib != null && mPdfLib instanceof PPDCore && this.getCurrRawPageIdx() != null) {
			PPDCore ppdLib = (PPDCore)mPdfLib;
			// The first half holds the current pages and the second half the same number of
			// following pages. Example: current raw {4,5} gives maxRawIdx 5, slots 0 and 1 for raw
			// 4 and 5, and slots 2 and 3 for raw 6 and 7.
			int[] ppdPageNos = new int[this.getCurrRawPageIdx().length * 2];

			boolean requiredAny = false;
			int maxRawIdx = -1;
			for (int k = 0; k < this.getCurrRawPageIdx().length; k++) {

				ppdPageNos[k] = ppdLib.getPPDPageNo(this.getCurrRawPageIdx()[k]);
				if (ppdLib.isPageReady(ppdPageNos[k])){
					// -1 marks a page that is already present, so it is not requested again.
					ppdPageNos[k] = -1;
				}

				if (ppdPageNos[k] > -1) {
					requiredAny = true;
				}

				if (this.getCurrRawPageIdx()[k] > maxRawIdx) {
					maxRawIdx = this.getCurrRawPageIdx()[k];
				}
			}

			//also request the pages following the current ones
			if(maxRawIdx > -1) {

				// Continues from the highest current raw index, incrementing it for each following
				// slot.
				for (int k = this.getCurrRawPageIdx().length; k < this.getCurrRawPageIdx().length * 2; k++) {

					maxRawIdx++;
					ppdPageNos[k] = ppdLib.getPPDPageNo(maxRawIdx);
					if (ppdLib.isPageReady(ppdPageNos[k])){
						ppdPageNos[k] = -1;
					}
					if (ppdPageNos[k] > -1) {
						requiredAny = true;
					}
				}
			}

			// The download service is called only if at least one slot still needs a page.
			if(requiredAny) {
				PdfPPDService.requestDownloadCurrentPages(this, getPdfFile(), this.getPPDAkamaiZipUrlTemplate(), this.getPPDZipUrlTemplate(), this.isSecureDownload(), ppdPageNos);
			}

		}
	}

	/**
	 * The subclass hook can consume the event. Otherwise, in preview mode the preview dialog is
	 * shown on the UI thread.
	 */
	private void fireOnLastPageSelected(final PageFragment fragment) {

		if(onLastPageSelected(fragment)) {
			return;
		}

		if(this.isPdfPreviewMode()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PdfReaderActivity.this.getPreviewModeDialog().show();
				}
			});
		}
	}

	protected boolean onLastPageSelected(final PageFragment fragment) {
		return false;
	}

	protected void onPdfPageSelected(PdfViewPageFragment fragment, int pagePosition, int[] rawPages, int[] logicalPages, int[] logicalPageNo) {

	}

	/**
	 * Opens the first HTML5 item found on any shown raw page and returns whether the box opened.
	 * Other media types never auto-launch, and pages without media are skipped.
	 */
	protected boolean onPdfPageCheckAutoLaunchMedia(PdfViewPageFragment fragment, int pagePosition, int[] rawPages, int[] logicalPages, int[] logicalPageNo) {

		for(int i = 0; i < rawPages.length; i++) {
			List<PdfMedia.PdfMediaItem> medias = fragment.getMediaForPage(rawPages[i]);
			if(medias == null) {
				continue;
			}

			for(int k = 0; k < medias.size(); k++) {
				PdfMedia.PdfMediaItem item = medias.get(k);
				if(item instanceof PdfMedia.PdfHtml5) {
					return PdfHTML5Activity.showHtml5Box(this, (PdfMedia.PdfHtml5)item, this.getPdfMedia());
				}
			}
		}

		return false;
	}

	//**********************************
	// IMPL: PPDListener
	//**********************************
	@Override
	public void ppdPagePdfReady(int ppdSinglePageNo, int ppdSplitMergePageNo, final boolean[] ppdFilesReadMap) {

		// Called by the PPD service with the per-file availability map. The library's map is
		// updated first so that redraws see the new page, and the progress views are updated
		// through runOnUiThread.
		if (mPdfLib != null && mPdfLib instanceof PPDCore) {
			((PPDCore) mPdfLib).updateSingleFilesAvailabilityMap(ppdFilesReadMap);
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// maxAvailPage is the 1-based position of the last available file, and numAvail
				// counts available files. Example: {true,false,true,false} gives 3 and 2. With
				// nothing available they stay 1 and 0.
				int maxAvailPage = 1;
				int numAvail = 0;
				for (int i = 0; i < ppdFilesReadMap.length; i++) {
					if (ppdFilesReadMap[i]) {
						maxAvailPage = i + 1; //start with 1st page
						numAvail += 1;
					}
				}

				if(PdfReaderActivity.this.mPPDProgressController != null) {
					PdfReaderActivity.this.mPPDProgressController.updateProgress(PdfReaderActivity.this.isOverlayShown(), ppdFilesReadMap.length, maxAvailPage, numAvail);
				}

				if(PdfReaderActivity.this.isOverlayShown()) {
					PdfReaderActivity.this.notifyOverlayDataSetChanged();
				}
			}
		});

		// The current PdfView is invalidated only when the ready split/merge page number equals
		// one of the current raw indices.
		if (this.getCurrRawPageIdx() != null) {
			for (int i = 0; i < this.getCurrRawPageIdx().length; i++) {
				if (ppdSplitMergePageNo == this.getCurrRawPageIdx()[i]&& this.getAdapter() != null && this.getAdapter().getCurrentPageFragment() instanceof PdfViewPageFragment) {

					PdfViewPageFragment fragment = (PdfViewPageFragment)this.getAdapter().getCurrentPageFragment();
					if(fragment.getPdfView() != null) {
						fragment.getPdfView().invalidate();
					}

				}
			}
		}
	}

	//**********************************
	// Util
	//**********************************
	public PdfRawPage[] getAllPdfRawPages() {

		if(mPdfLib == null) {
			return null;
		}

		return mPdfLib.getAllPages();
	}

	/**
	 * Records the current logical page and starts an adapter update. Callers must follow with
	 * notifyPagesDataChanged, which finishes the update and reselects that page. A position equal
	 * to the size appends. A larger position returns false, but the update has already been
	 * started.
	 */
	public boolean insertPage(int logicalPosition, PdfViewPage viewPage) {
		mPreModificationLogicalPageIdx = this.getCurrLogicalPageIdx();
		mAdapter.startUpdate(mPager);

		if(logicalPosition <= mPages.size()) {
			mPages.add(logicalPosition, viewPage);
			return true;
		}

		return false;
	}

	/**
	 * Positions 0 and below, or at or beyond the size, are ignored, so the first entry cannot be
	 * removed by position.
	 */
	public void removePage(int logicalPosition) {
		mPreModificationLogicalPageIdx = this.getCurrLogicalPageIdx();

		if(logicalPosition <= 0 || logicalPosition >= mPages.size()){
			return;
		}

		mPages.remove(logicalPosition);
	}

	/**
	 * Removes by equality and does nothing if the page is not in the list.
	 */
	public void removePage(PdfViewPage viewPage) {
		mPreModificationLogicalPageIdx = this.getCurrLogicalPageIdx();
		mPages.remove(viewPage);
	}

	/**
	 * notifyDataSetChanged makes the pager ask getItemPosition for each fragment's new position.
	 * Reselecting the saved logical page afterwards keeps the same content on screen even though
	 * its position may have shifted.
	 */
	public void notifyPagesDataChanged() {

		if(mAdapter == null) {
			return;
		}

		mAdapter.finishUpdate(mPager);

		mAdapter.notifyDataSetChanged();

		if(mPreModificationLogicalPageIdx != null) {
			this.selectLogicalPageIdx(mPreModificationLogicalPageIdx, false);
		}
	}

	/**
	 * The delay is applied twice: the task is posted after the delay, then the fragment schedules
	 * its own invalidate with the same delay, so the redraw happens about 2×delay later.
	 * Exceptions when no fragment exists yet are ignored.
	 */
	public void postInvalidate(final int delay) {
		View pager = mPager;
		if(pager != null) {
			pager.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						PdfReaderActivity.this.mAdapter.currentPageFragment.postInvalidate(delay);
					} catch (Throwable t) {
						//no-op
					}
				}
			}, delay);
		}
	}

	//**********************************
	// Selection
	//**********************************

	public boolean selectLogicalPageIdx(int[] logicalPageIdx, boolean smoothScroll) {

		// Returns false when no pages exist. On a match, the base-class current indices are set
		// before setCurrentItem, so they are correct even if the pager is already at that position
		// and no selection callback fires.
		if(mPages == null || mPages.size() == 0) {
			return false;
		}

		// A single index matches a single page with that index or a double page containing it.
		// Custom pages are skipped in this branch and in the two-index branch.
		if(logicalPageIdx.length == 1) {

			for (int i = 0; i < mPages.size(); i++) {
				PdfViewPage page = mPages.get(i);
				if(page.isCustomPage()) {
					continue;
				}


				if(page.getLogicalPageIdx().length == 1 && page.getLogicalPageIdx()[0] == logicalPageIdx[0]) {
					super.mCurrRawPagesIdx = page.getRawPageIdx();
					super.mCurrLogicalPagesIdx = page.getLogicalPageIdx();
					super.mCurrLogicalPagesNo = page.getLogicalPageNo();
					mPager.setCurrentItem(i, smoothScroll);
					return true;
				}else if(page.getLogicalPageIdx().length == 2 && (page.getLogicalPageIdx()[0] == logicalPageIdx[0] || page.getLogicalPageIdx()[1] == logicalPageIdx[0])) {
					super.mCurrRawPagesIdx = page.getRawPageIdx();
					super.mCurrLogicalPagesIdx = page.getLogicalPageIdx();
					super.mCurrLogicalPagesNo = page.getLogicalPageNo();
					mPager.setCurrentItem(i, smoothScroll);
					return true;
				}
			}
		}else if(logicalPageIdx.length == 2) {

			// A pair is matched by its second index only. Example: {6,7} selects the single page
			// 7, or a double page containing 7.
			for (int i = 0; i < mPages.size(); i++) {
				PdfViewPage page = mPages.get(i);
				if (page.isCustomPage()) {
					continue;
				}

				if (page.getLogicalPageIdx().length == 1 && page.getLogicalPageIdx()[0] == logicalPageIdx[1]) {
					super.mCurrRawPagesIdx = page.getRawPageIdx();
					super.mCurrLogicalPagesIdx = page.getLogicalPageIdx();
					super.mCurrLogicalPagesNo = page.getLogicalPageNo();
					mPager.setCurrentItem(i, smoothScroll);
					return true;
				} else if (page.getLogicalPageIdx().length == 2 && (page.getLogicalPageIdx()[0] == logicalPageIdx[1] || page.getLogicalPageIdx()[1] == logicalPageIdx[1])) {
					super.mCurrRawPagesIdx = page.getRawPageIdx();
					super.mCurrLogicalPagesIdx = page.getLogicalPageIdx();
					super.mCurrLogicalPagesNo = page.getLogicalPageNo();
					mPager.setCurrentItem(i, smoothScroll);
					return true;
				}
			}
		}else {
			//custom page

			if(logicalPageIdx[0] == -1000) {

				// Other lengths match only custom pages, and only when the first element is -1000,
				// by requiring the whole array to be equal.
				for(int i = 0; i < mPages.size(); i++) {
					PdfViewPage page = mPages.get(i);
					if (page.isCustomPage() && Arrays.equals(logicalPageIdx, page.getLogicalPageIdx())) {
						super.mCurrRawPagesIdx = page.getRawPageIdx();
						super.mCurrLogicalPagesIdx = page.getLogicalPageIdx();
						super.mCurrLogicalPagesNo = page.getLogicalPageNo();
						mPager.setCurrentItem(i, smoothScroll);
						return true;
					}
				}

			}
		}

		return false;
	}

	/**
	 * Uses the same matching rules as selectLogicalPageIdx, but on raw page indices: one index
	 * matches a single page or a double page containing it, a pair is matched by its second
	 * element, and other lengths reach only custom pages whose first element is -1000.
	 */
	public boolean selectRawPageIdx(int[] rawPageIdx, boolean smoothScroll) {

		if(mPages == null || mPages.size() == 0) {
			return false;
		}

		if(rawPageIdx.length == 1) {

			for (int i = 0; i < mPages.size(); i++) {
				PdfViewPage page = mPages.get(i);
				if(page.isCustomPage()) {
					continue;
				}

				if(page.getRawPageIdx().length == 1 && page.getRawPageIdx()[0] == rawPageIdx[0]) {
					super.mCurrRawPagesIdx = page.getRawPageIdx();
					super.mCurrLogicalPagesIdx = page.getLogicalPageIdx();
					super.mCurrLogicalPagesNo = page.getLogicalPageNo();
					this.mPager.setCurrentItem(i, smoothScroll);
					return true;
				}else if(page.getRawPageIdx().length == 2 && (page.getRawPageIdx()[0] == rawPageIdx[0] || page.getRawPageIdx()[1] == rawPageIdx[0])) {
					super.mCurrRawPagesIdx = page.getRawPageIdx();
					super.mCurrLogicalPagesIdx = page.getLogicalPageIdx();
					super.mCurrLogicalPagesNo = page.getLogicalPageNo();
					this.mPager.setCurrentItem(i, smoothScroll);
					return true;
				}
			}
		}else if(rawPageIdx.length == 2) {

			for (int i = 0; i < mPages.size(); i++) {
				PdfViewPage page = mPages.get(i);
				if (page.isCustomPage()) {
					continue;
				}

				if (page.getRawPageIdx().length == 1 && page.getRawPageIdx()[0] == rawPageIdx[1]) {
					super.mCurrRawPagesIdx = page.getRawPageIdx();
					super.mCurrLogicalPagesIdx = page.getLogicalPageIdx();
					super.mCurrLogicalPagesNo = page.getLogicalPageNo();
					this.mPager.setCurrentItem(i, smoothScroll);
					return true;
				} else if (page.getRawPageIdx().length == 2 && (page.getRawPageIdx()[0] == rawPageIdx[1] || page.getRawPageIdx()[1] == rawPageIdx[1])) {
					super.mCurrRawPagesIdx = page.getRawPageIdx();
					super.mCurrLogicalPagesIdx = page.getLogicalPageIdx();
					super.mCurrLogicalPagesNo = page.getLogicalPageNo();
					this.mPager.setCurrentItem(i, smoothScroll);
					return true;
				}
			}
		}else {
			//custom page

			if (rawPageIdx[0] == -1000) {

				for (int i = 0; i < mPages.size(); i++) {
					PdfViewPage page = mPages.get(i);
					if (page.isCustomPage() && Arrays.equals(rawPageIdx, page.getRawPageIdx())) {
						super.mCurrRawPagesIdx = page.getRawPageIdx();
						super.mCurrLogicalPagesIdx = page.getLogicalPageIdx();
						super.mCurrLogicalPagesNo = page.getLogicalPageNo();
						mPager.setCurrentItem(i, smoothScroll);
						return true;
					}
				}

			}
		}

		return false;
	}

	//**********************************
	// Init Pages
	//**********************************
	protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfLib lib) {
		// One view page per raw page. Each page starts at the logical index returned by the
		// previous page's getNextLogicalPageIdx, beginning at 0.
		ArrayList<PdfViewPage> pages = new ArrayList<PdfViewPage>();

		int logiCum = 0;//cumulate for custom pages!
		for(int i = 0; i < lib.getPageCount(); i++) {
			PdfViewPage p = new PdfViewPage(lib.getPage(i), logiCum);
			pages.add(p);

			//increase logical page number offset
			logiCum = p.getNextLogicalPageIdx();
		}

		return pages;
	}

	/**
	 * Pairs facing pages. A raw page is kept alone when landscape 50% zoom is on, when it is
	 * itself a double page, or when it is the first or last page. Otherwise it joins the next page
	 * if that page is single. Example: six single pages give 0, (1,2), (3,4), 5; five give 0,
	 * (1,2), (3,4).
	 */
	protected List<PdfViewPage> pdfProcessPagesForLandscape(PdfLib lib) {
		ArrayList<PdfViewPage> pages = new ArrayList<PdfViewPage>();

		int logiCum = 0;//cumulate for custom pages!
		for(int i = 0; i < lib.getPageCount(); i++) {

			PdfRawPage rp = lib.getPage(i);
			PdfViewPage p;

			if(super.getPdfLandscape50Zoom()){
				//Split all pages, don't create double pages
				p = new PdfViewPage(rp, logiCum);
				pages.add(p);
				//increase logical page number cum
				logiCum = p.getNextLogicalPageIdx();
			}else if(rp.isDoublePage() || i == 0 || i == lib.getPageCount() - 1) {
				//is either a double page or first/last page

				p = new PdfViewPage(rp, logiCum);
				pages.add(p);
				//increase logical page number cum
				logiCum = p.getNextLogicalPageIdx();
			}else if(i < lib.getPageCount() - 1){

				PdfRawPage rpRight = lib.getPage(i + 1);
				if(rpRight.isSinglePage()) {
					//combine both pages into a double page

					p = new PdfViewPage(rp, rpRight, logiCum);
					pages.add(p);
					//Increase i manually to avoid including the right page (already used) as a single page
					i++;

					//increase logical page number cum
					logiCum = p.getNextLogicalPageIdx();
				}else{
					//add left page only, right page is not a single page

					p = new PdfViewPage(rp, logiCum);
					pages.add(p);

					//increase logical page number cum
					logiCum = p.getNextLogicalPageIdx();
				}

			}

		}


		return pages;
	}


	//**********************************
	// Async Task
	//**********************************
	public class PdfLoadTask extends AsyncTask<File, Void, Boolean> {

		/**
		 * Built on the background thread and published to the static mPdfLib only in onPostExecute
		 * on the UI thread.
		 */
		PdfLib pdfLib = null;

		/**
		 * A directory, with a PPD URL template configured, opens as a PPD library and starts a
		 * batch verify and download. Anything else opens as a single PDF with a per-document
		 * memory limit. Returns null when loading fails.
		 */
		protected PdfLib pdfLoadLibInstanceForFile(File path) {

			if (path.isDirectory() && PdfReaderActivity.this.getPPDZipUrlTemplate() != null) {
				//use ppd
				PPDCore ppdLib = new PPDCore(path);

				if (!ppdLib.load()) {
					return null;
				}

				//batch loading
				PdfPPDService.requestVerifyAndDownloadPagePdfs(PdfReaderActivity.this, getPdfFile(), PdfReaderActivity.this.getPPDAkamaiZipUrlTemplate(), PdfReaderActivity.this.getPPDZipUrlTemplate(), PdfReaderActivity.this.isSecureDownload(), true);

				return ppdLib;

			} else {
				PDFCore pdfLib = new PDFCore(path.getAbsolutePath(), PdfReader.MAX_MEM_PER_NATIVE_PDF_MB);

				if (!pdfLib.load()) {
					return null;
				}

				return pdfLib;
			}
		}

		@Override
		protected Boolean doInBackground(File... params) {
			try {
				// Any exception in these steps makes the load fail, and onPostExecute then clears
				// the library and media.
				pdfLib = pdfLoadLibInstanceForFile(params[0]);
				if(pdfLib == null) {
					return false;
				}

				if (PdfReaderActivity.this.getPdfHasMedia()) {
					// Media lookup for a document requires the manager to be initialised with the
					// parent of the PDF directory.
					PdfMediaManager.init(pdfLib.getPdfDir().getParentFile()); //media manager is initialized with the parent of the pdf dir
					mPdfMedia = PdfMediaManager.getMedia(pdfLib.getPdfDir());
				}

				mBookmarkController = PdfReaderActivity.this.initBookmarksManager(pdfLib);
				PdfReaderActivity.this.customizeBookmarksManager(mBookmarkController);

				mTextSearchController = initTextSearch(pdfLib);

				mShareController = initShareController(pdfLib);
				PdfReaderActivity.this.customizeShareController(mShareController);

				if(mTileManager == null) {
					mTileManager = new PdfTileManager(PdfReaderActivity.this.getPdfDir(), PdfReaderActivity.this.getMaxAllTilesSizeBytes(), PdfReaderActivity.this.getMaxSingleTileSizeBytes());
				}

				return true;
			} catch (Throwable t) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread, so the static library is published there rather than from the
			// worker.
			if(result) {
				mPdfLib = pdfLib;
			}else{
				mPdfLib = null;
				mPdfMedia = null;
			}

			// Called after the library is published, because fireOnPdfLoadingFinished builds the
			// pages from mPdfLib.
			fireOnPdfLoadingFinished((boolean)result);
			mPdfLoadingTask = null;
		}

		@Override
		protected void onCancelled(Boolean result) {
			// When cancelled, onPostExecute does not run, so a library built by the worker is
			// never published. It is closed on the general executor instead, and failures are only
			// logged.
			final PdfLib lib = pdfLib;
			pdfLib = null;
			if(lib != null) {
				App.get().getGeneralExecutor().execute(new Runnable() {
					public void run() {
						try {
							lib.closeFile(false);
						}catch(Throwable t) {
							App.logf(TAG, "PdfLib closing failed: " + lib.getPdfFilePath(), t);
						}
					}
				});
			}
		}
	}

	//**********************************
	// Adapter
	//**********************************

	public class PdfPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Starts at -1 so that the very first setPrimaryItem counts as a position change and fires
		 * the selection events.
		 */
		int currentPosition = -1;
		PageFragment currentPageFragment;

		public PdfPagerAdapter() {
			super(getSupportFragmentManager());
		}

		public PageFragment getCurrentPageFragment() {
			return currentPageFragment;
		}

		@Override
		public int getCount() {
			return PdfReaderActivity.this.getViewablePageCount();
		}

		@Override
		public Fragment getItem(int position) {

			// Custom pages come from getCustomFragment; every other page gets a
			// PdfViewPageFragment for its position.
			PdfViewPage page = mPages.get(position);
			if(page.isCustomPage()) {

				return PdfReaderActivity.this.getCustomFragment(position, page);

			}else{

				return PdfReaderActivity.this.getFragment(position);
			}
		}

		/**
		 * Each fragment reports its own position within the current list. Anything else returns
		 * POSITION_NONE, so the pager drops it after a data change.
		 */
		@Override
		public int getItemPosition(Object object) {

			if(object instanceof PageFragment) {
					return ((PageFragment)object).getPostion(mPages);
			}

			return POSITION_NONE;
		}

		/**
		 * The pager calls this repeatedly, often with an unchanged position. Current indices are
		 * refreshed on every call, but selection, deselection and last-page events fire only when
		 * the position changed.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position,Object object) {
			super.setPrimaryItem(container, position, object);


			boolean positionChanged = currentPosition != position;
			currentPosition = position;
			PageFragment oldFrg = currentPageFragment;

			currentPageFragment = (PageFragment)object;

			if (currentPageFragment instanceof PdfViewPageFragment) {

				PdfViewPageFragment pageFragment = (PdfViewPageFragment)currentPageFragment;

				//update the current page indices
				if (pageFragment.getPage() != null) {

					mCurrRawPagesIdx = pageFragment.getPage().getRawPageIdx();
					mCurrLogicalPagesIdx = pageFragment.getPage().getLogicalPageIdx();
					mCurrLogicalPagesNo = pageFragment.getPage().getLogicalPageNo();
				}

				if(positionChanged) {
					PdfReaderActivity.this.fireOnPdfPageSelected(pageFragment, position, getCurrRawPageIdx(), getCurrLogicalPageIdx(), getCurrLogicalPageNo());
				}


			}else{
				if(currentPageFragment.getViewPage() != null) {
					mCurrRawPagesIdx = currentPageFragment.getViewPage().getRawPageIdx();
					mCurrLogicalPagesIdx = currentPageFragment.getViewPage().getLogicalPageIdx();
					mCurrLogicalPagesNo = currentPageFragment.getViewPage().getLogicalPageNo();
				}

				if(positionChanged) {
					PdfReaderActivity.this.fireOnCustomPageSelected(currentPageFragment, position);
				}
			}

			// Order on a change: the old fragment is deselected, then the new one is selected,
			// then the last-page check runs.
			if(positionChanged) {
				if(oldFrg != null) {
					oldFrg.onDeselected(currentPageFragment);
				}

				if(currentPageFragment != null) {
					currentPageFragment.onSelected(oldFrg);
				}

				//check for last page
				if(position >= this.getCount() - 1) {
					PdfReaderActivity.this.fireOnLastPageSelected(currentPageFragment);
				}

			}
		}

	}

	//**********************************
	// Activity States
	//**********************************

	public void openUrlInBrowser(String url) {

		// Throws if no app can open the URL; the one caller here wraps the call in a catch.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		this.startActivity(i);
	}

	protected void trackOpeningIssue() {
		if(mOpeningIssueTracked) {
			return;
		}

		try {
			// The reported page is 1-based. If this throws, for example because no page is
			// selected yet, the flag stays false and a later call retries.
			int page = this.getCurrRawPageIdx()[0] + 1;
			App.get().p4pTracking().trackIssueOpened(this.getIssueId(), this.getGroupId(), page, "pdf");
			mOpeningIssueTracked = true;
		} catch (Throwable t) {
			//NOOP
		}

	}

	/**
	 * Indices are formatted as given, without adding 1. Example: {3,4} uses the double-page format
	 * with "3" and "4". Any other length returns null.
	 */
	public String formatThumbPageIdxText(int[] rawPageIdx) {
		if(rawPageIdx == null) {
			return null;
		}

		if(rawPageIdx.length == 1) {
			return getString(R.string.pdf_singlePageFormat, rawPageIdx[0] + "");
		}else if(rawPageIdx.length == 2) {
			return getString(R.string.pdf_doublePageFormat, rawPageIdx[0] + "", rawPageIdx[1] + "");
		}

		return null;
	}

	//**********************************
	// Fragments
	//**********************************
	protected PdfViewPageFragment getFragment(final int pagePosition) {
		return new PdfViewPageFragment(pagePosition);
	}

	//**********************************
	// Rendering settings
	//**********************************
	protected int getMaxSingleTileSizeBytes() {

		// The result is the smallest of the configured MB limit shifted into bytes, a third of the
		// whole tile budget, and 64 MB. Example: a 96 MB budget and a 40 MB setting give 32 MB.
		int sizeBytes = PdfReader.MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB << 20;
		int maxLargeSpace = getMaxAllTilesSizeBytes()/3;
		sizeBytes = Math.min(maxLargeSpace, sizeBytes);

		sizeBytes = Math.min(sizeBytes, 64 << 20);//64MB max

		return sizeBytes;

	}

	protected int getMaxAllTilesSizeBytes() {

		// The heap limit is capped at int range, then halved.
		long maxMemLong = Runtime.getRuntime().maxMemory();
		//assuming heap size of less than max int size bytes
		if(maxMemLong > Integer.MAX_VALUE) {
			maxMemLong = Integer.MAX_VALUE;
		}
		int maxMem = (int)maxMemLong;

		maxMem = maxMem >> 1;// half of the max heap

		//Get display metrics
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Estimates 32 bytes per screen pixel, with a floor of 24,000,000, and returns the larger
		// of that and half the heap. Example: 1080×1920 gives 66,355,200; with a 512 MB heap the
		// result is 268,435,456.
		int maxSpaceTiles = 4 * 8 * dm.widthPixels * dm.heightPixels;
		maxSpaceTiles = Math.max(24000000, maxSpaceTiles);//at least 24MB for caching tiles
		maxSpaceTiles = Math.max(maxMem, maxSpaceTiles);

		return maxSpaceTiles;

	}

	//**********************************
	// Main States
	//**********************************
	@Override
	protected void onCreate(Bundle args) {
		super.onCreate(args);

		if(mPdfLib != null) {
			// A held library for a different file makes this activity finish.
			if(mPdfLib.getPdfFilePath() == null || !mPdfLib.getPdfFilePath().equals(this.getPdfFilePath())) {
				//a different pdf is loaded
				finish();
			}
		}

		mIsLoaded = false;
		mStateToRestoreOnLoadingFinished = null;

		mPdfPageDoubleThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageDoubleThumbWidth);
		mPdfPageThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbWidth);
		mPdfPageThumbHeight = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbHeight);
		mPdfSinglePageThumbMinPixelWidth = getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);

		//inject user defined min size if not enough space
		if(mPdfSinglePageThumbMinPixelWidth > mPdfPageThumbWidth) {
			// Multiplying before dividing keeps integer precision. Example: width 100, height 140,
			// minimum 150 give height 210, width 150 and double width 300.
			mPdfPageThumbHeight = mPdfPageThumbHeight * mPdfSinglePageThumbMinPixelWidth / mPdfPageThumbWidth;
			mPdfPageThumbWidth = mPdfSinglePageThumbMinPixelWidth;

			mPdfPageDoubleThumbWidth = mPdfPageThumbWidth << 1;
		}


		mOverlayToggleEnabled = getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);

		mInstance = this;

		if(this.getWindow() != null) {

			if(this.windowSoftInputAdjustResize()) {
				this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				// Records the latest insets on the root view, then passes them on unchanged to the
				// default handling.
				ViewCompat.setOnApplyWindowInsetsListener(this.getWindow().getDecorView().getRootView(), new OnApplyWindowInsetsListener() {
					@Override
					public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
						mCurrentWindowInsets = insets;
						return ViewCompat.onApplyWindowInsets(v, insets);
					}
				});

			}else{
				this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}

		}

		setupLayoutOnCreate();

		// Stops the pager from saving its own state; the page is restored from the saved indices
		// instead.
		mPager.setSaveEnabled(false);

		if(mPager == null) {
			finish();
			return;
		}

		// Captured once here and used when loading finishes to choose between portrait and
		// landscape pages.
		mIsPortrait = determineIsPortrait();

		mPPDProgressController = initPPDProgressController();
		customizePPDProgressController(mPPDProgressController);
		if(!isPPDMode()) {
			mPPDProgressController.hideProgress();
		}

		initOverlay();

		mCutOutController = initPdfCutOutController();
		customizePdfCutOutController(mCutOutController);

		// Loading starts only when no library is held. Because loading is asynchronous, the check
		// below stays false for a fresh load.
		if(mPdfLib == null) {
			//load
			if(!firePdfLoadingStart()) {
				finish();
				return;
			}
		}

		// A held library for the same file, as after a rotation, builds the pages immediately.
		if(mPdfLib != null && mPdfLib.getPdfFilePath() != null && mPdfLib.getPdfFilePath().equals(this.getPdfFilePath())) {
			this.fireOnPdfLoadingFinished(true);
		}

	}

	public void customizePdfCutOutController(PdfCutOutController controller) {
		controller.initializeInterface(this.findViewById(R.id.pdfReaderCutModeOverlay), this.findViewById(R.id.pdfCutFinalOptsContainer), (ActionMenuView)this.findViewById(R.id.pdfCutFinalOptsActionMenu));

	}

	protected boolean determineIsPortrait() {
		// Square and undefined orientations count as landscape.
		return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public PdfCutOutController initPdfCutOutController() {
		return new PdfCutOutController(this);
	}

	public PdfCutOutController getPdfCutMenuController() {
		return mCutOutController;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mInstance = null;

		if(mPdfLoadingTask != null) {
			// Cancels without interrupting the worker; onCancelled then closes any library the
			// worker built.
			mPdfLoadingTask.cancel(false);
			mPdfLoadingTask = null;
		}

		try {

			GalleryRect g = GalleryRect.getCurrActiveFullscreenGallery();
			if(g != null) {
				g.destroyCache();
			}

		} catch (Throwable t) {

		}

		// Set by unload, so only a closing reader releases the shared instances, and a recreated
		// activity keeps them.
		if(mIsClosing.get()) {
			//release the shared instances once the reader is closing
			mPdfLib = null;
			mPdfMedia = null;
			mTileManager = null;
		}
	}

	public void unload() {
		// Set first so that onDestroy releases the static fields. Controller shutdown errors are
		// caught together so that the tile manager and library are still released.
		mIsClosing.set(true);

		try {
			if(mBookmarkController != null) {
				mBookmarkController.unload();
			}
			mBookmarkController = null;

			if(mTextSearchController != null) {
				mTextSearchController.unload();
			}
			mTextSearchController = null;

			//Empty all added bitmaps to gallery
			GalleryRect.clearBitmaps();

			if(CloudBookmarksManager.get() != null) {
				if(getCurrRawPageIdx() != null && getCurrRawPageIdx().length > 0) {
					// The last raw page read is stored before the cloud manager shuts down.
					CloudBookmarksManager.get().setLastReadPage(getIssueId(), getCurrRawPageIdx()[0]);
				}
				CloudBookmarksManager.get().shutdown();
			}

			InteractiveObjectsManager.get().saveOnExit();

		}catch(Throwable t) {
			t.printStackTrace();
		}

		if(mTileManager != null) {
			mTileManager.destroy();
		}

		final PdfLib lib = mPdfLib;

		if(lib != null) {
			// The library is closed on the general executor. onUnload runs on that executor thread
			// after the close, even when closing failed.
			Runnable r = new Runnable() {
				public void run() {
					String file = lib.getPdfFilePath();

					try {

						lib.closeFile(false);
						App.logf(TAG, "PdfLib closed: " + file);
					}catch(Throwable t) {
						App.logf(TAG, "PdfLib closing failed: " + file, t);
					}

					PdfReaderActivity.this.onUnload();
				}
			};

			App.get().getGeneralExecutor().execute(r);

		}

	}

	protected void onUnload() {

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Clears any closing flag left by an earlier unload, so onDestroy keeps the shared
		// instances unless unload runs again.
		mIsClosing.set(false);

		CloudBookmarksManager.init();

		if(isPPDMode()) {
			// This activity is the listener, so ppdPagePdfReady receives the readiness updates.
			this.mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReciever(this, getPdfFile(), this);
			PdfPPDService.requestVerifyAndDownloadPagePdfs(this, getPdfFile(), this.getPPDAkamaiZipUrlTemplate(), this.getPPDZipUrlTemplate(), this.isSecureDownload(), true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered on every resume; uiEvent ignores events that arrive while the activity is not
		// resumed.
		EV.register("evCloudBookmarksUpdated", this);
		EV.register("evThumbSelected", this);
		EV.register("evSearchResultSelected", this);

		this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {

		// A clear fullscreen flag means the system bars are visible, so the overlay is shown with
		// them, and hidden otherwise.
		if((visibility&View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
			this.showOverlay(true);
		}else{
			this.hideOverlay(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		CloudBookmarksManager.get().shutdown();

		if(mPPDBroadcastReceiver != null) {
			this.unregisterReceiver(mPPDBroadcastReceiver);
			mPPDBroadcastReceiver = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Both index kinds are saved; restore prefers the logical one.
		outState.putIntArray(EXTRA_LOGICAL_PAGE_IDX, getCurrLogicalPageIdx());
		outState.putIntArray(EXTRA_RAW_PAGE_IDX, getCurrRawPageIdx());

		outState.putBoolean(EXTRA_IS_OVERLAY_SHOWN, this.isOverlayShown());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Before loading finishes no pages exist, so the bundle is parked and
		// fireOnPdfLoadingFinished calls this again.
		if(!mIsLoaded) {
			mStateToRestoreOnLoadingFinished = savedInstanceState;
			return;
		}

		int[] logicalIdx = savedInstanceState.getIntArray(EXTRA_LOGICAL_PAGE_IDX);
		int[] rawIdx = savedInstanceState.getIntArray(EXTRA_RAW_PAGE_IDX);

		if(logicalIdx != null) {
			this.selectLogicalPageIdx(logicalIdx, false);
		}else if(rawIdx != null) {
			this.selectRawPageIdx(rawIdx, false);
		}

		if(savedInstanceState.getBoolean(EXTRA_IS_OVERLAY_SHOWN, false)) {
			this.showOverlay(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1002 && resultCode != 0) {
			//result code carries the selected raw page idx + 1
			int rawPageIdx = resultCode - 1;
			// If the page cannot be selected yet, it is stored both as the intent start page and
			// in any pending restore bundle. The logical entry is removed because restore prefers
			// logical indices over raw ones.
			if(!this.selectRawPageIdx(new int[] {rawPageIdx}, true)) {
				if(getIntent() != null) {
					getIntent().putExtra("PDF_START_RAW_PAGE_IDX", rawPageIdx);
				}

				if(mStateToRestoreOnLoadingFinished != null) {
					mStateToRestoreOnLoadingFinished.remove(EXTRA_LOGICAL_PAGE_IDX);
					mStateToRestoreOnLoadingFinished.putIntArray(EXTRA_RAW_PAGE_IDX, new int[] {rawPageIdx});
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back first dismisses the overlay when allowed, then lets the current fragment consume
		// the press, and only then closes the reader.
		if(this.canDismissOverlayWithBackButton() && this.isOverlayShown()) {
			this.hideOverlay(true);
			return;
		}

		//let the fragment know
		if(mAdapter != null && mAdapter.currentPageFragment != null && mAdapter.currentPageFragment.onBackPressed()) {
			//Consumed by fragment...
		}else{
			finish();
		}
	}

	@Override
	public void finish() {
		// unload runs before super.finish, so the closing flag is already set when onDestroy runs.
		unload();
		super.finish();
	}

	//**********************************
	// UI Event
	//**********************************
	@Override
	public boolean uiEvent(String ev, Object payload) {

		// Every event is consumed while the activity is resumed, including unrecognised ones;
		// otherwise false is returned.
		if (!isResumedAux()) {
			return false;
		}

		if (ev.equals("evCloudBookmarksUpdated")) {

			//refresh view
			if(isOverlayShown()) {
				refreshOverlayState();
			}

		}else if(ev.equals("evThumbSelected")) {

			if(payload instanceof PdfRawPage) {
				// A selected thumbnail moves to its raw page with smooth scrolling.
				this.selectRawPageIdx(new int[] {((PdfRawPage)payload).getIdx()}, true);
			}

		}else if(ev.equals("evSearchResultSelected")) {
			if(payload instanceof PdfTextSearchResult) {

				// A selected search result moves to its raw page and hides the overlay so that the
				// page is visible.
				this.selectRawPageIdx(new int[] {((PdfTextSearchResult) payload).getRawPage().getIdx()}, true);

				hideOverlay(true);
			}
		}

		return true;
	}

	//**********************************
	// Rotation
	//**********************************

	public boolean isPortrait() {
		return mIsPortrait;
	}

}
