package app.res;

import nu.taltatia.bar.R;

/**
 * Resource ids that views read through a holder rather than through R directly.
 */
public final class ResourceIds {

    /** Styleable of ActionBarViewTheme; index 0 is themeMode. */
    public static final int[] actionBarViewTheme = R.styleable.ActionBarViewTheme;

    private ResourceIds() {
    }
}
