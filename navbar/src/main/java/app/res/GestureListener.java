package app.res;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A gesture listener that turns flings into swipes. A fling is reported through
 * {@link #onSwipe(SwipeDirection)} with the direction between its first and last touch point, and
 * the fling counts as handled when onSwipe returns true.
 */
public abstract class GestureListener extends GestureDetector.SimpleOnGestureListener {

    public abstract boolean onSwipe(SwipeDirection direction);

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) return false;
        // Raw coordinates, so a window that moves under the finger does not skew the direction.
        float dx = e2.getRawX() - e1.getRawX();
        float dy = e2.getRawY() - e1.getRawY();
        if (dx == 0 && dy == 0) return false;
        // Screen y grows downwards; it is negated so that 90 degrees means up.
        double angle = (Math.toDegrees(Math.atan2(-dy, dx)) + 360) % 360;
        return onSwipe(SwipeDirection.fromAngle(angle));
    }
}
