package app.res;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * Placement of the draggable ("float") bar. The window uses top-left gravity, so win.x and win.y
 * are the bar's offsets from the top-left corner of the screen. The position is kept in the "app"
 * preferences as the bar centre in percent of the screen (percentX, percentY; 50 = centre), so it
 * survives rotation and rebuilds.
 */
public class LayoutHelper {

    /** The bar runs top to bottom. */
    public boolean vertical;
    /** Set while a drag moves the window; the service clears it on ACTION_DOWN. */
    public boolean dragging;
    /** Window position at ACTION_DOWN. */
    public int startX, startY;
    /** Raw touch point at ACTION_DOWN. */
    public float touchX, touchY;

    private static DisplayMetrics screen(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /** A layout size in px: MATCH_PARENT counts as the whole screen side, WRAP_CONTENT as 0. */
    private static int size(int layoutSize, int screenSide) {
        if (layoutSize >= 0) return layoutSize;
        return layoutSize == ViewGroup.LayoutParams.MATCH_PARENT ? screenSide : 0;
    }

    private static int clamp(int value, int max) {
        if (value > max) value = max;
        return value < 0 ? 0 : value;
    }

    /**
     * Keeps the bar on screen: moves win.x and win.y back inside the screen for a bar of the size
     * in bar. Returns true when the position changed, so the window layout must be updated.
     */
    public boolean needsWindowUpdate(WindowManager.LayoutParams win, ViewGroup.LayoutParams bar, Context context) {
        DisplayMetrics dm = screen(context);
        int x = clamp(win.x, dm.widthPixels - size(bar.width, dm.widthPixels));
        int y = clamp(win.y, dm.heightPixels - size(bar.height, dm.heightPixels));
        boolean changed = x != win.x || y != win.y;
        win.x = x;
        win.y = y;
        return changed;
    }

    /**
     * Moves the bar across its thickness to the nearer screen edge (left or right for a vertical
     * bar, top or bottom for a horizontal one) and stores the resulting position.
     */
    public void snapToEdge(WindowManager.LayoutParams win, ViewGroup.LayoutParams bar, Context context) {
        DisplayMetrics dm = screen(context);
        int w = size(bar.width, dm.widthPixels);
        int h = size(bar.height, dm.heightPixels);
        needsWindowUpdate(win, bar, context);
        if (vertical) {
            win.x = win.x + w / 2 < dm.widthPixels / 2 ? 0 : Math.max(0, dm.widthPixels - w);
        } else {
            win.y = win.y + h / 2 < dm.heightPixels / 2 ? 0 : Math.max(0, dm.heightPixels - h);
        }
        SharedPreferences prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        prefs.edit()
                .putFloat("percentX", (win.x + w / 2f) * 100f / dm.widthPixels)
                .putFloat("percentY", (win.y + h / 2f) * 100f / dm.heightPixels)
                .apply();
    }

    /**
     * Places the bar at its stored position for the current screen size, e.g. after a rotation,
     * and keeps it on screen.
     */
    public void alignToOrientation(WindowManager.LayoutParams win, ViewGroup.LayoutParams bar, Context context) {
        DisplayMetrics dm = screen(context);
        SharedPreferences prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
        float percentX = prefs.getFloat("percentX", 50f);
        float percentY = prefs.getFloat("percentY", 50f);
        win.x = (int) (dm.widthPixels * percentX / 100f) - size(bar.width, dm.widthPixels) / 2;
        win.y = (int) (dm.heightPixels * percentY / 100f) - size(bar.height, dm.heightPixels) / 2;
        needsWindowUpdate(win, bar, context);
    }

    /**
     * Gives the bar view the size width x height (px) and, when the overlay is already showing,
     * refreshes its window with the window's current params, so a wrapped window follows the new
     * size and a position set by snapToEdge takes effect.
     */
    public void applyBarSize(int width, int height, View bar) {
        ViewGroup.LayoutParams lp = bar.getLayoutParams();
        if (lp != null && (lp.width != width || lp.height != height)) {
            lp.width = width;
            lp.height = height;
            bar.setLayoutParams(lp);
        }
        View root = bar.getRootView();
        if (root != null && root.getWindowToken() != null
                && root.getLayoutParams() instanceof WindowManager.LayoutParams) {
            WindowManager wm = (WindowManager) bar.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                try {
                    wm.updateViewLayout(root, root.getLayoutParams());
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Bar length in px from the sbWidth slider value (10 to 200 percent). 100 percent is half the
     * shorter screen side, so 200 percent spans it.
     */
    public int toBarSize(int sbWidth, Context context) {
        DisplayMetrics dm = screen(context);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        return (int) (shortSide * sbWidth / 200f);
    }
}
