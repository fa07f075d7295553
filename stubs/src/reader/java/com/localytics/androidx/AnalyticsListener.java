// Stand-in for Localytics' com.localytics.androidx.AnalyticsListener: session and event callbacks of the
// Localytics stand-in (see Localytics), delivered on the main looper.
package com.localytics.androidx;

import java.util.Map;

public interface AnalyticsListener {
    void localyticsSessionWillOpen(boolean isFirstSessionEver, boolean isFirstSessionOfVersion, boolean isUpgrade);

    void localyticsSessionDidOpen(boolean isFirstSessionEver, boolean isFirstSessionOfVersion, boolean isUpgrade);

    void localyticsSessionWillClose();

    void localyticsDidTagEvent(String eventName, Map<String, String> attributes, long customerValueIncrease);
}
