/*
 * Serves as the connection when the media browser service is bound after an issue loads; it takes
 * no action on connect or disconnect.
 */
package com.obnomex.app.htmlreader.model;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class IssueServiceConnection implements ServiceConnection {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
    }
}
