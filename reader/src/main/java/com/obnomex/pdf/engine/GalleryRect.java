/*
 * Shows a PDF photo or photo gallery as a horizontally scrolling strip, either clipped to the
 * item's rectangle on the page or over the whole canvas. setMedia fills parallel per-photo arrays,
 * and draw lays each photo into a slot one width() wide, shifted left by mOffset. The gesture
 * callbacks change mOffset or mCurrIdx, and draw eases mOffset toward the current item's slot.
 * Close-button and indicator-dot bitmaps are decoded once and shared across instances in static
 * fields. A single static reference records the active fullscreen gallery.
 */
package com.obnomex.pdf.engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfGallery;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfPhoto;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.TextImageRenderer;

import java.io.File;

/**
 * The inherited RectF coordinates are the viewport; draw resets them every frame, from the canvas
 * clip in fullscreen or from the media item's last on-page rect otherwise.
 */
@SuppressLint("ParcelCreator")
public class GalleryRect extends RectF {
    private static final boolean DBG = false;
    private static Paint mPaint;

    /**
     * Shared across all instances, decoded lazily by the static getters; clearBitmaps drops only
     * these references, not the copies held in mCloseBtnBitmap and mMediaIndicatorDots.
     */
    protected static Bitmap mMediaCloseBtnBitmap;
    protected static Bitmap[] mMediaIndicatorDotsBitmaps;

    /**
     * Only one gallery is recorded at a time; setActiveFullscreenGallery overwrites it and nothing
     * here clears it.
     */
    private static GalleryRect mCurrActive = null;

    private PdfMediaItem mMediaItem;
    /**
     * mFiles, mDescBitmaps, mDescriptions and mTitles are parallel and indexed by photo position;
     * setMedia sizes them together.
     */
    private File[] mFiles = new File[0];
    private Bitmap[] mDescBitmaps = null;
    private String[] mDescriptions = new String[0];
    private String[] mTitles = new String[0];
    /**
     * Scratch output of the adjustTileRect methods, reused for every photo drawn in a frame, so it
     * must be read right after each call.
     */
    private RectF mRect = new RectF();
    private RectF mDescRect = new RectF();
    private RectF mTmpRect = new RectF();
    private Rect mTmpIntRect = new Rect();

    private boolean mFullscreen;
    private int mCurrIdx = 0;
    /**
     * Offsets are pixels along the strip, where photo i starts at width() * i; mTargetOffset is
     * where the easing in draw is heading.
     */
    private float mTargetOffset;
    private float mOffset = 0;
    /**
     * True from the first accepted scroll until onAllTouchReleased; while set, draw does not ease
     * mOffset, so the strip follows the finger.
     */
    private boolean mTouch = false;
    /**
     * The slot width is only known once draw has set the bounds, so the first draw snaps both
     * offsets to the current item.
     */
    private boolean mAlignOffsetOnDraw = true;

    /**
     * Canvas size from the previous draw, compared to detect a resize.
     */
    private int mLastW;
    private int mLastH;
    private int mCloseBtnMargin;
    private int mMarginTop;
    private int mMarginBottom;
    private Bitmap mCloseBtnBitmap;
    private Bitmap[] mMediaIndicatorDots;

    /**
     * Bounds are given here but draw replaces them on every frame.
     */
    public GalleryRect(float left, float top, float right, float bottom, boolean fullscreen, PdfMediaItem mi) {
        super(left, top, right, bottom);
        mFullscreen = fullscreen;
        setMedia(mi);

        mCloseBtnMargin = ((AppCompatActivity) PdfReaderActivity.get()).getResources()
                .getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
        mMarginTop = ((AppCompatActivity) PdfReaderActivity.get()).getResources()
                .getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
        mMarginBottom = ((AppCompatActivity) PdfReaderActivity.get()).getResources()
                .getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);

