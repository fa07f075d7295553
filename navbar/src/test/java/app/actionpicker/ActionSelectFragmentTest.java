/*
 * Drives the action picker dialog with Robolectric, using the shared helpers of
 * SettingsFragmentTest to start MainActivity, reach its second tab and read back results. Each
 * test clicks a long-press row to open the picker, may switch category through the header popup,
 * then taps an action row by its code. Outcomes are read from the stored preference ints, the row
 * summary, the log returned by said(), and the toasts, dialogs and started intents of the pro gate
 * and permission prompts. The helpers are meant to run as open, then category, then pick, because
 * pick scans whichever category list is shown at that moment.
 */
package app.actionpicker;

import static app.settings.SettingsFragmentTest.app;
import static app.settings.SettingsFragmentTest.dialog;
import static app.settings.SettingsFragmentTest.idle;
import static app.settings.SettingsFragmentTest.main;
import static app.settings.SettingsFragmentTest.row;
import static app.settings.SettingsFragmentTest.said;
import static app.settings.SettingsFragmentTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import nu.ixvolin.mylibrary.action_select.CustomListPreference;
import nu.taltatia.bar.R;
import nu.taltatia.bar.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The action picker opened from the long-press rows of MainActivity's navigation tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ActionSelectFragmentTest {

  /**
   * Tag under which the picker dialog fragment is looked up; once a pick closes the picker,
   * dialog(main, TAG) gives null, which the storing test asserts.
   */
  private static final String TAG = "android.support.v7.preference.PreferenceFragment.DIALOG";

  /**
   * Tab index 1 is the tab holding the long-press rows; the cast turns a missing dialog into null
   * rather than an exception.
   */
  private static ActionSelectFragment open(MainActivity main, String key) {
    PreferenceFragmentCompat nav = tab(main, 1);
    row(nav, key).performClick();
    return (ActionSelectFragment) dialog(main, TAG);
  }

  /** Opens the category popup from the header and picks category c. */
  private static void category(ActionSelectFragment f, int c) {
    // Category c counts from 0 = "Actions", while popup row 0 is the "Categories" title, hence c +
    // 1; category(f, 1) clicks row 2, "System", and category(f, 3) clicks row 4, "Application".
    f.getDialog().findViewById(R.id.ap_category_header).performClick();
    ListView popup = (ListView) f.popupWindow.getContentView();
    popup.performItemClick(popup.getAdapter().getView(c + 1, null, popup), c + 1, c + 1);
    // The pause lets the category switch settle before pick scans actionListView.
    idle(50);
  }

  /** Taps the row of the action code in the action list. */
  private static void pick(ActionSelectFragment f, int code) {
    // Rows are matched by their action code rather than by position, since positions differ per
    // category; the Integer item is unboxed for the comparison.
    ListView list = f.actionListView;
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (code == (Integer) list.getAdapter().getItem(i)) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Longer pause than category, since a pick may close the picker, write the preference and
        // raise a toast, dialog or prompt.
        idle(500);
        return;
      }
    }
    // Reached when the code is not in the category shown, e.g. 34 before category(f, 1).
    throw new AssertionError("no action " + code);
  }

  private static List<Integer> codes(ListView list) {
    List<Integer> out = new ArrayList<>();
    // Adapter items in display order, so the list assertions also check ordering.
    for (int i = 0; i < list.getAdapter().getCount(); i++) out.add((Integer) list.getAdapter().getItem(i));
    return out;
  }

  private static String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  @Test
  public void pickerShowsTheActionsCategoryAndItsPopupSwitchesCategory() throws Exception {
    ActionSelectFragment f = open(main(), "pref_back_long");
    View header = f.getDialog().findViewById(R.id.ap_category_header);
    assertEquals("Actions", text(header, R.id.ap_category_label));
    assertNotNull(((ImageView) header.findViewById(R.id.ap_category_icon)).getDrawable());
    ListView list = f.actionListView;
    // The Actions category lists fourteen codes; row 0 holds code 1 and row 2 holds -2.
    assertEquals(List.of(1, -3, -2, -1, 6, 2, 5, 15, 4, 9, 3, 10, 13, 14), codes(list));
    // Row 0 is expected labelled "No action", bold and activated, marking it as the current choice
    // of the row.
    View none = list.getAdapter().getView(0, null, list);
    assertEquals("No action", text(none, R.id.ap_action_label));
    assertEquals(Typeface.BOLD, ((TextView) none.findViewById(R.id.ap_action_label)).getTypeface().getStyle());
    assertTrue(none.isActivated());
    assertEquals("Home", text(list.getAdapter().getView(2, null, list), R.id.ap_action_label));
    assertNotNull(((ImageView) none.findViewById(R.id.ap_action_icon)).getDrawable());

    header.performClick();
    ListView popup = (ListView) f.popupWindow.getContentView();
    assertTrue(f.popupWindow.isShowing());
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < popup.getAdapter().getCount(); i++) titles.add(text(popup.getAdapter().getView(i, null, popup), R.id.ap_category_label));
    assertEquals(List.of("Categories", "Actions", "System", "Media", "Application"), titles);
    // Popup row 3 is "Media"; the click must both close the popup and swap the header and the
    // action list.
    popup.performItemClick(popup.getAdapter().getView(3, null, popup), 3, 3);
    assertFalse(f.popupWindow.isShowing());
    assertEquals("Media", text(header, R.id.ap_category_label));
    assertEquals(List.of(7, 19, 20, 21, 22, 23), codes(f.actionListView));
  }

  @Test
  public void pickedActionIsStoredShownAndAnnouncedToTheBar() throws Exception {
    MainActivity main = main();
    ActionSelectFragment f = open(main, "pref_back_long");
    // Code -2 is the row labelled "Home" above, so the summary check below reads "Home".
    pick(f, -2);
    assertNull(dialog(main, TAG));
    assertEquals(-2, app().getInt("backLongValue", 0));
    assertEquals("Home", tab(main, 1).findPreference("pref_back_long").getSummary().toString());
    // The bar is told through an entry made of the preference key, the code and a null third
    // field.
    assertTrue(said().contains("backLongValue,-2,null"));
  }

  @Test
  public void freeUserGetsTheProDialogForProOnlyActions() throws Exception {
    MainActivity main = main();
    // Code 5 sits in the Actions list; the other three are found only after switching to category
    // 3, "Application".
    for (int code : new int[] {5, 17, 24, 18}) {
      // A fresh picker is opened per code because each pick here ends with the pro dialog instead
      // of a stored value.
      ActionSelectFragment f = open(main, "pref_recent_long");
      if (code != 5) category(f, 3);
      pick(f, code);
      assertEquals("This action is not supported in the free version.", ShadowToast.getTextOfLatestToast());
      assertNotNull(dialog(main, "dialog"));
      dialog(main, "dialog").dismiss();
      idle(100);
    }
    // None of the four refused picks may have written recentLongValue, so the row still reads "No
    // action".
    assertFalse(app().contains("recentLongValue"));
    assertEquals("No action", tab(main, 1).findPreference("pref_recent_long").getSummary().toString());
  }

  @Test
  public void lockScreenNeedsNoDeviceAdminFromApi28() throws Exception {
    MainActivity main = main();
    pick(open(main, "pref_back_long"), 2);
    assertEquals(2, app().getInt("backLongValue", 0));
    Intent next = shadowOf(main).getNextStartedActivity();
    // Passes when nothing was started or the started intent is something other than a device-admin
    // request.
    assertTrue(next == null || !android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(next.getAction()));
  }

  @Test
  public void permissionPromptsAskForTheGrantAndStoreTheAction() throws Exception {
    MainActivity main = main();
    AppOpsManager ops = (AppOpsManager) main.getSystemService(Context.APP_OPS_SERVICE);
    // Setting the app op to MODE_ERRORED leaves the app without "modify system settings", so the
    // picker must prompt.
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ERRORED);
    ActionSelectFragment f = open(main, "pref_back_long");
    category(f, 1);
    pick(f, 34); // brightness 0%: write-settings prompt
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Please allow this app to modify system settings.", shadowOf(prompt).getMessage().toString());
    // The positive button must open the manage-write-settings page scoped to this package by a
    // package: URI.
    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(100);
    Intent settings = shadowOf(main).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    assertEquals("package:nu.taltatia.bar", settings.getDataString());
    // The action is stored even though the permission is still missing.
    assertEquals(34, app().getInt("backLongValue", 0));

    // Each prompt case uses a different row so the three stored values land under separate keys.
    f = open(main, "pref_home_long");
    category(f, 1);
    pick(f, 32); // do not disturb: notification-policy prompt
    assertEquals("Please allow this app to access Do Not Disturb.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertEquals(32, app().getInt("homeLongValue", 0));

    f = open(main, "pref_recent_long");
    category(f, 1);
    pick(f, 28); // Bluetooth: runtime permission
    // Bluetooth goes through a runtime permission request, not an alert dialog like the two cases
    // above.
    assertTrue(List.of(shadowOf(main).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
    assertEquals(28, app().getInt("recentLongValue", 0));
  }

  @Test
  public void accessibilityActionIsStoredWithoutAPromptWhileTheServiceIsOff() throws Exception {
    MainActivity main = main();
    AccessibilityManager am = (AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
    // An empty enabled-services list makes the accessibility service count as off.
    shadowOf(am).setEnabledAccessibilityServiceList(Collections.emptyList());
    pick(open(main, "pref_back_long"), 3); // power menu
    // The picker asks with request code -1, for which PermissionHelper shows nothing.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(3, app().getInt("backLongValue", 0));
  }
}
