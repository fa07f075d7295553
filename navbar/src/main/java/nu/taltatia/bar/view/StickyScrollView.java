/*
 * Scroll view that pins the view with id sticky_header to the top once it scrolls past, by drawing
 * it a second time over the content at the scroll position. updateSticky runs on every scroll and
 * layout. It sets or clears activeSticky by comparing the header's top, in content coordinates,
 * with the scroll position. dispatchDraw paints the pinned copy, and the touch methods shift
 * events on that copy to the header's real place, then back. Positions come from walking up the
 * parents to the scroll view's single child.
 */
package nu.taltatia.bar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import nu.taltatia.bar.R;

public class StickyScrollView extends ScrollView {
    private View stickyHeader;
    /**
     * Non-null only while the header is pinned; drawing, touch redirection and the repaint loop
     * depend on it.
     */
    private View activeSticky;
    private boolean clipToPadding;
    private boolean clipToPaddingSet;
    /**
     * Only ever set to 0 in this class, so the pinned copy sits flush with the top.
     */
    private float stickyOffset;
    /**
     * The header's left edge in content coordinates, taken when it is pinned.
     */
    private int stickyLeft;
    /**
     * True while the current gesture is inside the pinned header.
     */
    private boolean stickyTouch;
    /**
     * Repaints the band from the scroll top down to the header's height every 10 ms, until
     * clearSticky removes it.
     */
    private final Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            if (activeSticky != null) {
                int l = getLeftInContent(activeSticky);
                int t = getScrollY();
                int r = getRightInContent(activeSticky);
                int b = (int) (getScrollY() + activeSticky.getHeight() + stickyOffset);
                invalidate(l, t, r, b);
            }
            postDelayed(this, 10);
        }
    };
    private boolean forwardTouch = true;

    public StickyScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public StickyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updateSticky() {
        View stickyV = getStickyView();
        if (stickyV == null) {
            return;
        }

        // Example: header top 600, scrollY 620 and clipToPadding true give t = -20, so it pins; at
        // scrollY 580, t = 20 and it unpins. With clipping off and a top padding of 16, scrollY
        // 620 gives -4.
        int t = getTopInContent(stickyV) - getScrollY() + (clipToPadding ? 0 : getPaddingTop());
        boolean doTheStick = t <= 0;
        if (doTheStick) {
            stickyOffset = 0;
            // Re-pinning the same view is skipped, so the repaint loop is not posted twice.
            if (stickyV != activeSticky) {
                if (activeSticky != null) {
                    clearSticky();
                }
                this.stickyLeft = getLeftInContent(stickyV);
                activateSticky(stickyV);
            }
        } else if (activeSticky != null) {
            clearSticky();
        }
    }

    private int sumBottomsUpToContent(View v) {
        int bottom = v.getBottom();
        while (v.getParent() != getChildAt(0)) {
            v = (View) v.getParent();
            bottom += v.getBottom();
        }

        return bottom;
    }

    private View getStickyView() {
        if (stickyHeader == null) {
            // The layout must hold a view with this id; the first lookup is cached.
            stickyHeader = findViewById(R.id.sticky_header);
        }

        // isShown also checks the ancestors, so a hidden header or parent prevents pinning.
        if (stickyHeader.isShown()) {
            return stickyHeader;
        }

        return null;
    }

    /**
     * Same parent walk as getTopInContent, for the left edge.
     */
    private int getLeftInContent(View v) {
        int left = v.getLeft();
        while (v.getParent() != getChildAt(0)) {
            v = (View) v.getParent();
            left += v.getLeft();
        }

        return left;
    }

    /**
     * Same parent walk as getTopInContent, for the right edge.
     */
    private int getRightInContent(View v) {
        int right = v.getRight();
        while (v.getParent() != getChildAt(0)) {
            v = (View) v.getParent();
            // Each ancestor adds its left offset, so a header whose right edge is 300, inside a
            // parent at left 20, gives 320.
            right += v.getLeft();
        }

        return right;
    }

    private int getTopInContent(View v) {
        int top = v.getTop();
        // v must lie inside the scroll view's child, or the walk never reaches it.
        while (v.getParent() != getChildAt(0)) {
            v = (View) v.getParent();
            top += v.getTop();
        }

        return top;
    }

    private void updateLayout() {
        if (this.activeSticky != null) {
            // Clearing first forces a fresh activation, so stickyLeft is recomputed after layout.
            clearSticky();
        }

        updateSticky();
        invalidate();
    }

    private void activateSticky(View stickyV) {
        this.activeSticky = stickyV;
        // The repaint loop runs only for a header that has a tag.
        if (stickyV.getTag() != null) {
            post(invalidateRunnable);
        }

    }

    private void clearSticky() {
        this.activeSticky = null;
        removeCallbacks(invalidateRunnable);
    }

    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (this.activeSticky != null) {
            canvas.save();
            // Moves the origin to the visible top of the scroll area; when clipping to padding,
            // the top padding is added as well.
            canvas.translate(getPaddingLeft() + this.stickyLeft, getScrollY() + this.stickyOffset + (this.clipToPadding ? getPaddingTop() : 0));
            canvas.clipRect(0.0F, this.clipToPadding ? -this.stickyOffset : 0.0F, this.getWidth() - this.stickyLeft, this.activeSticky.getHeight() + 1);
            // The two clips intersect, leaving a width of getWidth() minus stickyLeft and the
            // header's exact height.
            canvas.clipRect(0.0F, this.clipToPadding ? -this.stickyOffset : 0.0F, this.getWidth(), this.activeSticky.getHeight());
            this.activeSticky.draw(canvas);
            canvas.restore();
        }

    }


    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Each new gesture starts as a candidate; from then on every event is checked again, and
        // once it leaves the header it stays false until the next DOWN.
        if (action == MotionEvent.ACTION_DOWN) {
            this.stickyTouch = true;
        }

        if (this.stickyTouch) {
            this.stickyTouch = this.activeSticky != null;
            if (this.stickyTouch) {
                this.stickyTouch = ev.getY() <= this.stickyOffset + this.activeSticky.getHeight() && ev.getX() >= this.getLeftInContent(this.activeSticky) && ev.getX() <= this.getRightInContent(this.activeSticky);
            }
        } else if (this.activeSticky == null) {
            this.stickyTouch = false;
        }

        // Move touches on the pinned header to where the header really lies in the content.
        if (this.stickyTouch) {
            // Example: scrollY 620 and header top 600 move a touch at y 10 to y -10, inside the
            // real header's bounds.
            ev.offsetLocation(0.0F, (getScrollY() + this.stickyOffset - getTopInContent(this.activeSticky)) * (-1F));
        }

        return super.dispatchTouchEvent(ev);
    }

    public void refresh() {
        updateLayout();
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Without an explicit setClipToPadding call, the first layout switches clipping on.
        if (!clipToPaddingSet) {
            clipToPadding = true;
        }

        updateLayout();
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateSticky();
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (this.stickyTouch) {
            // Undoes the shift made in dispatchTouchEvent, so scrolling works on the original
            // coordinates.
            ev.offsetLocation(0.0F, getScrollY() + this.stickyOffset - getTopInContent(this.activeSticky));
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A gesture whose DOWN arrives here needs no synthetic DOWN.
            this.forwardTouch = false;
        }

        // The scroll view never saw the DOWN of a gesture begun on the header, so feed it one.
        if (this.forwardTouch) {
            MotionEvent event = MotionEvent.obtain(ev);
            event.setAction(MotionEvent.ACTION_DOWN);
            super.onTouchEvent(event);
            event.recycle();
            this.forwardTouch = false;
        }

        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // Re-armed at the end of each gesture, so the next one gets a synthetic DOWN if its
            // real DOWN never reaches this method.
            this.forwardTouch = true;
        }

        return super.onTouchEvent(ev);
    }

    public void setClipToPadding(boolean clipToPadding) {
        super.setClipToPadding(clipToPadding);
        this.clipToPadding = clipToPadding;
        // Marks the value as chosen, so onLayout no longer forces it to true.
        this.clipToPaddingSet = true;
    }
}
