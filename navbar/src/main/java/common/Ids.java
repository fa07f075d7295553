package common;

import nu.taltatia.bar.R;

/**
 * View ids used by SplashScreenActivity.
 */
public final class Ids {

    /** The ImageView in Layouts.splashScreen whose background shows the splash image. */
    public static final int splashImage = R.id.ap_splash_background;

    private Ids() {
    }
}
