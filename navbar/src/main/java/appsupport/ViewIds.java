/*
 * Holds the view ids that the picker adapters look up in inflated rows, plus the ids of the list,
 * the header and the splash views. ActionListAdapter reads actionIcon and actionLabel.
 */
package appsupport;

import nu.taltatia.bar.R;

/** View ids looked up in the layouts of {@link LayoutIds}. */
public abstract class ViewIds {
  public static final int actionIcon = R.id.ap_action_icon;
  public static final int actionLabel = R.id.ap_action_label;
  public static final int actionList = R.id.ap_action_list;
  public static final int categoryHeader = R.id.ap_category_header;
  /**
   * ActionSpinnerAdapter's bind reads these two in every category row, the title row included.
   */
  public static final int categoryIcon = R.id.ap_category_icon;
  public static final int categoryLabel = R.id.ap_category_label;
  public static final int splashBackground = R.id.ap_splash_background;
}
