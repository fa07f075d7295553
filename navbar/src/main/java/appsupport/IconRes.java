/*
 * Gives each action code of the picker a drawable id, and each category its icon, with all actions
 * of one group sharing the drawable of that group. The constants only alias R ids, so changing one
 * line changes the icon of that single action while its neighbours keep theirs. The group comments
 * name the group each constant belongs to.
 */
package appsupport;

import nu.taltatia.bar.R;

/** Drawable ids of the action picker: action icons (one placeholder per category) and the popup background. */
public abstract class IconRes {
  // Actions
  public static final int actionIcon1 = R.drawable.ap_icon_actions;
  /**
   * Every constant in this group up to actionIcon14 resolves to ap_icon_actions, the same drawable
   * as categoryIconActions, so a row of this group looks like its category header.
   */
  public static final int actionIconMinus3 = R.drawable.ap_icon_actions;
  public static final int actionIconMinus2 = R.drawable.ap_icon_actions;
  public static final int actionIconMinus1 = R.drawable.ap_icon_actions;
  public static final int actionIcon6 = R.drawable.ap_icon_actions;
  public static final int actionIcon2 = R.drawable.ap_icon_actions;
  public static final int actionIcon5 = R.drawable.ap_icon_actions;
  public static final int actionIcon15 = R.drawable.ap_icon_actions;
  public static final int actionIcon4 = R.drawable.ap_icon_actions;
  public static final int actionIcon9 = R.drawable.ap_icon_actions;
  public static final int actionIcon3 = R.drawable.ap_icon_actions;
  public static final int actionIcon10 = R.drawable.ap_icon_actions;
  public static final int actionIcon13 = R.drawable.ap_icon_actions;
  public static final int actionIcon14 = R.drawable.ap_icon_actions;
  // System
  public static final int actionIcon8 = R.drawable.ap_icon_system;
  /**
   * From actionIcon8 down to actionIcon12, all use ap_icon_system, matching categoryIconSystem.
   */
  public static final int actionIcon28 = R.drawable.ap_icon_system;
  public static final int actionIcon32 = R.drawable.ap_icon_system;
  public static final int actionIcon33 = R.drawable.ap_icon_system;
  public static final int actionIcon25 = R.drawable.ap_icon_system;
  public static final int actionIcon26 = R.drawable.ap_icon_system;
  public static final int actionIcon27 = R.drawable.ap_icon_system;
  public static final int actionIcon29 = R.drawable.ap_icon_system;
  public static final int actionIcon30 = R.drawable.ap_icon_system;
  public static final int actionIcon31 = R.drawable.ap_icon_system;
  public static final int actionIcon36 = R.drawable.ap_icon_system;
  public static final int actionIcon11 = R.drawable.ap_icon_system;
  public static final int actionIcon12 = R.drawable.ap_icon_system;
  // Media
  public static final int actionIcon7 = R.drawable.ap_icon_media;
  /**
   * The media group, actionIcon7 through actionIcon23, shares ap_icon_media with
   * categoryIconMedia.
   */
  public static final int actionIcon19 = R.drawable.ap_icon_media;
  public static final int actionIcon20 = R.drawable.ap_icon_media;
  public static final int actionIcon21 = R.drawable.ap_icon_media;
  public static final int actionIcon22 = R.drawable.ap_icon_media;
  public static final int actionIcon23 = R.drawable.ap_icon_media;
  // Application
  public static final int actionIcon16 = R.drawable.ap_icon_application;
  /**
   * The four application actions use ap_icon_application, and none of the category constants below
   * refers to it.
   */
  public static final int actionIcon17 = R.drawable.ap_icon_application;
  public static final int actionIcon24 = R.drawable.ap_icon_application;
  public static final int actionIcon18 = R.drawable.ap_icon_application;
  // Screen Off
  public static final int actionIcon42 = R.drawable.ap_icon_screen_off;

  /**
   * Category icons, one per constant, reusing the same drawables as the action groups above.
   */
  public static final int categoryIconActions = R.drawable.ap_icon_actions;
  public static final int categoryIconSystem = R.drawable.ap_icon_system;
  public static final int categoryIconMedia = R.drawable.ap_icon_media;
  public static final int categoryIconScreenOff = R.drawable.ap_icon_screen_off;

  /**
   * The popup background named in the class comment; it is the only id here that is not tied to an
   * action or a category.
   */
  public static final int popupBackground = R.drawable.ap_popup_background;
}
