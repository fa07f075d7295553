package app.res;

/**
 * Direction of a swipe as reported by {@link GestureListener#onSwipe(SwipeDirection)}.
 */
public enum SwipeDirection {
    up, down, left, right;

    /**
     * Maps an angle in degrees, measured counter-clockwise from the positive x axis with y pointing
     * up (0 = right, 90 = up), to the nearest of the four directions.
     */
    public static SwipeDirection fromAngle(double angle) {
        if (angle >= 45 && angle < 135) return up;
        if (angle >= 135 && angle < 225) return left;
        if (angle >= 225 && angle < 315) return down;
        return right;
    }
}
