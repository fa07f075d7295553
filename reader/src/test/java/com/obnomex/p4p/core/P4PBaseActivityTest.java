package com.obnomex.p4p.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The phone/tablet switch of the reader's activities comes from the resource bool isSmartphoneUi.
 * (The manifest's FAZApp is not in the build yet, hence the plain Application.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class P4PBaseActivityTest {

    @Test
    public void phoneScreenIsSmartphoneUi() {
        P4PBaseActivity activity = Robolectric.buildActivity(P4PBaseActivity.class).setup().get();
        assertTrue(activity.isSmartphoneUi());
        assertFalse(activity.isTabletUi());
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    public void tabletScreenIsTabletUi() {
        P4PBaseActivity activity = Robolectric.buildActivity(P4PBaseActivity.class).setup().get();
        assertFalse(activity.isSmartphoneUi());
        assertTrue(activity.isTabletUi());
    }
}
