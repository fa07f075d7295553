/*
 * ServiceConnection with empty callbacks; PdfArticleActivity passes it to bindService together
 * with the media items request on each resume.
 */
package com.obnomex.app.pdfreader;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class MediaItemsServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
