/*
 * Drives one launched MainActivity through a series of deeplinks, each delivered with onNewIntent
 * and followed by a few looper turns, and checks the screen, tab, modal, started activity or
 * server request each one leads to. Links are resolved by the package manager as a browser's would
 * be, so the manifest's intent filters are exercised too. It then follows a deeplink from a page
 * in the in-app web view and finally taps a kiosk advert. The steps share the activity's state, so
 * their order matters.
 */
package com.obnomex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.BillingClient;

import com.obnomex.app.settings.SettingsGutscheinFragment;
import com.obnomex.app.settings.SettingsNavigationFragment;

import host.AppStart;
import host.WithContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contentserver.ContentServer;

/** Deeplinks (obnomex://...) reach their targets from outside the app, from a kiosk advert and from a web view's link. */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkTest extends WithContentServer {

    /** A link opened outside the app, as the system resolves it. */
    private static Intent link(String uri) {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving with CATEGORY_BROWSABLE checks that some activity takes the link from a
        // browser; the intent is then addressed to that activity explicitly.
        ResolveInfo r = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull("no activity takes " + uri, r);
        return view.setClassName(r.activityInfo.packageName, r.activityInfo.name);
    }

    static void open(MainActivity activity, String uri) throws Exception {
        // onNewIntent is called as for an already running activity, and the two looper turns let
        // the work posted by the link handling finish before the asserts.
        activity.onNewIntent(link(uri));
        AppStart.runLooper(2);
    }

    private static Fragment modal(MainActivity activity) {
        // Modals are added under the tag "modal"; this gives null when none is shown.
        return activity.getSupportFragmentManager().findFragmentByTag("modal");
    }

    @Test
    public void linksReachTheirTargetsFromOutsideAnAdvertAndAWebView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = (MainActivity) AppStart.launchReturningUser();
        // The kiosk must be shown before the first link, so every link starts from a running app.
        assertTrue(AppStart.waitFor(20, () -> activity.getCurrentFragment() instanceof KioskFragment));

        open(activity, "obnomex://bookmarks");
        assertTrue(activity.getCurrentFragment() instanceof BookmarksNavigationFragment);
        open(activity, "obnomex://authors");
        // The authors link is checked by the page that the first ViewPager2 in the current screen
        // shows, index 2.
        assertEquals(2, find(activity.getCurrentFragment().getView(), ViewPager2.class).getCurrentItem());

        open(activity, "obnomex://meineausgaben/fas");
        assertTrue(activity.getCurrentFragment() instanceof LibraryNavigationFragment);
        open(activity, "obnomex://topics");
        assertTrue(activity.getCurrentFragment() instanceof ThemeSucheNavigationFragment);
        open(activity, "obnomex://code");
        assertTrue(activity.getCurrentFragment().getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SettingsGutscheinFragment));
        open(activity, "obnomex://profile");
        assertTrue(activity.getCurrentFragment() instanceof SettingsNavigationFragment);
        open(activity, "obnomex://notification/settings");
        // This link leaves the app, and Robolectric's shadow records the started system settings
        // activity.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // a new user owns nothing: an issue link and the latest issue's link show the paywall of that issue
        open(activity, "obnomex://open/issue/2002");
        // The paywall modal carries the linked issue as its documentId argument.
        assertEquals(2002, modal(activity).getArguments().getInt("documentId"));
        ((BuyFragment) modal(activity)).dismiss();
        // Dismissing and turning the looper removes the modal before the next link, so modal()
        // then finds the new one.
        AppStart.runLooper(1);
        open(activity, "obnomex://latestfaz");
        // The latest-issue link resolves here to document 1003.
        assertEquals(1003, modal(activity).getArguments().getInt("documentId"));
        ((BuyFragment) modal(activity)).dismiss();
        AppStart.runLooper(1);
        // the login page; a product's link starts its purchase at the store (which answers unpaid)
        open(activity, "obnomex://login");
        ((LoginFragment) modal(activity)).dismiss();
        open(activity, "obnomex://payment/faz.abo.30");
        // The stubbed BillingClient records launched flows, and the product id shows the purchase
        // was started.
        assertTrue(AppStart.waitFor(5, () -> BillingClient.launchedFlows().contains("faz.abo.30")));
        // the newest e-paper F.A.Z.'s download starts from the kiosk (a new user's is refused: DownloadLinkTest)
        open(activity, "obnomex://download/faz/latest/epaper");
        assertTrue(activity.getCurrentFragment() instanceof KioskFragment);
        // The download shows up only as a request for the issue's file at the content server.
        assertTrue(AppStart.waitFor(10, () -> ContentServer.requests().stream().anyMatch(r -> r.contains("/files/1003/1003"))));

        // a web view link: the in-app web view shows the page, and a deeplink in it is the app's
        String page = ContentServer.baseUrl() + "/static/company/7/files/impressum.html";
        // The page URL follows the webview/ prefix as it is, scheme included.
        open(activity, "obnomex://webview/" + page);
        WebViewDialogFragment web = (WebViewDialogFragment) modal(activity);
        WebView webView = find(web.getView(), WebView.class);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        // shouldOverrideUrlLoading returning true means the web view does not load the deeplink
        // itself; the app handles it, closes the web view modal and shows the search screen.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "obnomex://search"));
        AppStart.runLooper(2);
        assertTrue(activity.getCurrentFragment() instanceof ThemeSucheNavigationFragment);
        assertNull(modal(activity));

        // an advert of the kiosk whose link is a deeplink
        activity.findViewById(R.id.navKiosk).performClick();
        // Tapping the kiosk tab returns to the kiosk before its adverts are used.
        assertTrue(AppStart.waitFor(10, () -> activity.getCurrentFragment() instanceof KioskFragment));
        RecyclerView adverts = activity.findViewById(R.id.kiosk_adverts);
        // The test server's kiosk has two adverts; the image of the second one leads to the search
        // screen.
        assertTrue(AppStart.waitFor(10, () -> adverts.getChildCount() == 2));
        adverts.getChildAt(1).findViewById(R.id.ivImage).performClick();
        AppStart.runLooper(2);
        assertTrue(activity.getCurrentFragment() instanceof ThemeSucheNavigationFragment);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search of the view tree for the first view of the type, the root included;
        // it returns null when there is none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T w = find(g.getChildAt(i), type);
                if (w != null) return w;
            }
        }
        return null;
    }
}
