package common;

import nu.taltatia.bar.R;

/**
 * Layouts used by SplashScreenActivity.
 */
public final class Layouts {

    /** The splash screen: a full-screen background ImageView (Ids.splashImage). */
    public static final int splashScreen = R.layout.ap_splash_screen;

    private Layouts() {
    }
}
