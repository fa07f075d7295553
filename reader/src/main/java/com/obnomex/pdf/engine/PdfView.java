/*
 * Displays one view page of one or more raw pages, fitted side by side into the view, and turns
 * touch into zoom, pan, media taps, gallery swipes and a cut-out marking mode. All geometry goes
 * through one transform: computeBaseLayout fixes each page's base rect at scale 1, and mScale,
 * mTransX and mTransY map it to the screen, with clampTranslation run after each change to keep
 * the content in view. onDraw asks the tile manager for whole-page tiles at the fitted size and,
 * only while a zoomed view is at rest, for a tile of the visible region, which is kept per page
 * and drawn again while panning. onTouchEvent sends every event to the cut handler while a cut
 * mode is set, else to the scale and gesture detectors. Cut state lives in mCutMode, mCutRect,
 * mCutPath and mCutDrag, and cancelCutMode resets all of it.
 */
package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.components.search.PdfTextSearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one view page of the reader (one raw page, or two side by side) fitted into the view, and
 * lets the user zoom (pinch, double tap) and pan it. The pages are drawn from the reader's
 * PdfTileManager: a tile of the whole page at its fitted size (its thumb until that is ready) and,
 * once a zoomed page comes to rest, a sharper tile of the part on screen. Taps on a page's rich
 * media go to the reader (PdfReaderActivity.onPdfMediaClick), other taps toggle its overlay;
 * embedded galleries are drawn on the page and swiped in place (GalleryRect); the text search's
 * selected hit is marked on its page. A long press starts the cut mode (PdfCutOutController),
 * unless the reader's pdfViewLongPressOverride takes it: the user marks a rect or a free shape of
 * the page, which obtainCutRectBitmap returns as an image.
 */
public class PdfView extends View implements PdfTileListener {

    public static final String TAG = "PdfView";

    /**
     * zoomTo clamps every scale to the range 1 to MAX_SCALE; a double tap on the fitted page jumps
     * straight to DOUBLE_TAP_SCALE.
     */
    protected static final float MAX_SCALE = 5f;
    protected static final float DOUBLE_TAP_SCALE = 2.5f;
    /**
     * isZoomed counts scales up to 1.01 as fitted, so a pinch that ends a hair above 1 still drops
     * part tiles and lets the pager take horizontal swipes.
     */
    protected static final float ZOOMED_EPS = 1.01f;
    /**
     * A second finger that goes down and lifts again within this many milliseconds, with no
     * scaling in between, counts as a two-finger tap.
     */
    protected static final long TWO_FINGER_TAP_MAX_MS = 300;

    /**
     * Values of mCutMode; CUT_NONE means touches go to the normal gesture handling.
     */
    protected static final int CUT_NONE = 0;
    protected static final int CUT_RECT = 1;
    protected static final int CUT_FREE = 2;

    protected PdfViewPage mViewPage;

    /** Page rects in view pixels at the fitted (unzoomed) layout, one per raw page. */
    protected RectF[] mBasePageRects = new RectF[0];
    /**
     * Union of all base page rects; stays empty until a layout with pages and a non-zero view
     * size, and while empty clampTranslation and onFling do nothing.
     */
    protected final RectF mBaseBounds = new RectF();
    /** screen = base * mScale + mTrans */
    protected float mScale = 1f;
    protected float mTransX = 0f;
    protected float mTransY = 0f;
    /**
     * Shared scratch rect, overwritten by getRawPage and drawPartTile, so its content holds only
     * until the next such call.
     */
    protected final RectF mTmpRect = new RectF();
    protected final Rect mCanvasRect = new Rect();

    /** The latest sharp tile of a zoomed page part, per raw page of the view page. */
    protected PdfTileManager.Tile[] mPartTiles = new PdfTileManager.Tile[0];

    /**
     * Gallery state per embedded gallery item, created on first draw in drawMedia and kept across
     * frames so its position survives redraws; cleared when the view page changes and on release.
     */
    protected final Map<PdfMedia.PdfMediaItem, GalleryRect> mGalleries = new HashMap<PdfMedia.PdfMediaItem, GalleryRect>();

    protected final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    protected final Paint mBlankPaint = new Paint();
    protected final Paint mCutDimPaint = new Paint();
    protected final Paint mCutLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected final GestureDetector mGestureDetector;
    protected final ScaleGestureDetector mScaleDetector;
    protected final OverScroller mScroller;
    /**
     * True from a down until up or cancel; together with a finished scroller it decides whether
     * drawPages may request new part tiles.
     */
    protected boolean mTouching = false;
    protected boolean mScaling = false;
    /**
     * Event time of the second finger going down, or -1 when no two-finger tap is pending.
     */
    protected long mTwoFingerDownTime = -1;
    /**
     * Gallery under the latest down point; it gets scroll and fling events before the page is
     * panned.
     */
    protected GalleryRect mTouchedGallery = null;

