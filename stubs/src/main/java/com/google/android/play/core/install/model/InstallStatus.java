// Stand-in for Play Core's com.google.android.play.core.install.model.InstallStatus: the status values the navbar
// app compares against.
package com.google.android.play.core.install.model;

public final class InstallStatus {
    public static final int DOWNLOADING = 2;
    public static final int FAILED = 5;
    public static final int CANCELED = 6;
    public static final int DOWNLOADED = 11;

    private InstallStatus() {
    }
}
