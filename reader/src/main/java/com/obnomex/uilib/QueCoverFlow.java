/*
 * Draws a stack of item views as bitmaps in a depth-ordered cover flow, where one float position,
 * mZOffs at 100 units per item, decides which items appear and each one's scale, corner and alpha.
 * A QueCoverController subclass supplies the item count, item views and tuning attributes;
 * setController links both ways, and recalc (run from onLayout after onMeasure has picked the
 * mode) reads the attributes, computes the front and back slots and builds a bounded ViewStore
 * cache. Drag gestures move mZOffs directly, flings and snaps run through a Scroller, and each
 * onDraw advances that Scroller, derives the selected index, posts controller callbacks and paints
 * items back to front.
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

/**
 * Acts as its own gesture listener, so every touch reaches these callbacks through mGest.
 */
public class QueCoverFlow extends View
				implements
				GestureDetector.OnGestureListener
{
	protected static final String TAG = "QueCover";
	protected static final boolean DBG = false;
	/**
	 * Item i rests at z offset i * 100; every position, bound and scroll delta below is in these
	 * units.
	 */
	protected static final float Z_OFFS_PER_ITEM = 100;
	/**
	 * Milliseconds between animation frames while the Scroller runs.
	 */
	protected static final int MIN_FRAME_INTERVAL = 20;

	/**
	 * onMeasure picks LANDSCAPE only when strictly wider than tall, so a square view is PORTRAIT.
	 */
	public static enum MODE
	{
		PORTRAIT,
		LANDSCAPE;
	}
	
	/**
	 * Keys recalc passes to the controller, one per tuning field of the same name; the FLOAT_ or
	 * INT_ prefix tells which getter is asked.
	 */
	public static enum ATTR
	{
		FLOAT_PADDING_PORT_LEFT,
		FLOAT_PADDING_PORT_TOP,
		FLOAT_PADDING_PORT_RIGHT,
		FLOAT_PADDING_PORT_BOTTOM,
		FLOAT_PADDING_LAND_LEFT,
		FLOAT_PADDING_LAND_TOP,
		FLOAT_PADDING_LAND_RIGHT,
		FLOAT_PADDING_LAND_BOTTOM,
		FLOAT_FRONT_SIZE_W_PORT,
		FLOAT_FRONT_SIZE_H_PORT,
		FLOAT_FRONT_SIZE_W_LAND,
		FLOAT_FRONT_SIZE_H_LAND,
		FLOAT_BACK_SCALE_PORT,
		FLOAT_BACK_SCALE_LAND,
		FLOAT_BACK_ALPHA,
		INT_MAX_VISIBLE_ITEMS_COUNT,
		INT_MAX_VISIBLE_NAV_ITEMS_COUNT,
		FLOAT_SCROLL_SPEED_MULT;
	}
	
	/**
	 * Created only outside the layout editor.
	 */
	protected GestureDetector mGest;
	/**
	 * Its x coordinate carries the z offset; y stays 0.
	 */
	protected Scroller mScroll;

	/**
	 * Null until recalc runs with a controller; onDraw paints no items while it is null.
	 */
	protected ViewStore mViewStore;
	protected QueCoverController mCtrl;
	protected MODE mMode;
	protected int mWidth, mHeight;
	/**
	 * Null until the first full recalc, which onLayout uses to force that recalc; it is never
	 * attached, only handed to getView as parent and used for its bounds.
	 */
	protected FrameLayout mItemParent = null;

	/**
	 * mFrontRect is the selected item's full-size slot and mBackRect the slot
	 * MAX_VISIBLE_ITEMS_COUNT - 1 items behind; mDrawRect is per-item scratch in onDraw.
	 */
	protected RectF mDrawRect = new RectF(), mFrontRect = new RectF(), mBackRect = new RectF();
	protected Rect mDrawSrcRect = new Rect();
	protected Paint mPaint = new Paint();
	/**
	 * mMoveDelta keeps the last reported move so only direction changes are reported.
	 */
	protected float mZOffs = 0, mMoveDelta = 0;
	/**
	 * mFirstDrawnOffsetStatic is how many items behind the selection are drawn.
	 */
	protected int mSelected = 0, mFirstDrawnOffsetTrans, mFirstDrawnOffsetStatic;
	/**
	 * Every item view is measured with the AT_MOST specs and laid out to mItemParent's bounds.
	 */
	protected int mItemWidth, mItemHeight, mItemWidthMeasureSpec, mItemHeightMeasureSpec;
	protected RectF mBox = new RectF();

	/**
	 * Fractions of the view's width and height; recalc replaces them with controller values.
	 */
	protected float PADDING_PORT_LEFT = 0.15f;
	protected float PADDING_PORT_TOP = 0.1f;
	protected float PADDING_PORT_RIGHT = 0.15f;
	protected float PADDING_PORT_BOTTOM = 0.12f;
	protected float PADDING_LAND_LEFT = .15f;
	protected float PADDING_LAND_TOP = .05f;
	protected float PADDING_LAND_RIGHT = .1f;
	protected float PADDING_LAND_BOTTOM = .05f;
	/**
	 * Fractions of mBox giving the front item's size.
	 */
	protected float FRONT_SIZE_W_PORT = 1.f;
	protected float FRONT_SIZE_H_PORT = .8f;
	protected float FRONT_SIZE_W_LAND = .85f;
	protected float FRONT_SIZE_H_LAND = .9f;
	protected float BACK_SCALE_PORT = .6f;
	protected float BACK_SCALE_LAND = .4f;
	/**
	 * Alpha fraction for an item sitting in the back slot.
	 */
	protected float BACK_ALPHA = .9f;
	/**
	 * Converts drag distances and fling velocities into z units.
	 */
	protected float SCROLL_SPEED_MULT = .5f;

	/**
	 * Selected item plus those behind it; the cache holds up to twice this many views.
	 */
	protected int MAX_VISIBLE_ITEMS_COUNT = 4;
	protected int MAX_VISIBLE_NAV_ITEMS_COUNT = 20;
	/**
	 * Both are 0 before recalc, so ensureOffsBounds then clamps every offset to 0.
	 */
	protected float mMaxOffs, mMinOffs;

	/**
	 * True while the Scroller owns mZOffs (fling, snap, smoothScrollTo); onScroll clears it.
	 */
	protected boolean mIsAutoScroll;

	public QueCoverFlow(Context context)
	{
		this(context, null, 0);
	}

	public QueCoverFlow(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public QueCoverFlow(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mGest = isInEditMode() ?
			null : new GestureDetector(getContext(), this);
		mScroll = new Scroller(getContext());
	}

	public QueCoverController getController() {
		return mCtrl;
	}
	
	protected ViewStore createViewStore(int size) {
		return new ViewStore(size);
	}

	/**
	 * Jumps without animation: pos 3 puts mZOffs at 300, and the next onDraw derives mSelected
	 * from it again.
	 */
	protected void setSelected(int pos) {
		mSelected = pos;
		mZOffs = Z_OFFS_PER_ITEM * pos;
		postInvalidate();
	}

	protected int getSelected() {
		return mSelected;
	}

	/**
	 * With 5 items the range is -40 to 430, so a drag can pass 40 units before item 0 and 30 past
	 * item 4 at 400.
	 */
	protected float ensureOffsBounds(float offs) {
		if (offs < mMinOffs)
			return mMinOffs;
		else if (offs > mMaxOffs)
			return mMaxOffs;
		else
			return offs;
	}

	/**
	 * Linear map with zOffs 0 giving aOffs and zOffs == divisor giving bOffs, extrapolating
	 * outside; with divisor 300, a 255 and b 229.5, zOffs 150 gives 242.25 and a negative zOffs
	 * gives more than 255.
	 */
	protected float interpolation(float zOffs,
								float divisor,
								float aOffs,
								float bOffs) {
		return ((divisor - zOffs) * (aOffs - bOffs) / divisor) + bOffs;
	}

	protected void postNextAnimRedraw() {
		postInvalidateDelayed(MIN_FRAME_INTERVAL);
	}

	/**
	 * recalc returns early without a controller, leaving mItemParent null, so each layout retries
	 * until one is set.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		if (changed || mItemParent == null)
			recalc();
	}

	/**
	 * Sets the mode recalc's switch depends on, so measuring must come before recalc.
	 */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		if (mWidth > mHeight)
			mMode = MODE.LANDSCAPE;
		else
			mMode = MODE.PORTRAIT;
	}

	/**
	 * Each getter gets the field's current value as default, so a controller returning defVal
	 * keeps the built-in setting; a fresh ViewStore drops any cached views.
	 */
	protected void recalc() {
		if (mCtrl == null)
			return;

		PADDING_PORT_LEFT = mCtrl.getFloatAttr(
			ATTR.FLOAT_PADDING_PORT_LEFT,
			PADDING_PORT_LEFT);
		PADDING_PORT_TOP = mCtrl.getFloatAttr(
			ATTR.FLOAT_PADDING_PORT_TOP,
			PADDING_PORT_TOP);
		PADDING_PORT_RIGHT = mCtrl.getFloatAttr(
			ATTR.FLOAT_PADDING_PORT_RIGHT,
			PADDING_PORT_RIGHT);
		PADDING_PORT_BOTTOM = mCtrl.getFloatAttr(
			ATTR.FLOAT_PADDING_PORT_BOTTOM,
			PADDING_PORT_BOTTOM);
		PADDING_LAND_LEFT = mCtrl.getFloatAttr(
			ATTR.FLOAT_PADDING_LAND_LEFT,
			PADDING_LAND_LEFT);
		PADDING_LAND_TOP = mCtrl.getFloatAttr(
			ATTR.FLOAT_PADDING_LAND_TOP,
			PADDING_LAND_TOP);
		PADDING_LAND_RIGHT = mCtrl.getFloatAttr(
			ATTR.FLOAT_PADDING_LAND_RIGHT,
			PADDING_LAND_RIGHT);
		PADDING_LAND_BOTTOM = mCtrl.getFloatAttr(
			ATTR.FLOAT_PADDING_LAND_BOTTOM,
			PADDING_LAND_BOTTOM);
		FRONT_SIZE_W_PORT = mCtrl.getFloatAttr(
			ATTR.FLOAT_FRONT_SIZE_W_PORT,
			FRONT_SIZE_W_PORT);
		FRONT_SIZE_H_PORT = mCtrl.getFloatAttr(
			ATTR.FLOAT_FRONT_SIZE_H_PORT,
			FRONT_SIZE_H_PORT);
		FRONT_SIZE_W_LAND = mCtrl.getFloatAttr(
			ATTR.FLOAT_FRONT_SIZE_W_LAND,
			FRONT_SIZE_W_LAND);
		FRONT_SIZE_H_LAND = mCtrl.getFloatAttr(
			ATTR.FLOAT_FRONT_SIZE_H_LAND,
			FRONT_SIZE_H_LAND);
		BACK_SCALE_PORT = mCtrl.getFloatAttr(
			ATTR.FLOAT_BACK_SCALE_PORT,
			BACK_SCALE_PORT);
		BACK_SCALE_LAND = mCtrl.getFloatAttr(
			ATTR.FLOAT_BACK_SCALE_LAND,
			BACK_SCALE_LAND);
		BACK_ALPHA = mCtrl.getFloatAttr(
			ATTR.FLOAT_BACK_ALPHA,
			BACK_ALPHA);
		SCROLL_SPEED_MULT = mCtrl.getFloatAttr(
			ATTR.FLOAT_SCROLL_SPEED_MULT,
			SCROLL_SPEED_MULT);

		MAX_VISIBLE_ITEMS_COUNT = mCtrl.getIntAttr(
			ATTR.INT_MAX_VISIBLE_ITEMS_COUNT,
			MAX_VISIBLE_ITEMS_COUNT);
		MAX_VISIBLE_NAV_ITEMS_COUNT = mCtrl.getIntAttr(
			ATTR.INT_MAX_VISIBLE_NAV_ITEMS_COUNT,
			MAX_VISIBLE_NAV_ITEMS_COUNT);

		// 5 items give (5 + 0.3 - 1) * 100 = 430.
		mMaxOffs = (mCtrl.getItemCount() + 0.3f - 1) * Z_OFFS_PER_ITEM;
		mMinOffs = -40f;
		// 4 visible and 3 items give capacity 3.
		mViewStore = new ViewStore(Math.min(MAX_VISIBLE_ITEMS_COUNT * 2,
			mCtrl.getItemCount()));

		// With 4 visible, Trans is 4 and Static 3: the selection and three items behind it.
		mFirstDrawnOffsetStatic = (mFirstDrawnOffsetTrans = MAX_VISIBLE_ITEMS_COUNT) - 1;

		mItemParent = new FrameLayout(getContext());

		switch (mMode)
		{
			case PORTRAIT:
			{
				// For 1000 x 1600 the box spans 150..850 by 160..1408, giving a 700 x 998 item and
				// a 420 x 599 back slot.
				mBox.set(
					mWidth * PADDING_PORT_LEFT,
					mHeight * PADDING_PORT_TOP,
					mWidth * (1.0f - PADDING_PORT_RIGHT),
					mHeight * (1.0f - PADDING_PORT_BOTTOM));

				mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_PORT);
				mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_PORT);

				mFrontRect.set(0, 0, mItemWidth, mItemHeight);
				mBackRect.set(0, 0, mItemWidth, mItemHeight);
				// The rect starts at the origin, so scaling all four edges scales only its size.
				mBackRect.left *= BACK_SCALE_PORT;
				mBackRect.top *= BACK_SCALE_PORT;
				mBackRect.right *= BACK_SCALE_PORT;
				mBackRect.bottom *= BACK_SCALE_PORT;

				// Portrait puts the front item bottom-centred and the back slot top-centred, so
				// items recede upward.
				mFrontRect.offsetTo(
					mBox.left + (mBox.width() - mFrontRect.width()) / 2,
					mBox.bottom - mFrontRect.height());
				mBackRect.offsetTo(
					mBox.left + (mBox.width() - mBackRect.width()) / 2,
					mBox.top);
				break;
			}
			case LANDSCAPE:
			{
				mBox.set(
					mWidth * PADDING_LAND_LEFT,
					mHeight * PADDING_LAND_TOP,
					mWidth * (1.0f - PADDING_LAND_RIGHT),
					mHeight * (1.0f - PADDING_LAND_BOTTOM));

				mItemWidth = Math.round(mBox.width() * FRONT_SIZE_W_LAND);
				mItemHeight = Math.round(mBox.height() * FRONT_SIZE_H_LAND);

				mFrontRect.set(0, 0, mItemWidth, mItemHeight);
				mBackRect.set(0, 0, mItemWidth, mItemHeight);
				mBackRect.left *= BACK_SCALE_LAND;
				mBackRect.top *= BACK_SCALE_LAND;
				mBackRect.right *= BACK_SCALE_LAND;
				mBackRect.bottom *= BACK_SCALE_LAND;

				// Landscape puts the front item at the box's bottom-left and the back slot
				// top-right, so items recede diagonally.
				mFrontRect.offsetTo(
					mBox.left,
					mBox.bottom - mFrontRect.height());
				mBackRect.offsetTo(
					mBox.right - mBackRect.width(),
					mBox.top);
				break;
			}
			default:
				throw new IllegalStateException();
		}

		mItemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mItemWidth,
			MeasureSpec.AT_MOST);
		mItemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mItemHeight,
			MeasureSpec.AT_MOST);

		// mItemParent is centred with the item size; its edges become every item view's layout
		// bounds.
		mItemParent.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
		final int left = (mWidth - mItemWidth) / 2;
		final int top = (mHeight - mItemHeight) / 2;
		mItemParent.layout(left, top, left + mItemWidth, top + mItemHeight);
	}

	/**
	 * Reports only when the sign changes or starts from 0: deltas +5, +3, -2 post notifications
	 * for +5 and -2. mMoveDelta returns to 0 only through fireOnSelectionChanded with isAutoScroll
	 * true.
	 */
	protected synchronized void fireMoveStarted(float delta) {
		if (mMoveDelta < 0 && delta < 0)
			return;
		else if (mMoveDelta > 0 && delta > 0)
			return;
		else
			mMoveDelta = delta;

		post(new MoveStartedNotifier(delta));
	}

	/**
	 * Resetting lets the next drag in either direction be reported again.
	 */
	protected synchronized void fireOnSelectionChanded(int position, boolean isAutoScroll) {
		if (isAutoScroll)
			mMoveDelta = 0f;

		post(new SelectionChangedNotifier(position, isAutoScroll));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// No store means no recalc has run with a controller; in the layout editor only the
		// outline rects are painted.
		if (mViewStore == null) {
			if (isInEditMode()) {
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(3);
				paint.setColor(Color.GREEN);
				canvas.drawRect(mBox, paint);
				paint.setStrokeWidth(2);
				paint.setColor(Color.BLUE);
				canvas.drawRect(mBackRect, paint);
				paint.setColor(Color.RED);
				canvas.drawRect(mFrontRect, paint);
			}
			return;
		}

		// Measured before the Scroller advances this frame: 300 gives true, 250 false.
		boolean autoScrollCompleted = false;
		if (Math.abs(mZOffs % Z_OFFS_PER_ITEM) < 0.001f)
			autoScrollCompleted = true;

		// Each frame steps the Scroller, books the next frame while it runs, and takes the
		// position from its x.
		if (mIsAutoScroll) {
			boolean isScrolling = mScroll.computeScrollOffset();

			if (isScrolling)
				postNextAnimRedraw();

			mZOffs = mScroll.getCurrX();
			mZOffs = ensureOffsBounds(mZOffs);

			// A finished scroll resting on a whole item reports the selection; one that ended
			// between items, such as a fling, starts a snap via stabilize.
			if (mScroll.isFinished()) {
				mIsAutoScroll = false;
				if (autoScrollCompleted)
					fireOnSelectionChanded(
						mSelected,
						autoScrollCompleted);
				else
					stabilize();
			}
		}

		// Clamps positions set by setSelected or onScroll too.
		mZOffs = ensureOffsBounds(mZOffs);

		final float zFloat = mZOffs / Z_OFFS_PER_ITEM;
		// fractional part of the current position, used for fading the outermost items
		final float zFrac = zFloat - (float)Math.floor(zFloat);
		// Rounds to nearest with .5 going down: 250 gives zBase 2, 270 gives 3.
		final int zBase = (int)(Math.floor(zFloat) + (zFloat - Math.floor(zFloat) > 0.5f ? 1 : 0));
		// Z distance from front slot to back slot: 300 with 4 visible.
		final float zRankOffs = (MAX_VISIBLE_ITEMS_COUNT - 1) * Z_OFFS_PER_ITEM;
		// Fires on every change of rounded index, also mid-drag.
		if (mSelected != zBase) {
			fireOnSelectionChanded(zBase, autoScrollCompleted);
		}

		mSelected = zBase;
		if (mSelected < 0)
			mSelected = 0;

		// With 10 items and Static 3, zBase 3 gives 6 and zBase 8 gives 9.
		final int firstDrawn = Math.min(
			zBase + mFirstDrawnOffsetStatic,
			mCtrl.getItemCount() - 1);
		
		View child = null;
		// Painting from back to front lets nearer items cover farther ones.
		for (int i = firstDrawn; i >= zBase; i--) {
			child = mViewStore.getView(i);
			// A store of capacity 0 returns null here.
			if (child == null)
				continue;

			final float zOffs = i * Z_OFFS_PER_ITEM;
			int alpha = Math.round(
				interpolation(
					(zOffs - mZOffs),
					zRankOffs,
					255,
					255 * BACK_ALPHA));

			// When the back slot is full and zFrac >= 0.5, the newest back item fades in: mZOffs
			// 270 with 4 visible gives item 6 alpha 229.5 * 0.4 = 92.
			if (i == firstDrawn
				&& firstDrawn - zBase >= MAX_VISIBLE_ITEMS_COUNT - 1
				&& zFrac >= 0.5f)
			{
				alpha = Math.round(
					255 * BACK_ALPHA * ((zFrac - 0.5f) / 0.5f));
			} else if (i == zBase && alpha > 255) {
				alpha = Math.round(interpolation(zFrac, 0.5f, 255, 0));
			}

			mPaint.setAlpha(alpha);

			// 1 at the front slot, the back scale at the back slot, above 1 for an item moving
			// toward the viewer.
			final float scale = interpolation(
				(zOffs - mZOffs),
				zRankOffs,
				1,
				mMode == MODE.PORTRAIT ? BACK_SCALE_PORT : BACK_SCALE_LAND);

			final float drawnRectLeft = interpolation(
				(zOffs - mZOffs),
				zRankOffs,
				mFrontRect.left,
				mBackRect.left);

			final float drawnRectTop = interpolation(
				(zOffs - mZOffs),
				zRankOffs,
				mFrontRect.top,
				mBackRect.top);

			// Scaling the edges sets the size; offsetTo then replaces the scaled origin with the
			// interpolated corner.
			mDrawRect.set(mFrontRect);
			mDrawRect.left *= scale;
			mDrawRect.top *= scale;
			mDrawRect.right *= scale;
			mDrawRect.bottom *= scale;
			mDrawRect.offsetTo(drawnRectLeft, drawnRectTop);

			// Rebuilt when refreshView or reuse has destroyed the cache.
			if (child.getDrawingCache() == null
				|| child.getDrawingCache().isRecycled())
			{
				child.buildDrawingCache();
			}
			final Bitmap pic = child.getDrawingCache();
			mDrawSrcRect.set(0, 0, pic.getWidth(), pic.getHeight());
			// The whole bitmap is stretched into mDrawRect.
			canvas.drawBitmap(child.getDrawingCache(), mDrawSrcRect, mDrawRect, mPaint);
		}
	}

	/**
	 * Compares the signed delta, so every negative delta takes 500 ms; only forward moves over one
	 * item take 1500 ms.
	 */
	protected int getAutoScrollInterval(int delta) {
		if (delta <= Z_OFFS_PER_ITEM)
			return 500;
		else
			return 1500;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector runs first, so a fling triggered by this ACTION_UP sets mIsAutoScroll and
		// the stabilize below then returns without overriding it.
		final boolean handled = mGest.onTouchEvent(ev);

		if (ev.getPointerCount() == 1 	
			&& (ev.getActionMasked() == MotionEvent.ACTION_UP
				|| ev.getActionMasked() == MotionEvent.ACTION_CANCEL 
				|| ev.getActionMasked() == MotionEvent.ACTION_OUTSIDE))
		{
			stabilize();
		}

		return handled;
	}

	/**
	 * Snaps to mSelected: mZOffs 230 with mSelected 2 animates by -30 over 500 ms; a rounded delta
	 * of 0 just sets mZOffs exactly, dropping fractions like 200.4.
	 */
	protected void stabilize() {
		if (mIsAutoScroll)
			return;

		int endScroll = (int)(mSelected * Z_OFFS_PER_ITEM);
		int startScroll = Math.round(mZOffs);
		int delta = endScroll - startScroll;
		
		if (delta == 0) {
			mZOffs = Z_OFFS_PER_ITEM * mSelected;
			mIsAutoScroll = false;
			postInvalidate();
			return;
		}
		
		mScroll.startScroll(
			startScroll, 0,
			delta, 0,
			getAutoScrollInterval(delta));
		mIsAutoScroll = true;
		postInvalidate();
	}

	/**
	 * Returns true only when an animation started: from 200 to position 5 moves 300 units over
	 * 1500 ms; busy, out of range or already there returns false.
	 */
	protected boolean smoothScrollTo(int position) {
		if (mIsAutoScroll)
			return false;
		
		if (position >= mCtrl.getItemCount() || position < 0)
			return false;
	
		int startCFlow = Math.round(mZOffs);
		int viewOffset = (int)(position * Z_OFFS_PER_ITEM) 
			- startCFlow;
		
		if (viewOffset == 0) {
			mZOffs = mSelected * Z_OFFS_PER_ITEM;
			mIsAutoScroll = false;
			postInvalidate();
			
			return false;
		}
		
		mScroll.startScroll(
			startCFlow, 0,
			viewOffset, 0,
			getAutoScrollInterval(viewOffset));
		mIsAutoScroll = true;
		postInvalidate();
		
		return true;
	}
	
	/**
	 * Returning true keeps the detector delivering scroll and fling events for this gesture.
	 */
	@Override
	public boolean onDown(MotionEvent e)
	{
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	@Override
	public boolean onScroll(MotionEvent e1,
		MotionEvent e2,
		float distanceX,
		float distanceY)
	{
		// The Scroller is not aborted; onDraw stops reading it once the flag is false.
		mIsAutoScroll = false;
		if (mMode == MODE.PORTRAIT) {
			final float oldZOffs = mZOffs;
			// distanceY is previous minus current, so dragging 40 px down adds 20 at the default
			// multiplier.
			mZOffs -= distanceY * SCROLL_SPEED_MULT;
			mZOffs = ensureOffsBounds(mZOffs);
			if (oldZOffs != mZOffs) {
				fireMoveStarted(mZOffs - oldZOffs);
				postInvalidate();
			}
		} else {
			final float oldZOffs = mZOffs;
			// Moving left or down both add: 40 px left adds 10.
			mZOffs += (distanceX - distanceY) * SCROLL_SPEED_MULT / 2;
			mZOffs = ensureOffsBounds(mZOffs);
			if (oldZOffs != mZOffs) {
				fireMoveStarted(mZOffs - oldZOffs);
				postInvalidate();
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
	}

	@Override
	public boolean onFling(MotionEvent e1,
		MotionEvent e2,
		float velocityX,
		float velocityY)
	{
		if (mMode == MODE.PORTRAIT) {
			int endCfllow =
				Math.round(velocityY * SCROLL_SPEED_MULT);
			// Extreme inputs make ensureOffsBounds return the bounds themselves, e.g. -40 and 430.
			int minOffs = Math.round(ensureOffsBounds(-Integer.MAX_VALUE));
			int maxOffs = Math.round(ensureOffsBounds(Integer.MAX_VALUE));
			int startCflow = Math.round(mZOffs);

			mScroll.fling(
				startCflow, 0,
				endCfllow, 0,
				minOffs, maxOffs, 0, 0);
		} else {
			// Same signs as onScroll: a leftward or downward fling moves toward later items.
			int endCfllow =
				Math.round(((velocityY - velocityX) * SCROLL_SPEED_MULT) / 2);
			int minOffs = Math.round(ensureOffsBounds(-Integer.MAX_VALUE));
			int maxOffs = Math.round(ensureOffsBounds(Integer.MAX_VALUE));
			int startCflow = Math.round(mZOffs);

			mScroll.fling(
				startCflow, 0,
				endCfllow, 0,
				minOffs, maxOffs, 0, 0);
		}

		mIsAutoScroll = true;
		postInvalidate();

		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		// Hits test the front rest slot, regardless of how far the flow has scrolled.
		if (mFrontRect.contains(e.getX(), e.getY()))
		{
			if (mCtrl != null)
				mCtrl.onClickSelected();
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Posted so the callback runs later on the UI thread with the delta captured at post time; any
	 * Throwable from it is caught and dropped.
	 */
	final class MoveStartedNotifier implements Runnable
	{
		private float moveDelta;

		public MoveStartedNotifier(float delta)
		{
			this.moveDelta = delta;
		}

		@Override
		public final void run()
		{
			try {
				mCtrl.onMoveStarted(moveDelta);
			} catch (Throwable e) {}
		}
	}


	final class SelectionChangedNotifier implements Runnable
	{
		private int position;
		private boolean isAutoScroll;

		public SelectionChangedNotifier(
			int position,
			boolean isAutoScroll)
		{
			this.position = position;
			this.isAutoScroll = isAutoScroll;
		}

		@Override
		public final void run()
		{
			try {
				mCtrl.onSelectionChanged(position, isAutoScroll);
			} catch (Throwable e) {}
		}
	}

	/**
	 * Position is rewritten whenever the view is reused for another item.
	 */
	final class CachedView {
		View view;
		int position;

		CachedView(View v, int p) {
			this.view = v;
			this.position = p;
		}
	}

	/**
	 * Holds at most capacity views, found by linear search on position; when full, the entry
	 * farthest from mSelected is handed back to the controller as the view to recycle.
	 */
	final class ViewStore
	{
		protected LinkedList<CachedView> views =
			new LinkedList<CachedView>();
		protected int capacity;

		ViewStore(int capacity) {
			this.capacity = capacity;
		}

		/**
		 * Does nothing for an uncached position; otherwise drops the bitmap so onDraw rebuilds it,
		 * and with cleanup first asks the controller again and re-measures and lays out.
		 */
		public final synchronized void refreshView(int position,
			boolean cleanup)
		{
			for (CachedView v : views) {
				if (v.position == position) {
					v.view.destroyDrawingCache();
					if (cleanup) {
						v.view = mCtrl.getView(
							position,
							mMode,
							mSelected == position,
							v.view,
							mItemParent);
						// a new view, unlike the converted one, is not measured and laid out yet
						v.view.measure(mItemWidthMeasureSpec, mItemHeightMeasureSpec);
						v.view.layout(
							mItemParent.getLeft(),
							mItemParent.getTop(),
							mItemParent.getRight(),
							mItemParent.getBottom());
					}

					postInvalidate();
					break;
				}
			}
		}

		/**
		 * With mSelected 5 and cached positions 2..4 and 6..10, a miss reuses position 10's entry;
		 * ties keep the earlier entry, and a store of capacity 0 returns null.
		 */
		public final synchronized View getView(final int position) {
			for (CachedView view : views) {
				if (view.position == position)
					return view.view;
			}

			if (views.size() < capacity) {
				View created = mCtrl.getView(
					position,
					mMode,
					mSelected == position,
					null,
					mItemParent);
				int widthSpec = mItemWidthMeasureSpec;
				int heightSpec = mItemHeightMeasureSpec;
				created.measure(widthSpec, heightSpec);
				created.layout(
					mItemParent.getLeft(),
					mItemParent.getTop(),
					mItemParent.getRight(),
					mItemParent.getBottom());
				// Transparent cache background at high quality, captured right away.
				created.setDrawingCacheBackgroundColor(0);
				created.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
				created.buildDrawingCache();
				CachedView cv = new CachedView(created, position);
				views.add(cv);
				return created;
			}
			else
			{
				// reuse the cached view farthest away from the selection
				CachedView deprecated = null;
				for (CachedView cand : views)
				{
					if (deprecated == null)
						deprecated = cand;
					else
					{
						if (Math.abs(cand.position - mSelected)
							> Math.abs(deprecated.position - mSelected))
							deprecated = cand;
					}
				}

				if (deprecated == null)
					return null;

				deprecated.view.destroyDrawingCache();
				View v = mCtrl.getView(
					position,
					mMode,
					mSelected == position,
					deprecated.view,
					mItemParent);
				deprecated.view = v;
				int widthSpec = mItemWidthMeasureSpec;
				int heightSpec = mItemHeightMeasureSpec;
				v.measure(widthSpec, heightSpec);
				v.layout(
					mItemParent.getLeft(),
					mItemParent.getTop(),
					mItemParent.getRight(),
					mItemParent.getBottom());
				v.setDrawingCacheBackgroundColor(0);
				v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
				v.buildDrawingCache();

				// Position updates only after the new view is built.
				deprecated.position = position;
				return v;
			}
		}
	}

	/**
	 * regain is true only through the two-argument constructor; that argument's value is ignored.
	 */
	final class ViewInvalidator implements Runnable
	{
		private int position;
		private boolean regain = false;

		public ViewInvalidator(int position) {
			this.position = position;
		}

		public ViewInvalidator(int position, int traitor) {
			this.position = position;
			this.regain = true;
		}

		@Override
		public final void run()
		{
			// Before recalc mViewStore is null, so the call fails inside the try and nothing
			// happens.
			try {
				mViewStore.refreshView(position, regain);
			} catch (Throwable e) {}
		}
	}

	/**
	 * Adapter subclassed to supply item count and views; its forwarding methods use mQueCoverFlow,
	 * which setController sets.
	 */
	public static abstract class QueCoverController
	{
		protected QueCoverFlow mQueCoverFlow;

		public void setSelected(int position) {
			mQueCoverFlow.setSelected(position);
		}

		public void invalidate() {
			mQueCoverFlow.postInvalidate();
		}

		public int getSelected() {
			return mQueCoverFlow.getSelected();
		}

		public abstract int getItemCount();

		/**
		 * recycle is null for a new view or the old view to refill; the result is measured and
		 * laid out by the store.
		 */
		public abstract View getView(
			int position,
			QueCoverFlow.MODE mode,
			boolean isSelected,
			View recycle,
			ViewGroup reParent);

		public void onSelectionChanged(int pos,
			boolean isAutoScroll)
		{}

		protected void onClickSelected()
		{}

		/* ATTR ALL NOT FINAL */
		public float getFloatAttr(ATTR attrId,
			float defVal)
		{
			// Returning defVal keeps the view's current value for that attribute.
			return defVal;
		}

		public int getIntAttr(ATTR attrId,
			int defVal)
		{
			return defVal;
		}

		public void onMoveStarted(float delta) {
		}

		public boolean smoothScrollTo(int position) {
			return mQueCoverFlow.smoothScrollTo(position);
		}
		
		/**
		 * Posted, so only the cached bitmap is dropped later on the UI thread.
		 */
		public void invalidateView(int position) {
			mQueCoverFlow.post(mQueCoverFlow.new ViewInvalidator(position));
		}

		/**
		 * Also asks getView again for that position.
		 */
		public void invalidateViewWithRegain(int position) {
			mQueCoverFlow.post(mQueCoverFlow.new ViewInvalidator(position, 0));
		}
	}

	/**
	 * Gives the same result as the two-argument form.
	 */
	protected static int getPerc(int hundred, float perc, int unused) {
		return Math.round((hundred * perc) / 100f);
	}
	
	/**
	 * Returns perc percent of hundred, rounded: 1080 and 12.5 give 135.
	 */
	protected static int getPerc(int hundred, float perc)
	{
		return Math.round((hundred * perc) / 100f);
	}

	/**
	 * Links the controller back to this view, which its forwarding methods rely on. Selection
	 * jumps to item 0 without animation. A layout is asked for, so a view
	 * laid out before it has a controller recalcs.
	 */
	public void setController(QueCoverController ctrl) {
		mCtrl = ctrl;
		// The forwarding methods of the controller need this link before any of them runs.
		mCtrl.mQueCoverFlow = this;
		requestLayout();
		setSelected(0);
	}
}
