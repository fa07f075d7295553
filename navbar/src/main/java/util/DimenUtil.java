package util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Dimension conversions.
 */
public final class DimenUtil {

    private DimenUtil() {
    }

    /** Converts dp to pixels for the context's display; callers round by casting. */
    public static float dpToPx(int dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
