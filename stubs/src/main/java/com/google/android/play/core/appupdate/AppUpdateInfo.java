// Stand-in for Play Core's com.google.android.play.core.appupdate.AppUpdateInfo: the update state the stand-in
// AppUpdateManager reports. Without a store there is never an update (UPDATE_NOT_AVAILABLE = 1, no type allowed).
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return false;
    }
}
