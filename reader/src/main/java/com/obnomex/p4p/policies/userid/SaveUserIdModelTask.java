/*
 * Persists one user id: its JSON form is encrypted with the app's model password and written to
 * the default preferences under the model key, where loadSavedUserIdModel reads it back.
 */
package com.obnomex.p4p.policies.userid;

import com.obnomex.p4p.core.App;
import com.obnomex.util.CryptoUtil;

final class SaveUserIdModelTask implements Runnable {
    final UserIdPolicy.UserId userId;

    SaveUserIdModelTask(UserIdPolicy.UserId userId) {
        this.userId = userId;
    }

    @Override
    public void run() {
        // Any failure is swallowed, and the model then stays unsaved.
        try {
            final byte[] pwd = App.get().getAppConsts().USER_ID_MODEL_PASSWORD().getBytes("US-ASCII");
            final String modelEnc = CryptoUtil.encryptString(userId.toJson().toString(), pwd);

            App.get()
                    .getDefaultPreferences()
                    .edit()
                    .putString(UserIdPolicy.USERID_MODEL_PREF, modelEnc).commit();

        } catch (Throwable t) {
            //ignore
        }
    }
}
