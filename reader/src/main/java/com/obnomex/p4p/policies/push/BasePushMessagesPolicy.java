package com.obnomex.p4p.policies.push;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/** Base policy for push messages: registers the push token with the push server, keeps the
 * app level push state and shows received push messages as notifications. */
public class BasePushMessagesPolicy implements EvReceiver {

    public static final String TAG = "P4PLib2";
    public static final String EXTRA_PUSH_CHANNEL_NAME = "extraPushMessage";
    public static final String EXTRA_PUSH_MSG = "extraPushMessage";
    /**
     * Stored in the app's default SharedPreferences. A missing state is read as enabled.
     */
    public static final String PREF_PUSH_STATE = "pushState";
    public static final String PREF_PUSH_TOKEN_KEY = "pushToken";

    /**
     * Non-null from a state change request until the server answers. While set, it overrides
     * the stored state.
     */
    private volatile Boolean newPushState = null;
    /**
     * Token still to be registered. It is retried when evAppInitDone arrives.
     */
    private volatile String registerTokenPending = null;

    public BasePushMessagesPolicy() {
        // A token given before the app data is ready is registered once init is done.
        EV.register("evAppInitDone", this);
    }

    // //////////////////////////////////

    /** Register the push token with P4P Push server. The push token should be already
     * fetched from Firebase. Returns true if the request was started, false on failure. */
    public boolean registerWithToken(String token) {

        try {
            // Without the push server URL no request can be built. The token is kept pending for
            // the evAppInitDone retry.
            if(App.get().getState() == null || App.get().getState().getP4PAppData() == null ||
                    App.get().getState().getP4PAppData().pushServerUrl() == null) {
                registerTokenPending = token;
                return false;
            }

            // Save the token, then post it with the application id to the server.
            boolean NEWSSTAND = false;
            // commit() writes synchronously, so getToken returns this token even if registration
            // fails.
            editPrefs().putString(PREF_PUSH_TOKEN_KEY, token).commit();
            // The token goes into a query string, so it is URL-encoded.
            String push_token = URLEncoder.encode(token,"utf-8");
            String appid = App.get().getAppConsts().APPLICATION_ID();
            String newsstand = NEWSSTAND ? "1" : "0";
            // For example, token "a:b" and appid "x" give
            // "?opcode=register&token=a%3Ab&appid=x&newsstand=0".
            String query = "?opcode=register&token=" + push_token + "&appid=" + appid + "&newsstand=" + newsstand;
            String url = App.get().getState().getP4PAppData().pushServerUrl() + query;

            // The response handler sets registerTokenPending again if the registration fails.
            registerTokenPending = null;
            // Final copy so the asynchronous handler can put this token back as pending.
            final String _token = token;
            App.get().p4pHttp().p4pGET(url).processResponseWith(new P4PHttp.StringResponseProcessor(){
                @Override
                public P4PHttp.Response processResponse(P4PHttp.Response response){
                    response = super.processResponse(response);
                    if(response.success()){
                        try {
                            JSONObject jo = new JSONObject(response.getContentStr());
                            // optString gives "" for a missing errorCode, so a missing code counts
                            // as failure.
                            if (jo.optString("errorCode").equalsIgnoreCase("OK")) {
                                //clear pending registration in case of success
                                registerTokenPending = null;
                            } else {
                                registerTokenPending = _token;
                            }
                        }catch (Throwable t){
                            registerTokenPending = _token;
                        }
                    }else{
                        registerTokenPending = _token;
                    }
                    return response;
                }
            }).build().execAsync();

            return true;
        } catch (Throwable e) {
            // Any error while building or starting the request keeps the token pending.
            registerTokenPending = token;
            return false;
        }
    }

    protected SharedPreferences.Editor editPrefs() {
        return App.get().getDefaultPreferences().edit();
    }

    protected SharedPreferences getPrefs() {
        return App.get().getDefaultPreferences();
    }

    /** Handle the reception of a new push message on the app level by showing it as a notification.
     * Returns true if the push message was handled by this method. */
    protected boolean onPushMessageReceived(String from, String data, Uri sound, String pushMessage, Map<String, String> pushData) {
        // The sender becomes the title, data the description and pushMessage the action, which
        // NotificationInfo parses as JSON.
        Intent intent = App.get().getNotificationsPolicy().createAppLaunchIntent(from, data, pushMessage);

        // A null sound selects the silent output, otherwise the main single output with that
        // sound.
        if(sound == null) {
            App.get().getNotificationsPolicy().getMainSilentNotificationOutput()
                    .newNotification(intent, pushData)
                    .setTitle(from)
                    .setBodyText(data)
                    .setSound(sound)
                    .setData(pushData).buildAndNotify();
        }else {
            App.get().getNotificationsPolicy().getMainSingleNotificationOutput(sound)
                    .newNotification(intent, pushData)
                    .setTitle(from)
                    .setBodyText(data)
                    .setSound(sound)
                    .setData(pushData).buildAndNotify();
        }
        return true;
    }

