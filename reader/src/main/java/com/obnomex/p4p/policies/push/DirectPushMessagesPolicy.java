package com.obnomex.p4p.policies.push;

import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.life.P4PLife;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push messages delivered straight through Firebase Cloud Messaging (no P4P opcode relay for the
 * messages themselves), with push channels the user subscribes to: a channel is a topic id (a
 * newspaper group, the auto download "700", ...). Subscriptions are kept in the default
 * preferences and synchronised with the P4P Life API; each finished sync posts
 * evPushchannelsUpdate.
 */
public class DirectPushMessagesPolicy extends PushMessagesPolicy {

    public static final String PREF_PUSH_CHANNELS = "pushChannels";
    public static final String CHANNELS_URL_PATH = "/msg/pushmsg/channels";
    public static final String EV_PUSH_CHANNELS_UPDATE = "evPushchannelsUpdate";

    /**
     * One push channel: whether the user subscribed to it, and whether the server knows that.
     */
    public static class PushChannel {
        private final String mId;
        private boolean mSubscribed;
        private boolean mSynced;

        PushChannel(String id, boolean subscribed, boolean synced) {
            mId = id;
            mSubscribed = subscribed;
            mSynced = synced;
        }

        public String getId() {
            return mId;
        }

        public boolean isSubscribed() {
            return mSubscribed;
        }

        /**
         * Changes the local state only; requestSync sends it.
         */
        public void setSubscribed(boolean subscribed) {
            if (mSubscribed != subscribed) {
                mSubscribed = subscribed;
                mSynced = false;
            }
        }
    }

    private final HashMap<String, PushChannel> mChannels = new HashMap<>();

    public DirectPushMessagesPolicy() {
        super();
        loadChannels();
    }

    private void loadChannels() {
        try {
            JSONObject stored = new JSONObject(getPrefs().getString(PREF_PUSH_CHANNELS, "{}"));
            for (Iterator<String> it = stored.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject ch = stored.getJSONObject(id);
                mChannels.put(id, new PushChannel(id, ch.optBoolean("subscribed"), ch.optBoolean("synced")));
            }
        } catch (Throwable t) {
            // unreadable state: all channels start unsubscribed
        }
    }

    private synchronized void saveChannels() {
        try {
            JSONObject stored = new JSONObject();
            for (PushChannel ch : mChannels.values()) {
                stored.put(ch.mId, new JSONObject().put("subscribed", ch.mSubscribed).put("synced", ch.mSynced));
            }
            editPrefs().putString(PREF_PUSH_CHANNELS, stored.toString()).apply();
        } catch (Throwable t) {
        }
    }

    /**
     * The channel with this id; an unknown one is created unsubscribed.
     */
    public synchronized PushChannel getChannel(String id) {
        PushChannel ch = mChannels.get(id);
        if (ch == null) {
            ch = new PushChannel(id, false, true);
            mChannels.put(id, ch);
        }
        return ch;
    }

    public void requestSubcribeToChannel(String channelId, boolean subscribe) {
        getChannel(channelId).setSubscribed(subscribe);
        requestSync();
    }

    /**
     * Stores the channels and sends the subscribed ones, with the push token, to the P4P Life API.
     * Without an API URL or a token the state stays local (unsynced) until the next sync.
     */
    public void requestSync() {
        saveChannels();

        final String apiUrl = P4PLife.get().getApiBaseUrl();
        final String token = getToken();
        if (apiUrl == null || apiUrl.length() == 0 || token == null || token.length() == 0) {
            EV.post(EV_PUSH_CHANNELS_UPDATE, this);
            return;
        }

        try {
            JSONArray subscribed = new JSONArray();
            final HashSet<String> sent = new HashSet<>();
            synchronized (this) {
                for (PushChannel ch : mChannels.values()) {
                    if (ch.mSubscribed) {
                        subscribed.put(ch.mId);
                        sent.add(ch.mId);
                    }
                }
            }
            JSONObject post = new JSONObject();
            post.put("applicationId", App.get().getAppConsts().APPLICATION_ID());
            post.put("udid", App.get().p4pInstanceParams().getUDID());
            post.put("token", token);
            post.put("channels", subscribed);

            App.get().p4pHttp().p4pPOST(apiUrl + CHANNELS_URL_PATH).postDataJSON(post)
                    .processResponseWith(new P4PHttp.StringResponseProcessor() {
                        @Override
                        public P4PHttp.Response processResponse(P4PHttp.Response response) {
                            response = super.processResponse(response);
                            if (response.success()) {
                                synchronized (DirectPushMessagesPolicy.this) {
                                    for (PushChannel ch : mChannels.values()) {
                                        if (ch.mSubscribed == sent.contains(ch.mId)) ch.mSynced = true;
                                    }
                                }
                                saveChannels();
                            }
                            EV.post(EV_PUSH_CHANNELS_UPDATE, DirectPushMessagesPolicy.this);
                            return response;
                        }
                    }).build().execAsync();
        } catch (Throwable t) {
            EV.post(EV_PUSH_CHANNELS_UPDATE, this);
        }
    }

    /**
     * A message from FCM: its data carries title, body, an optional sound file and the action
     * JSON. Returns true when it was shown.
     */
    public boolean onFCMRemoteMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) return false;
        Map<String, String> data = remoteMessage.getData();
        if (data == null || data.isEmpty()) return false;

        String title = data.get("title");
        String body = data.get("body") != null ? data.get("body") : data.get("message");
        String sound = data.get("sound");
        Uri soundUri = sound != null ? App.get().getNotificationsPolicy().getCustomSoundUri(sound) : null;
        String action = data.get("action");

        // an auto download push starts the download instead of a notification
        if (App.get().getDownloadPolicy().processPush(action, data)) return true;

        return onPushMessageReceived(title, body, soundUri, action, data);
    }

    /**
     * Registers the token at the push server and sends the subscribed channels with it.
     */
    @Override
    public boolean registerWithToken(String token) {
        boolean started = super.registerWithToken(token);
        if (started) requestSync();
        return started;
    }

    @Override
    public boolean uiEvent(String event, Object sender) {
        if ("evAppInitDone".equals(event)) {
            // subscriptions changed while offline or before init are sent now
            boolean unsynced = false;
            synchronized (this) {
                for (PushChannel ch : mChannels.values()) {
                    if (!ch.mSynced) unsynced = true;
                }
            }
            if (unsynced) requestSync();
        }
        return super.uiEvent(event, sender);
    }
}
