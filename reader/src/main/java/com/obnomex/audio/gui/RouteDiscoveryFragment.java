/*
 * Media route discovery fragment whose MediaRouter callback comes from outside through setCallback
 * and is returned by onCreateCallback, which gives null until it is set.
 */
package com.obnomex.audio.gui;

import androidx.mediarouter.app.MediaRouteDiscoveryFragment;
import androidx.mediarouter.media.MediaRouter;

public class RouteDiscoveryFragment extends MediaRouteDiscoveryFragment {

    private static final String TAG = "DiscoveryFragment";

    private MediaRouter.Callback mCallback = null;

    @Override
    public MediaRouter.Callback onCreateCallback() {
        return mCallback;
    }

    public void setCallback(MediaRouter.Callback callback) {
        this.mCallback = callback;
    }
}
