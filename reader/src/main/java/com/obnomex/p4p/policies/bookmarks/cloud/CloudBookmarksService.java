/*
 * Android service that hands one CloudBookmarksBinder to bound clients and reports each bind and
 * unbind to the app session policy.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface;
import com.obnomex.p4p.core.App;

public class CloudBookmarksService extends Service {
    private final ICloudBookmarksServiceInterface.Stub mBinder = new CloudBookmarksBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Start and stop counts use the class's simple name, so a subclass is counted under its
        // own name.
        App.get().getAppSessionPolicy().countComponentStart(getClass().getSimpleName());
        return this.mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        App.get().getAppSessionPolicy().countComponentStop(getClass().getSimpleName());
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY: the system recreates the service after killing it.
        return START_STICKY;
    }
}