    /** Retrieve the stored push token. The token will be null if there is none available. */
    public String getToken() {
        return getPrefs().getString(PREF_PUSH_TOKEN_KEY, null);
    }

    /** Retrieve the push state from the server. When it is received,
     * evPushStateUpdated will be dispatched. */
    public void updatePushesEnabledOnAppLevel() {
        // Errors while building or sending are swallowed. No event is posted then.
        try {
            // Build query
            String appid = App.get().getAppConsts().APPLICATION_ID();
            String newsstand = String.valueOf(0);
            String query = "?opcode=getpushstate"
                    + "&appid=" + appid
                    + "&newsstand=" + newsstand;
            String url = App.get().getState().getP4PAppData().pushServerUrl() + query;
            App.get().p4pHttp().p4pGET(url).processResponseWith(new P4PHttp.StringResponseProcessor(){
                @Override
                public P4PHttp.Response processResponse(P4PHttp.Response response){
                    response = super.processResponse(response);
                    if(response.success()){
                        try {
                            JSONObject jo = new JSONObject(response.getContentStr());
                            if (jo.optString("errorCode").equalsIgnoreCase("OK")) {
                                // A missing state counts as enabled. Any value other than "true"
                                // (in any case) counts as disabled.
                                boolean state = jo.optString("state", "true").equalsIgnoreCase("true");
                                editPrefs().putBoolean(PREF_PUSH_STATE, state).commit();
                                // The stored state and the event change only on an OK answer.
                                EV.post("evPushStateUpdated", state);
                            }
                        }catch (Throwable t){
                        }
                    }
                    return response;
                }
            }).build().execAsync();

        }catch (Throwable t){

        }
    }

    /** Change the push state on the server. */
    public void setPushesEnabledOnAppLevel(final boolean enabled) {
        try {
            // Set before the request so pushesEnabledOnAppLevel reports the requested state right
            // away.
            newPushState = enabled;
            String opcode = enabled ? "setpushstateon" : "setpushstateoff";
            String appid = App.get().getAppConsts().APPLICATION_ID();
            String newsstand = String.valueOf(0);
            String query = "?opcode=" + opcode + "&appid=" + appid + "&newsstand=" + newsstand;
            String url = App.get().getState().getP4PAppData().pushServerUrl() + query;

            App.get().p4pHttp().p4pGET(url).processResponseWith(new P4PHttp.StringResponseProcessor(){
                @Override
                public P4PHttp.Response processResponse(P4PHttp.Response response){
                    response = super.processResponse(response);
                    if(response.success()){
                        try {
                            JSONObject jo = new JSONObject(response.getContentStr());
                            if (jo.optString("errorCode").equalsIgnoreCase("OK")) {
                                editPrefs().putBoolean(PREF_PUSH_STATE, enabled).commit();
                                newPushState = null;
                                // Posted only after the new state is stored and the pending state
                                // cleared.
                                EV.post("evPushStateSaved", enabled);
                            } else {
                                newPushState = null;
                                EV.post("evPushStateSaveFailed", null);
                            }
                        }catch (Throwable t){
                            newPushState = null;
                            EV.post("evPushStateSaveFailed", null);
                        }
                    } else {
                        newPushState = null;
                        EV.post("evPushStateSaveFailed", null);
                    }
                    return response;
                }
            }).build().execAsync();
        }catch (Throwable th) {
            newPushState = null;
            EV.post("evPushStateSaveFailed", null);
        }
    }

    /** Get the app level push enabled flag. This is true only if a push token is stored
     * and the push state is enabled. If a push state change is pending on the server,
     * the pending state is used instead of the stored one. */
    public boolean pushesEnabledOnAppLevel() {
        SharedPreferences prefs = getPrefs();
        String pushToken = prefs.getString(PREF_PUSH_TOKEN_KEY, null);
        // A pending change wins over the stored state. With neither set, pushes count as enabled.
        boolean pushState = this.newPushState != null ? this.newPushState :
                prefs.getBoolean(PREF_PUSH_STATE, true);

        // An empty token counts the same as no token.
        boolean enabled = pushToken != null && pushToken.length() > 0 &&
                pushState;
        App.logf(TAG, "pushesEnabledOnAppLevel: " + enabled);
        return enabled;
    }

    // ///////////////////////////////////

    @Override
    public boolean uiEvent(String event, Object sender) {
        if(event.equals("evAppInitDone")) {
            // Register the push messages token if there is a registration request pending...
            if(registerTokenPending != null && registerTokenPending.length() > 0) {
                registerWithToken(registerTokenPending);
            }
            // In any case, even if there isn't a token yet, retrieve the push state from server.
            updatePushesEnabledOnAppLevel();
        }
        return true;
    }
}
