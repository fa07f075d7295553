package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager {

    private int interceptedMoveEvents = 0; // Counter of move events that were not intercepted

    //Constructor
    public VerticalViewPager(Context context) {
        super(context);
        init();
    }

    // Constructor
    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // function handling whether the current move event is intercepted
    private boolean forcedIntercepted(boolean intercepted, MotionEvent event) {
        //When a ViewGroup intercepts a event, onTouchEvent will not be received after that. So there is this logic.
        if(intercepted) {
            interceptedMoveEvents = 0;
            return intercepted;
        }
        if(!intercepted && event.getAction() == MotionEvent.ACTION_MOVE) {
            interceptedMoveEvents++;

            if(interceptedMoveEvents > 2) {
                interceptedMoveEvents = 0;
                return true;
            }
        }
        return false;
    }

    // Initialize the vertical PageTransformer
    private void init() {
        // True reverses the drawing order of the pages.
        setPageTransformer(true, new VerticalPageTransformer());
        // The easiest way to get rid of the overscroll drawing that happens on the left and right
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    // Swap the x-y coordinates of your touch event
    private MotionEvent swapXY(MotionEvent ev) {

        float width = getWidth();
        float height = getHeight();

        // Positions are mapped proportionally across the axes, so vertical finger motion reads as
        // horizontal to ViewPager. For example, on 1080x1920, the point (540, 480) becomes (270,
        // 960). Applying the swap again restores (540, 480).
        float newX = (ev.getY() / height) * width;
        float newY = (ev.getX() / width) * height;

        // Update event with new coord
        ev.setLocation(newX, newY);

        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //Swap x with y and pass to intercepted touch event
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));

        // Swap back so children receive the original coordinates
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The event is swapped in place and not restored, so ViewPager tracks the vertical drag as
        // a horizontal one.
        return super.onTouchEvent(swapXY(ev));
    }

    // Page transformer that turns the horizontal slide into a vertical one
    private final class VerticalPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {

            // Pages outside [-1,1] are hidden
            if (position < -1) {
                // Pages entirely off screen are hidden.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // The X translation cancels ViewPager's horizontal offset, and the Y translation
                // places the page vertically. For example, at position 0.5 on a 1920-px page, the
                // page shifts 960 px down and half its width back.
                view.setAlpha(1);

                // counteract the default slide transition
                view.setTranslationX(view.getWidth() * -position);

                // set Y position to swipe in from top
                view.setTranslationY(position * view.getHeight());
            } else {
                // (1,+Infinity]
                view.setAlpha(0);
            }
        }
    }
}