    protected int mCutMode = CUT_NONE;
    protected final RectF mCutRect = new RectF();
    protected final Path mCutPath = new Path();
    /** Rect cut: 0..3 corner dragged (lt, rt, rb, lb), 4 rect moved, -1 nothing. */
    protected int mCutDrag = -1;
    protected float mCutLastX;
    protected float mCutLastY;
    /**
     * How close, in pixels, a finger must be to a cut corner to grab it (24 dp); the corner
     * circles are drawn at a third of this.
     */
    protected final float mCutHandleRadius;

    public PdfView(Context context) {
        this(context, null);
    }

    public PdfView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mBlankPaint.setColor(Color.WHITE);
        // Half-transparent black that dims the page outside the marked cut.
        mCutDimPaint.setColor(0x80000000);
        mCutLinePaint.setColor(Color.WHITE);
        mCutLinePaint.setStyle(Paint.Style.STROKE);
        // Cut outline is 2 dp wide whatever the screen density.
        mCutLinePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mCutHandleRadius = 24 * getResources().getDisplayMetrics().density;

        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    //**********************************
    // Page and reader
    //**********************************

    public void setViewPage(PdfViewPage viewPage) {
        mViewPage = viewPage;
        // drawPages indexes mPartTiles by page position, so the array is sized to the new page
        // count; old galleries belong to the old pages' media.
        int n = viewPage == null ? 0 : viewPage.getRawPages().length;
        mPartTiles = new PdfTileManager.Tile[n];
        mGalleries.clear();
        // computeBaseLayout also resets the zoom, so a new view page always starts fitted.
        computeBaseLayout();
        invalidate();
    }

    public PdfViewPage getViewPage() {
        return mViewPage;
    }

    protected PdfReaderActivity getReaderActivity() {
        // When the context is not the reader itself, the reader is looked up through
        // PdfReaderActivity.get().
        if (getContext() instanceof PdfReaderActivity) {
            return (PdfReaderActivity) getContext();
        }
        return PdfReaderActivity.get();
    }

    /**
     * The reader's tile manager, null before the document is loaded.
     */
    public PdfTileManager getTilaManager() {
        PdfReaderActivity a = getReaderActivity();
        return a == null ? null : a.getTileManager();
    }

    /**
     * The view's drawing area, from 0,0.
     */
    public Rect getCanvasRect() {
        // The same Rect is returned on each call, so a caller holding it sees it change on the
        // next call.
        mCanvasRect.set(0, 0, getWidth(), getHeight());
        return mCanvasRect;
    }

    /**
     * The raw page a cut-out lies on (the page under its middle), or the only raw page shown.
     */
    public PdfRawPage getRawPage() {
        if (mViewPage == null || mViewPage.getRawPages().length == 0) {
            return null;
        }
        PdfRawPage[] pages = mViewPage.getRawPages();
        // With several pages, the cut's centre is tested against each page's current screen rect;
        // e.g. pages at x 0..500 and 500..1000 and a centre at x 600 give pages[1]. A centre in no
        // page gives pages[0].
        if (pages.length == 1 || mCutRect.isEmpty()) {
            return pages[0];
        }
        for (int i = 0; i < pages.length; i++) {
            if (getScreenPageRect(i, mTmpRect).contains(mCutRect.centerX(), mCutRect.centerY())) {
                return pages[i];
            }
        }
        return pages[0];
    }

    /**
     * Lets go of the view's tiles and galleries.
     */
    public void release() {
        // Stops a running fling so computeScroll no longer moves the content.
        mScroller.forceFinished(true);
        for (GalleryRect g : mGalleries.values()) {
            g.destroyCache();
        }
        mGalleries.clear();
        for (int i = 0; i < mPartTiles.length; i++) {
            mPartTiles[i] = null;
        }
    }

    @Override
    public void onTileAvailable(PdfTileManager.Tile tile, boolean fromCache) {
        // postInvalidate works from any thread; the next onDraw requests the tiles again and then
        // gets the ready one.
        postInvalidate();
    }

