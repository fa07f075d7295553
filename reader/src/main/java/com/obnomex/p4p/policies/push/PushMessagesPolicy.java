package com.obnomex.p4p.policies.push;

/**
 * The push messages policy an app gives App (createPushMessagesPolicy): the push server
 * registration and the app level push state of BasePushMessagesPolicy; apps extend it with their
 * channels (e.g. DirectPushMessagesPolicy).
 */
public abstract class PushMessagesPolicy extends BasePushMessagesPolicy {

    public PushMessagesPolicy() {
        super();
    }
}
