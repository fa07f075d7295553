package com.obnomex.p4p.core;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.obnomex.p4plib.R;

/**
 * Base of the app's activities: the session policy tracks these as the current activity.
 */
public class P4PBaseActivity extends AppCompatActivity {

    /**
     * From the resource bool isSmartphoneUi, which resource qualifiers set per screen size.
     */
    public boolean isSmartphoneUi() {
        return getResources().getBoolean(R.bool.isSmartphoneUi);
    }

    public boolean isTabletUi() {
        return !isSmartphoneUi();
    }

    /**
     * True only while resumed and not finishing, as P4PBaseFragment's: UI events that arrive
     * otherwise are dropped (an event receiver answering false is unregistered).
     */
    public boolean canHandleUIEvent() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                && !isFinishing();
    }
}
