package com.obnomex.uilib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.obnomex.p4plib.R;

/**
 * Only the foreground child is captured and moved. The side views stay where they are, and only
 * their visibility changes as the foreground uncovers them.
 */
public class SwipeLayout extends FrameLayout {

    /*
      The class allows a card to be dragged left/right and perform an action when dragged (ex. show hidden items)
    */

    private static final int DEFAULT_DRAG_OFFSET = 20;

    public static final int ON_SWIPE_RIGHT = 0; // Callback on swipe right
    public static final int ON_SWIPE_LEFT = 1; // Callback on swipe left


    public interface OnSwipeOutListener{
        void onSwipeOut(int direction); // Called when the foreground view is swiped out entirely
    }

    private OnSwipeOutListener mOnSwipeOutListener;

    private View mRightView, mLeftView, mForegroundView;
    private boolean mDisallowParentScroll; // True if parent view should not perform vertical scroll along with touch

    //Touch event parameters
    private int mMinDragDistance = 0;
    private int mDragDist= 0;

    /**
     * Volatile so that a lock set from another thread is seen by touch handling. While it is set,
     * interception falls back to FrameLayout and tryCaptureView refuses every child.
     */
    private volatile boolean mLockDrag = false;

    private float mPrevX = -1;
    private float mPrevY = -1;

    private int mRightViewId;
    private int mLeftViewId;
    private int mForegroundId;
    private int mRightViewWidth; // -1 if not defined in XML
    private int mLeftViewWidth; // -1 if not defined in XML

    private int mRightOut; //Distance from edge where right view is entirely dragged out
    private int mLeftOut; //Distance from edge where left view is entirely dragged out

    // Drag helper used to detect if a user dragged the SwipeLayout element
    public ViewDragHelper mDragHelper;


    //Constructor
    public SwipeLayout(Context context) {
        this(context, null);
    }

    // Calculate the drag distance inside @mDragDist
    private void accumulateDragDist(MotionEvent ev) {

        // Reset distance on down
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDragDist = 0;
            return;
        }

