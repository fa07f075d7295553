package com.obnomex.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.app.BuyFragment;
import com.obnomex.app.LoginFragment;
import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;

import com.obnomex.app.FAZApp;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The kiosk's buy button of the newest F.A.Z. opens the buy page with the products of the app data's buyProducts
 * setting and the store's prices; a purchase runs to the billing stand-in's answer (nothing paid) and the issue
 * stays locked; the login link opens the login page.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyTest extends WithContentServer {

    @Test
    public void kioskBuyShowsTheOffersAndAPurchaseStaysUnpaid() throws Exception {
        // the prices come from the billing stand-in's own catalogue, which grants nothing
        FAZApp.get().setOnboardingShown(); // a returning user: the onboarding is behind

        MainActivity activity = (MainActivity) AppStart.launch(AppStart.startIntent());
        activity.findViewById(R.id.kiosk_faz).findViewById(R.id.issue_btn_buy).performClick();
        AppStart.runLooper(2);
        Fragment buy = activity.getSupportFragmentManager().findFragmentByTag("modal");
        assertTrue(buy instanceof BuyFragment);
        View page = buy.getView();
        assertOffer(page, R.id.leftPurchaseBtn, "pro Tag", "3,90 €");
        assertOffer(page, R.id.centerPurchaseBtn, "F.A.Z. pro Monat", "59,90 €");
        assertOffer(page, R.id.rightPurchaseBtn, "Paket pro Monat", "69,90 €");
        assertEquals(View.GONE, page.findViewById(R.id.singlePurchaseBtn).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.moreProductsLayout).getVisibility());
        page.findViewById(R.id.moreProductsBtn).performClick();
        View more = ((android.view.ViewGroup) page.findViewById(R.id.moreProductsBuyButtonsLayout)).getChildAt(0);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals("79,90 €", ((TextView) more.findViewById(R.id.infoTextView)).getText().toString());

        // a tap on the monthly price starts the store's purchase; the stand-in answers unpaid
        page.findViewById(R.id.centerPurchaseBtn).findViewById(R.id.packagePriceTextView).performClick();
        AppStart.runLooper(3);
        Issue faz = App.get().getState().getPdfPlaces().findGroupById(1).getLatestDoc();
        assertFalse(faz.hasAccess());
        assertTrue("buy page stays", buy.isVisible());
        assertTrue(page.findViewById(R.id.centerPurchaseBtn).findViewById(R.id.packagePriceTextView).isEnabled());

        page.findViewById(R.id.bottomLoginBtn).performClick();
        AppStart.runLooper(1);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("modal") instanceof LoginFragment);
    }

    private static void assertOffer(View page, int button, String title, String price) {
        View b = page.findViewById(button);
        assertEquals(View.VISIBLE, b.getVisibility());
        assertEquals(title, ((TextView) b.findViewById(R.id.groupNameTextView)).getText().toString());
        assertEquals(price, ((TextView) b.findViewById(R.id.packagePriceTextView)).getText().toString());
    }
}
