package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A new user's start: once the splash is gone MainActivity shows the onboarding (version 100 of the app, none shown
 * before); its four pages are reached by the page control, the close button ends it and marks it shown, and the
 * next start goes to the kiosk.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends WithContentServer {

    @Test
    public void onboardingShowsOnceAfterTheSplash() throws Exception {
        assertTrue(FAZApp.get().shouldShowOnbarding());
        Activity top = AppStart.launch(AppStart.startIntent());
        assertTrue(top instanceof OnboardingActivity);

        ViewPager pager = top.findViewById(R.id.view_pager);
        LinearLayout pageControl = top.findViewById(R.id.page_control);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, pageControl.getChildCount());
        pageControl.getChildAt(3).performClick();
        AppStart.runLooper(1);
        assertEquals(3, pager.getCurrentItem());

        top.findViewById(R.id.close_button).performClick();
        assertTrue(top.isFinishing());
        assertFalse(FAZApp.get().shouldShowOnbarding());

        Activity next = AppStart.launch(AppStart.startIntent());
        assertTrue(next instanceof MainActivity);
        assertTrue(next.findViewById(R.id.kiosk_settings) != null);
    }
}
