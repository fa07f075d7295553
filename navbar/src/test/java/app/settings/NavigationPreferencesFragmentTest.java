/*
 * Checks the navigation tab, page 1 of the main pager, after the bar's accessibility service is
 * switched on. Each of the three long-press rows must show a "No action" summary and an icon, and
 * the medium ad row must be visible and bound. A package name stored for the home long-press must
 * be turned back into that package's launch intent. Both tests reuse the static helpers of
 * SettingsFragmentTest, which start a fresh MainActivity, switch the pager page and scroll a row
 * into view before its views are read.
 */
package app.settings;

import static app.settings.SettingsFragmentTest.app;
import static app.settings.SettingsFragmentTest.main;
import static app.settings.SettingsFragmentTest.row;
import static app.settings.SettingsFragmentTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import nu.ixvolin.mylibrary.action_select.CustomListPreference;
import nu.taltatia.bar.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The navigation tab of MainActivity: the long-press rows and the medium ad row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NavigationPreferencesFragmentTest {

  @Test
  public void navigationTabShowsEachButtonsActionAndTheMediumPlaceholderAd() throws Exception {
    PreferenceFragmentCompat f = tab(main(), 1);
    assertTrue(f instanceof NavigationPreferencesFragment);
    // The views of each key are read only after row() has scrolled it into view, because the
    // RecyclerView binds only the rows it lays out.
    for (String key : new String[] {"pref_back_long", "pref_home_long", "pref_recent_long"}) {
      View row = row(f, key);
      assertEquals("No action", ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
      assertNotNull(((ImageView) row.findViewById(R.id.ap_action_icon)).getDrawable());
    }
    assertTrue(f.findPreference("pref_adview_medium").isVisible());
    View ad = row(f, "pref_adview_medium");
    assertEquals("Placeholder ad", ((TextView) ad.findViewById(R.id.native_ad_headline)).getText().toString());
    assertEquals("Open", ((TextView) ad.findViewById(R.id.native_ad_call_to_action)).getText().toString());
  }

  @Test
  public void appStoredByPackageNameIsRestoredAsItsLaunchIntent() throws Exception {
    String pkg = RuntimeEnvironment.getApplication().getPackageName();
    // Both keys are committed before main(), so they are already stored when the tab is built. The
    // package is the test app's own, which Robolectric's package manager can resolve to a launch
    // intent.
    app().edit().putInt("homeLongValue", 17).putString("homeLongValueap", pkg).commit();
    PreferenceFragmentCompat f = tab(main(), 1);
    CustomListPreference home = f.findPreference("pref_home_long");
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
    // The intents are compared as URI strings with flags 0, because Intent has no value equality
    // of its own.
    assertEquals(launch.toUri(0), home.getLaunchUri());
    assertTrue(home.getSummary().toString().startsWith("Launch application \""));
  }
}
