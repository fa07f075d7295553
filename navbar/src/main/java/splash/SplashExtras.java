package splash;

/**
 * Intent extras of the ad splash (nu.ixvolin.mylibrary.activity.SplashScreenOpenAdActivity). The
 * next-screen and image keys are the ones the splash reads; the text is passed along but not read
 * by the splash.
 */
public final class SplashExtras {

    /** A text for the splash (String). */
    public static final String EXTRA_TEXT = "text";

    /** The screen to open after the splash, as an intent URI from Intent.toUri(0) (String). */
    public static final String EXTRA_NEXT_INTENT = "call_uri";

    /** The splash background, a drawable resource id (int). */
    public static final String EXTRA_IMAGE = "background_res";

    private SplashExtras() {
    }
}
