package com.obnomex.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The app's messaging service: hands each new push token and each push message to the push
 * messages policy (which registers the token and shows or consumes the message).
 */
public class FAZMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        FAZApp.get().getPushMessagesPolicy().registerWithToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        FAZApp.get().getPushMessagesPolicy().onFCMRemoteMessageReceived(remoteMessage);
    }
}
