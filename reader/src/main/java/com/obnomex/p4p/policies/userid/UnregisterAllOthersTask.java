/*
 * Asks the server to unregister every other device for one user id. The udid and appId go as query
 * parameters to the reset URL from the app data, and the request runs synchronously. On an HTTP
 * failure the task reschedules itself on the executor after 120 seconds. Once an HTTP reply
 * arrives, its status is logged and posted as the evAppIdUnregisterAllOthers flag.
 */
package com.obnomex.p4p.policies.userid;

import android.net.Uri;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;

import java.util.concurrent.TimeUnit;

final class UnregisterAllOthersTask implements Runnable {
    final UserIdPolicy.UserId userId;

    UnregisterAllOthersTask(UserIdPolicy.UserId userId) {
        this.userId = userId;
    }

    @Override
    public void run() {
        try {
            App.logf(UserIdPolicy.TAG, "performing unregister all others devices");
            final P4PHttp.Call<UserIdPolicy.AppIdUnregisterAllOthersResult> call;
            String url = App.get().getState().getP4PAppData().appIdResetUrl();

            String udid = userId.udid;

            final String appId = userId.appId;

            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendQueryParameter(UserIdPolicy.K_UDID, udid);
            builder.appendQueryParameter(UserIdPolicy.K_APPID, appId);

            final Uri uri = builder.build();

            final UserIdPolicy.AppIdUnregisterAllOthersResult appIdSetResult = new UserIdPolicy.AppIdUnregisterAllOthersResult();

            call = App.get().p4pHttp().p4pGET(uri).processResponseWith(appIdSetResult);
            call.execSync();

            // No event is posted on HTTP failure; the same task, with the same user id, runs again
            // later.
            if (!appIdSetResult.httpOk()) {
                //retry later
                App.get().getP4PSerialExecutor().schedule(this, 120L, TimeUnit.SECONDS);
                return;
            }

            if (!appIdSetResult.statusOk()) {
                App.logf(UserIdPolicy.TAG, "performUnregisterAllOthers failed! Error message: " + appIdSetResult.getErrorMsg());
            }
            else {
                App.logf(UserIdPolicy.TAG, "performUnregisterAllOthers successful");
            }

            // Posted for both outcomes; it is true only when the status reads "ok".
            EV.post("evAppIdUnregisterAllOthers", appIdSetResult.statusOk());
        } catch (Throwable t) {
            //ignore
        }
    }
}
