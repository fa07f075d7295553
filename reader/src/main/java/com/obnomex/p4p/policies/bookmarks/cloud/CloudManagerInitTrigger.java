/*
 * Collects user id and app init events, and once app state and a user id both exist, queues a
 * CloudManagerInitTask on the serial executor.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;


import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.userid.UserIdPolicy;

import java.util.List;

public class CloudManagerInitTrigger extends EventAccumulator {
    public CloudManagerInitTrigger() {
        super(2000L, "evUserIdEstablished", "evUserIdChanged", "evAppInitDone");
        // Runs once at construction, so init can start without waiting for an event; if state or
        // user id is missing, a later event retries.
        onAccumulatedEvents(null);
    }

    @Override
    public void onAccumulatedEvents(List<AccumulatedEvent> list) {
        UserIdPolicy.UserId userId = App.get().getUserIdPolicy().getUserId();
        if (App.get().getState() != null && userId != null) {
            processingStarted();
            App.get().getP4PSerialExecutor().execute(new CloudManagerInitTask(userId));
            processingDone();
        }
    }
}
