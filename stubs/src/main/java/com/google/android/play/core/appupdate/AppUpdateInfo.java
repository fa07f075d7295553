// Stand-in for Play Core's com.google.android.play.core.appupdate.AppUpdateInfo: the update state the stand-in
// AppUpdateManager reports (UPDATE_NOT_AVAILABLE = 1, UPDATE_AVAILABLE = 2). An available update allows every type.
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
        return updateAvailability == 2;
    }
}
