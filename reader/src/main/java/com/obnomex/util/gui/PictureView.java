/*
 * Shows one bitmap loaded by URL through the app's image policy, fitted into the view and then
 * pannable, pinch-zoomable, flingable and double-tap-zoomable. Touch events go to a
 * GestureDetector and a ScaleGestureDetector. Their callbacks only move mRect, change mZoom or
 * mScale, or set animation flags. onDraw steps the zoom and fling animations and reposts itself
 * while they run. mRect is rebuilt from mFitRect times the effective zoom, and
 * applyCanvasBoundsToRect clamps it. The BoundHits it fills decide when horizontal scrolling is
 * handed back to the parent through requestDisallowInterceptTouchEvent. The public richMedia hooks
 * return false here; an override that returns true takes that gesture over.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.images.BitmapLoadingListener;
import com.obnomex.p4plib.R;

/** Zoom- und scrollbare Ansicht eines per URL geladenen Bitmaps. */
public class PictureView extends View implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener, BitmapLoadingListener {
	private static final String TAG = "PhotoView";
	private static final String TAG_TOUCH = "PhotoViewTouch";
	private static final boolean DBG_TOUCH = false;
	private static final int MIN_FRAME_INTERVAL = 10;  //aufloesung der animation in millisekunden
	/**
	 * Fraction of the canvas size near an edge where a double tap is pulled onto the edge; on a
	 * 1080 px wide canvas that is 216 px.
	 */
	private static final float DOUBLE_TAP_ZOOM_BORDER_THRESHOLD_SCREEN_PERCENT = 0.20f;
	/**
	 * Duration of startAutoZoom animations; getAutoZoomAnimTimeFrac divides elapsed time by it.
	 */
	private static final float AUTO_ZOOM_ANIM_TIME_MS = 600f;

	private static final float FLING_DIRECTION_SPEED_FACTOR = 3f;  //diagonales wischen, speedFaktor fuer priorisierte Richtung 
	
	/**
	 * Pixels per 160 dpi, set in the constructor; scales the scroll filter and the per-event
	 * scroll limit.
	 */
	private float mDensity = 1f;
	private float DOUBLE_TAP_ZOOM_FACTOR = 2f;
	private float MAX_ZOOM_FACTOR = 3f;
	/**
	 * Accumulated scroll, per axis, that must be reached before getFilteredDx/getFilteredDy let
	 * movement through.
	 */
	private float mScrollFilterVal;

	private float mScrollFilterDx = 0, mScrollFilterDy = 0;

	/**
	 * Current on-screen rectangle of the picture in view coordinates; its left/top become the
	 * canvas translation in onDraw.
	 */
	private RectF mRect = new RectF();
	private String mUrl;
	private Object mTag;
	
	private boolean mResetToLeft = true; 
	private BoundHits mBoundHits = new BoundHits();
	/**
	 * Picture rectangle at zoom 1 after centering, captured in resetIfNeeded; every rescale
	 * multiplies it by the effective zoom.
	 */
	private RectF mFitRect = new RectF();
	/**
	 * View size as last seen by resetIfNeeded; emptying it forces a new layout on the next draw.
	 */
	private Rect mCanvasRect = new Rect();

	private boolean mViewScaleInProgress = false;
	private boolean mViewScrollInProgress = false;
	private boolean mAutoScrollInProgress = false;
	private boolean mAutoZoomInProgress = false;

	/**
	 * Pixel widths from resources; resetIfNeeded divides them by the fitted width to get
	 * MAX_ZOOM_FACTOR and DOUBLE_TAP_ZOOM_FACTOR.
	 */
	private float MAX_ZOOM_WIDTH_PX;
	private float DOUBLE_TAP_ZOOM_WIDTH_PX;

	//Anzahl der onScroll() events, welche ignoriert werden sollen
	private int mOnScrollEventIgnoreCount = 0;

	//ScaleBy-delta values
	private float mScalePrevFx = 0, mScalePrevFy = 0;
	/**
	 * Current pinch focus; the previous values let onScale pan by the focus movement between
	 * events.
	 */
	private float mScaleFx = 0, mScaleFy = 0;

	/**
	 * mZoom is the committed zoom, mScale a temporary factor on top of it during a pinch or
	 * animation; the shown zoom is their product, at least 1.
	 */
	private float mZoom = 1f, mScale = 1f, mAutoZoomTargetZoomFactor = 1f, mAutoZoomFpx, mAutoZoomFpy;
	private long mAutoZoomAnimStart = 0;

	private Interpolator mAutoZoomInterpolator;

	private ScaleGestureDetector mScaleGestureDetector;
	private GestureDetector mGestureDetector;
	private Scroller mScroll;

	private float MAX_SINGLE_SCROLL_EVENT_DISTANCE;

	private long mLastDrawTime = 0;
	private PictureData mPicture = null;
	/**
	 * Pointer count of the previous touch event, used to recognise a two-finger tap when the last
	 * finger lifts.
	 */
	private int mLastTouchDownPointerCount = 0;
	/**
	 * Set when a pinch changed the scale by more than 5 %, so the lift that ends it is not taken
	 * as a two-finger tap.
	 */
	private boolean mSkipOne2FingerTap = false;


