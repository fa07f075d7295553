/*
 * Supplies the pages of a ViewPager, each usually a WebView, recycling views through a queue and
 * optionally faking an endless loop. attach installs the adapter and listener; the pager then
 * calls instantiateItem, destroyItem and setPrimaryItem. instantiateItem takes a cached or new
 * view and lets the subclass fill it through loadContentToView, while destroyItem blanks the view
 * and queues it for reuse. Shown views are tracked with their relative page index, so reloads and
 * bulk operations can reach them. In looped mode the pager sees a hundredfold item range and is
 * kept near the middle block, with loop callbacks fired when the user crosses a block edge.
 */
package com.obnomex.html;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.LayoutParams;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public abstract class WebViewBasePagerAdapter extends PagerAdapter implements HtmlPagerAdapter {

	public static final String EMPTY_PAGE_LOADED_URL = "about:blank";
	
	private static final String TAG = WebViewBasePagerAdapter.class.getSimpleName();
	private static final boolean DBG = false;

	// used to emulate looping
	private static final int LOOP_COUNT = 100;
	/**
	 * Looped pagers start in block 50 of 100, so there are 50 blocks of room on either side before
	 * onPageSelected has to jump back to the middle.
	 */
	private static final int LOOP_START = 50;
	
	private boolean mLooped;
	/**
	 * Views released by destroyItem wait here after being blanked, and instantiateItem takes from
	 * the head before creating new ones.
	 */
	protected Queue<View> mViewCache = new LinkedList<View>();
	/**
	 * Holds one entry per attached view, matched by view identity, with the relative page index
	 * last loaded into it. Access is synchronized on the adapter.
	 */
	protected Set<VisibleView> mVisibleViews = new HashSet<VisibleView>();
	protected ViewPager mPager;

	protected boolean mRetainWebViewScrollIfPossible = true;
	/**
	 * Raw position passed to attach, or -1 before any attach. setPrimaryItem sets the flag below
	 * once the shown page index equals it.
	 */
	protected int mAttachRequestedPosition = -1;
	protected boolean mAttachRequestedPositionAchieved = false;

	/**
	 * Blocks repeated scroll-time loop callbacks during one drag until the offset moves back past
	 * 0.8 or 0.2.
	 */
	private boolean mFireScrollLoop = true;
	private float mPrevScrollOffset = 0f;

	/**
	 * mCurrView is the primary item from setPrimaryItem. mOnDetachedView is the view kept by
	 * dettach so instantiateItem can put it back without reloading.
	 */
	protected VisibleView mCurrView, mOnDetachedView;

	private HtmlInterface mHtmlInterface;

	private ClickOnTouchListener mWebViewClickOnTouchListener;

	public WebViewBasePagerAdapter(HtmlInterface htmlInterface, boolean looped) {
		mLooped = looped;
		mHtmlInterface = htmlInterface;
	}

	
	/**
	 * Checks v itself, then all direct children, and only then recurses into child groups in
	 * order. A WebView nearer the top wins over one nested deeper, and null means none was found.
	 */
	public static WebView findWebView(View v) {
		if (v instanceof WebView)
			return (WebView) v;

		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;

			for (int i = 0; i < vg.getChildCount(); ++i) {
				View child = vg.getChildAt(i);

				if (child instanceof WebView) {
					return (WebView) child;
				}
			}

			for (int i = 0; i < vg.getChildCount(); ++i) {
				View child = vg.getChildAt(i);

				if (child instanceof ViewGroup) {
					WebView w = findWebView(child);

					if (w != null)
						return w;
				}
			}
		}
		return null;
	}


	// returns true if pageIdx is a custom item, which is then created and destroyed
	// by instantiateCustomItem / destroyCustomItem instead of the web view logic
	public boolean isCustomItem(View view, int pageIdx) {
		return false;
	}

	// creates the View used for a custom item
	public Object instantiateCustomItem(ViewGroup container, int pagerAdapterPos) {
		return new View(container.getContext());
	}


	// destroys the View of a custom item
	public void destroyCustomItem(ViewGroup container, int pagerAdapterPos, Object object) {
	}

	
	// returns true if given object is the View returned for the page
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	
	// only return relative page idx, not exeeding getPageCount(), even looped pagers work internally with larger increment-range
	@Override
	public int getCurrPageIdx() {
		// Maps the pager's raw item to a page, e.g. raw item 151 with 3 pages gives 151 % 3 = 1.
		return mPager.getCurrentItem() % getPageCount();
	}

	public View getCurrentView() {
		if (mCurrView != null) 
			return mCurrView.getView(); 
		else 
			return null;
	}

	
	// looped pagers report LOOP_COUNT times the page count
	@Override
	public final int getCount() {
		// A single page is never multiplied, so a looped pager with one page behaves like a plain
		// one; with 3 pages it reports 300.
		if (mLooped) 
			return getPageCount() > 1 ? getPageCount() * LOOP_COUNT : getPageCount();
		else
			return getPageCount();
	}

	
	@Override
	public final void attach(ViewPager pager, final int pagerAdapterPos) {
		// Replaces any earlier adapter that was also a page listener, so the old adapter stops
		// receiving scroll events from this pager.
		this.mPager = pager;
		mAttachRequestedPosition = pagerAdapterPos;
		mAttachRequestedPositionAchieved = false;

		if (mPager.getAdapter() instanceof OnPageChangeListener) {
			mPager.removeOnPageChangeListener((OnPageChangeListener) mPager.getAdapter());
		}
		mPager.setAdapter(this);
		mPager.addOnPageChangeListener(this);

		// With 3 pages, looped, and pagerAdapterPos 1, the pager starts at 1 + 50 * 3 = 151. A
		// single item needs no move.
		if (getCount() > 1) {
			int setTo = pagerAdapterPos;
			if (mLooped)
				setTo += (LOOP_START * getPageCount());

			mPager.setCurrentItem(setTo);
		}
	}

	// keeps the current view so it can be reused when the pager is attached again
	public void dettach(ViewPager pager) {
		// The kept view is left in place by destroyItem and reused by instantiateItem when its
		// page index comes up again, which preserves its loaded content and scroll.
		if (mRetainWebViewScrollIfPossible) {
			mOnDetachedView = mCurrView;
		}
	}
	
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		View v = (View) object;

		// Page indexes stored in the visible set are always relative, even for looped raw
		// positions.
		int pageIdx = position % getPageCount();
		mCurrView = updateVisibleView(v, pageIdx);
		// Delayed redraws of the page and the pager, after a page becomes primary.
		v.postInvalidateDelayed(80);
		container.postInvalidateDelayed(100);

		if (pageIdx == mAttachRequestedPosition) {
			mAttachRequestedPositionAchieved = true;
		}
	}

	// works for loops only
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// With 3 pages, position 149 is the last page of the block before the start block and 152
		// the last page of the start block. Dragging left into 149 past halfway fires
		// onLoopBack(false); dragging right out of 152 before halfway fires onLoopForward(false).
		if (!mLooped) {
			return;
		}
		// simple scroll direction checks to see when the first and last pages are loading

		boolean scrollingRight = mPrevScrollOffset != 0f && mPrevScrollOffset < positionOffset;
		boolean scrollingLeft = mPrevScrollOffset != 0f && mPrevScrollOffset > positionOffset;

		if (position == getPageCount() * LOOP_START - 1 && positionOffset < 0.8f && positionOffset > 0.5f && scrollingLeft) {
			if (mFireScrollLoop) {
				onLoopBack(false);
			}
			mFireScrollLoop = false;

		}
		else if (position == getPageCount() * LOOP_START + getPageCount() - 1 && positionOffset > 0.2f && positionOffset < 0.5f && scrollingRight) {
			if (mFireScrollLoop) {
				onLoopForward(false);
			}
			mFireScrollLoop = false;
		}

		mPrevScrollOffset = positionOffset;

		// Re-arms the callbacks once the drag nearly completes in the same direction.
		if ((positionOffset > 0.8f && scrollingRight) || (positionOffset < 0.2f && scrollingLeft)) {
			mFireScrollLoop = true;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	// works for looped mode only
	public void onPageSelected(int selectedPos) {
		if (!mLooped) {
			return;
		}
		
		// Raw item count here, e.g. 300 for 3 pages. The outermost items jump without animation
		// back into the middle: 0 goes to 150 and 299 goes to 149.
		int pageCount = getCount();

		if (selectedPos == 0) {
			int loadPos = getPageCount() * LOOP_START;

			mPager.setCurrentItem(loadPos, false);
		}
		else if (selectedPos == pageCount - 1) {
			int loadPos = getPageCount() * LOOP_START - 1;

			mPager.setCurrentItem(loadPos, false);
		}
		else if (selectedPos == getPageCount() * LOOP_START - 1) {
			// simulated looping action for calling back
			onLoopBack(true);
		}
		else if (selectedPos == getPageCount() * LOOP_START + getPageCount()) {
			// simulated looping action for calling forward
			onLoopForward(true);
		}
	}

	
	public void onLoopBack(boolean arrivedOnPageAsSett) {
		Log.i(TAG, "onLoopBack( " + arrivedOnPageAsSett + " )");
	}

	
	public void onLoopForward(boolean arrivedOnPageAsSett) {
		Log.i(TAG, "onLoopForward( " + arrivedOnPageAsSett + " )");
	}

	
	public final Object instantiateItem(ViewGroup container, int position) {
		// Custom items are asked with a null view, because no view exists yet when the item is
		// created.
		if (isCustomItem(null, position % getPageCount())) {
			return instantiateCustomItem(container, position % getPageCount());
		}

		// Matches the relative page index, because setPrimaryItem stores relative indexes in the
		// visible views.
		if (mOnDetachedView != null && mOnDetachedView.getPageIdx() == position % getPageCount()) {
			// reattached, so reuse the view kept on dettach
			View v = mOnDetachedView.getView();
			// The kept view was removed from the container in destroyItem but never blanked or
			// queued, so it can go straight back.
			container.addView(v, 0);
			mOnDetachedView = null;

			return v;
		}

		View wv = null;

		// fetch and add a new view from cache
		if (mLooped) {
			// getCount below 2 means at most one page, so position is already relative and a fresh
			// view is created without the cache.
			if (getCount() < 2) {
				wv = createAndConfigureView(container);
				container.addView(wv, 0);
				loadContentToView(wv, position);
				updateVisibleView(wv, position);

				return wv; // must be returned
			}

			if (mViewCache.size() > 0) {
				wv = mViewCache.poll();
				// Reused views were given blank layout params in destroyItem, so a new layout pass
				// is requested.
				wv.requestLayout();
			}

			if (wv == null) {
				wv = createAndConfigureView(container);
			}

			container.addView(wv, 0);
			int wvPageIdx = position % getPageCount();
			loadContentToView(wv, wvPageIdx);
			updateVisibleView(wv, wvPageIdx);

		}
		else {
			if (mViewCache.size() > 0) {
				wv = mViewCache.poll();
			}
			else {
				wv = createAndConfigureView(container);
			}

			container.addView(wv, 0);
			loadContentToView(wv, position);
			wv.postInvalidate();
			updateVisibleView(wv, position);
		}

		return wv; // must be returned
	}

	
	// removes the view and puts it back into the cache for reuse
	public void destroyItem(ViewGroup container, int position, Object object) {
		View v = (View) object;

		// Custom items skip blanking and caching and are handed to destroyCustomItem.
		if (isCustomItem(v, position % getPageCount())) {
			destroyCustomItem(container, position % getPageCount(), object);
			return;
		}

		container.removeView(v);

		// The view kept by dettach stays out of the cache and in the visible set so it can be
		// reattached.
		if (mOnDetachedView != null && mOnDetachedView.getView() == v) {
			// we want to retain previous instance, so return now
		}
		else {
			removeVisibleView(v);

			WebView wv = findWebView(v);

			if (wv != null) {
				wv.stopLoading();
				// Loading the empty page drops the old content before the view waits in the cache.
				wv.loadUrl(WebViewBasePagerAdapter.EMPTY_PAGE_LOADED_URL);
			}

			v.destroyDrawingCache();
			// Resets params, translation and alpha so a reused view carries no pager position or
			// page transform from its earlier use.
			v.setLayoutParams(createBlankLayoutParams());
			v.setTranslationX(0);
			v.setTranslationY(0);
			v.setTranslationZ(0);
			v.setAlpha(1);
			mViewCache.offer(v);
		}
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	protected View createAndConfigureView(ViewGroup container) {
		// Pages load with JavaScript and file access turned on; subclasses may override to build
		// another view, since findWebView searches inside groups.
		WebView w = new WebView(container.getContext());
		w.getSettings().setJavaScriptEnabled(true);
		w.getSettings().setAllowFileAccess(true);

		return w;
	}
	
	
	protected LayoutParams createBlankLayoutParams() {
		LayoutParams lp = new LayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.isDecor = false;
		lp.gravity = Gravity.CENTER;

		return lp;
	}
	
	
	public void destroyCache() {
		try {
			// Only queued views are released here, and any failure while releasing is printed and
			// stops the loop.
			for (Iterator<View> iterator = mViewCache.iterator(); iterator.hasNext();) {
				WebView v = findWebView(iterator.next());

				if (v != null) {
					v.stopLoading();
					v.onPause();
					v.destroy();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// allow all subclasses to properly define the content to expect in their views
	protected abstract void loadContentToView(View v, int pageIdx);


	/**
	 * Feature defaults: from here through getFontSizeAdjustLvlCount each method returns false,
	 * null or 0 or does nothing, until a subclass overrides it.
	 */
	@Override
	public boolean incFontSize() {
		return false;
	}


	@Override
	public boolean decFontSize() {
		return false;
	}

	@Override
	public String getSpeechTextData(int pageIdx) {
		return null;
	}


	@Override
	public boolean speechEnabled(int pageIdx) {
		return false;
	}


	@Override
	public boolean bookmarksEnabled(int pageIdx) {
		return false;
	}


	@Override
	public boolean fontSizeAdjustEnabled(int pageIdx) {
		return false;
	}


	@Override
	public boolean isBookmarked(int pageIdx) {
		return false;
	}


	@Override
	public void setBookmark(int pageIdx, boolean setOn) {
	}


	@Override
	public boolean sharePageEnabled(int pageIdx) {
		return false;
	}

	@Override
	public boolean sharePage(int pageIdx) {
		return false;
	}


	@Override
	public boolean printPageEnabled(int pageIdx) {
		return false;
	}


	@Override
	public boolean printPage(int pageIdx) {
		return false;
	}
	
	@Override
	public int getFontSizeAdjustCurrLvl() {
		return 0;
	}


	@Override
	public int getFontSizeAdjustLvlCount() {
		return 0;
	}


	/**
	 * Reloads each tracked view with its stored relative page index, holding the same lock as the
	 * visible set updates.
	 */
	public synchronized void requestReloadVisiblePages() {
		Iterator<VisibleView> iter = mVisibleViews.iterator();
		while (iter.hasNext()) {
			VisibleView vw = iter.next();
			loadContentToView(vw.getView(), vw.getPageIdx());
		}
	}


	@Override
	public HtmlInterface getHtmlInterface() {
		return mHtmlInterface;
	}


	/**
	 * One listener instance is shared by all web views passed in, so its touch state is shared
	 * too.
	 */
	protected void attachWebViewClickOnTouchListener(WebView view) {
		if (mWebViewClickOnTouchListener == null) {
			mWebViewClickOnTouchListener = new ClickOnTouchListener();
		}
		view.setOnTouchListener(mWebViewClickOnTouchListener);
	}
	
	
	private final class ClickOnTouchListener implements View.OnTouchListener {
		
		// maximum movement still counted as a click
		final float touchSlop = ViewConfiguration.get(getHtmlInterface().getHtmlReaderActivity()).getScaledTouchSlop();
		float downX = 0, downY = 0;
		/**
		 * 0 idle, 1 pressed and waiting for up, 2 moved beyond the slop, 3 abandoned. Only an up
		 * from state 1 counts as a click.
		 */
		private int state = 0;

		public final boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downY = event.getY();

					if (state == 0) {
						state = 1; // will await up for click action
					}
					else {
						// A second down before any up, as with another pointer, abandons the
						// gesture.
						state = 3;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					if (state == 1 || state == 2) {
						// moving beyond the touch slop means scrolling, not clicking
						if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
							state = 2;
						}
					}
					else {
						state = 3;
					}
					break;

				case MotionEvent.ACTION_UP:
					if (state == 2) {
						// was scrolling, and now no longer in pressed state
						state = 0;
					}
					else if (state == 3) {
						//exit and reset state flag
						state = 0;
					}
					else {
						// there was no move, but up, so it is registered as a click
						state = 0;
						onWebViewClick();
					}
					break;

				default:
					// Any other action, such as cancel, abandons the gesture until the next up
					// resets it.
					state = 3;
					break;
			}

			// Never consumes the event, so the web view still scrolls and handles links.
			return false;
		}
	}
	
	
	// called when a tap without scrolling is detected on a web view
	protected void onWebViewClick() {
	}


	public synchronized void requestOpForVisibleViews(final ViewOp op) {
		if (op == null)
			return;

		Iterator<VisibleView> iter = mVisibleViews.iterator();
		while (iter.hasNext()) {
			VisibleView vv = iter.next();
			View v = vv.getView();

			// Expects setPrimaryItem to have set mCurrView. The flag compares views by identity.
			op.doFor(vv, v == mCurrView.getView());
		}
	}


	public abstract class ViewOp {
		public abstract void doFor(VisibleView v, boolean isCurrentView);

	}


	public class VisibleView {

		private int mPageIdx;
		private View mView;

		protected VisibleView(View v, int pageIdx) {
			mView = v;
			mPageIdx = pageIdx;
		}

		public int getPageIdx() {
			return mPageIdx;
		}
		
		public View getView() {
			return mView;
		}
		
		
		@Override
		public int hashCode() {
			// Hash and equality both follow the wrapped view, so one view maps to one entry.
			return mView.hashCode();
		}

		public void updatePageIdx(int pageIdx) {
			this.mPageIdx = pageIdx;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof VisibleView && mView != null) {
				return this.mView == ((VisibleView) o).mView;
			}
			else if (o instanceof View) {
				return this.mView == (View) o;
			}
			return false;
		}
	}


	private VisibleView updateVisibleView(View v, int pageIdx) {
		synchronized (this) {
			Iterator<VisibleView> iter = mVisibleViews.iterator();
			while (iter.hasNext()) {
				VisibleView vv = iter.next();

				// On a match the stored entry is reused and its page index updated, e.g. a reused
				// view moving from page 2 to page 0.
				if (vv.getView().equals(v)) {
					if (pageIdx != vv.getPageIdx()) {
						vv.updatePageIdx(pageIdx);
					}
					return vv;
				}
			}

			VisibleView n = new VisibleView(v, pageIdx);
			mVisibleViews.add(n);

			return n;
		}
	}


	private boolean removeVisibleView(View v) {
		synchronized (this) {
			Iterator<VisibleView> iter = mVisibleViews.iterator();
			while (iter.hasNext()) {
				VisibleView vv = iter.next();

				if (vv.getView().equals(v)) {
					// Removal happens through the set rather than the iterator, and the method
					// returns straight after, so iteration does not continue past the change.
					mVisibleViews.remove(vv);
					return true;
				}
			}

			return false;
		}
	}
}
