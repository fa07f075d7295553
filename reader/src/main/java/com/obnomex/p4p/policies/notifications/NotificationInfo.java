/*
 * Holds the title, description and action read from a notification launch intent, and parses the
 * action string into a JSON object when it can.
 */
package com.obnomex.p4p.policies.notifications;

import android.content.Intent;

import org.json.JSONObject;

public class NotificationInfo {

    public final Intent intent;
    public final String title;
    public final String description;
    public final String action;
    /**
     * Null when the action is null, shorter than two characters, or not valid JSON.
     */
    public final JSONObject actionJson;

    NotificationInfo(Intent intent, String title, String description, String action) {
        this.intent = intent;
        this.title = title;
        this.description = description;
        this.action = action;

        JSONObject json = null;
        try{
            if(action != null && action.length() > 1) {
                json = new JSONObject(action);
            }
        }catch (Throwable th) { }
        actionJson = json;
    }

    @Override
    public String toString() {
        return "NotificationInfo{" +
                "title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", actionJson=" + actionJson +
                '}';
    }
}
