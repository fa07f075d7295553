/*
 * Implements ServiceConnection with empty callbacks, for binding to a service when neither
 * connecting nor disconnecting needs any handling.
 */
package com.obnomex.app.htmlreader;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class EmptyServiceConnection implements ServiceConnection {
    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    }
}