	public PictureView(Context context) 		{this(context, null);	}
	public PictureView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
	public PictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode()) return;
		// Equals xdpi / 160, so a 320 dpi screen gives 2, a 20 px scroll filter and an 80 px
		// per-event scroll cap.
		mDensity = (getResources().getDisplayMetrics().xdpi + getResources().getDisplayMetrics().xdpi) / 320f;
		mScrollFilterVal = 10 * mDensity;
		mGestureDetector = new GestureDetector(context, this);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		setDrawingCacheEnabled(false);
		mScroll = new Scroller(getContext());
		MAX_SINGLE_SCROLL_EVENT_DISTANCE = 40*mDensity;
		// Resource integer times horizontal dpi; resetIfNeeded turns it into a zoom factor.
		MAX_ZOOM_WIDTH_PX = getResources().getInteger(R.integer.pdfMaxZoomPageWidth)*getResources().getDisplayMetrics().xdpi;
		DOUBLE_TAP_ZOOM_WIDTH_PX = getResources().getInteger(R.integer.pdfDoubleTapZoomPageWidth)*getResources().getDisplayMetrics().xdpi;
		mAutoZoomInterpolator = new DecelerateInterpolator(2f);
	}

	/**
	 * Paints four bands around visibleRect: full-width strips above and below it, then left and
	 * right strips limited to its height, so no band overlaps another.
	 */
	private void fillCanvasExcludinggRect(Canvas canvas, Rect visibleRect, Paint paint) {
		canvas.save();		
		canvas.drawRect(0, 0, canvas.getWidth(), visibleRect.top, paint);
		canvas.drawRect(0, visibleRect.bottom, canvas.getWidth(), canvas.getHeight(), paint);
		canvas.drawRect(0, visibleRect.top, visibleRect.left, visibleRect.bottom, paint);
		canvas.drawRect(visibleRect.right, visibleRect.top, canvas.getWidth(), visibleRect.bottom, paint);
		canvas.restore();
	}

	/** @return zoom * scale, oder 1f falls das Produkt < 1f */
	private float getCurrScaledZoom() {
		// Clamping to 1 keeps the picture from going below its fitted size; mZoom 1 with mScale
		// 0.8 gives 1.
		float res = mZoom * mScale; 
		if (res < 1f) {
			return 1f;
		}
		return res;
	}

	/** wenn zoom*scale > MAX_ZOOM : return dem Zoom gerecht scale-Maximum<br/>
	 *  sonst: return scale
	 *  @param scale
	 * */
	private float limitMaxScale(float scale) {
		// Bounds only the pinch factor from above; with MAX_ZOOM_FACTOR 3 and mZoom 2 the scale is
		// capped at 1.5. The lower end is left to getCurrScaledZoom.
		float maxScale = MAX_ZOOM_FACTOR/mZoom;
		if (scale > maxScale) {			return maxScale;}
		return scale;
	}

	/** 
	 * @param rect FinalScaledRect, on return new coordinates.
	 * @param renewed BoundHits, on return new hit values in comparison to canvas coordinates.
	 */
	protected void applyCanvasBoundsToRect(RectF rect, BoundHits renewed) {
		// Each axis is handled separately and the hit flags start false, so they describe only
		// this call's outcome.
		boolean equalsWidth, smaller;
		renewed.leftHit = renewed.topHit = renewed.rightHit = renewed.bottomHit = false;
		float dx;
		float dy;

		//wenn gleiche Breite: an Canvas-Raender setzen
		equalsWidth = rect.width() == mCanvasRect.width();
		if (equalsWidth) {								
			dx = 0;
			rect.left = mCanvasRect.left;
			rect.right = mCanvasRect.right;
			renewed.leftHit = true;
			renewed.rightHit = true;
		}
		//wenn Page schmaler: zentrieren
		else if (smaller = rect.width() < mCanvasRect.width()) {
			// A narrower rect is centered. Canvas 1080 wide, rect 540 wide at left 100: centerX
			// 370, dx 170, left becomes 270; dx > 0 sets only rightHit, and dx 0 sets both.
			dx = mCanvasRect.centerX() - (int) Math.floor(rect.centerX()); 
			rect.offset(dx, 0);
			renewed.leftHit = dx <= 0;
			renewed.rightHit = dx >= 0;
		}
		//wenn Page breiter: linke WeltSeite darf nicht nach innen rutschen, gleich gesetzte gRect-border als hit-indicator annehmen
		else {
			// A wider rect must still cover the canvas: a left edge pushed inside is pulled back
			// to the canvas left.
			if (rect.left >= mCanvasRect.left + 0) {
				dx = mCanvasRect.left - rect.left;
				rect.offset(dx, 0); 
				renewed.leftHit = true;
			}
			if (Math.abs(rect.left - mCanvasRect.left) < 0) {
				dx = 0;
				rect.left = mCanvasRect.left;
			}

			//rechte Weltseite darf nicht nach innen rutschen, gRect-border-indicator setzen
			if (rect.right <= mCanvasRect.right + 0) {
				// Same for the right edge. After the left correction a wider rect already reaches
				// past the right side, so at most one of the two shifts acts.
				dx = mCanvasRect.right - rect.right;
				rect.offset(dx, 0);
				renewed.rightHit = true;
			}
			if (Math.abs(rect.right - mCanvasRect.right) < 0) {
				dx = 0;
				rect.right = mCanvasRect.right;
			}
		}

		//wenn kleinere Page: zentrieren
		if (rect.height() <= mCanvasRect.height()) {
			// Heights equal to the canvas go through this centering branch too, giving dy 0 and
			// both vertical hits true.
			dy = mCanvasRect.centerY() - (int) Math.floor(rect.centerY()); 
			rect.offset(0, dy);
			renewed.topHit = dy <= 0;
			renewed.bottomHit = dy >= 0;
		}
		//wenn Page hoeher: obere Weltseite darf nicht nach innen rutschen, bzw. untere
		else {
			// A taller rect is kept covering the canvas vertically, top first, then bottom.
			if (rect.top >= mCanvasRect.top + 0) {
				dy = mCanvasRect.top - rect.top;
				rect.offset(0, dy);
				renewed.topHit = true;
			}
			if (rect.bottom <= mCanvasRect.bottom + 0) {
				dy = mCanvasRect.bottom - rect.bottom;
				rect.offset(0, dy);
				renewed.bottomHit = true;
			}
		}
	}

	public void applyScale(float scale, float fx, float fy) {
		float oldZoom = getCurrScaledZoom();
		mScale = scale;
		// Distances of the focus point from the picture's top-left corner at the old zoom.
		float before = fx - mRect.left, beforey = fy - mRect.top;
		float newZoom = getCurrScaledZoom();
		mRect.left = mFitRect.left * newZoom;  mRect.top = mFitRect.top * newZoom;
		mRect.right = mFitRect.right * newZoom;  mRect.bottom = mFitRect.bottom * newZoom;
		// Keeps the picture point under the focus fixed. Focus x 500, left 100, zoom 1 to 2: the
		// point 400 px in becomes 800 px in, so left becomes −300.
		mRect.offsetTo(fx - (before/oldZoom*newZoom), fy - (beforey/oldZoom*newZoom));
		applyCanvasBoundsToRect(mRect, mBoundHits);
	}





	@Override
	public boolean bitmapLoaded(String url, Bitmap bitmapBuffer) {
		// URLs match ignoring case; callbacks for an older URL are refused with false.
		if (url != null && url.equalsIgnoreCase(mUrl)) {
			mPicture= new PictureData(bitmapBuffer);
			// Emptying both rects makes the next onDraw run the full layout in resetIfNeeded;
			// postInvalidate can be called from any thread.
			setShouldReset(true);
			postInvalidate();
			return true;
		}
		return false;
	}

	@Override
	public boolean bitmapLoadFailed(String url) {
		if (url != null && url.equalsIgnoreCase(mUrl)) {
			// A null picture makes onDraw return before drawing anything.
			mPicture = null; 
			setShouldReset(true);
			postInvalidate();
			return true;
		}
		return false;
	}

	public float getAutoZoomAnimTimeFrac() {
		if ( !mAutoZoomInProgress) {
			return 0;
		}
		// Elapsed time as a fraction of the animation: 300 ms gives 0.5. It is clamped to exactly
		// 1f, which is what lets onDraw's equality test finish the animation.
		float totalAnimTime = (System.currentTimeMillis() - mAutoZoomAnimStart); 
		float frac = totalAnimTime / AUTO_ZOOM_ANIM_TIME_MS;
		if (frac > 1f) {
			return 1f;
		}
		return frac;
	}

	public Rect getCanvasRect() {
		return mCanvasRect;
	}

	/** wenn abs(incrementing mScrollFilterDx) > mScrollFilterVal:
	 * mScrollFilterDx = Vorzeichenrichtiger Wert mScrollFilterVal,
	 * return dx
	 * else: return 0.
	 * @param dx
	 */
	protected float getFilteredDx(float dx) {
		// Example with a 20 px threshold: moves of 8 and 8 return 0 (sum 16); the next 8 reaches
		// 24, is clamped to 20 and returned whole. Reversing from the clamp needs up to 40 px
		// before it passes.
		mScrollFilterDx += dx;
		if (mScrollFilterDx >= mScrollFilterVal) {
			mScrollFilterDx = mScrollFilterVal;
			return dx;
		}
		if (mScrollFilterDx <= -mScrollFilterVal) {
			mScrollFilterDx = -mScrollFilterVal;
			return dx;
		}		
		return 0;
	}

	/** siehe getFilteredDx(float) */
	protected float getFilteredDy(float dy) {
		mScrollFilterDy += dy;
		if (mScrollFilterDy >= mScrollFilterVal) {
			mScrollFilterDy = mScrollFilterVal;
			return dy;
		}
		if (mScrollFilterDy <= -mScrollFilterVal) {
			mScrollFilterDy = -mScrollFilterVal;
			return dy;
		}		
		return 0;
	}

	@Override
	public Object getTag(String url) {
		// Only the tag stored for the current URL is returned.
		if (url != null && url.equalsIgnoreCase(mUrl)) {
			return mTag;
		}
		return null;
	}

	public boolean isAutoScrollInProgress() {
		return mAutoScrollInProgress;
	}

	public boolean isAutoZoomInProgress() {
		return mAutoZoomInProgress;
	}

	public boolean isViewScaleInProgress() {
		return mViewScaleInProgress;
	}

	public boolean isViewScrollInProgress() {
		return mViewScrollInProgress;
	}

	public void loadPicture(String url) {
		mUrl = url;
		mTag = null;
		// The result arrives later through bitmapLoaded or bitmapLoadFailed; until then the
		// previous mPicture stays on screen.
		App.get().getImagesPolicy().loadBitmap(mUrl, "", this);
	}	

	public boolean on2FingerTapConfirmed() {
		Log.i(TAG_TOUCH, "on2FingerTapConfirmed()");
		return true;
	}



	/**
	 *   mViewScaleInProgress und mViewScrollInProgress auf false setzen, Voraussetzung für das Disallow-Parameter
	 */
	protected void onAllTouchReleased() {
		// Lets the parent intercept touches again and ends manual scroll and scale mode; the
		// following draw no longer counts as a view transition.
		getParent().requestDisallowInterceptTouchEvent(false);
		mViewScaleInProgress = false;
		mViewScrollInProgress = false;
		richMediaHandleAllTouchReleased();
		postInvalidate();
	}

	/** wenn noch nicht autoZoomAnimated wird: auf doubleTapFactor zoomen, bzw. zurueck auf 1
	 */
	@Override public boolean onDoubleTap(MotionEvent e) {
		// A subclass hook that returns true handles the double tap alone.
		if (richMediaHandleOnDoubleTap(e)) {
			postInvalidate();
			return true;
		}
		else {
			// A second double tap during the animation is swallowed so the running target is not
			// replaced.
			if (mAutoZoomInProgress) {  return true; }
			// At or beyond the double-tap zoom the tap zooms back to the fitted size; below it, it
			// zooms in.
			if (mZoom >= DOUBLE_TAP_ZOOM_FACTOR) {
				startAutoZoom(1f, e.getX(), e.getY());
			}
			//bei 2x-tap auf Bereich der zu zentrierenden Page begrenzen
			else {				
				// A tap near an edge the picture already touches is moved onto that edge, so
				// zooming keeps that border fixed instead of revealing empty space.
				float fx = e.getX(), fy = e.getY();
				if (mBoundHits.leftHit) {					
					if (fx < (mCanvasRect.width() * DOUBLE_TAP_ZOOM_BORDER_THRESHOLD_SCREEN_PERCENT)) {
						fx = 0;
					}
				}
				if (mBoundHits.rightHit) {
					if (fx > (mCanvasRect.width() - (mCanvasRect.width() * DOUBLE_TAP_ZOOM_BORDER_THRESHOLD_SCREEN_PERCENT))) {
						fx = mCanvasRect.width();
					}
				}
				if (mBoundHits.topHit) {
					if (fy < (mCanvasRect.height() * DOUBLE_TAP_ZOOM_BORDER_THRESHOLD_SCREEN_PERCENT)) {
						fy = 0;
					}
				}
				if (mBoundHits.bottomHit) {
					if (fy > (mCanvasRect.height() - (mCanvasRect.height() * DOUBLE_TAP_ZOOM_BORDER_THRESHOLD_SCREEN_PERCENT))) {
						fy = mCanvasRect.height();
					} 
				}
				startAutoZoom(DOUBLE_TAP_ZOOM_FACTOR, fx, fy);
			}
			return true;
		}
	}

	@Override public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override public boolean onDown(MotionEvent e) {
		// Touching down stops a running fling; onDraw stops reading the scroller once this is
		// false.
		mAutoScrollInProgress = false;
		// Claims the gesture from the parent from the first touch; onScroll and onAllTouchReleased
		// give it back when needed.
		getParent().requestDisallowInterceptTouchEvent(true);
		return false;		
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode())  {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setColor(Color.RED);
			RectF r = new RectF(canvas.getClipBounds());
			canvas.drawRect(r, paint);
			canvas.drawLine(0, 0, r.right, r.bottom, paint);
			canvas.drawLine(r.right, 0, 0, r.bottom, paint);
			paint.setColor(Color.YELLOW);
			canvas.drawText(getClass().getName(), r.left+10, r.centerY(), paint);
			return;
		}
		if (mPicture == null) {
			return;
		}
		// Must run before the animation steps, since they rely on mFitRect and mCanvasRect being
		// valid for the current size.
		resetIfNeeded(canvas);
		//rects manipulierenden (z.B. "scroll/scale/zoom..")-Bereiche in der onDraw durchlaufen
		//logischerweise nicht in onTouch. Sprich: Double-tap etz. nur verbuchen
		if (mAutoZoomInProgress) {
			// Scale from the committed zoom to the target; a target of 1 from mZoom 2 gives 0.5.
			float rfactor = mAutoZoomTargetZoomFactor/mZoom;
			float frac = getAutoZoomAnimTimeFrac();
			float globalFrac = mAutoZoomInterpolator.getInterpolation(frac); 
			// Interpolates from 1 to rfactor. mZoom 1, target 2, frac 0.5:
			// DecelerateInterpolator(2) gives 1 − 0.5⁴ = 0.9375, so the scale is 1.9375.
			float appliedScale = (rfactor - 1f) * globalFrac + 1f;
			applyScale(appliedScale, mAutoZoomFpx, mAutoZoomFpy);
			// At the end the reached zoom is committed to mZoom and mScale reset, so later
			// gestures scale from there.
			if (frac == 1f)	{
				mZoom = getCurrScaledZoom();
				mScale = 1f;
				mAutoZoomInProgress = false;
			}
			postInvalidateDelayed(MIN_FRAME_INTERVAL);
		}

		if (mAutoScrollInProgress) {
			// Advances the scroller to the current time; the bounds call recenters axes where the
			// picture is smaller than the canvas.
			mScroll.computeScrollOffset();
			mRect.offsetTo(mScroll.getCurrX(), mScroll.getCurrY());
			applyCanvasBoundsToRect(mRect, mBoundHits);

			if (mScroll.isFinished())
				mAutoScrollInProgress = false;
			postInvalidateDelayed(MIN_FRAME_INTERVAL);
		}

		PictureData drawData = mPicture;
		float scaledZoom = getCurrScaledZoom();
		drawData.zoom = scaledZoom;
		// getCurrScaledZoom never goes below 1, so this branch means exactly the fitted size.
		if (scaledZoom <= 1f) {
			drawData.zoom = 1f;				
			drawData.drawRect.set(drawData.fitRectPx);
			drawData.scaledRect.set(drawData.fitRect);
		}
		else {
			// The fit rects start at 0,0, so scaling them yields size only; the position comes
			// from the canvas translation below.
			drawData.scaledRect.left  = drawData.fitRect.left  * drawData.zoom;
			drawData.scaledRect.top   = drawData.fitRect.top   * drawData.zoom;
			drawData.scaledRect.right = drawData.fitRect.right * drawData.zoom;
			drawData.scaledRect.bottom= drawData.fitRect.bottom* drawData.zoom;
			drawData.drawRect.left    = (int) Math.floor(drawData.scaledRect.left);
			drawData.drawRect.top     = (int) Math.floor(drawData.scaledRect.top);
			drawData.drawRect.right   = (int) Math.floor(drawData.scaledRect.right);
			drawData.drawRect.bottom  = (int) Math.floor(drawData.scaledRect.bottom);
		}

		//start drawing
		canvas.save();		
		canvas.translate(mRect.left, mRect.top);
		drawData.draw(canvas, (mViewScrollInProgress || mViewScaleInProgress));
		canvas.restore();

		// onScale does not request drawing itself, so frames keep coming from here while a pinch
		// lasts.
		if (mViewScaleInProgress) {
			postInvalidateDelayed(MIN_FRAME_INTERVAL);
		}
	}

	@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (richMediaHandleOnFling(e1, e2, velocityX, velocityY)) {
			postInvalidate();
			return true;
		}
		// A richMedia hook that returns true takes the fling and keeps the view's own fling from
		// starting.
		mAutoScrollInProgress = true;
		//deutlich schwaechere Richtung unterdruecken
		if (Math.abs(velocityX) > Math.abs(velocityY * FLING_DIRECTION_SPEED_FACTOR))
			velocityY = 0;
		// The weaker direction is dropped when the other is more than three times faster: vx 3000,
		// vy 800 gives 3000 > 2400, so vy becomes 0.
		if (Math.abs(velocityY) > Math.abs(velocityX * FLING_DIRECTION_SPEED_FACTOR))
			velocityX = 0;
		// Limits let left range from canvas right minus width up to 0, so a wider picture keeps
		// covering the canvas; narrower axes are recentered each frame in onDraw.
		mScroll.fling((int) (mRect.left+0.5f), (int) (mRect.top+0.5f), (int) velocityX, (int) velocityY,
				(int)(mCanvasRect.right    - mRect.width()+ 0.5f), 0,
				(int)(mCanvasRect.bottom   - mRect.height() + 0.5f), 0);
		postInvalidate();
		return true;
	}

	@Override public void     onLongPress(MotionEvent e) {
	}

	/** skaliert um den Fokuspunkt, applies Bounds, keine Zeichenanforderung */
	@Override public boolean onScale(ScaleGestureDetector detector) {
		if (detector.isInProgress()) {
			mScalePrevFx = mScaleFx;
			mScalePrevFy = mScaleFy;
			mScaleFx = detector.getFocusX();
			mScaleFy = detector.getFocusY();
			// A zero previous focus marks the first event after onScaleEnd; copying the current
			// focus avoids a jump.
			if (mScalePrevFx == 0) 	{mScalePrevFx = mScaleFx;}
			if (mScalePrevFy == 0)	{mScalePrevFy = mScaleFy;}
			// Moving the focus pans the picture, so two fingers can drag while pinching.
			mRect.offset(mScaleFx - mScalePrevFx, mScaleFy - mScalePrevFy);
			
			
			float oldZoom = getCurrScaledZoom();
			// ScaleGestureDetector gives a factor relative to the span when the gesture began,
			// because onScale returns false; mScale is therefore the full factor on top of mZoom.
			mScale = limitMaxScale(detector.getScaleFactor());
			float beforefocusX = mScaleFx - mRect.left, beforefocusY = mScaleFy - mRect.top;
			float newZoom = getCurrScaledZoom();
			mRect.left = mFitRect.left * newZoom;  mRect.top = mFitRect.top * newZoom;
			mRect.right = mFitRect.right * newZoom;  mRect.bottom = mFitRect.bottom * newZoom;
			mRect.offsetTo(mScaleFx - (beforefocusX/oldZoom*newZoom), mScaleFy - (beforefocusY/oldZoom*newZoom));
			
			applyCanvasBoundsToRect(mRect, mBoundHits);
		}
		// Returning false tells the detector not to consume the event, keeping its factor
		// cumulative from scale begin.
		return false;
	}

	/** disallowIntercept(true) */
	@Override public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Taking over from the parent and setting mViewScaleInProgress starts onDraw's pinch
		// redraw loop.
		getParent().requestDisallowInterceptTouchEvent(true);
		mViewScaleInProgress = true;
		if (detector.isInProgress()) {
			mScaleFx = detector.getFocusX();
			mScaleFy = detector.getFocusY();
			mScalePrevFx = mScaleFx;
			mScalePrevFy = mScaleFy;
			mScale = detector.getScaleFactor();
		}
		postInvalidate();
		return true;
	}

	/** setzt alle delta- oder scale-variable auf deren Default */
	@Override public void onScaleEnd(ScaleGestureDetector detector) {
		mViewScaleInProgress = false;
		//erstes onScroll nach dem Skalieren ignorieren, damit die Bildregion nicht springt
		mOnScrollEventIgnoreCount = 1;
		// Scale changes of 5 % or less still allow a two-finger tap: 1.03 counts as a tap, 1.2
		// does not.
		if (Math.abs(1 - mScale) > 0.05f) {
			mSkipOne2FingerTap =true;
		}
		// Commits the pinch into mZoom; zeroed focus values mark the next pinch's first event for
		// onScale.
		mZoom = getCurrScaledZoom();
		mScale = 1;
		mScalePrevFx = 0;
		mScalePrevFy = 0;
		mScaleFx = 0;
		mScaleFy = 0;
		postInvalidate();
	}

	/** mViewScrollInProgress = true
	*/
	@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		//kleine Bewegungen ausfiltern
		distanceX = getFilteredDx(distanceX);
		// Filtering comes before the ignore check, so even an ignored event feeds the
		// accumulators.
		distanceY = getFilteredDy(distanceY);

		// Post-decrement: a count of 1 drops exactly one event and the counter then goes below 0.
		if (mOnScrollEventIgnoreCount-- > 0) {
			return true;
		}

		// Each event is capped at 40 × density, 80 px on a 320 dpi screen, so a jump in reported
		// distance cannot move the picture too far.
		if ( distanceX > MAX_SINGLE_SCROLL_EVENT_DISTANCE) {
			distanceX = MAX_SINGLE_SCROLL_EVENT_DISTANCE;  			
		}
		if ( distanceX < -MAX_SINGLE_SCROLL_EVENT_DISTANCE) {distanceX = -MAX_SINGLE_SCROLL_EVENT_DISTANCE;}
		if ( distanceY > MAX_SINGLE_SCROLL_EVENT_DISTANCE) {distanceY = MAX_SINGLE_SCROLL_EVENT_DISTANCE;}
		if ( distanceY < -MAX_SINGLE_SCROLL_EVENT_DISTANCE) {distanceY = -MAX_SINGLE_SCROLL_EVENT_DISTANCE;}
		if (richMediaHandleOnScroll(e1, e2, distanceX, distanceY)) {
			getParent().requestDisallowInterceptTouchEvent(true);
			postInvalidate();
			return true;
		}
		else {
			mViewScrollInProgress = true;
			// GestureDetector distances are old minus new position, so the picture moves by their
			// negation.
			mRect.offset(-distanceX, -distanceY);
			applyCanvasBoundsToRect(mRect, mBoundHits);
			//am linken/rechten Rand: weiteres Scrollen in diese Richtung dem Parent ueberlassen
			if (mBoundHits.rightHit || mBoundHits.leftHit) {
				mViewScrollInProgress = false;
				// At the left edge with distanceX < 0 the finger moves right; the picture cannot
				// follow, so the parent gets the gesture and false is returned. A centered
				// narrower picture has both hits set and hands over either way.
				if (mBoundHits.leftHit && distanceX < 0) {
					getParent().requestDisallowInterceptTouchEvent(false);
					postInvalidate();
					return false;
				}
				if (mBoundHits.rightHit && distanceX > 0) {
					getParent().requestDisallowInterceptTouchEvent(false);
					postInvalidate();
					return false;
				}
			}
			else {
				// Away from the horizontal edges the view keeps the gesture for itself.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			postInvalidate();
			return true;
		}
	}

	@Override public void onShowPress(MotionEvent e) {
	}

	@Override public boolean onSingleTapConfirmed(MotionEvent e) {
		return true;
	}

	@Override public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		//GestureDetector nur ausserhalb eines Scale-Vorgangs; ScaleDetector nur, falls der GestureDetector nicht verbraucht hat
		boolean consumed = (!mScaleGestureDetector.isInProgress() && mGestureDetector.onTouchEvent(event))
				|| mScaleGestureDetector.onTouchEvent(event);
		//ges-events (onTap, -LongPress,-doubleTap...) haben bereits reagiert, jetzt nur noch mode wechseln..
		if (consumed) {
			//gesture end handling
			if (event.getPointerCount() == 1) {
				// End handling runs only when a single pointer remains, that is when the last
				// finger lifts or the gesture is cancelled.
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					onAllTouchReleased();
					// A lift right after an event with two pointers counts as a two-finger tap
					// unless a real pinch happened; otherwise the skip flag is cleared for the
					// next gesture.
					if (mLastTouchDownPointerCount == 2 && mSkipOne2FingerTap == false) {
						on2FingerTapConfirmed();
					}
					else {
						mSkipOne2FingerTap = false;
					}
					break;
				}
			}
			// Stored on every event so the next one can see how many fingers the previous event
			// had.
			mLastTouchDownPointerCount = event.getPointerCount();
			return true;
		}
		mLastTouchDownPointerCount = event.getPointerCount();
		return super.onTouchEvent(event);
	}

	public boolean onBackPressed() {
		return false;
	}	
	/**
	 * Overridable hooks; in the callers a true result replaces the view's own handling of that
	 * gesture.
	 */
	public void richMediaHandleAllTouchReleased() {
	}
	public boolean richMediaHandleOnDoubleTap(MotionEvent e) {
		return false;
	}
	public boolean richMediaHandleOnFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	/** default false returned */
	public boolean richMediaHandleOnScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	/** default false returned */
	public boolean richMediaHandleOnSingleTapConfirmed(MotionEvent e) {
		return false;
	}	

	/** berechnet Fit-Rect und Zoom-Grenzen neu, wenn sich die View-Groesse geaendert hat oder ein Reset angefordert wurde
	 */
	public synchronized void resetIfNeeded(Canvas canvas) {
		if (mPicture == null)  return;
		int cw = getMeasuredWidth(), ch = getMeasuredHeight();
		// An empty mRect, set by setShouldReset, or a changed view size triggers a full relayout,
		// which also discards any zoom.
		boolean fitChanged = mRect.isEmpty() || mCanvasRect.width() != cw || mCanvasRect.height() != ch;
		if (fitChanged) {
			mZoom = mScale = 1;
			mCanvasRect.set(0, 0, cw, ch);
			mPicture.layout(cw, ch);
			// Starts from the pixel fit rect at the origin; the bounds call then centers it in the
			// canvas.
			mRect.set(mPicture.fitRectPx);
			// Only a picture wider than the canvas needs an alignment choice; mResetToLeft picks
			// left or right.
			if (mRect.width() > mCanvasRect.width()) {
				if (mResetToLeft) {
					mRect.offsetTo(0, mRect.top); 
				} else {
					//rechtsbuendig
					mRect.offsetTo(mCanvasRect.width() - mRect.width(), mRect.top);
				}
			}
			applyCanvasBoundsToRect(mRect, mBoundHits);			
			// The centered zoom-1 rectangle becomes the base for every later rescale.
			mFitRect.set(mRect);
			//doubleTapFactor / maxZoomFactor korrigieren (pageSpecific gelayoutete Zooms, zB pdf)
			DOUBLE_TAP_ZOOM_FACTOR = DOUBLE_TAP_ZOOM_WIDTH_PX / mPicture.fitWidthF;
			MAX_ZOOM_FACTOR = MAX_ZOOM_WIDTH_PX / mPicture.fitWidthF;
		}
	}



	/**
	 * Both bitmap callbacks pass true, so a newly loaded picture starts left-aligned.
	 */
	public void setShouldReset(boolean resetToLeft) {
		this.mResetToLeft = resetToLeft;
		mRect.setEmpty();
		mCanvasRect.setEmpty();
	}

	@Override
	public void setTag(String key, Object tag) {
		// A tag for any URL other than the current one is dropped.
		if (key!= null && key.equalsIgnoreCase(mUrl)) {
			mTag = tag;
		}
	}

	/**
	 * Only records target, focus and start time; onDraw then advances the zoom each frame. A
	 * second call while one runs returns false and changes nothing.
	 */
	public boolean startAutoZoom(float factor, float fpx, float fpy) {
		if (mAutoZoomInProgress) {return false;}
		mAutoZoomInProgress = true;
		mAutoZoomTargetZoomFactor = factor;
		mAutoZoomAnimStart = System.currentTimeMillis();
		mAutoZoomFpx = fpx;
		mAutoZoomFpy = fpy;
		postInvalidate();
		return true;
	}

	/**
	 * Which canvas edges the picture touches or was clamped to, filled by applyCanvasBoundsToRect
	 * and read by onDoubleTap and onScroll.
	 */
	final class BoundHits {
		boolean leftHit = false, topHit = false, rightHit = false, bottomHit= false;
		@Override public final String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("BoundHits [left=");
			builder.append(leftHit);
			builder.append(", top=");
			builder.append(topHit);
			builder.append(", right=");
			builder.append(rightHit);
			builder.append(", bottom=");
			builder.append(bottomHit);
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * Holds the bitmap and its fitted and zoomed rectangles; all rects are relative to the picture
	 * origin, which onDraw translates to mRect's top-left.
	 */
	final class PictureData {
		Bitmap	bitmap;
		protected int		fitWidthPx, fitHeightPx;
		protected float		fitWidthF,  fitHeightF, zoom;
		protected Rect		fitRectPx = new Rect();
		protected RectF		fitRect = new RectF();
		protected Rect		drawRect = new Rect();
		protected Rect 		sourceRect = new Rect();
		protected RectF		scaledRect = new RectF();
		protected Paint 	paint = new Paint();
		protected Rect 		clipRect = new Rect();

		/**
		 * sourceRect spans the whole bitmap, so drawing scales all of it into the target rect;
		 * with a null bitmap it stays empty and draw returns early.
		 */
		public PictureData(Bitmap bitmap) {
			this.bitmap = bitmap;
			if (this.bitmap != null) {
				sourceRect.set(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
			}
		}

		final protected void draw(Canvas canvas, boolean viewTransition) {
			if (bitmap == null) {
				return;
			}
			if (viewTransition) {
				// clipRect is scratch space; intersect overwrites it and returns false when the
				// picture lies fully outside the clip, in which case nothing is drawn.
				canvas.getClipBounds(clipRect);
				if (clipRect.intersect(drawRect)) {
					// At the fitted size the int fit rect is the target; otherwise the floored
					// zoomed rect.
					if (zoom == 1)
						canvas.drawBitmap(bitmap, sourceRect, fitRectPx, paint);
					else
						canvas.drawBitmap(bitmap, sourceRect, drawRect, paint);
				}
			} else {
				canvas.getClipBounds(clipRect);
				if (clipRect.intersect(drawRect)) {
					if (zoom == 1)
						canvas.drawBitmap(bitmap, sourceRect, fitRectPx, paint);
					else
						canvas.drawBitmap(bitmap, sourceRect, drawRect, paint);
				}
			}
		}

		/** passt das Bitmap unter Beibehaltung des Seitenverhaeltnisses in width x height ein
		 */
		public final void layout(int width, int height) {
			if (bitmap == null) {
				return;
			}
			// Comparing aspect ratios picks the limiting side. View 1080×1920 (0.5625) and bitmap
			// 2000×1000 (2): the width limits, giving 1080×540.
			float hRatio = width / (float) height;
			float pageRatio = bitmap.getWidth() / (float) bitmap.getHeight();
			//breit dh. wenn horizontaler ratio groesser
			if (hRatio > pageRatio) {
				if (bitmap != null) {
					fitHeightPx = height;
					// The int version multiplies before dividing and truncates, while the float
					// version keeps the fraction: 1001 × 1080 / 2000 gives 540 px against 540.54.
					fitWidthPx = bitmap.getWidth() * fitHeightPx / bitmap.getHeight();
					fitHeightF = height;
					fitWidthF = bitmap.getWidth() * fitHeightF / bitmap.getHeight();    	
				}
			}
			else {
				if (bitmap != null) {
					fitWidthPx = width;
					fitHeightPx = bitmap.getHeight() * fitWidthPx / bitmap.getWidth();
					fitWidthF = width;
					fitHeightF = bitmap.getHeight() * fitWidthF / bitmap.getWidth();    				
				}
			}
			// Both fit rects start at 0,0; positioning is done by the view through mRect.
			fitRect.left = 0; fitRect.top = 0; fitRect.right = fitWidthF; fitRect.bottom = fitHeightF;
			fitRectPx.left = 0; fitRectPx.top = 0; fitRectPx.right = fitWidthPx; fitRectPx.bottom = fitHeightPx;
		}

	}
}
