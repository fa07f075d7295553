/*
 * Drives the settings tab of MainActivity through its real views under Robolectric and checks what
 * each row writes to the "app" SharedPreferences and what it announces. The static helpers at the
 * top are also used by NavigationPreferencesFragmentTest. main() has to come first, since it
 * enables the accessibility service before it launches. tab() then picks a pager page, row()
 * scrolls a preference into view, and drag(), choose() and dialog() act on sliders and dialogs.
 * Each helper ends by idling the main looper, so that posted work, delays and dialog transactions
 * finish before the asserts. said() reads back the announcements, whose content descriptions carry
 * "key,value".
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.res.MainPagerAdapter;
import host.AppStart;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import nu.taltatia.bar.R;
import nu.taltatia.bar.activity.MainActivity;
import nu.taltatia.bar.activity.WelcomeActivity;
import nu.taltatia.bar.jammy.ColorPreference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The settings tab of MainActivity, reached as the app reaches it with the bar's service on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsFragmentTest {

  // ---- start and look-ups shared with NavigationPreferencesFragmentTest ----

  /** Turns the bar's accessibility service on, as the user does, and starts MainActivity. */
  public static MainActivity main() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    AccessibilityServiceInfo info = new AccessibilityServiceInfo();
    // The info must name the bar's service component. The enabled list then holds exactly that one
    // service, which is what the app looks for at start.
    ReflectionHelpers.callInstanceMethod(info, "setComponentName", ReflectionHelpers.ClassParameter.from(
        ComponentName.class, new ComponentName(app.getPackageName(), "nu.taltatia.floating.service.NavigationBarService")));
    AccessibilityManager am = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
    shadowOf(am).setEnabledAccessibilityServiceList(Collections.singletonList(info));
    // Without setEnabled(true) the manager reports accessibility as off, even with the service
    // listed.
    shadowOf(am).setEnabled(true);
    return (MainActivity) AppStart.launch(new Intent(app, MainActivity.class));
  }

  public static PreferenceFragmentCompat tab(MainActivity main, int position) {
    ViewPager pager = main.findViewById(R.id.main_viewpager);
    // setCurrentItem only asks for the page. Idling 300 ms lets the pager finish its page change
    // and fragment work before the adapter is asked for the fragment at that position.
    pager.setCurrentItem(position);
    idle(300);
    return (PreferenceFragmentCompat) ((MainPagerAdapter) pager.getAdapter()).getFragment(position);
  }

  public static void idle(long ms) {
    // On the paused main looper, idleFor moves the clock forward by ms and runs every task that
    // falls due in that span, delayed posts included.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  public static SharedPreferences app() {
    // This is the same "app" file the settings rows write to. Tests seed values here before main()
    // and read them back after a click.
    return RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
  }

  /** The announcements the app has sent to the bar service, as "key,value". */
  public static List<String> said() {
    AccessibilityManager am = (AccessibilityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.ACCESSIBILITY_SERVICE);
    List<String> out = new ArrayList<>();
    for (AccessibilityEvent e : shadowOf(am).getSentAccessibilityEvents()) {
      // Only announcement events that carry a description and come from the app's package are
      // counted. Every other sent event is skipped.
      if (e.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT && e.getContentDescription() != null
          && "nu.taltatia.bar".contentEquals(e.getPackageName())) {
        // Turning vibration on, for example, adds "isVibrate,true" to the list.
        out.add(e.getContentDescription().toString());
      }
    }
    return out;
  }

  /** Scrolls the page to the row of the key and returns its bound view. */
  public static View row(PreferenceFragmentCompat f, String key) {
    Preference p = f.findPreference(key);
    RecyclerView list = f.getListView();
    // The adapter of a preference list implements PreferencePositionCallback, which maps a
    // preference to its adapter position.
    int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(p);
    // Scrolling and then idling makes the RecyclerView lay out and bind the row.
    // findViewHolderForAdapterPosition returns null for an unbound position, so reading itemView
    // would otherwise fail.
    list.scrollToPosition(pos);
    idle(100);
    return list.findViewHolderForAdapterPosition(pos).itemView;
  }

  public static Intent nextStarted() {
    // Pops the next activity intent that Robolectric recorded, so each call consumes one. It
    // returns null when none is left.
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /** Drags a slider with the finger to the given fraction of its track. */
  public static void drag(SeekBar bar, float fraction) {
    float y = bar.getHeight() / 2f;
    // The touch starts on the far side of the target, so the MOVE always changes progress.
    // Fraction 1 starts at 10% of the track and fraction 0 starts at 90%. The track is the width
    // minus both paddings: a width of 500 with 20 on each side gives 460, so fraction 1 moves x
    // from 66 to 480.
    float from = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (fraction > 0.5f ? 0.1f : 0.9f);
    float to = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
    long t = SystemClock.uptimeMillis();
    // DOWN, MOVE and UP share one down time and are spaced 10 ms apart, so the bar sees one
    // continuous gesture. The UP is where a slider that stores on release does its write.
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to, y, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, y, 0));
    idle(50);
  }

  public static DialogFragment dialog(MainActivity main, String tag) {
    // Idling first lets a pending DialogFragment show transaction commit. findFragmentByTag
    // returns null until it has.
    idle(100);
    return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
  }

  /** Picks the list entry with the given text in the preference's list dialog (then OK, for a multi-select). */
  static void choose(MainActivity main, String... entries) {
    androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog)
        dialog(main, "androidx.preference.PreferenceFragment.DIALOG").getDialog();
    ListView list = d.getListView();
    for (String entry : entries) {
      // Entries are matched by their displayed text, and a name with no match is skipped without
      // failing. A click on a single-choice list closes the dialog at once.
      for (int i = 0; i < list.getAdapter().getCount(); i++) {
        if (entry.equals(list.getAdapter().getItem(i).toString())) list.performItemClick(list, i, i);
      }
    }
    // After its click a single-choice dialog has already closed. A multi-select stays open until
    // its OK button commits the checked set, and this check covers both kinds.
    if (d.isShowing() && d.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
      d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
    // The long idle lets the delayed announcement that a list choice posts go out before said() is
    // read.
    idle(500);
  }

  // ---- tests ----

  @Test
  public void settingsTabHoldsEveryRowAndBindsThePlaceholderAds() throws Exception {
    // Page 0 must be the settings fragment. findPreference also finds hidden rows, so the key loop
    // checks only that each row exists, not that it is shown.
    PreferenceFragmentCompat f = tab(main(), 0);
    assertTrue(f instanceof SettingsFragment);
    for (String key : new String[] {"pref_height", "pref_width", "pref_background", "pref_btn", "pref_vibrate",
        "pref_vibrate_int", "pref_can_hide_set", "pref_auto_hide_sec", "pref_reverse_btn", "pref_keyboard",
        "pref_rotate", "pref_sensitivity", "pref_show_noti", "pref_is_vertical", "pref_is_lock_move", "pref_reset",
        "pref_how_to_use", "pref_buy_pro", "pref_buy_pro_noti", "pref_adview", "pref_adview2",
        "pref_refund_server", "pref_group_help"}) {
      assertNotNull(key, f.findPreference(key));
    }
    // Unpaid: each ad row shows the stand-in's placeholder ad in its NativeAdView.
    for (String key : new String[] {"pref_adview", "pref_adview2"}) {
      assertTrue(key, f.findPreference(key).isVisible());
      // Only a bound row has its headline set, which is why the row is scrolled into view first.
      TextView headline = row(f, key).findViewById(R.id.native_ad_headline);
      assertEquals("Placeholder ad", headline.getText().toString());
    }
  }

  @Test
  public void switchRowsStoreTheirFlagAndAnnounceIt() throws Exception {
    PreferenceFragmentCompat f = tab(main(), 0);
    // Each pair is a preference key and the "app" key it writes. Every switch starts off, so one
    // click has to store true and announce "key,true".
    String[][] rows = {{"pref_vibrate", "isVibrate"}, {"pref_reverse_btn", "isReverseBtn"},
        {"pref_keyboard", "behindKeyboard"}, {"pref_is_lock_move", "isLockMove"}, {"pref_is_vertical", "isVertical"}};
    for (String[] r : rows) {
      row(f, r[0]).performClick();
      assertTrue(r[1], app().getBoolean(r[1], false));
      assertTrue(r[1], said().contains(r[1] + ",true"));
    }
    // Vertical swaps the size rows' titles; the keys stay put.
    assertEquals("Width", f.findPreference("pref_height").getTitle().toString());
    assertEquals("Height", f.findPreference("pref_width").getTitle().toString());
  }

  @Test
  public void listRowsStoreTheChoiceAndAnnounceItAfterTheDelay() throws Exception {
    MainActivity main = main();
    PreferenceFragmentCompat f = tab(main, 0);
    row(f, "pref_rotate").performClick();
    // Each choice maps to the stored int asserted below: Left gives landscapeValue 1, "10 seconds"
    // gives autoHideSec 10, and High gives sensitivityLevel 2.
    choose(main, "Left");
    row(f, "pref_auto_hide_sec").performClick();
    choose(main, "10 seconds");
    row(f, "pref_sensitivity").performClick();
    choose(main, "High");
    row(f, "pref_can_hide_set").performClick();
    // Two entries are ticked in one multi-select and then confirmed. This stores isLockBarP and
    // isLockBarF as true and isLockBarL as false, and announces all three as one
    // "isLockBarSet,true,false,true" string.
    choose(main, "Portrait orientation", "Fullscreen mode");
    assertEquals(1, app().getInt("landscapeValue", 0));
    assertEquals(10, app().getInt("autoHideSec", 0));
    assertEquals(2, app().getInt("sensitivityLevel", 0));
    assertTrue(app().getBoolean("isLockBarP", false));
    assertFalse(app().getBoolean("isLockBarL", true));
    assertTrue(app().getBoolean("isLockBarF", false));
    assertTrue(said().containsAll(List.of("landscapeValue,1", "autoHideSec,10", "sensitivityLevel,2",
        "isLockBarSet,true,false,true")));
    // The rows show the choice in their own summary views.
    assertEquals("10 seconds", ((TextView) row(f, "pref_auto_hide_sec").findViewById(R.id.summary)).getText().toString());
    // The summary lists the letters of the flags that are set, so portrait plus fullscreen reads
    // "P/F".
    assertEquals("P/F", ((TextView) row(f, "pref_can_hide_set").findViewById(R.id.summary)).getText().toString());
  }

  @Test
  public void oldAutoHideFlagBecomesFiveSeconds() throws Exception {
    // The legacy flag is committed before the tab is built. The fragment converts it to an
    // autoHideSec of 5 and shows "5" as the list row's value.
    app().edit().putBoolean("isAutoHide", true).commit();
    PreferenceFragmentCompat f = tab(main(), 0);
    assertEquals(5, app().getInt("autoHideSec", 0));
    assertEquals("5", ((androidx.preference.ListPreference) f.findPreference("pref_auto_hide_sec")).getValue());
  }

  @Test
  public void colourPickerPreviewsLiveStoresOnOkAndRestoresOnCancel() throws Exception {
    MainActivity main = main();
    PreferenceFragmentCompat f = tab(main, 0);
    row(f, "pref_background").performClick();
    AlertDialog d = (AlertDialog) dialog(main, "jammy_color_pref_background").getDialog();
    // Dragging red to the end gives red 255 while alpha stays at 85. The colour is already written
    // to colorBg during the drag, before any button is pressed.
    drag(d.findViewById(R.id.jammy_red_seekbar), 1f);
    int live = app().getInt("colorBg", 0);
    assertEquals(255, Color.red(live));
    assertEquals(85, Color.alpha(live));
    // The live change is announced through the picker's alpha slider.
    assertTrue(said().contains("colorBg," + live));
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(200);
    // After OK, the preference's own colour and the stored value must both equal the colour seen
    // during the drag.
    assertEquals(live, ((ColorPreference) f.findPreference("pref_background")).getColor());
    assertEquals(live, app().getInt("colorBg", 0));

    row(f, "pref_btn").performClick();
    d = (AlertDialog) dialog(main, "jammy_color_pref_btn").getDialog();
    // Green is dragged to 0 and stored live. Cancel then writes back and announces the colour the
    // dialog opened with, white for the button colour here.
    drag(d.findViewById(R.id.jammy_green_seekbar), 0f);
    assertEquals(0, Color.green(app().getInt("colorBtn", -1)));
    d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle(200);
    assertEquals(Color.WHITE, app().getInt("colorBtn", 0));
    assertTrue(said().contains("colorBtn," + Color.WHITE));
  }

  @Test
  public void colourPickerRestoresTheStartColourWhenBackedOut() throws Exception {
    MainActivity main = main();
    row(tab(main, 0), "pref_background").performClick();
    AlertDialog d = (AlertDialog) dialog(main, "jammy_color_pref_background").getDialog();
    drag(d.findViewById(R.id.jammy_red_seekbar), 1f);
    assertEquals(255, Color.red(app().getInt("colorBg", 0)));
    // Backing out acts like cancel: colorBg returns to argb(85, 0, 0, 0), the value it held before
    // the drag.
    d.onBackPressed();
    idle(200);
    assertEquals(Color.argb(85, 0, 0, 0), app().getInt("colorBg", 0));
  }

  @Test
  public void slidersAnnounceWhileMovingAndStoreOnRelease() throws Exception {
    PreferenceFragmentCompat f = tab(main(), 0);
    drag(row(f, "pref_height").findViewById(R.id.seekBar), 0f);
    drag(row(f, "pref_width").findViewById(R.id.seekBar), 1f);
    drag(row(f, "pref_vibrate_int").findViewById(R.id.vibrateSeekBar), 1f);
    // The drags to fraction 0 and 1 hit the ends of each bar. Height bottoms out at 10, width tops
    // out at 200, and vibration tops out at 7, whose label reads "200%".
    assertEquals(10, app().getInt("sbHeight", 0));
    assertEquals(200, app().getInt("sbWidth", 0));
    assertEquals(7, app().getInt("vibrateInt", 0));
    assertTrue(said().containsAll(List.of("sbHeight,10", "sbWidth,200", "vibrateInt,7")));
    assertEquals("200%", ((TextView) row(f, "pref_vibrate_int").findViewById(R.id.valueLabel)).getText().toString());
    // The Y position row stays hidden without the "test"/hasSoftKey flag.
    assertFalse(f.findPreference("pref_y_position").isVisible());
  }

  @Test
  public void vibrationRowsAreHiddenWithoutAVibrator() throws Exception {
    // Set before main(), because the vibration rows are hidden when the fragment is built.
    shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
    PreferenceFragmentCompat f = tab(main(), 0);
    assertFalse(f.findPreference("pref_vibrate").isVisible());
    assertFalse(f.findPreference("pref_vibrate_int").isVisible());
  }

  @Test
  public void softKeyFlagShowsYPositionAndTheVersionTitle() throws Exception {
    // The flag lives in the separate "test" file and is committed before the activity starts.
    RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
        .edit().putBoolean("hasSoftKey", true).commit();
    PreferenceFragmentCompat f = tab(main(), 0);
    SeekBar y = row(f, "pref_y_position").findViewById(R.id.seekBar);
    // setProgress from code is enough for this bar. The value is stored and announced with no
    // release and no idle in between.
    y.setProgress(80);
    assertEquals(80, app().getInt("sbYPos", 0));
    assertTrue(said().contains("sbYPos,80"));
    assertEquals("Version 2.2.13", f.findPreference("pref_how_to_use").getTitle().toString());
    row(f, "pref_how_to_use").performClick();
    // With the flag set, the how-to row shows a version title and starts no activity, unlike in
    // howToUseOpensTheWelcomeScreen.
    assertNull(nextStarted());
  }

  @Test
  public void resetWritesTheDefaultsAndTheRestartedScreenAnnouncesIt() throws Exception {
    // Non-default values are seeded so that the reset of each one can be seen: a colour, an
    // orientation flag and a long-press action.
    app().edit().putInt("colorBg", Color.RED).putBoolean("isVertical", true).putInt("backLongValue", 3).commit();
    MainActivity main = main();
    row(tab(main, 0), "pref_reset").performClick();
    // ShadowAlertDialog tracks the platform AlertDialog that the reset row opens; the positive
    // button confirms the reset.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(100);
    assertEquals(Color.argb(85, 0, 0, 0), app().getInt("colorBg", 0));
    assertFalse(app().getBoolean("isVertical", true));
    assertEquals(1, app().getInt("backLongValue", 0));
    // The reset finishes this activity and starts a new one whose intent carries isReset.
    // Launching that intent makes the new screen announce "isReset" and clear the stored isReset
    // flag.
    assertTrue(main.isFinishing());
    Intent restart = nextStarted();
    assertTrue(restart.getBooleanExtra("isReset", false));
    AppStart.launch(restart);
    assertTrue(said().contains("isReset"));
    assertFalse(app().getBoolean("isReset", true));
  }

  @Test
  public void howToUseOpensTheWelcomeScreen() throws Exception {
    row(tab(main(), 0), "pref_how_to_use").performClick();
    Intent next = nextStarted();
    assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(next.getBooleanExtra("showHowto", false));
  }

  @Test
  public void uninstallRowShowsOnceFlaggedAndAsksToDeleteTheApp() throws Exception {
    // From API 28 the device admin does not keep the row: it is hidden until "app2"/show_uninstall is set.
    assertNull(tab(main(), 0).findPreference("pref_uninstall"));
    // The flag goes in the separate "app2" file. The tab is then taken from a fresh main(),
    // because the row is added only when the fragment is built.
    RuntimeEnvironment.getApplication().getSharedPreferences("app2", Context.MODE_PRIVATE)
        .edit().putBoolean("show_uninstall", true).commit();
    PreferenceFragmentCompat f = tab(main(), 0);
    row(f, "pref_uninstall").performClick();
    Intent delete = nextStarted();
    assertEquals(Intent.ACTION_DELETE, delete.getAction());
    // ACTION_DELETE with a package: URI is the platform request to uninstall that package.
    assertEquals("package:nu.taltatia.bar", delete.getDataString());
  }

  @Test
  public void proRowsOpenTheProDialogForAFreeUser() throws Exception {
    MainActivity main = main();
    PreferenceFragmentCompat f = tab(main, 0);
    // For a free user the switch click is refused. The pro dialog opens under the tag "dialog",
    // the switch stays off and isShowNoti is never written.
    row(f, "pref_show_noti").performClick();
    DialogFragment pro = dialog(main, "dialog");
    assertNotNull(pro);
    assertFalse(((androidx.preference.SwitchPreferenceCompat) f.findPreference("pref_show_noti")).isChecked());
    assertFalse(app().contains("isShowNoti"));
    pro.dismiss();
    row(f, "pref_buy_pro").performClick();
    assertNotNull(dialog(main, "dialog"));
    dialog(main, "dialog").dismiss();
    // The banner row has its own up and down buttons; up opens the same pro dialog as the buy row.
    row(f, "pref_buy_pro_noti").findViewById(R.id.upButton).performClick();
    assertNotNull(dialog(main, "dialog"));
    dialog(main, "dialog").dismiss();
    // Dismissing the banner hides it and keeps it hidden on the next visit.
    row(f, "pref_buy_pro_noti").findViewById(R.id.downButton).performClick();
    assertFalse(f.findPreference("pref_buy_pro_noti").isVisible());
    assertFalse(tab(main(), 0).findPreference("pref_buy_pro_noti").isVisible());
  }
}
