/*
 * Draws a stack of item views, supplied by an abstract controller, as bitmaps that shrink and fade
 * as they move from a large front slot toward a smaller back slot, all driven by one float depth
 * offset. Touch scrolls and flings change that offset through a GestureDetector and a Scroller. On
 * each frame, onDraw advances any running scroller and rounds the offset to a selected index. It
 * notifies the controller through posted runnables and paints items from farthest to nearest.
 * setController clears the item parent so the next layout runs recalc, which reads the
 * controller's attributes, creates the view cache and computes the slot rectangles that onDraw
 * needs. Item views are kept in a small cache with their drawing caches; when the cache is full,
 * the entry farthest from the selection is reused.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.LinkedList;

public class BZVQueCoverFlow extends View implements GestureDetector.OnGestureListener {

	protected static final boolean DBG = false;

	protected static final String TAG = "BZVQueCover";

	/**
	 * Delay in milliseconds passed to postInvalidateDelayed between animation frames.
	 */
	protected static final int MIN_FRAME_INTERVAL = 20;

	/**
	 * Depth units per item: position p rests at offset p * 100, so an offset of 250 lies halfway
	 * between items 2 and 3.
	 */
	protected static final float Z_OFFS_PER_ITEM = 100.f;

	protected int mWidth, mHeight;

	/**
	 * Set by recalc: with 5 items the maximum is (5 + 0.3 - 1) * 100 = 430 and the minimum is -40,
	 * which allows a little overscroll at both ends.
	 */
	protected float mMaxOffs, mMinOffs;

	protected int mSelected = 0;

	/**
	 * Unattached container passed as parent to getView; its bounds are the layout bounds for every
	 * item view. Null means the next onLayout must run recalc.
	 */
	protected FrameLayout mItemParent = null;

	protected int mItemWidth, mItemHeight;

	protected int mItemWidthMeasureSpec, mItemHeightMeasureSpec;

	/**
	 * The static value is MAX_VISIBLE_ITEMS_COUNT - 1, the number of positions past the selected
	 * one that onDraw paints.
	 */
	protected int mFirstDrawnOffsetStatic, mFirstDrawnOffsetTrans;

	protected RectF mDrawRect = new RectF();

	protected Rect mDrawSrcRect = new Rect();

	protected Paint mPaint = new Paint();

	protected QueCoverController mCtrl;

	protected ViewStore mViewStore;

	/**
	 * Current depth offset and the single scroll position; gestures, the scroller, stabilize and
	 * setSelected all write it.
	 */
	protected float mZOffs = 0.f;

	/**
	 * Last reported move delta; only its sign matters, so fireMoveStarted reports direction
	 * changes only. It is reset to 0 when the offset lands on an item.
	 */
	protected float mMoveDelta = 0.f;

	/**
	 * True while mScroll drives mZOffs (fling, stabilize, smoothScrollTo); onDraw reads the
	 * scroller only in that case.
	 */
	protected boolean mIsAutoScroll;

	protected GestureDetector mGest;

	protected Scroller mScroll;

	protected MODE mMode;

	protected RectF mFrontRect = new RectF(), mBackRect = new RectF(), mBox = new RectF();

	/**
	 * Paddings are fractions of the view size: a right padding of 0.005 on a 1000 px width puts
	 * the box's right edge at 995.
	 */
	protected float PADDING_PORT_LEFT = 0.f, PADDING_PORT_TOP = 0.f, PADDING_PORT_RIGHT = 0.005f, PADDING_PORT_BOTTOM = 0.f;

	protected float PADDING_LAND_LEFT = 0.f, PADDING_LAND_TOP = 0.f, PADDING_LAND_RIGHT = 0.005f,
			PADDING_LAND_BOTTOM = 0.f;

	protected float FRONT_SIZE_W_PORT = 1.f, FRONT_SIZE_H_PORT = 1.f, FRONT_SIZE_W_LAND = 1.f,
			FRONT_SIZE_H_LAND = 1.f;

	protected float BACK_SCALE_PORT = 0.7f;

	protected float BACK_SCALE_LAND = 0.7f;

	protected float BACK_ALPHA = 0.9f;

	protected float SCROLL_SPEED_MULT = 0.5f;

	protected int MAX_VISIBLE_ITEMS_COUNT = 1, MAX_VISIBLE_NAV_ITEMS_COUNT = 20;

	/**
	 * Rounds i * perc / 100, so getPerc(200, 15) is 30.
	 */
	protected static int getPerc(int i, float perc) {
		return Math.round(i * perc / 100.f);
	}

	protected static int getPerc(int i, float perc, int unused) {
		return Math.round(i * perc / 100.f);
	}

	/**
	 * Linear map where srcX = 0 gives maxDstX and srcX = maxSrcX gives minDstX; values outside the
	 * range extrapolate. Example: srcX 50, maxSrcX 100, from 1.0 to 0.7 gives 0.85.
	 */
	protected float interpolation(float srcX, float maxSrcX, float maxDstX, float minDstX) {
		return (((maxSrcX - srcX) * (maxDstX - minDstX)) / maxSrcX) + minDstX;
	}

	protected float ensureOffsBounds(float offs) {
		if (offs < mMinOffs) {
			return mMinOffs;
		}
		if (offs > mMaxOffs) {
			return mMaxOffs;
		}
		return offs;
	}

	/**
	 * Posts to the UI thread. A landing at center clears mMoveDelta, so the next move in either
	 * direction is reported again.
	 */
	protected synchronized void fireOnSelectionChanded(final int newSel, final boolean atCenter) {
		if (atCenter) {
			mMoveDelta = 0.f;
		}
		post(new SelectionRunnable(newSel, atCenter));
	}

	/**
	 * Suppresses repeats while the direction stays the same. Deltas -3 then -5 post only once; a
	 * following +2 posts again.
	 */
	protected synchronized void fireMoveStarted(float deltaX) {
		if ((mMoveDelta < 0.f) && (deltaX < 0.f)) {
			return;
		}
		if ((mMoveDelta > 0.f) && (deltaX > 0.f)) {
			return;
		}
		mMoveDelta = deltaX;
		post(new MoveRunnable(deltaX));
	}

	public QueCoverController getController() {
		return mCtrl;
	}

	protected int getSelected() {
		return mSelected;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// With no view store, recalc has not run with a controller. In the layout editor only the
		// box and slot outlines are drawn.
		if (mViewStore == null) {
			if (isInEditMode()) {
				final Paint pnt = new Paint();
				pnt.setStyle(Paint.Style.STROKE);
				pnt.setStrokeWidth(3.f);
				pnt.setColor(Color.GREEN);
				canvas.drawRect(mBox, pnt);
				pnt.setStrokeWidth(2.f);
				pnt.setColor(Color.BLUE);
				canvas.drawRect(mBackRect, pnt);
				pnt.setColor(Color.RED);
				canvas.drawRect(mFrontRect, pnt);
			}
			return;
		}
		// Computed before the scroller advances, so it reflects the offset left by the previous
		// frame.
		final boolean atCenter = (Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f);
		if (mIsAutoScroll) {
			// Another frame is scheduled only while the scroller is still moving. When it
			// finishes, either the landing is reported or stabilize snaps to the nearest item.
			if (mScroll.computeScrollOffset()) {
				postNextAnimRedraw();
			}
			mZOffs = mScroll.getCurrX();
			mZOffs = ensureOffsBounds(mZOffs);
			if (mScroll.isFinished()) {
				mIsAutoScroll = false;
				if (atCenter) {
					fireOnSelectionChanded(mSelected, atCenter);
				} else {
					stabilize();
				}
			}
		}
		mZOffs = ensureOffsBounds(mZOffs);
		// Rounds to the nearest item, with exactly .5 rounding down: 250 gives 2, 251 gives 3, and
		// -40 gives floor -1 plus 0.6, which becomes 0.
		final float virtualSel = mZOffs / Z_OFFS_PER_ITEM;
		final float floorSel = (float) Math.floor(virtualSel);
		final float subVirtualSel = virtualSel - floorSel;
		final int newSel = (int) (floorSel + (subVirtualSel > 0.5 ? 1.f : 0.f));
		// Offset distance over which an item travels from the front slot to the back slot; with
		// one visible item it is 100.
		final float suppressOffsThresh = MAX_VISIBLE_ITEMS_COUNT * Z_OFFS_PER_ITEM;
		// The change is reported before mSelected is updated, so each index change is fired once.
		if ((mSelected != newSel)) {
			fireOnSelectionChanded(newSel, atCenter);
		}
		mSelected = newSel;
		if (mSelected < 0) {
			mSelected = 0;
		}
		// Last position drawn is the selection plus mFirstDrawnOffsetStatic, capped at the last
		// item. The loop runs backward so nearer items are painted over farther ones.
		int maxItemsInStack = Math.min(mFirstDrawnOffsetStatic + newSel, mCtrl.getItemCount() - 1);
		for (int pos = maxItemsInStack; pos >= newSel; pos--) {
			View view = null;
			// Locks the same monitor as ViewStore.invalidateItem, so the cache is not changed
			// while it is being searched or filled.
			synchronized (mViewStore) {
				for (CachedView v : mViewStore.views) {
					if (v.position == pos) {
						view = v.view;
						break;
					}
				}
				if (view == null) {
					if (mViewStore.views.size() >= mViewStore.capacity) {
						// store is full: reuse the cached view farthest from the selection
						CachedView target = null;
						for (final CachedView v : mViewStore.views) {
							if (target == null) {
								target = v;
								continue;
							}
							if (Math.abs(v.position - mSelected) > Math.abs(target.position - mSelected)) {
								target = v;
							}
						}
						if (target != null) {
							target.view.destroyDrawingCache();
							// The controller may reuse the evicted view. The result is measured,
							// laid out to the item parent bounds and given a fresh drawing cache
							// with a transparent background.
							view = target.view = mCtrl.getView(pos, mMode, mSelected == pos, target.view, mItemParent);
							view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
							view.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(),
									mItemParent.getBottom());
							view.setDrawingCacheBackgroundColor(0x0);
							view.setDrawingCacheQuality(0x00100000);
							view.buildDrawingCache();
							target.position = pos;
						}
					} else {
						view = mCtrl.getView(pos, mMode, mSelected == pos, null, mItemParent);
						view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
						view.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(),
								mItemParent.getBottom());
						view.setDrawingCacheBackgroundColor(0x0);
						view.setDrawingCacheQuality(0x00100000);
						view.buildDrawingCache();
						final CachedView viewstoreItem = new CachedView(view, pos);
						mViewStore.views.add(viewstoreItem);
					}
				}
			}
			if (view != null) {
				final float itemOffs = pos * Z_OFFS_PER_ITEM;
				// Distance 0 gives 255 and the threshold distance gives 255 * BACK_ALPHA. With
				// distance 50, threshold 100 and BACK_ALPHA 0.9, alpha is round(12.75 + 229.5) =
				// 242. Items already past the front extrapolate above 255.
				int alpha = Math
						.round(interpolation(itemOffs - mZOffs, suppressOffsThresh, 255.f, 255.f * BACK_ALPHA));
				if ((pos == maxItemsInStack) && ((maxItemsInStack - newSel) >= MAX_VISIBLE_ITEMS_COUNT)
						&& (subVirtualSel >= 0.5f)) {
					alpha = Math.round((255.f * BACK_ALPHA) * (subVirtualSel - 0.5f) / 0.5f);
				} else if ((pos == newSel) && (alpha > 255)) {
					alpha = Math.round(interpolation(subVirtualSel, 0.5f, 255.f, 0.f));
				}
				mPaint.setAlpha(alpha);
				// Scale runs from 1 at the front to the back scale at the threshold, and left/top
				// interpolate between the two slot corners.
				final float scale = interpolation(itemOffs - mZOffs, suppressOffsThresh, 1.f,
						mMode == MODE.PORTRAIT ? BACK_SCALE_PORT : BACK_SCALE_LAND);
				final float left = interpolation(itemOffs - mZOffs, suppressOffsThresh, mFrontRect.left, mBackRect.left);
				final float top = interpolation(itemOffs - mZOffs, suppressOffsThresh, mFrontRect.top, mBackRect.top);
				// Scaling all four edges multiplies width and height by scale; offsetTo then moves
				// the rectangle, so only the scaled size is kept.
				mDrawRect.set(mFrontRect);
				mDrawRect.left *= scale;
				mDrawRect.top *= scale;
				mDrawRect.right *= scale;
				mDrawRect.bottom *= scale;
				mDrawRect.offsetTo(left, top);
				// invalidateItem destroys a view's drawing cache, so it is rebuilt here from the
				// view's current content.
				if ((view.getDrawingCache() == null) || (view.getDrawingCache().isRecycled())) {
					view.buildDrawingCache();
				}
				final Bitmap bmp = view.getDrawingCache();
				mDrawSrcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
				// The whole bitmap is stretched into mDrawRect, so a view smaller than its slot is
				// scaled up.
				canvas.drawBitmap(view.getDrawingCache(), mDrawSrcRect, mDrawRect, mPaint);
			}
		}
	}

	protected void postNextAnimRedraw() {
		postInvalidateDelayed(MIN_FRAME_INTERVAL);
	}

	/**
	 * Needs mMode, mWidth and mHeight from onMeasure. Controller attributes default to the current
	 * field values.
	 */
	protected void recalc() {
		if (mCtrl != null) {
			PADDING_PORT_LEFT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_LEFT, PADDING_PORT_LEFT);
			PADDING_PORT_TOP = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_TOP, PADDING_PORT_TOP);
			PADDING_PORT_RIGHT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_RIGHT, PADDING_PORT_RIGHT);
			PADDING_PORT_BOTTOM = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_PORT_BOTTOM, PADDING_PORT_BOTTOM);
			PADDING_LAND_LEFT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_LEFT, PADDING_LAND_LEFT);
			PADDING_LAND_TOP = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_TOP, PADDING_LAND_TOP);
			PADDING_LAND_RIGHT = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_RIGHT, PADDING_LAND_RIGHT);
			PADDING_LAND_BOTTOM = mCtrl.getFloatAttr(ATTR.FLOAT_PADDING_LAND_BOTTOM, PADDING_LAND_BOTTOM);
			FRONT_SIZE_W_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_PORT, FRONT_SIZE_W_PORT);
			FRONT_SIZE_H_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_PORT, FRONT_SIZE_H_PORT);
			FRONT_SIZE_W_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_W_LAND, FRONT_SIZE_W_LAND);
			FRONT_SIZE_H_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_FRONT_SIZE_H_LAND, FRONT_SIZE_H_LAND);
			BACK_SCALE_PORT = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_PORT, BACK_SCALE_PORT);
			BACK_SCALE_LAND = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_SCALE_LAND, BACK_SCALE_LAND);
			BACK_ALPHA = mCtrl.getFloatAttr(ATTR.FLOAT_BACK_ALPHA, BACK_ALPHA);
			SCROLL_SPEED_MULT = mCtrl.getFloatAttr(ATTR.FLOAT_SCROLL_SPEED_MULT, SCROLL_SPEED_MULT);
			MAX_VISIBLE_ITEMS_COUNT = mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_ITEMS_COUNT, MAX_VISIBLE_ITEMS_COUNT);
			MAX_VISIBLE_NAV_ITEMS_COUNT = mCtrl.getIntAttr(ATTR.INT_MAX_VISIBLE_NAV_ITEMS_COUNT, MAX_VISIBLE_NAV_ITEMS_COUNT);
			mMaxOffs = (mCtrl.getItemCount() + 0.3f - 1.f) * Z_OFFS_PER_ITEM;
			mMinOffs = -40.f;
			// Capacity is twice the visible count but never more than the item count. Replacing
			// the store drops all cached views, so they are rebuilt on the next draw.
			mViewStore = new ViewStore(Math.min(MAX_VISIBLE_ITEMS_COUNT * 2, mCtrl.getItemCount()));
			mFirstDrawnOffsetStatic = mFirstDrawnOffsetTrans = MAX_VISIBLE_ITEMS_COUNT;
			mFirstDrawnOffsetStatic--;
		}
		// A new container is created on every recalc.
		mItemParent = new FrameLayout(getContext());
		switch (mMode) {
			case PORTRAIT:
				mBox.left = PADDING_PORT_LEFT * mWidth;
				mBox.right = (1.f - PADDING_PORT_RIGHT) * mWidth;
				mBox.top = PADDING_PORT_TOP * mHeight;
				mBox.bottom = (1.f - PADDING_PORT_BOTTOM) * mHeight;
				mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_PORT);
				mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_PORT);
				mFrontRect.set(0.f, 0.f, mItemWidth, mItemHeight);
				mBackRect.set(0.f, 0.f, mItemWidth, mItemHeight);
				mBackRect.left *= BACK_SCALE_PORT;
				mBackRect.top *= BACK_SCALE_PORT;
				mBackRect.right *= BACK_SCALE_PORT;
				mBackRect.bottom *= BACK_SCALE_PORT;
				// The front slot sits at the box's bottom-left and the back slot at its top-right,
				// lowered by 30% of the height difference. For a 995x1000 box and scale 0.7, the
				// back rect is 696.5x700 at (298.5, 90).
				mFrontRect.offsetTo(mBox.left, mBox.bottom - mFrontRect.height());
				mBackRect.offsetTo(mBox.right - mBackRect.width(), mBox.top + ((mFrontRect.height() - mBackRect.height()) * 0.3f));
				break;
			case LANDSCAPE:
				mBox.left = PADDING_LAND_LEFT * mWidth;
				mBox.right = (1.f - PADDING_LAND_RIGHT) * mWidth;
				mBox.top = PADDING_LAND_TOP * mHeight;
				mBox.bottom = (1.f - PADDING_LAND_BOTTOM) * mHeight;
				mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_LAND);
				mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_LAND);
				mFrontRect.set(0.f, 0.f, mItemWidth, mItemHeight);
				mBackRect.set(0.f, 0.f, mItemWidth, mItemHeight);
				mBackRect.left *= BACK_SCALE_LAND;
				mBackRect.top *= BACK_SCALE_LAND;
				mBackRect.right *= BACK_SCALE_LAND;
				mBackRect.bottom *= BACK_SCALE_LAND;
				mFrontRect.offsetTo(mBox.left, mBox.bottom - mFrontRect.height());
				mBackRect.offsetTo(mBox.right - mBackRect.width(), mBox.top + ((mFrontRect.height() - mBackRect.height()) * 0.3f));
				break;
			// onMeasure never selects this mode; here both slots are centred horizontally, with
			// the back slot at the top of the box.
			case INVALID:
				mBox.left = PADDING_PORT_LEFT * mWidth;
				mBox.right = (1.f - PADDING_PORT_RIGHT) * mWidth;
				mBox.top = PADDING_PORT_TOP * mHeight;
				mBox.bottom = (1.f - PADDING_PORT_BOTTOM) * mHeight;
				mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_PORT);
				mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_PORT);
				mFrontRect.set(0.f, 0.f, mItemWidth, mItemHeight);
				mBackRect.set(0.f, 0.f, mItemWidth, mItemHeight);
				mBackRect.left *= BACK_SCALE_PORT;
				mBackRect.top *= BACK_SCALE_PORT;
				mBackRect.right *= BACK_SCALE_PORT;
				mBackRect.bottom *= BACK_SCALE_PORT;
				mFrontRect.offsetTo(mBox.left + ((mBox.width() - mFrontRect.width()) / 2.f), mBox.bottom
						- mFrontRect.height());
				mBackRect.offsetTo(mBox.left + ((mBox.width() - mBackRect.width()) / 2.f), mBox.top);
				break;
			default:
				throw new IllegalStateException();
		}
		// AT_MOST lets item views measure smaller than the slot; onDraw stretches their bitmaps
		// anyway.
		mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.AT_MOST);
		mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.AT_MOST);
		mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
		// The item parent is centred in this view, and its bounds are what every item view is laid
		// out to.
		final int left = (mWidth - mItemWidth) / 2;
		final int top = (mHeight - mItemHeight) / 2;
		mItemParent.layout(left, top, left + mItemWidth, top + mItemHeight);
	}

	/**
	 * Links the controller back to this view before any callback. Clearing mItemParent forces
	 * recalc on the next layout, and the selection resets to 0.
	 */
	public void setController(final QueCoverController ctrl) {
		mCtrl = ctrl;
		mCtrl.mQueCoverFlow = this;
		mItemParent = null;
		requestLayout();
		setSelected(0);
	}

	/**
	 * Jumps without animation. mSelected is already updated, so onDraw sees no change and does not
	 * call onSelectionChanged for this jump.
	 */
	protected void setSelected(int newSel) {
		mSelected = newSel;
		mZOffs = mSelected * Z_OFFS_PER_ITEM;
		postInvalidate();
	}

	/**
	 * Delivers the index and the at-center flag to the controller on the UI thread; anything the
	 * controller throws is swallowed.
	 */
	final class SelectionRunnable implements Runnable {

		private int position;

		private boolean selected;

		public SelectionRunnable(final int position, final boolean selected) {
			this.position = position;
			this.selected = selected;
		}

		@Override
		public final void run() {
			try {
				mCtrl.onSelectionChanged(position, selected);
			} catch (Throwable t) {
			}
		}

	}

	final class MoveRunnable implements Runnable {

		private float moveDelta;

		public MoveRunnable(final float moveDelta) {
			this.moveDelta = moveDelta;
		}

		@Override
		public final void run() {
			try {
				mCtrl.onMoveStarted(moveDelta);
			} catch (Throwable t) {
			}
		}

	}

	final class InvalidateRunnable implements Runnable {

		private int position;

		private boolean regain = false;

		public InvalidateRunnable(final int position) {
			this.position = position;
		}

		/**
		 * The int argument only selects regain mode; its value is ignored.
		 */
		public InvalidateRunnable(final int position, int t) {
			this.position = position;
			regain = true;
		}

		@Override
		public final void run() {
			try {
				mViewStore.invalidateItem(position, regain);
			} catch (Throwable t) {
			}
		}

	}

	/**
	 * Subclasses supply the views and the item count, and may override attributes and callbacks.
	 * Methods that call through mQueCoverFlow need setController to have run first.
	 */
	public static abstract class QueCoverController {

		protected BZVQueCoverFlow mQueCoverFlow;

		public void invalidate() {
			mQueCoverFlow.postInvalidate();
		}

		public void invalidateView(final int position) {
			mQueCoverFlow.post(mQueCoverFlow.new InvalidateRunnable(position));
		}

		public void invalidateViewWithRegain(final int position) {
			mQueCoverFlow.post(mQueCoverFlow.new InvalidateRunnable(position, 0));
		}

		public boolean smoothScrollTo(final int position) {
			return mQueCoverFlow.smoothScrollTo(position);
		}

		/**
		 * convertedView is null or a previously returned view offered for reuse; parent is the
		 * cover flow's item parent.
		 */
		public abstract View getView(int forPosition, MODE mode, boolean isSelected, View convertedView,
									 ViewGroup parent);

		public abstract int getItemCount();

		public void setSelected(int newSel) {
			mQueCoverFlow.setSelected(newSel);
		}

		public int getSelected() {
			return mQueCoverFlow.getSelected();
		}

		/**
		 * Returns the given default, so recalc keeps the field defaults unless a subclass
		 * overrides this.
		 */
		public float getFloatAttr(ATTR attr, float defaultVal) {
			return defaultVal;
		}

		public int getIntAttr(ATTR attr, int defaultVal) {
			return defaultVal;
		}

		public void onMoveStarted(float deltaX) {

		}

		public void onSelectionChanged(int selection, boolean atCenter) {

		}

		protected void onClickSelected() {
		}

	}

	final class ViewStore {

		protected int capacity;

		protected LinkedList<CachedView> views = new LinkedList<CachedView>();

		ViewStore(final int capacity) {
			this.capacity = capacity;
		}

		/**
		 * Affects only the first cached entry at that position and does nothing if none is cached.
		 * With regain, the controller is asked for the view again.
		 */
		public final synchronized void invalidateItem(int position, boolean regain) {
			for (CachedView v : views) {
				if (v.position == position) {
					v.view.destroyDrawingCache();
					if (regain) {
						v.view = mCtrl.getView(position, mMode, mSelected == position, v.view, mItemParent);
						// a new view, unlike the converted one, is not measured and laid out yet
						v.view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
						v.view.layout(mItemParent.getLeft(), mItemParent.getTop(), mItemParent.getRight(),
								mItemParent.getBottom());
					}
					postInvalidate();
					return;
				}
			}
		}

	}

	final class CachedView {

		View view;

		int position;

		CachedView(View view, int position) {
			this.view = view;
			this.position = position;
		}

	}

	/**
	 * Snaps the offset to the selected item unless an animation is already running. With selection
	 * 3 and offset 262, the difference is 38, which starts a 500 ms scroll.
	 */
	protected void stabilize() {
		if (mIsAutoScroll) {
			return;
		}
		final int desired = (int) (mSelected * Z_OFFS_PER_ITEM);
		final int cur = Math.round(mZOffs);
		final int scrollDiff = desired - cur;
		if (scrollDiff == 0) {
			mZOffs = mSelected * Z_OFFS_PER_ITEM;
			mIsAutoScroll = false;
			postInvalidate();
			return;
		}
		mScroll.startScroll(cur, 0, scrollDiff, 0, getAutoScrollInterval(scrollDiff));
		mIsAutoScroll = true;
		postInvalidate();
	}

	/**
	 * Returns false if an animation is running, the position is out of range, or the offset is
	 * already there.
	 */
	protected boolean smoothScrollTo(final int position) {
		if ((mIsAutoScroll) || (position >= mCtrl.getItemCount()) || (position < 0)) {
			return false;
		}
		final int cur = Math.round(mZOffs);
		final int desired = (int) (position * Z_OFFS_PER_ITEM) - cur;
		float oldZ = mZOffs;
		if (desired == 0) {
			mZOffs = mSelected * Z_OFFS_PER_ITEM;
			mIsAutoScroll = false;
			postInvalidate();
			return false;
		}
		mScroll.startScroll(cur, 0, desired, 0, getAutoScrollInterval(desired));
		mIsAutoScroll = true;
		fireMoveStarted(mZOffs - oldZ);
		postInvalidate();
		return true;
	}

	/**
	 * Differences up to one item get 500 ms and larger ones 1500 ms. The difference is signed, so
	 * any backward scroll gets 500 ms.
	 */
	protected int getAutoScrollInterval(int scrollDiff) {
		return scrollDiff <= Z_OFFS_PER_ITEM ? 500 : 1500;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		// The detector runs first, so a fling on ACTION_UP sets mIsAutoScroll before stabilize,
		// and stabilize then returns without cancelling the fling.
		final boolean eventHandled = mGest.onTouchEvent(ev);
		if (ev.getPointerCount() == 1) {
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE:
					stabilize();
					break;
				default:
					break;
			}
		}
		return eventHandled;
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
		mIsAutoScroll = false;
		final float oldZ = mZOffs;
		mZOffs += (distanceX - distanceY) * SCROLL_SPEED_MULT / 2.f;
		mZOffs = ensureOffsBounds(mZOffs);
		if (oldZ != mZOffs) {
			fireMoveStarted(mZOffs - oldZ);
			postInvalidate();
		}
		return true;
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// recalc runs on size changes, and also after setController clears the item parent.
		if (changed || mItemParent == null) {
			recalc();
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		// A square view counts as portrait.
		if (mWidth > mHeight) {
			mMode = MODE.LANDSCAPE;
		} else {
			mMode = MODE.PORTRAIT;
		}
	}

	@Override
	public boolean onDown(final MotionEvent e) {
		// Returning true lets the detector receive the rest of the gesture.
		return true;
	}

	@Override
	public void onShowPress(final MotionEvent e) {
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		// The sign is the opposite of onScroll's, because fling velocity follows the finger while
		// scroll distance opposes it.
		final int initialVelocity = Math.round((velocityY - velocityX) * SCROLL_SPEED_MULT / 2.f);
		// Clamping the int extremes yields the offset bounds, e.g. -40 and 430.
		final int min = Math.round(ensureOffsBounds(Integer.MIN_VALUE));
		final int max = Math.round(ensureOffsBounds(Integer.MAX_VALUE));
		final int startX = Math.round(mZOffs);
		mScroll.fling(startX, 0, initialVelocity, 0, min, max, 0, 0);
		mIsAutoScroll = true;
		postInvalidate();
		return true;
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		// Only taps inside the front slot count as a click on the selection.
		if (mFrontRect.contains(e.getX(), e.getY())) {
			if (mCtrl != null) {
				mCtrl.onClickSelected();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onLongPress(final MotionEvent e) {
	}

	public BZVQueCoverFlow(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		mGest = new GestureDetector(getContext(), this);
		mScroll = new Scroller(getContext());
	}

	public BZVQueCoverFlow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BZVQueCoverFlow(Context context) {
		this(context, null, 0);
	}

	/**
	 * Keys read by recalc; the FLOAT_ or INT_ prefix tells which controller getter supplies each
	 * one.
	 */
	public enum ATTR {

		FLOAT_PADDING_PORT_LEFT, FLOAT_PADDING_PORT_TOP, FLOAT_PADDING_PORT_RIGHT, FLOAT_PADDING_PORT_BOTTOM,

		FLOAT_PADDING_LAND_LEFT, FLOAT_PADDING_LAND_TOP, FLOAT_PADDING_LAND_RIGHT, FLOAT_PADDING_LAND_BOTTOM,

		FLOAT_FRONT_SIZE_W_PORT, FLOAT_FRONT_SIZE_H_PORT, FLOAT_FRONT_SIZE_W_LAND, FLOAT_FRONT_SIZE_H_LAND,

		FLOAT_BACK_SCALE_PORT, FLOAT_BACK_SCALE_LAND,

		FLOAT_BACK_ALPHA, INT_MAX_VISIBLE_ITEMS_COUNT, INT_MAX_VISIBLE_NAV_ITEMS_COUNT,

		FLOAT_SCROLL_SPEED_MULT,
	}

	public static enum MODE {

		PORTRAIT,

		LANDSCAPE,

		INVALID;

	}

}
