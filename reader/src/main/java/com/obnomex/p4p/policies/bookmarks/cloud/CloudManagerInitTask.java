/*
 * Runnable that calls CloudManager.init when the manager is not initialized or when the given user
 * id reports a change, logging the id first.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;


import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.userid.UserIdPolicy;

final class CloudManagerInitTask implements Runnable {
    final UserIdPolicy.UserId id;

    CloudManagerInitTask(UserIdPolicy.UserId userId) {
        this.id = userId;
    }

    @Override
    public final void run() {
        // With a null id, init runs only if the manager is still uninitialized.
        if ((this.id != null && this.id.hasChanged()) || !CloudManager.isInitialized()) {
            App.logf("P4PLib2", new StringBuilder().append("Performing CloudManager.init() for ").append(this.id).toString());
            CloudManager.init();
        }
    }
}
