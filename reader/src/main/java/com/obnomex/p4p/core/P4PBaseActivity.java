package com.obnomex.p4p.core;

import androidx.appcompat.app.AppCompatActivity;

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
}