    //**********************************
    // Layout and zoom
    //**********************************

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size means a new fit, which also resets the zoom.
        computeBaseLayout();
    }

    /**
     * Fits the raw pages, side by side at a common height, into the view (in landscape with the
     * reader's landscape-50-zoom flag, to the view's width), and resets the zoom.
     */
    protected void computeBaseLayout() {
        int w = getWidth();
        int h = getHeight();
        PdfRawPage[] pages = mViewPage == null ? new PdfRawPage[0] : mViewPage.getRawPages();
        mBasePageRects = new RectF[pages.length];
        mBaseBounds.setEmpty();
        // The zoom is reset with the layout because the base rects it applied to are replaced.
        mScale = 1f;
        mTransX = 0f;
        mTransY = 0f;
        // Without pages or before the view is measured, the rects stay empty and mBaseBounds stays
        // empty.
        if (pages.length == 0 || w <= 0 || h <= 0) {
            return;
        }

        // All pages are brought to the tallest page's height, each keeping its aspect ratio; e.g.
        // pages 600x800 and 600x400 give commonH 800 and widths 600 and 1200, totalW 1800.
        float commonH = 0f;
        for (PdfRawPage p : pages) {
            commonH = Math.max(commonH, p.getHeight());
        }
        float totalW = 0f;
        float[] widths = new float[pages.length];
        for (int i = 0; i < pages.length; i++) {
            widths[i] = pages[i].getWidth() * commonH / pages[i].getHeight();
            totalW += widths[i];
        }

        // The fit is the smaller of width and height ratios; with a 1080x1920 view, totalW 1800
        // and commonH 800 it is min(0.6, 2.4) = 0.6, giving content 1080x480.
        float fit = Math.min(w / totalW, h / commonH);
        PdfReaderActivity a = getReaderActivity();
        // In landscape with this flag the content fills the width even if it is taller than the
        // view; then top is held at 0 and the user pans vertically.
        if (a != null && !a.isPortrait() && a.getPdfLandscape50Zoom()) {
            fit = w / totalW;
        }

        float contentW = totalW * fit;
        float contentH = commonH * fit;
        // Centres horizontally (0 when fitted by width); the max keeps overflowing content
        // starting at the top instead of above the view.
        float left = (w - contentW) / 2f;
        float top = Math.max(0f, (h - contentH) / 2f);
        for (int i = 0; i < pages.length; i++) {
            float pw = widths[i] * fit;
            // Pages share the content height and are placed left to right with no gap.
            mBasePageRects[i] = new RectF(left, top, left + pw, top + contentH);
            left += pw;
        }
        mBaseBounds.set(mBasePageRects[0].left, top, mBasePageRects[pages.length - 1].right, top + contentH);
        // At scale 1 this leaves both translations at 0, since the base rects are already centred
        // or start at the top.
        clampTranslation();
    }

    protected RectF getScreenPageRect(int i, RectF out) {
        RectF b = mBasePageRects[i];
        // Applies screen = base * mScale + mTrans to page i, writing into out; i must be below the
        // number of base rects.
        out.set(b.left * mScale + mTransX, b.top * mScale + mTransY, b.right * mScale + mTransX, b.bottom * mScale + mTransY);
        return out;
    }

    /**
     * Keeps the content on screen: centred along an axis where it is smaller than the view,
     * else its edges no further in than the view's.
     */
    protected void clampTranslation() {
        if (mBaseBounds.isEmpty()) {
            return;
        }
        float w = getWidth();
        float h = getHeight();
        float cw = mBaseBounds.width() * mScale;
        float ch = mBaseBounds.height() * mScale;
        // Smaller than the view: centred; e.g. base left 140 and width 800 in a 1080-wide view at
        // scale 1 give mTransX = 140 - 140 = 0. Larger: mTransX is held between w - right*scale
        // and -left*scale, so no gap opens at either edge.
        if (cw <= w) {
            mTransX = (w - cw) / 2f - mBaseBounds.left * mScale;
        } else {
            mTransX = Math.min(-mBaseBounds.left * mScale, Math.max(w - mBaseBounds.right * mScale, mTransX));
        }
        if (ch <= h) {
            mTransY = (h - ch) / 2f - mBaseBounds.top * mScale;
        } else {
            mTransY = Math.min(-mBaseBounds.top * mScale, Math.max(h - mBaseBounds.bottom * mScale, mTransY));
        }
    }

    protected void zoomTo(float scale, float focusX, float focusY) {
        // Clamp first, so the focus arithmetic uses the scale that is actually applied.
        scale = Math.max(1f, Math.min(MAX_SCALE, scale));
        // Keeps the content point under the focus fixed; e.g. focus 540, trans 0, scale 1 to 2
        // gives trans -540, and base x 540 maps to 540*2 - 540 = 540 again.
        mTransX = focusX - (focusX - mTransX) * scale / mScale;
        mTransY = focusY - (focusY - mTransY) * scale / mScale;
        mScale = scale;
        clampTranslation();
        invalidate();
    }

    public boolean isZoomed() {
        return mScale > ZOOMED_EPS;
    }

    /**
     * Back to the fitted page.
     */
    public void resetZoom() {
        // Without stopping the fling, computeScroll would overwrite the reset translation on the
        // next frame.
        mScroller.forceFinished(true);
        mScale = 1f;
        mTransX = 0f;
        mTransY = 0f;
        clampTranslation();
        invalidate();
    }

    /**
     * A zoomed page scrolls itself as long as it has content further in that direction, so the
     * pager does not take the swipe.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        // While marking a cut, the view claims every horizontal swipe so the parent pager does not
        // change pages.
        if (mCutMode != CUT_NONE) {
            return true;
        }
        if (!isZoomed() || mBaseBounds.isEmpty()) {
            return false;
        }
        float left = mBaseBounds.left * mScale + mTransX;
        float right = mBaseBounds.right * mScale + mTransX;
        // Negative direction asks for content left of the view; the half-pixel tolerance keeps a
        // rounded edge at the clamp limit from counting as scrollable.
        return direction < 0 ? left < -0.5f : right > getWidth() + 0.5f;
    }

    @Override
    public void computeScroll() {
        // The scroller runs in translation space, so its position becomes the translation
        // directly; clampTranslation applies the current bounds on top of the ones fixed at fling
        // start.
        if (mScroller.computeScrollOffset()) {
            mTransX = mScroller.getCurrX();
            mTransY = mScroller.getCurrY();
            clampTranslation();
            // Keeps requesting frames until the scroller reports it has finished.
            postInvalidateOnAnimation();
        }
    }

    //**********************************
    // Drawing
    //**********************************

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing to draw until a view page is set and laid out.
        if (mViewPage == null || mBasePageRects.length == 0) {
            return;
        }

        boolean animate = drawPages(canvas, true);

        if (mCutMode != CUT_NONE) {
            drawCutOverlay(canvas);
        }

        // A gallery still moving needs another frame.
        if (animate) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Draws the raw pages (and, withMedia, their rich media decorations and embedded galleries).
     *
     * @return true when a gallery is still moving
     */
    protected boolean drawPages(Canvas canvas, boolean withMedia) {
        PdfTileManager tm = getTilaManager();
        PdfReaderActivity activity = getReaderActivity();
        PdfRawPage[] pages = mViewPage.getRawPages();
        // Settled means no finger down and no fling; only then are new part tiles requested, and
        // while moving the last part tile is drawn again.
        boolean settled = !mTouching && mScroller.isFinished();
        boolean animate = false;

        for (int i = 0; i < pages.length; i++) {
            // Pages fully off screen are skipped, including their tile requests.
            RectF r = getScreenPageRect(i, new RectF());
            if (r.right < 0 || r.left > getWidth() || r.bottom < 0 || r.top > getHeight()) {
                continue;
            }
            int raw = pages[i].getIdx();

            PdfTileManager.Tile tile = null;
            if (tm != null) {
                RectF b = mBasePageRects[i];
                // The page tile is requested at the fitted size whatever the zoom, so one tile
                // serves every zoom level, stretched by the canvas; the thumb tile stands in until
                // it has a bitmap, and a white rect if neither has one.
                tile = tm.requestPageTile(raw, Math.round(b.width()), Math.round(b.height()), this);
                if (tile == null || tile.getBitmap() == null) {
                    tile = tm.requestThumbTile(raw, this);
                }
            }
            if (tile != null && tile.getBitmap() != null) {
                canvas.drawBitmap(tile.getBitmap(), tile.getInBitmapRect(), r, mBitmapPaint);
            } else {
                canvas.drawRect(r, mBlankPaint);
            }

            if (isZoomed() && tm != null) {
                if (settled) {
                    // The visible part of the page, in pixels relative to its top-left at the
                    // current zoom; e.g. r = (-500,-200,1660,2680) in a 1080x1920 view gives
                    // (500,200,1580,2120) on a 2160x2880 page.
                    Rect region = new Rect();
                    RectF visible = new RectF(0, 0, getWidth(), getHeight());
                    if (visible.intersect(r)) {
                        visible.offset(-r.left, -r.top);
                        visible.roundOut(region);
                        PdfTileManager.Tile part = tm.requestPagePartTile(raw, Math.round(r.width()), Math.round(r.height()), region, this);
                        if (part != null && part.getBitmap() != null) {
                            // A request that has no bitmap yet leaves the previous part tile in
                            // place, so something sharp stays drawn while the new one renders.
                            mPartTiles[i] = part;
                        }
                    }
                }
                // Drawn over the page tile even if it was rendered for another zoom or region;
                // drawPartTile rescales it.
                drawPartTile(canvas, mPartTiles[i], r);
            } else {
                // Dropped when fitted, so after zooming in again no part from an earlier zoom is
                // drawn before a new one arrives.
                mPartTiles[i] = null;
            }

            // With withMedia false, as for the cut image, no decorations, galleries or search hit
            // are drawn.
            if (withMedia && activity != null) {
                animate |= drawMedia(canvas, activity, raw, r);
                PdfTextSearchResult hit = activity.getTextSearch() == null ? null : activity.getTextSearch().getSelectedResult();
                // The selected hit is drawn only on its own raw page, in that page's screen rect.
                if (hit != null && hit.getRawPage().getIdx() == raw) {
                    hit.draw(canvas, r.left, r.top, r.width(), r.height());
                }
            }
        }
        return animate;
    }

    /**
     * Draws a part tile where it lies on the page rect r, whatever the zoom it was rendered at.
     */
    protected void drawPartTile(Canvas canvas, PdfTileManager.Tile part, RectF r) {
        // The page size check also keeps the divisions below from dividing by zero.
        if (part == null || part.getBitmap() == null || part.getPageWidth() <= 0 || part.getPageHeight() <= 0) {
            return;
        }
        // The tile's page size is the page size at the zoom it was rendered for; e.g. region left
        // 500 on a 2160-wide page, now 3240 wide at r.left -800, gives sx 1.5 and a left edge at
        // -800 + 750 = -50.
        float sx = r.width() / part.getPageWidth();
        float sy = r.height() / part.getPageHeight();
        Rect pr = part.getPageRect();
        mTmpRect.set(r.left + pr.left * sx, r.top + pr.top * sy, r.left + pr.right * sx, r.top + pr.bottom * sy);
        canvas.drawBitmap(part.getBitmap(), part.getInBitmapRect(), mTmpRect, mBitmapPaint);
    }

    protected boolean drawMedia(Canvas canvas, PdfReaderActivity activity, int rawPageIdx, RectF pageRect) {
        List<PdfMedia.PdfMediaItem> items = activity.getPdfMediaForPage(rawPageIdx);
        if (items == null) {
            return false;
        }
        boolean animate = false;
        for (PdfMedia.PdfMediaItem item : items) {
            // The item's rect scaled to the page's current screen size, relative to the page's
            // top-left; note the height is passed first.
            RectF onPage = item.getOnPageRect(pageRect.height(), pageRect.width());
            if (item instanceof PdfMedia.PdfGalleryEmbedded) {
                GalleryRect g = mGalleries.get(item);
                if (g == null) {
                    g = new GalleryRect(false, item);
                    mGalleries.put(item, g);
                }
                canvas.save();
                // Galleries draw in page-relative coordinates; save and restore undo the
                // translation for the next item.
                canvas.translate(pageRect.left, pageRect.top);
                animate |= g.draw(canvas, this);
                canvas.restore();
            }
            RectF onScreen = new RectF(onPage);
            onScreen.offset(pageRect.left, pageRect.top);
            // Every item gets its decoration, galleries included; the last argument is the page
            // width relative to 1024 pixels.
            activity.drawRichMediaRectDecoration(canvas, item, onScreen, pageRect.width() / 1024f);
        }
        return animate;
    }

    protected void drawCutOverlay(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        if (mCutMode == CUT_RECT && !mCutRect.isEmpty()) {
            // Four bands around the rect (above, below, left, right) dim everything but its
            // inside.
            canvas.drawRect(0, 0, w, mCutRect.top, mCutDimPaint);
            canvas.drawRect(0, mCutRect.bottom, w, h, mCutDimPaint);
            canvas.drawRect(0, mCutRect.top, mCutRect.left, mCutRect.bottom, mCutDimPaint);
            canvas.drawRect(mCutRect.right, mCutRect.top, w, mCutRect.bottom, mCutDimPaint);
            canvas.drawRect(mCutRect, mCutLinePaint);
            float hr = mCutHandleRadius / 3f;
            canvas.drawCircle(mCutRect.left, mCutRect.top, hr, mCutLinePaint);
            canvas.drawCircle(mCutRect.right, mCutRect.top, hr, mCutLinePaint);
            canvas.drawCircle(mCutRect.right, mCutRect.bottom, hr, mCutLinePaint);
            canvas.drawCircle(mCutRect.left, mCutRect.bottom, hr, mCutLinePaint);
        } else {
            // Free mode, or a rect mode with nothing marked yet, dims the whole view, with the
            // drawn path on top.
            canvas.drawRect(0, 0, w, h, mCutDimPaint);
            if (mCutMode == CUT_FREE) {
                canvas.drawPath(mCutPath, mCutLinePaint);
            }
        }
    }

    //**********************************
    // Cut mode
    //**********************************

    /**
     * Starts marking a rect, first the middle part of the page(s) shown.
     */
    public void initCutRectMode() {
        mCutMode = CUT_RECT;
        mCutPath.reset();
        RectF content = new RectF(mBaseBounds.left * mScale + mTransX, mBaseBounds.top * mScale + mTransY,
                mBaseBounds.right * mScale + mTransX, mBaseBounds.bottom * mScale + mTransY);
        // The content's screen rect clipped to the view; with no overlap the whole view is used.
        if (!content.intersect(0, 0, getWidth(), getHeight())) {
            content.set(0, 0, getWidth(), getHeight());
        }
        mCutRect.set(content);
        // Insetting by a fifth on each side leaves the middle three fifths; e.g. content 1080x1920
        // gives (216,384,864,1536).
        mCutRect.inset(content.width() / 5f, content.height() / 5f);
        invalidate();
        updateCutMenuAnchor();
    }

    /**
     * Starts marking a free shape, drawn with the finger.
     */
    public void initCutFreeMode() {
        mCutMode = CUT_FREE;
        mCutPath.reset();
        // Free mode starts with nothing marked; mCutRect then follows the bounds of the drawn
        // path.
        mCutRect.setEmpty();
        invalidate();
    }

    public boolean isCutModeActive() {
        return mCutMode != CUT_NONE;
    }

    public void cancelCutMode() {
        if (mCutMode == CUT_NONE) {
            return;
        }
        // Clears all cut state, then hides the reader's cut menu.
        mCutMode = CUT_NONE;
        mCutDrag = -1;
        mCutPath.reset();
        mCutRect.setEmpty();
        invalidate();
        PdfReaderActivity a = getReaderActivity();
        if (a != null && a.getPdfCutMenuController() != null) {
            a.getPdfCutMenuController().hideCutMenu(true);
        }
    }

    /**
     * The page image inside the marked rect (a free shape: inside it, transparent around),
     * without the marking; null when nothing is marked.
     */
    public Bitmap obtainCutRectBitmap() {
        RectF cut = new RectF(mCutRect);
        // The cut is clipped to the view and must be at least a pixel each way; the bitmap size is
        // the rounded clipped size.
        if (!cut.intersect(0, 0, getWidth(), getHeight()) || cut.width() < 1 || cut.height() < 1 || mViewPage == null) {
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(Math.round(cut.width()), Math.round(cut.height()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // Shifting by the cut's top-left makes drawPages, which draws at screen positions with the
        // current zoom and tiles, land the marked area at the bitmap's origin.
        c.translate(-cut.left, -cut.top);
        if (mCutMode == CUT_FREE && !mCutPath.isEmpty()) {
            // The path is in view coordinates like the pages, so the same translation lines it up;
            // outside it the bitmap stays transparent.
            c.clipPath(mCutPath);
        }
        drawPages(c, false);
        return bmp;
    }

    protected void updateCutMenuAnchor() {
        PdfReaderActivity a = getReaderActivity();
        if (a == null || a.getPdfCutMenuController() == null || mCutRect.isEmpty()) {
            return;
        }
        int[] loc = new int[2];
        // mCutRect is relative to the view, so it is shifted by the view's position on screen
        // before anchoring the menu.
        getLocationOnScreen(loc);
        RectF onScreen = new RectF(mCutRect);
        onScreen.offset(loc[0], loc[1]);
        a.getPdfCutMenuController().updateAnchorForActionMenu(onScreen);
    }

    protected boolean onCutTouchEvent(MotionEvent e) {
        // Touch points are clamped to the view, so neither the rect nor the path can leave it.
        float x = Math.max(0, Math.min(getWidth(), e.getX()));
        float y = Math.max(0, Math.min(getHeight(), e.getY()));
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the parent from taking the gesture while the user marks.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mCutMode == CUT_FREE) {
                    mCutPath.reset();
                    mCutPath.moveTo(x, y);
                    // The bounds start at the first point and grow with union on each move.
                    mCutRect.set(x, y, x, y);
                } else {
                    // A corner grabs that corner, a point inside moves the rect, anything else
                    // starts a new rect there with its bottom-right corner (2) dragged.
                    mCutDrag = findCutHandle(x, y);
                    if (mCutDrag < 0) {
                        // a new rect from here
                        mCutRect.set(x, y, x, y);
                        mCutDrag = 2;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCutMode == CUT_FREE) {
                    mCutPath.lineTo(x, y);
                    // The path's bounding box, used by getRawPage and the menu anchor.
                    mCutRect.union(x, y);
                } else {
                    moveCutRect(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mCutMode == CUT_FREE) {
                    mCutPath.close();
                } else {
                    // Dragging a corner past the opposite one leaves edges crossed (e.g. left 300,
                    // right 200); sort swaps them back to 200..300.
                    mCutRect.sort();
                    mCutDrag = -1;
                }
                updateCutMenuAnchor();
                break;
            default:
                break;
        }
        // Kept for the move delta of the next event when the whole rect is dragged.
        mCutLastX = x;
        mCutLastY = y;
        invalidate();
        return true;
    }

    protected int findCutHandle(float x, float y) {
        // Corner order matches mCutDrag 0..3; the first corner within the radius wins, so on a
        // small rect the lower index takes overlapping touches.
        float[][] corners = {{mCutRect.left, mCutRect.top}, {mCutRect.right, mCutRect.top},
                {mCutRect.right, mCutRect.bottom}, {mCutRect.left, mCutRect.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.hypot(corners[i][0] - x, corners[i][1] - y) <= mCutHandleRadius) {
                return i;
            }
        }
        return mCutRect.contains(x, y) ? 4 : -1;
    }

    protected void moveCutRect(float x, float y) {
        switch (mCutDrag) {
            case 0:
                // Each corner case moves that corner's two edges only; crossed edges are sorted on
                // release.
                mCutRect.left = x;
                mCutRect.top = y;
                break;
            case 1:
                mCutRect.right = x;
                mCutRect.top = y;
                break;
            case 2:
                mCutRect.right = x;
                mCutRect.bottom = y;
                break;
            case 3:
                mCutRect.left = x;
                mCutRect.bottom = y;
                break;
            case 4:
                // The delta is limited so the rect stays in the view; e.g. left 10 and a finger
                // move of -30 shift it by -10 only.
                float dx = Math.max(-mCutRect.left, Math.min(getWidth() - mCutRect.right, x - mCutLastX));
                float dy = Math.max(-mCutRect.top, Math.min(getHeight() - mCutRect.bottom, y - mCutLastY));
                mCutRect.offset(dx, dy);
                break;
            default:
                break;
        }
    }

    //**********************************
    // Touch
    //**********************************

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mCutMode != CUT_NONE) {
            // In cut mode the detectors get no events, so no pan, zoom or tap happens.
            return onCutTouchEvent(e);
        }

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouching = true;
                // A new touch stops a running fling.
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The pointer count already includes the finger going down, so 2 means the second
                // finger.
                if (e.getPointerCount() == 2) {
                    mTwoFingerDownTime = e.getEventTime();
                }
                if (getParent() != null) {
                    // With two fingers down the parent may not intercept, so a pinch is not taken
                    // as a page swipe.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // On pointer up the count still includes the lifting finger, so 2 means going back
                // to one; the tap needs no scale and at most 300 ms.
                if (e.getPointerCount() == 2 && mTwoFingerDownTime >= 0 && !mScaling
                        && e.getEventTime() - mTwoFingerDownTime <= TWO_FINGER_TAP_MAX_MS) {
                    onTwoFingerTap();
                }
                // Any finger lifting ends the pending two-finger tap.
                mTwoFingerDownTime = -1;
                break;
            default:
                break;
        }

        mScaleDetector.onTouchEvent(e);
        // The gesture detector is skipped during a pinch, so scaling does not also pan.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(e);
        }

        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // End of the whole gesture: all per-gesture flags reset and every gallery told that
            // touch ended.
            mTouching = false;
            mScaling = false;
            mTwoFingerDownTime = -1;
            mTouchedGallery = null;
            for (GalleryRect g : mGalleries.values()) {
                g.onAllTouchReleased();
            }
            invalidate();
        }
        return true;
    }

    /**
     * A two-finger tap zooms back out, unless the reader handles it.
     */
    protected void onTwoFingerTap() {
        PdfReaderActivity a = getReaderActivity();
        // The reader handles the tap when it returns true; the zoom is then kept.
        if (a != null && a.pdfView2FingerTapOverride(this)) {
            return;
        }
        resetZoom();
    }

    /**
     * The rich media items under a point of the view, smallest first; empty when none.
     */
    protected List<PdfMedia.PdfMediaItem> getMediaAt(float x, float y) {
        List<PdfMedia.PdfMediaItem> hits = new ArrayList<PdfMedia.PdfMediaItem>();
        PdfReaderActivity a = getReaderActivity();
        if (a == null || mViewPage == null) {
            return hits;
        }
        PdfRawPage[] pages = mViewPage.getRawPages();
        // Pages are hit-tested on screen, then items on the page relative to its top-left at its
        // current size; every overlapping item is collected.
        for (int i = 0; i < pages.length; i++) {
            RectF r = getScreenPageRect(i, new RectF());
            if (!r.contains(x, y)) {
                continue;
            }
            List<PdfMedia.PdfMediaItem> items = a.getPdfMediaForPage(pages[i].getIdx());
            if (items == null) {
                continue;
            }
            for (PdfMedia.PdfMediaItem item : items) {
                RectF onPage = new RectF(item.getOnPageRect(r.height(), r.width()));
                if (onPage.contains(x - r.left, y - r.top)) {
                    hits.add(item);
                }
            }
        }
        Collections.sort(hits, PdfMedia.PMI_RECT_AREA_COMPARATOR);
        return hits;
    }

    /**
     * The embedded gallery under a point and the offset from view to its page's coordinates.
     */
    protected GalleryRect findGalleryAt(float x, float y, float[] pageOffset) {
        // Only galleries drawMedia has already created are searched; the first containing page and
        // gallery win, and pageOffset gets the negated page origin.
        if (mViewPage == null) {
            return null;
        }
        PdfRawPage[] pages = mViewPage.getRawPages();
        for (int i = 0; i < pages.length; i++) {
            RectF r = getScreenPageRect(i, new RectF());
            for (GalleryRect g : mGalleries.values()) {
                if (g.getMediaItem().getRawPageIdx() == pages[i].getIdx() && g.contains(x - r.left, y - r.top)) {
                    pageOffset[0] = -r.left;
                    pageOffset[1] = -r.top;
                    return g;
                }
            }
        }
        return null;
    }

    protected class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Filled on each down with the offset from view to the touched gallery's page coordinates.
         */
        protected final float[] mGalleryOffset = new float[2];

        @Override
        public boolean onDown(MotionEvent e) {
            // Set on each down, null when no gallery is under the finger.
            mTouchedGallery = findGalleryAt(e.getX(), e.getY(), mGalleryOffset);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            PdfReaderActivity a = getReaderActivity();
            if (a == null) {
                return false;
            }
            List<PdfMedia.PdfMediaItem> hits = getMediaAt(e.getX(), e.getY());
            // A media handler that returns false lets the tap fall through to the overlay toggle.
            if (!hits.isEmpty() && a.onPdfMediaClick(hits)) {
                return true;
            }
            // The overlay is toggled only when the reader allows dismissing it with the back
            // button.
            if (a.canDismissOverlayWithBackButton()) {
                if (a.isOverlayShown()) {
                    a.hideOverlay(true);
                } else {
                    a.showOverlay(true);
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            PdfReaderActivity a = getReaderActivity();
            if (a != null) {
                List<PdfMedia.PdfMediaItem> hits = getMediaAt(e.getX(), e.getY());
                if (!hits.isEmpty()) {
                    // Media under the point get the event, but the zoom still toggles below.
                    a.onPdfMediaGestureEvent(hits, "double_tap");
                }
            }
            // A double tap toggles between fitted and DOUBLE_TAP_SCALE around the tap point.
            if (isZoomed()) {
                resetZoom();
            } else {
                zoomTo(DOUBLE_TAP_SCALE, e.getX(), e.getY());
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            PdfReaderActivity a = getReaderActivity();
            // Cut mode starts through the reader's cut menu controller, and only when the reader
            // does not take the long press itself.
            if (a != null && !a.pdfViewLongPressOverride(PdfView.this) && a.getPdfCutMenuController() != null) {
                a.getPdfCutMenuController().initCutRectMode();
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The touched gallery gets the scroll first; when it consumes it the page does not
            // pan. e1 can be null.
            if (mTouchedGallery != null && e1 != null
                    && mTouchedGallery.onScroll(mGalleryOffset[0], mGalleryOffset[1], e1, e2, distanceX, distanceY)) {
                invalidate();
                return true;
            }
            // distanceX and distanceY are previous minus current position, so they are subtracted
            // to follow the finger.
            mTransX -= distanceX;
            mTransY -= distanceY;
            clampTranslation();
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mTouchedGallery != null && e1 != null
                    && mTouchedGallery.onFling(mGalleryOffset[0], mGalleryOffset[1], e1, e2, velocityX, velocityY)) {
                invalidate();
                return true;
            }
            if (mBaseBounds.isEmpty()) {
                return false;
            }
            // Same translation bounds as clampTranslation; min and max guard the case where
            // content is smaller than the view, e.g. then minX and maxX are both -left*scale and
            // the fling cannot move that axis.
            int minX = Math.round(Math.min(getWidth() - mBaseBounds.right * mScale, -mBaseBounds.left * mScale));
            int maxX = Math.round(-mBaseBounds.left * mScale);
            int minY = Math.round(Math.min(getHeight() - mBaseBounds.bottom * mScale, -mBaseBounds.top * mScale));
            int maxY = Math.round(-mBaseBounds.top * mScale);
            mScroller.fling(Math.round(mTransX), Math.round(mTransY), Math.round(velocityX), Math.round(velocityY),
                    Math.min(minX, maxX), Math.max(minX, maxX), Math.min(minY, maxY), Math.max(minY, maxY));
            postInvalidateOnAnimation();
            return true;
        }
    }

    protected class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // mScaling keeps a finished pinch from also counting as a two-finger tap.
            mScaling = true;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is relative to the last event, so it multiplies the current
            // scale; zoomTo keeps the pinch focus fixed.
            zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }
}
