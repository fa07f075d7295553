/*
 * Gathers string resource ids as static int fields so other code can reach them through one class:
 * a raw numeric id, one label id per action code (encoded in the field name), and ids for messages
 * and titles that belong to no single action code.
 */
package appsupport;

import nu.taltatia.bar.R;

/**
 * Abstract, with only static fields and no methods, so it is read through its fields and never
 * instantiated directly.
 */
public abstract class StringIds {
  /**
   * Compile-time constant, inlined into callers; changing it requires recompiling them.
   */
  public static final int resourceId = 2131820859;

  // Action labels by action code (see app.actionpicker.ActionCatalog).
  public static final int actionLabelMinus3 = R.string.ap_action_back;
  /**
   * The field names carry the action codes: -3, -2 and -1 come first, and then the positive codes
   * begin at 1. No field exists for code 0.
   */
  public static final int actionLabelMinus2 = R.string.ap_action_home;
  public static final int actionLabelMinus1 = R.string.ap_action_recents;
  public static final int actionLabel1 = R.string.ap_action_none;
  public static final int actionLabel2 = R.string.ap_action_lock_screen;
  public static final int actionLabel3 = R.string.ap_action_power_dialog;
  public static final int actionLabel4 = R.string.ap_action_split_screen;
  public static final int actionLabel5 = R.string.ap_action_screenshot;
  public static final int actionLabel6 = R.string.ap_action_camera;
  public static final int actionLabel7 = R.string.ap_action_volume_panel;
  public static final int actionLabel8 = R.string.ap_action_wifi;
  public static final int actionLabel9 = R.string.ap_action_voice_command;
  public static final int actionLabel10 = R.string.ap_action_web_search;
  public static final int actionLabel11 = R.string.ap_action_notifications;
  public static final int actionLabel12 = R.string.ap_action_quick_settings;
  public static final int actionLabel13 = R.string.ap_action_dialer;
  public static final int actionLabel14 = R.string.ap_action_browser;
  public static final int actionLabel15 = R.string.ap_action_settings;
  public static final int actionLabel16 = R.string.ap_action_open_this_app;
  public static final int actionLabel17 = R.string.ap_action_open_app;
  public static final int actionLabel18 = R.string.ap_action_hide_bar;
  public static final int actionLabel19 = R.string.ap_action_volume_up;
  public static final int actionLabel20 = R.string.ap_action_volume_down;
  public static final int actionLabel21 = R.string.ap_action_media_next;
  public static final int actionLabel22 = R.string.ap_action_media_previous;
  public static final int actionLabel23 = R.string.ap_action_media_play_pause;
  public static final int actionLabel24 = R.string.ap_action_open_shortcut;
  public static final int actionLabel25 = R.string.ap_action_auto_rotation;
  public static final int actionLabel26 = R.string.ap_action_rotate_left;
  public static final int actionLabel27 = R.string.ap_action_rotate_right;
  public static final int actionLabel28 = R.string.ap_action_bluetooth;
  public static final int actionLabel29 = R.string.ap_action_auto_brightness;
  public static final int actionLabel30 = R.string.ap_action_brightness_up;
  public static final int actionLabel31 = R.string.ap_action_brightness_down;
  public static final int actionLabel32 = R.string.ap_action_dnd;
  public static final int actionLabel33 = R.string.ap_action_screen_off;
  public static final int actionLabel34 = R.string.ap_action_brightness_0;
  public static final int actionLabel35 = R.string.ap_action_brightness_25;
  public static final int actionLabel36 = R.string.ap_action_brightness_50;
  public static final int actionLabel37 = R.string.ap_action_brightness_75;
  public static final int actionLabel38 = R.string.ap_action_brightness_100;
  public static final int actionLabel39 = R.string.ap_action_brightness_up_more;
  public static final int actionLabel40 = R.string.ap_action_brightness_down_more;
  /**
   * The positive codes run without gaps from 1 to 40, then skip to 42. No field is named for code
   * 41.
   */
  public static final int actionLabel42 = R.string.ap_action_screen_on;

  /**
   * The ids from here on are not tied to a numeric action code, so they have no code suffix in
   * their names.
   */
  public static final int actionBlocked = R.string.ap_action_blocked;
  public static final int unsupportedAction = R.string.ap_unsupported_action;
  public static final int categoryTitle = R.string.ap_category_title;
  /**
   * Wifi and Bluetooth each have one id per resulting state, enabled or disabled.
   */
  public static final int wifiEnabled = R.string.ap_wifi_enabled;
  public static final int wifiDisabled = R.string.ap_wifi_disabled;
  public static final int bluetoothEnabled = R.string.ap_bluetooth_enabled;
  public static final int bluetoothDisabled = R.string.ap_bluetooth_disabled;
  /**
   * The screenshot title and text are separate ids.
   */
  public static final int screenshotSavedTitle = R.string.ap_screenshot_saved_title;
  public static final int screenshotSavedText = R.string.ap_screenshot_saved_text;
}
