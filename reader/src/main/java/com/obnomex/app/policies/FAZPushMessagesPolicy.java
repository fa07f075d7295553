/*
 * Extends the direct push policy to keep push-group channels, an auto-download channel and TMGS
 * topic subscriptions in step with the system notification setting, and to route incoming push
 * messages. Group channels are aligned once with that setting, either at construction or when
 * evAppInitDone reaches uiEvent, and the "pushInialized" preference then marks the work as done.
 * Requested group changes are queued and announced as EV_PDFGROUP_PUSH_STATE_CHANGED when
 * evPushchannelsUpdate arrives. Turning auto-download on while notifications are off opens system
 * settings and finishes on the next activity resume through the lifecycle callbacks.
 */
package com.obnomex.app.policies;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.policies.push.DirectPushMessagesPolicy;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSTopicFolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAZPushMessagesPolicy extends DirectPushMessagesPolicy implements Application.ActivityLifecycleCallbacks {

    /**
     * Channel id passed to getChannel for the auto-download subscription.
     */
    public static final String CHANNEL_AUTO_DOWNLOAD_PUSH = "700";
    public static final String EV_PDFGROUP_PUSH_STATE_CHANGED = "EV_PDFGROUP_PUSH_STATE_CHANGED";

    /**
     * True from the moment enabling auto-download sent the user to system settings until the next
     * activity resume; it also keeps the lifecycle callbacks from being registered twice.
     */
    private boolean mAutoDownloadRegistrationPending = false;
    /**
     * Channel ids whose subscription change was requested but not yet announced; every access
     * synchronizes on the list itself.
     */
    private final List<String> mPendingGroupUpdate = new ArrayList<>();

    public FAZPushMessagesPolicy() {
        // Registration lets uiEvent flush the pending list when channel updates arrive.
        EV.register("evPushchannelsUpdate",this);
        boolean alreadyInitialized = App.get().getDefaultPreferences().getBoolean("pushInialized", false);
        if(!alreadyInitialized) {
            // If app data is not ready yet, initialization returns before writing the flag, so the
            // evAppInitDone path retries it.
            initializePushChannels();
        }
    }

    private FAZNotificationsPolicy getNotificationPolicy() {
        return (FAZNotificationsPolicy) App.get().getNotificationsPolicy();
    }

    private void initializePushChannels(){
        // Null means no app data or no pushGroupChannel parameter, so nothing is aligned and the
        // flag stays unset.
        List<Pair<String, String>> pushgroups = getGroupChannels();
        if(pushgroups == null) return;
        Activity act = App.get().getCurrentActivity();
        // With no current activity this reads as off, so subscribed groups would be switched off.
        boolean pushOn = getSettingPushOn(act);
        for(Pair<String, String> grp : pushgroups) {
            String channel = grp.second;
            if(channel == null || channel.length() <= 0) continue;
            boolean alreadyOn = getGroupPushState(channel);
            // Only groups that differ are changed, e.g. notifications on, group A subscribed and
            // group B not: only B is requested on.
            if(alreadyOn == pushOn) continue;
            setPushState(channel, pushOn);
        }

        SharedPreferences.Editor ed = App.get().getDefaultPreferences().edit();
        ed.putBoolean("pushInialized", true);
        ed.apply();
    }

    /**
     * Returns false whenever notifications are disabled, whatever the channel's own subscription
     * says.
     */
    public boolean getAutoDownloadState(Activity context){
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            DirectPushMessagesPolicy.PushChannel channel = getChannel(CHANNEL_AUTO_DOWNLOAD_PUSH);
            return channel.isSubscribed();
        } else {
            return false;
        }
    }

    @Override
    public boolean onFCMRemoteMessageReceived(RemoteMessage remoteMessage) {
        // The tracking manager gets the message first; if it reports success, the superclass never
        // sees it.
        boolean fazSuccess = remoteMessage != null && FAZTrackingManager.get().trackPushEvent(remoteMessage.getData());
        if(fazSuccess) {
            return true;
        }
        try{
            return super.onFCMRemoteMessageReceived(remoteMessage);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Parses pushGroupChannel as a JSON array of objects, e.g.
     * [{"group":"Sport","channelId":"12"}] gives one pair ("Sport","12"); missing keys become
     * empty strings through optString.
     */
    public List<Pair<String, String>> getGroupChannels(){
        AppState st = App.get().getState();
        if(st==null ||  App.get().getState().getP4PAppData() == null) return null;
        String channels = App.get().getState().getP4PAppData().getParameters().optString("pushGroupChannel");
        if(channels.length() <= 0) return null;
        List<Pair<String, String>> result = null;
        try {
            // The list is created before parsing, so a parse error returns an empty or partly
            // filled list rather than null.
            result = new ArrayList<>();
            JSONArray array = new JSONArray(channels);
            for(int i = 0; i < array.length(); i++) {
                JSONObject chnl = array.optJSONObject(i);
                if(chnl == null) continue;
                String group = chnl.optString("group");
                String channel = chnl.optString("channelId");
                result.add(new Pair<>(group, channel));
            }
        } catch (Throwable t) {
            // ignore
        }
        return result;
    }

    public boolean getGroupPushState(String group){
        // The value is looked up as a channel id; null or an unknown channel counts as not
        // subscribed.
        if(group == null) return false;
        DirectPushMessagesPolicy.PushChannel channel = getChannel(group);
        if(channel==null) return false;
        return channel.isSubscribed();
    }

    public boolean getSettingPushOn(Activity activity){
        // A null activity counts as notifications off.
        if(activity != null){
            return NotificationManagerCompat.from(activity).areNotificationsEnabled();
        }
        return false;
    }

    // tmgs
    public boolean getTopicPushState(TMGSTopicFolder topic){
        if(topic == null) return false;
        return TMGSManager.get().hasPushSubscription(topic);
    }


    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        // dummy
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        //dummy
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Completes a deferred auto-download enable: it subscribes only if the user actually
        // turned notifications on, and it always clears the flag and unregisters, so an unchanged
        // setting simply drops the request.
        if(mAutoDownloadRegistrationPending) {
            if(getSettingPushOn(activity)){
                setAutoDownloadState(activity,true);
            }
            mAutoDownloadRegistrationPending = false;
            App.get().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        //dummy
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        //dummy
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        //dummy
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        //dummy
    }

    public void openPushSettings(Activity activity){
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From Android O the standard package extra is used; older releases read the
            // app_package and app_uid extras instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else {
                intent.putExtra("app_package", activity.getPackageName());
                intent.putExtra("app_uid", activity.getApplicationInfo().uid);
            }
            activity.startActivity(intent);

        } catch (Throwable ex){
            // ignore
        }
    }

    public void setAutoDownloadState(Activity context,boolean enable){
        // Enabling while notifications are off cannot subscribe yet; it arms the resume callback
        // and sends the user to settings.
        if(enable && !getSettingPushOn(context)) {
            if(!mAutoDownloadRegistrationPending) {
                App.get().registerActivityLifecycleCallbacks(this);
            }
            mAutoDownloadRegistrationPending = true;
            setSettingPushOn(context, true);
        } else {
            // Because the state reads false while notifications are off, disabling then does
            // nothing; otherwise the channel is toggled and a sync is requested only when the
            // state actually changes.
            boolean state = getAutoDownloadState(context);
            if(enable!=state){
                DirectPushMessagesPolicy.PushChannel channel = getChannel(CHANNEL_AUTO_DOWNLOAD_PUSH);
                channel.setSubscribed(enable);
                requestSync();
            }
        }
    }

    public void setPushState(String channel, boolean isOn){
        if(channel == null) return;
        DirectPushMessagesPolicy.PushChannel pushChannel = getChannel(channel);
        if(pushChannel == null) return;
        boolean state = pushChannel.isSubscribed();
        // A change is only requested and queued; the subscription flag itself is updated later
        // through the superclass, and the queued id is announced once evPushchannelsUpdate
        // arrives.
        if(isOn != state) {
            requestSubcribeToChannel(channel, isOn);
            synchronized (mPendingGroupUpdate) {
                mPendingGroupUpdate.add(channel);
            }
        }
    }

    public void setSettingPushOn(Activity context, boolean on){
        boolean state = getSettingPushOn(context);
        // The system setting cannot be changed here, so a mismatch only opens the settings screen.
        if(state != on){
            openPushSettings(context);
        }
    }
    public void setPushState(TMGSTopicFolder topic, boolean isOn){
        if(topic == null) return;
        // State is read through TMGSManager, while changes go through FAZTMGSManager.
        boolean state = TMGSManager.get().hasPushSubscription(topic);
        if(state!= isOn){
            if(isOn) {
                FAZTMGSManager.get().addPushSubscription(topic);
            } else {
                FAZTMGSManager.get().deletePushSubscription(topic);
              }
        }
    }

    @Override
    public boolean uiEvent(String evName, Object source) {
        if (evName != null && evName.equals("evPushchannelsUpdate")) {
            synchronized (mPendingGroupUpdate) {
                // Every queued channel id is posted once and the queue is emptied under the same
                // lock, so ids added meanwhile wait for the next update.
                for(String p: mPendingGroupUpdate){
                    EV.post(EV_PDFGROUP_PUSH_STATE_CHANGED, p);
                }
                mPendingGroupUpdate.clear();
            }
        } else if (evName != null && evName.equals("evAppInitDone")) {
            boolean alreadyInitialized = App.get().getDefaultPreferences().getBoolean("pushInialized", false);
            if(!alreadyInitialized) {
                initializePushChannels();
            }
        }
        // Every event, handled here or not, is also passed to the superclass.
        return super.uiEvent(evName,source);
    }


    @Override
    protected boolean onPushMessageReceived(String title, String description, Uri image, String imageUrl, Map<String, String> extraPayload) {
        // extraPayload is dereferenced without a null check, so callers must supply a map.
        String tmreadPush = extraPayload.get("tmgs_push");
        // Only a tmgs_push value of "1", in any case, takes the TMGS path; anything else falls
        // through to the superclass.
        if(tmreadPush != null && tmreadPush.equalsIgnoreCase("1")) {
            Intent intent = getNotificationPolicy().createTMGSLaunchIntent(title, description, imageUrl, extraPayload);

            // Without an image the multiple silent output is used; with one, the
            // single-notification output is built for that image.
            if (image == null) {
                App.get().getNotificationsPolicy()
                        .getMainMultipleSilentNotificationOutput()
                        .newNotification(intent, extraPayload)
                        .setTitle(title)
                        .setBodyText(description)
                        .setSound(image)
                        .setData(extraPayload)
                        .buildAndNotify();
            } else {
                App.get().getNotificationsPolicy()
                        .getMainSingleNotificationOutput(image)
                        .newNotification(intent, extraPayload)
                        .setTitle(title)
                        .setBodyText(description)
                        .setSound(image)
                        .setData(extraPayload)
                        .buildAndNotify();
            }
            return true;
        } else {
            return super.onPushMessageReceived(title, description, image, imageUrl, extraPayload);
        }
    }

    /**
     * Same check as the folder overload, but keyed by a topic string.
     */
    public boolean getTopicPushState(String topic){
        if(topic == null) return false;
        return TMGSManager.get().hasPushSubscription(topic);
    }
}
