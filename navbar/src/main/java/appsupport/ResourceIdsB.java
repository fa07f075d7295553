package appsupport;

import nu.taltatia.bar.R;

/** Dimension ids used by the screenshot notification. */
public abstract class ResourceIdsB {
  public static final int notificationIconSize = R.dimen.ap_notification_icon_size;
}