        // Only horizontal movement counts, and direction is ignored, so a back-and-forth wiggle
        // adds up. For example, 15 px right then 10 px left gives 25, which is past the default
        // offset of 20.
        float dx = Math.abs(ev.getX() - mPrevX);
        mDragDist += dx;
    }

    // Check if can drag by calculating drag distance
    private boolean canDrag(MotionEvent event) {
        // The comparison is strict: with the default offset of 20, a total of exactly 20 px does
        // not intercept yet.
        return mDragDist > mMinDragDistance;
    }

    public void addOnSwipeOutListener(OnSwipeOutListener listener) {
        mOnSwipeOutListener = listener;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // continueSettling(true) advances the settle animation by one frame, so keep reposting
        // until it reports that it has finished.
        if(mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    // Returns true if dragging the element is locked (false otherwise)
    public boolean isDragLocked() {
        return mLockDrag;
    }

    // On finish inflate initialize Views to drag
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only after inflation. An id left at -1 or not found gives null, which
        // blocks dragging toward that side in clampViewPositionHorizontal.
        mForegroundView = findViewById(mForegroundId);
        mRightView = findViewById(mRightViewId);
        mLeftView = findViewById(mLeftViewId);
    }

    //On Intercept Touch Event callback
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if(isDragLocked()) {
            return super.onInterceptTouchEvent(ev);
        }
        // This must run before mPrevX is updated below, so that dx is measured from the previous
        // event.
        accumulateDragDist(ev);

        // Only DOWN is fed to the helper here, so it records the gesture start. Once interception
        // returns true, the following events go to onTouchEvent instead.
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {

            // Handle initial processing of touch event
            mDragHelper.processTouchEvent(ev);
        }

        mPrevX = ev.getX();
        mPrevY = ev.getY();

        //Continue to process if the view can be dragged
        return canDrag(ev);
    }

    /**
     * A value of -1 means the attribute was not set. If out is unset, or set but smaller than the
     * side view width, it becomes half the foreground width. For example, with a foreground of
     * 400, rightOut 60 and rightViewWidth 80, the result is 200. An out value with no width is
     * kept as is.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Initialize drag-out distances (if not defined in XML)
        if(mRightOut == -1 && mRightViewWidth == -1)
            mRightOut = mForegroundView.getWidth()/2;
        else if(mRightOut != -1 && mRightViewWidth != -1)
            mRightOut = mRightOut < mRightViewWidth ?  mForegroundView.getWidth()/2 : mRightOut;
        else if(mRightOut == -1)
            mRightOut = mForegroundView.getWidth() /2;

        if(mLeftOut == -1 && mLeftViewWidth == -1)
            mLeftOut = mForegroundView.getWidth()/2;
        else if(mLeftOut != -1 && mLeftViewWidth != -1)
            mLeftOut = mLeftOut < mLeftViewWidth ?  mForegroundView.getWidth()/2 : mLeftOut;
        else if(mLeftOut == -1)
            mLeftOut = mForegroundView.getWidth() /2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // process to move element
        mDragHelper.processTouchEvent(ev);
        // The flag comes from onViewPositionChanged: once the foreground is more than 50 px off,
        // the parent stops intercepting this gesture.
        requestDisallowInterceptTouchEvent(mDisallowParentScroll);

        // Always consumed, so the rest of the gesture keeps arriving here.
        return true;
    }

    public void resetSwipePosition() {
        // Returns true while motion remains. computeScroll then drives the remaining frames.
        if(mDragHelper.smoothSlideViewTo(mForegroundView, 0, 0))
            ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
    }

    public void setLockDrag(boolean isLocked) {
        mLockDrag = isLocked;
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {

        super.setOnClickListener(l);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Unset ids, widths and out distances default to -1, which onFinishInflate, onLayout and
        // onViewReleased test for.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeLayout, defStyleAttr, 0);

        mRightViewId = a.getResourceId(R.styleable.SwipeLayout_swipe_rightView, -1);
        mLeftViewId = a.getResourceId(R.styleable.SwipeLayout_swipe_leftView, -1);
        mForegroundId = a.getResourceId(R.styleable.SwipeLayout_swipe_foregroundView, -1);

        mRightViewWidth = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_rightViewWidth, -1);
        mLeftViewWidth = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_leftViewWidth, -1);

        mRightOut = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_rightOut, -1);
        mLeftOut = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_leftOut, -1);

        mMinDragDistance = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_swipeOffset, DEFAULT_DRAG_OFFSET);

        // Init viewDragHelper
        mDragHelper = ViewDragHelper.create(this,1.00f,new DragHelperCallback());

        a.recycle();
    }


    /**
     * ViewDragHelper callback used for handling drag events
     */
    public class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {

            if(isDragLocked())
                return false;

            // If foreground view then can capture
            return child == mForegroundView;
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            int newLeft = child.getLeft() + dx;

            // With no left view, a rightward move whose proposed left is at or past 0 is pinned to
            // 0. With no right view, any position at or left of 0 is pinned.
            if((dx>0 && mLeftView == null && left >= 0)|| (mRightView== null && left<=0))
                newLeft = 0;
            return newLeft;
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {

            // Fires only when the offset equals exactly plus or minus the width, i.e. a full
            // swipe-out. A left of -width reports ON_SWIPE_RIGHT, and +width reports
            // ON_SWIPE_LEFT.
            if(mOnSwipeOutListener != null && (left == -changedView.getWidth() || left == changedView.getWidth())) {
                mOnSwipeOutListener.onSwipeOut(left == -changedView.getWidth() ? ON_SWIPE_RIGHT : ON_SWIPE_LEFT);
            }

            // If view dragged larger than 50 then disallow parent view scroll
            mDisallowParentScroll = Math.abs(left) > 50;

            // Only the side the foreground uncovers is visible. At offset 0 the right view is
            // visible and the left view is invisible.
            if(mRightView != null)
                mRightView.setVisibility(left > 0 ? View.INVISIBLE : View.VISIBLE);

            if(mLeftView != null)
                mLeftView.setVisibility(left > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {

            // view slide to end of x coord
            final int childWidth = releasedChild.getWidth();
            int left = releasedChild.getLeft();

            // Without a left view width, releasing past half the child width slides the child out,
            // and otherwise it returns to 0. With a width, take leftViewWidth 80 and leftOut 200:
            // a release at 50 settles at 80, at 30 it settles at 0, and at 250 it slides fully
            // out.
            if(mLeftView != null && left > 0) {

                if(mLeftViewWidth == -1) {
                    mDragHelper.settleCapturedViewAt(left > (releasedChild.getWidth() / 2) ?  releasedChild.getWidth() :0, 0);
                }
                else {
                    // Dismiss from 0-LeftOut => Go Back to zero
                    // Dismiss from LeftOut - LeftViewWidth => Go Back to LeftViewWidth
                    // Dismiss from > LeftViewWidth => Hide entirely
                    if (left <= mLeftOut)
                        mDragHelper.settleCapturedViewAt(left > (mLeftViewWidth / 2) ?  mLeftViewWidth : 0, 0);
                    else
                        mDragHelper.settleCapturedViewAt(releasedChild.getWidth(), 0);
                }
            }
            else if(mRightView != null && releasedChild.getLeft() < 0) {

                // This mirrors the left side for negative offsets: past -mRightOut the child
                // slides out to -childWidth, and otherwise it snaps to -mRightViewWidth or 0
                // around half that width.
                if(mRightViewWidth == -1)
                    mDragHelper.settleCapturedViewAt(left > (-childWidth / 2) ?  0 : -childWidth, 0);
                else {
                    // Dismiss from 0-RightOut => Go Back to zero
                    // Dismiss from RightOut - mRightViewWidth => Go Back to RightViewWidth
                    // Dismiss from > mRightViewWidth => Hide entirely
                    if (left >= -mRightOut)
                        mDragHelper.settleCapturedViewAt(left > (-mRightViewWidth / 2) ? 0 : -mRightViewWidth, 0);
                    else
                        mDragHelper.settleCapturedViewAt(-childWidth, 0);
                }
            }

            // Triggers computeScroll, which carries the settle animation forward.
            invalidate();
        }
    }

}
