package app.res;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import nu.taltatia.bar.R;

/**
 * Maps icon indexes to bar icon drawables. An index is button * 100 + theme: 0-99 are back icons,
 * 100-199 home icons and 200-299 recent icons, so the defaults 0, 100 and 200 are theme 0 of each
 * button. An unknown button or theme falls back to the back button or theme 0.
 */
public final class IconResolver {

    private static final int[][] ICONS = {
            {R.drawable.svc_icon_back_0, R.drawable.svc_icon_back_1, R.drawable.svc_icon_back_2, R.drawable.svc_icon_back_3},
            {R.drawable.svc_icon_home_0, R.drawable.svc_icon_home_1, R.drawable.svc_icon_home_2, R.drawable.svc_icon_home_3},
            {R.drawable.svc_icon_recent_0, R.drawable.svc_icon_recent_1, R.drawable.svc_icon_recent_2, R.drawable.svc_icon_recent_3},
    };

    private IconResolver() {
    }

    public static int iconResource(int iconIndex) {
        int button = iconIndex / 100;
        int theme = iconIndex % 100;
        if (button < 0 || button >= ICONS.length) button = 0;
        if (theme < 0 || theme >= ICONS[button].length) theme = 0;
        return ICONS[button][theme];
    }

    /**
     * Sets the images of the back, home and recent views (ids back/home/recent) in view to the
     * icons of one theme.
     */
    public static void applyIcons(View view, int themeMode) {
        ImageView back = view.findViewById(R.id.back);
        ImageView home = view.findViewById(R.id.home);
        ImageView recent = view.findViewById(R.id.recent);
        if (back != null) back.setImageResource(iconResource(themeMode));
        if (home != null) home.setImageResource(iconResource(100 + themeMode));
        if (recent != null) recent.setImageResource(iconResource(200 + themeMode));
    }

    /**
     * Whether custom bar icons are switched on ("switchCustom" in the "app" preferences, which the
     * service stores). Only then is there a theme to unlock with a rewarded ad.
     */
    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("switchCustom", false);
    }
}
