/*
 * Holds two int constants: a literal value and the R.color.ap_icon_tint resource ID.
 */
package appsupport;

import nu.taltatia.bar.R;

public abstract class ColorIds {
  public static final int resourceId = 2131034243;

  public static final int iconTint = R.color.ap_icon_tint;
}