        mCloseBtnBitmap = getMediaCloseBtnBitmap(mMediaItem);
        mMediaIndicatorDots = getMediaIndicatorDotsBitmaps(mMediaItem);
    }

    public GalleryRect(boolean fullscreen, PdfMediaItem mi, int currIdx) {
        super();

        mFullscreen = fullscreen;
        setMedia(mi);

        // The index is checked against the files filled by setMedia just above; an out-of-range
        // value leaves the gallery on photo 0.
        if(currIdx >= 0 && currIdx < mFiles.length)
            mCurrIdx = currIdx;

        mCloseBtnMargin = ((AppCompatActivity) PdfReaderActivity.get()).getResources()
                .getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
        mMarginTop = ((AppCompatActivity) PdfReaderActivity.get()).getResources()
                .getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
        mMarginBottom = ((AppCompatActivity) PdfReaderActivity.get()).getResources()
                .getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);

        mCloseBtnBitmap = getMediaCloseBtnBitmap(mMediaItem);
        mMediaIndicatorDots = getMediaIndicatorDotsBitmaps(mMediaItem);
    }

    public GalleryRect(boolean fullscreen, PdfMediaItem mi) {
        super();

        mFullscreen = fullscreen;
        setMedia(mi);

        mCloseBtnMargin = ((AppCompatActivity) PdfReaderActivity.get()).getResources()
                .getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
        mMarginTop = ((AppCompatActivity) PdfReaderActivity.get()).getResources()
                .getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
        mMarginBottom = ((AppCompatActivity) PdfReaderActivity.get()).getResources()
                .getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);

        mCloseBtnBitmap = getMediaCloseBtnBitmap(mMediaItem);
        mMediaIndicatorDots = getMediaIndicatorDotsBitmaps(mMediaItem);
    }

    /**
     * STATIC
     */
    public static void clearBitmaps() {
        mMediaIndicatorDotsBitmaps = null;
        mMediaCloseBtnBitmap = null;
    }

    public static GalleryRect getCurrActiveFullscreenGallery() {
        return mCurrActive;
    }

    /**
     * Renders a description at most once per index and caches it; a null description yields null
     * and no description area is drawn. The render width comes from forRect, the photo-only fitted
     * rect.
     */
    private Bitmap getDescriptionBitmap(int _idx, RectF forRect) {
        if(mDescBitmaps[_idx] == null && mDescriptions[_idx] != null) {
            TextImageRenderer img = PdfReaderActivity.get().getPhotoDescriptionImageRenderer(mMediaItem);
            img.setWidth((int)forRect.width());
            mDescBitmaps[_idx] = img.createBitmapWithText(mDescriptions[_idx]);
        }

        return mDescBitmaps[_idx];
    }

    /**
     * Rounds the offset to the nearest slot using width() - 1 as the slot size. Example: width
     * 1001 gives offSlot 1000; an offset of 1600 gives tmp 1 and off 600 > 500, so the result is
     * 2. Negative offsets round toward 0, and the caller clamps the result.
     */
    private int getMainItemForCurrOffset() {
        int offset = (int) mOffset;
        int offSlot = (int)width() - 1;
        int tmp = offset / offSlot;
        int off = offset % offSlot;

        if(off > offSlot >> 1)
            tmp++;

        return tmp;
    }

    /**
     * Lets a drag overshoot the last photo by half a slot. Example: 3 photos at width 1000 give
     * 2500.
     */
    private float getMaxOffset() {
        return width() * (mFiles.length - 1) + 0.5f * width();
    }

    /**
     * Lazily decodes the close button once and shares it across instances.
     */
    public static Bitmap getMediaCloseBtnBitmap(PdfMediaItem mi) {
        if(mMediaCloseBtnBitmap == null)
            mMediaCloseBtnBitmap = BitmapFactory.decodeResource(App.get().getResources(),
                    R.drawable.close_x_btn);

        return mMediaCloseBtnBitmap;
    }

    public static Bitmap[] getMediaIndicatorDotsBitmaps(PdfMediaItem mi) {
        if(mMediaIndicatorDotsBitmaps == null) {
            mMediaIndicatorDotsBitmaps = new Bitmap[2];
            mMediaIndicatorDotsBitmaps[0] = BitmapFactory.decodeResource(App.get().getResources(),
                    R.drawable.pdf_media_dot_e);
            mMediaIndicatorDotsBitmaps[1] = BitmapFactory.decodeResource(App.get().getResources(),
                    R.drawable.pdf_media_dot_p);
        }

        return mMediaIndicatorDotsBitmaps;
    }



    /**
     * Lets a drag overshoot the first photo by half a slot.
     */
    private float getMinOffset() {
        return -0.5f * width();
    }

    private float getOffsetForCurrItem() {
        return width() * mCurrIdx;
    }

    public static void setActiveFullscreenGallery(GalleryRect g) {
        mCurrActive = g;
    }

    /**
     * OBJECT
     */
    protected void adjustTileRectForBitmap(int currentIAdv, Bitmap bmp) {
        //after bmp scale rect
        if(1f * bmp.getWidth() / bmp.getHeight() > width() / height()) {
            // Fits the bitmap inside the viewport while keeping its aspect ratio. Example: a
            // 2000x1000 bitmap in a 1000x800 box is wider, so the rect is 1000x500, giving offY
            // 150 and offX 0.
            mRect.set(left, top, left + width(), top + width() * bmp.getHeight() / bmp.getWidth());
        } else
            mRect.set(left, top, left + height() * bmp.getWidth() / bmp.getHeight(), top + height());

        float offY = (height() - mRect.height()) / 2;
        float offX = Math.abs(mRect.width() - width()) / 2;

        // Moving by width() * currentIAdv puts the photo in its own slot; the translate by
        // -mOffset in draw then brings the right slot into view.
        mRect.offset(offX + width() * currentIAdv - 0.5f, offY - 0.5f /** -0.5f to avoid empty pixel line */);
    }

    /**
     * media descriptions will occupy a new rect under the image - same width
     */
    protected void adjustTileRectForBitmaps(int currentIAdv, Bitmap bmpPhoto, Bitmap bmpDesc) {
        //calc size
        int descW = bmpPhoto.getWidth();
        // The description is scaled to the photo's width. Example: a 800x600 photo and a 400x100
        // description give descH 200 and a combined 800x800 block that is fitted like a single
        // bitmap.
        int descH = descW * bmpDesc.getHeight() / bmpDesc.getWidth();

        mTmpRect.set(0, 0, bmpPhoto.getWidth(), bmpPhoto.getHeight() + descH);

        //after bmp scale rect
        if((mTmpRect.width() / mTmpRect.height()) > (width() / height())) {
            mRect.set(left, top, left + width(), top + width() * mTmpRect.height() / mTmpRect.width());
        } else
            mRect.set(left, top, left + height() * mTmpRect.width() / mTmpRect.height(), top + height());

        float offY = (height() - mRect.height()) / 2;
        float offX = Math.abs(mRect.width() - width()) / 2;

        mRect.offset(offX + width() * currentIAdv - 0.5f, offY - 0.5f /** -0.5f to avoid empty pixel line */);

        mDescRect.set(mRect);
        // Splits the fitted block at the photo's share of its height, 600/800 in the example
        // above, so the photo sits on top and the description below with the same width.
        mDescRect.top = mRect.top + mRect.height() * bmpPhoto.getHeight() / (bmpPhoto.getHeight()+descH);

        mRect.bottom = mDescRect.top;
    }

    /**
     * Recycles and clears every cached description bitmap; the entries are nulled, so
     * getDescriptionBitmap renders them again when next needed. Any Throwable is swallowed.
     */
    public void destroyCache() {
        try {
            if (mDescBitmaps != null) {
                for (int i = 0; i < mDescBitmaps.length; i++) {
                    if (mDescBitmaps[i] != null) {
                        Bitmap bmp = mDescBitmaps[i];
                        mDescBitmaps[i] = null;
                        bmp.recycle();
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Sets the bounds, snaps the offset on first use, draws the photos around the current offset,
     * then advances the easing. Returns true while mOffset has not yet reached mTargetOffset.
     */
    public boolean draw(Canvas cv, PdfView v) {
        cv.save();
        boolean resized = false;
        if (mLastW != cv.getWidth() || mLastH != cv.getHeight())
            resized = true;


        if (mFullscreen) {
            // The fullscreen viewport is the canvas clip minus the top and bottom margins; the
            // bottom margin is later used for the indicator dots.
            cv.clipRect(0, 0, cv.getWidth(), cv.getHeight());
            set(cv.getClipBounds());
            top += mMarginTop;
            bottom -= mMarginBottom;

            // Dims whatever lies behind the fullscreen gallery with black at alpha 100.
            cv.drawARGB(100, 0, 0, 0);
        } else {
            // On the page, a resize means the page rect changed size; this replaces the
            // canvas-size check made above.
            resized = mMediaItem.getLastOnPageRect().width() != width() || mMediaItem.getLastOnPageRect().height() != height();
            set(mMediaItem.getLastOnPageRect());
            cv.clipRect(this);
        }

        mLastW = cv.getWidth();
        mLastH = cv.getHeight();

        if (mAlignOffsetOnDraw) {
            mAlignOffsetOnDraw = false;
            mOffset = getOffsetForCurrItem();
            mTargetOffset = getOffsetForCurrItem();
        }

        if(mFiles != null && mFiles.length != 0) {
            // A single photo is drawn in slot 0 without any translation, and no indicator dots are
            // shown.
            if (mFiles.length == 1) {
                //only show the current
                int c = 0;
                // A null tile means the bitmap is not available yet, and nothing is drawn for this
                // photo in this frame.
                PdfTileManager.Tile t1 = v.getTilaManager().requestGalleryFileTile(mFiles[c], mMediaItem.getRawPageIdx(), v.getCanvasRect().width(), v.getCanvasRect().height(), v);

                if (t1 != null) {
                    adjustTileRectForBitmap(c, t1.getBitmap());

                    Bitmap descBitmap = getDescriptionBitmap(c, mRect);
                    // Descriptions appear only in fullscreen; the second fit replaces mRect so the
                    // photo and its description share the viewport.
                    if(descBitmap != null && mFullscreen) {
                        adjustTileRectForBitmaps(c, t1.getBitmap(), descBitmap);
                        cv.drawBitmap(t1.getBitmap(), t1.getInBitmapRect(), mRect, mPaint);
                        mTmpIntRect.set(0, 0, descBitmap.getWidth(), descBitmap.getHeight());
                        cv.drawBitmap(descBitmap, mTmpIntRect, mDescRect, mPaint);
                    } else
                        cv.drawBitmap(t1.getBitmap(), t1.getInBitmapRect(), mRect, mPaint);

                    if (mFullscreen)
                        cv.drawBitmap(mCloseBtnBitmap, mRect.right - mCloseBtnMargin - mCloseBtnBitmap.getWidth(), mRect.top + mCloseBtnMargin, mPaint);
                }

            } else {
                cv.save();
                // The centre photo follows the live offset, not mCurrIdx, so neighbours are loaded
                // while dragging; clamping is needed because the offset may overshoot by half a
                // slot.
                int mainCurrItem = getMainItemForCurrOffset();
                if (mainCurrItem >= mFiles.length)
                    mainCurrItem = mFiles.length - 1;
                if (mainCurrItem < 0)
                    mainCurrItem = 0;

                // The target is recomputed from mCurrIdx every frame, so a drag that ends without
                // a fling eases back to the current photo; on a resize the offset snaps so the
                // strip matches the new slot width.
                mTargetOffset = getOffsetForCurrItem();
                if (resized)
                    mOffset = mTargetOffset;

                cv.translate(-mOffset, 0);

                //draw prev / first
                if (mainCurrItem > 0) {
                    // Only the previous, next and main photos are requested; the main one is drawn
                    // last so it lies on top.
                    int _i = mainCurrItem - 1;

                    PdfTileManager.Tile t1 = v.getTilaManager().requestGalleryFileTile(mFiles[_i], mMediaItem.getRawPageIdx(), v.getCanvasRect().width(), v.getCanvasRect().height(), v);

                    if (t1 != null) {
                        adjustTileRectForBitmap(_i, t1.getBitmap());

                        Bitmap descBitmap = getDescriptionBitmap(_i, mRect);
                        if(descBitmap != null && mFullscreen) {
                            adjustTileRectForBitmaps(_i, t1.getBitmap(), descBitmap);
                            cv.drawBitmap(t1.getBitmap(), t1.getInBitmapRect(), mRect, mPaint);

                            mTmpIntRect.set(0, 0, descBitmap.getWidth(), descBitmap.getHeight());
                            cv.drawBitmap(descBitmap, mTmpIntRect, mDescRect, mPaint);
                        } else
                            cv.drawBitmap(t1.getBitmap(), t1.getInBitmapRect(), mRect, mPaint);

                        if (mFullscreen)
                            cv.drawBitmap(mCloseBtnBitmap, mRect.right - mCloseBtnMargin - mCloseBtnBitmap.getWidth(), mRect.top + mCloseBtnMargin, mPaint);
                    }
                }

                //draw next/latest
                if (mainCurrItem < mFiles.length - 1) {
                    int _i = mainCurrItem + 1;
                    PdfTileManager.Tile t1 = v.getTilaManager().requestGalleryFileTile(mFiles[_i], mMediaItem.getRawPageIdx(), v.getCanvasRect().width(), v.getCanvasRect().height(), v);

                    if (t1 != null) {
                        adjustTileRectForBitmap(_i, t1.getBitmap());

                        Bitmap descBitmap = getDescriptionBitmap(_i, mRect);
                        if(descBitmap != null && mFullscreen) {
                            adjustTileRectForBitmaps(_i, t1.getBitmap(), descBitmap);
                            cv.drawBitmap(t1.getBitmap(), t1.getInBitmapRect(), mRect, mPaint);

                            mTmpIntRect.set(0, 0, descBitmap.getWidth(), descBitmap.getHeight());
                            cv.drawBitmap(descBitmap, mTmpIntRect, mDescRect, mPaint);
                        } else
                            cv.drawBitmap(t1.getBitmap(), t1.getInBitmapRect(), mRect, mPaint);

                        if (mFullscreen)
                            cv.drawBitmap(mCloseBtnBitmap, mRect.right - mCloseBtnMargin - mCloseBtnBitmap.getWidth(), mRect.top + mCloseBtnMargin, mPaint);
                    }
                }

                //draw main view
                int _i = mainCurrItem;
                PdfTileManager.Tile t1 = v.getTilaManager().requestGalleryFileTile(mFiles[_i], mMediaItem.getRawPageIdx(), v.getCanvasRect().width(), v.getCanvasRect().height(), v);

                if (t1 != null) {
                    adjustTileRectForBitmap(_i, t1.getBitmap());
                    Bitmap descBitmap = getDescriptionBitmap(_i, mRect);
                    if(descBitmap != null && mFullscreen) {
                        adjustTileRectForBitmaps(_i, t1.getBitmap(), descBitmap);
                        cv.drawBitmap(t1.getBitmap(), t1.getInBitmapRect(), mRect, mPaint);
                        mTmpIntRect.set(0, 0, descBitmap.getWidth(), descBitmap.getHeight());
                        cv.drawBitmap(descBitmap, mTmpIntRect, mDescRect, mPaint);
                    } else
                        cv.drawBitmap(t1.getBitmap(), t1.getInBitmapRect(), mRect, mPaint);

                    if (mFullscreen)
                        cv.drawBitmap(mCloseBtnBitmap, mRect.right - mCloseBtnMargin - mCloseBtnBitmap.getWidth(), mRect.top + mCloseBtnMargin, mPaint);
                }

                // Undoes the strip translation so the indicator dots stay fixed on screen.
                cv.restore();

                if (mFiles.length > 1 && mFullscreen) {
                    int dotWidth = mMediaIndicatorDots[0].getWidth();
                    int dotHeight = mMediaIndicatorDots[0].getHeight();

                    // Dots are centred vertically on a line half a margin below the bottom edge.
                    // Example: margin 80 gives padding 40, and 5 dots of 20 px give totalSize 5*20
                    // + 40*4 = 260; at width 1000, begX is 370.
                    int padding = mMarginBottom >> 1;

                    float begX, begY;
                    begY = bottom + padding - (dotHeight >> 1);

                    int totalSize = mFiles.length * dotWidth + padding * (mFiles.length - 1);
                    begX = (width() - totalSize) / 2.0f;

                    for (int i = 0; i < mFiles.length; i++) {
                        // Bitmap 1 marks the photo that is currently centred, bitmap 0 the others.
                        int dotIdx = (i == mainCurrItem ? 1 : 0);

                        cv.drawBitmap(mMediaIndicatorDots[dotIdx], begX, begY, mPaint);
                        begX += dotWidth + padding;
                    }
                }
            }
        }
        cv.restore();

        // Eases by 20% of the remaining distance on each draw and snaps once the gap, measured
        // before the step, is under 1% of width(). Example: target 1000 from 0 gives 200, 360, 488
        // and so on. While touched, the offset is left alone but true is still returned.
        if(mOffset != mTargetOffset) {
            if (!mTouch) {
                float diff = mTargetOffset - mOffset;
                mOffset += 0.2 * diff;

                if (Math.abs(diff) < width() * 0.01)//1% offset
                    mOffset = mTargetOffset;
            }

            return true;
        } else
            return false;
    }

    @Override
    public boolean equals(Object o) {
        boolean r = false;
        if(o != null && o instanceof GalleryRect) {
            //compare PdfMediaItem
            if(mMediaItem == ((GalleryRect) o).mMediaItem && mFullscreen == ((GalleryRect) o).mFullscreen)
                r = true;
        }

        return r;
    }

    public int getCurrIdx() {
        return mCurrIdx;
    }

    public PdfMediaItem getMediaItem() {
        return mMediaItem;
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    /**
     * CALLBACKS
     */
    public void onAllTouchReleased() {
        mTouch = false;
    }

    /**
     * dx and dy are added to the event position before the hit test; in fullscreen they are zeroed
     * because the bounds already come from the canvas.
     */
    public boolean onDoubleTap(float dx, float dy, MotionEvent e) {
        if(mFullscreen) {
            //ignore dx,dy
            dx = 0;
            dy = 0;
        }

        return contains(e.getX() + dx, e.getY() + dy);
    }

    /**
     * A negative velocityX moves to the next photo and a positive one to the previous, clamped to
     * the ends. Only the target changes; easing in draw waits until mTouch is cleared.
     */
    public boolean onFling(float dx, float dy, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if(mFullscreen) {
            //ignore dx,dy
            dx = 0;
            dy = 0;
        }

        if (!contains(e1.getX() + dx, e1.getY() + dy))
            return false;

        if (velocityX < 0) {
            if (mCurrIdx < mFiles.length - 1)
                mCurrIdx++;
        }
        if (velocityX > 0) {
            if (mCurrIdx > 0)
                mCurrIdx--;
        }

        mTargetOffset = getOffsetForCurrItem();

        return true;
    }

    /**
     * distanceX is added directly to the offset, so dragging left moves toward later photos, and
     * the result is clamped to half a slot past either end. mCurrIdx is unchanged, so only a fling
     * changes the current photo.
     */
    public boolean onScroll(float dx, float dy, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if(mFullscreen) {
            //ignore dx,dy
            dx = 0;
            dy = 0;
        }

        if (!contains(e1.getX() + dx, e1.getY() + dy))
            return false;

        mTouch = true;

        mOffset += distanceX;

        if (mOffset > getMaxOffset())
            mOffset = getMaxOffset();

        if (mOffset < getMinOffset())
            mOffset = getMinOffset();

        return true;
    }

    public boolean onSingleTapConfirmed(float dx, float dy, MotionEvent e) {
        //no functionality
        return false;
    }

    public void setFullscreen(boolean value) {
        mFullscreen = value;
    }

    /**
     * A photo gets one slot with null description and title; a gallery gets one slot per file.
     * Description and title arrays longer than the file list make arraycopy throw, while shorter
     * ones leave trailing nulls. A null file list or another media type leaves the previous arrays
     * in place.
     */
    public void setMedia(PdfMediaItem mi) {
        mMediaItem = mi;

        if (mi instanceof PdfPhoto) {
            mFiles = new File[1];
            mDescBitmaps = new Bitmap[1];
            mDescriptions = new String[1];
            mTitles = new String[1];

            mFiles[0] = ((PdfPhoto) mi).getPhotoFile();
        } else if (mi instanceof PdfGallery) {
            File[] tmpFiles = ((PdfGallery) mi).getPhotoFiles();

            if (tmpFiles != null) {
                mFiles = new File[tmpFiles.length];
                mDescBitmaps = new Bitmap[tmpFiles.length];

                System.arraycopy(tmpFiles, 0, mFiles, 0, tmpFiles.length);

                mDescriptions = new String[tmpFiles.length];
                System.arraycopy(((PdfGallery) mi).getDescriptions(), 0, mDescriptions, 0, ((PdfGallery) mi).getDescriptions().length);

                mTitles = new String[tmpFiles.length];
                System.arraycopy(((PdfGallery) mi).getTitles(), 0, mTitles, 0, ((PdfGallery) mi).getTitles().length);
            }
        }
    }
}
