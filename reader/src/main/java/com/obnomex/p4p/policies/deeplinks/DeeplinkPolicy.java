/*
 * Base for deeplink handlers: processDeeplink runs the subclass's processDeeplinkImpl and turns
 * any throwable into false, and post queues that call on the UI thread and drops its result.
 */
package com.obnomex.p4p.policies.deeplinks;

import com.obnomex.p4p.core.App;

public abstract class DeeplinkPolicy {
    public static final String TAG = "P4PLib2";

    protected abstract boolean processDeeplinkImpl(String url);

    public final void post(final String url) {
        App.get().runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                DeeplinkPolicy.this.processDeeplink(url);
            }
        });
    }

    public final boolean processDeeplink(String url) {
        try {
            return processDeeplinkImpl(url);
        } catch (Throwable unused) {
            return false;
        }
    }
}
