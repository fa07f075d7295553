package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import nu.ixvolin.nativeads.preference.NativeMediumPreference;
import nu.ixvolin.nativeads.preference.NativeSmallPreference;
import nu.taltatia.bar.R;
import nu.taltatia.bar.jammy.ColorPickerDialog;
import nu.taltatia.bar.jammy.ColorPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings and navigation pages: their keys, the ad rows and a stored change. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

  /** Plain host for one preference page, themed like the app. */
  public static class Host extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      setTheme(R.style.AppTheme);
      super.onCreate(savedInstanceState);
    }
  }

  private static <T extends Fragment> T show(T fragment) {
    Host host = Robolectric.buildActivity(Host.class).setup().get();
    host.getSupportFragmentManager().beginTransaction()
        .add(android.R.id.content, fragment).commitNow();
    shadowOf(Looper.getMainLooper()).idle();
    return fragment;
  }

  @Test
  public void settingsPageHoldsItsKeysAndShowsThePlaceholderAds() {
    SettingsFragment f = show(new SettingsFragment());
    String[] keys = {"pref_height", "pref_width", "pref_background", "pref_btn", "pref_vibrate",
        "pref_vibrate_int", "pref_can_hide_set", "pref_auto_hide_sec", "pref_reverse_btn",
        "pref_keyboard", "pref_rotate", "pref_sensitivity", "pref_show_noti", "pref_is_vertical",
        "pref_is_lock_move", "pref_reset", "pref_how_to_use", "pref_buy_pro", "pref_buy_pro_noti",
        "pref_adview", "pref_adview2", "pref_refund_server", "pref_group_help"};
    for (String key : keys) {
      assertNotNull(key, f.findPreference(key));
    }
    // Unpaid: the stand-in loads its placeholder ad, which shows the row.
    NativeSmallPreference ad = f.findPreference("pref_adview");
    assertTrue(ad.isVisible());
  }

  @Test
  public void verticalSwitchStoresTheFlagAndSwapsTheSizeLabels() {
    SettingsFragment f = show(new SettingsFragment());
    assertTrue(f.findPreference("pref_is_vertical").callChangeListener(true));
    Context ctx = f.requireContext();
    assertTrue(ctx.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("isVertical", false));
    assertEquals("Width", f.findPreference("pref_height").getTitle().toString());
  }

  @Test
  public void colourRowOpensThePickerWithItsAlphaSlider() {
    SettingsFragment f = show(new SettingsFragment());
    ColorPreference bg = f.findPreference("pref_background");
    bg.performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ColorPickerDialog dialog = (ColorPickerDialog) f.requireActivity().getSupportFragmentManager()
        .findFragmentByTag("jammy_color_pref_background");
    assertNotNull(dialog);
    assertNotNull(dialog.getDialog().findViewById(R.id.alpha_seekbar));
  }

  @Test
  public void navigationPageShowsTheMediumPlaceholderAd() {
    PreferenceFragmentCompat f = show(new NavigationPreferencesFragment());
    assertNotNull(f.findPreference("pref_back_long"));
    NativeMediumPreference ad = f.findPreference("pref_adview_medium");
    assertTrue(ad.isVisible());
  }
}
