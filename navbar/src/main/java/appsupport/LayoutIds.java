package appsupport;

import nu.taltatia.bar.R;

/** Layout ids used through this holder by the action picker and the splash screens. */
public abstract class LayoutIds {
  public static final int actionItem = R.layout.ap_action_item;
  public static final int actionPreference = R.layout.ap_action_preference;
  public static final int actionSelectDialog = R.layout.ap_action_select_dialog;
  public static final int categoryItem = R.layout.ap_category_item;
  public static final int categoryPopup = R.layout.ap_category_popup;
  public static final int splashScreen = R.layout.ap_splash_screen;
}
