// Stand-in for Localytics' com.localytics.androidx.Localytics (marketing analytics, profiles, in-app messages and
// push), with only the members the reader calls. Nothing is sent and no message or push is shown: calls are
// logged. After autoIntegrate a session opens when the first activity starts and closes when the last one
// stops; the AnalyticsListener hears of that and of each tagged event on the main looper. The first session ever
// (remembered in the stand-in's own preferences) counts as the first of its version; none is an upgrade.
// While privacy is opted out, events are dropped. No push is Localytics' own (handleFirebaseMessage is false).
package com.localytics.androidx;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Each call works on static state and sends nothing anywhere. tagEvent and the session callbacks
 * read the listener once and post a copied attribute map, so a later change to the listener or to
 * the caller's map does not reach a callback that is already queued.
 */
public final class Localytics {
    private static final String TAG = "Localytics";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static Application application;
    private static volatile AnalyticsListener analyticsListener;
    private static volatile boolean testModeEnabled;
    private static volatile boolean privacyOptedOut;

    private Localytics() {
    }

    public static synchronized void autoIntegrate(Application app) {
        if (application != null) {
            return;
        }
        application = app;
        app.registerActivityLifecycleCallbacks(new SessionCallbacks());
    }

    public static void setAnalyticsListener(AnalyticsListener listener) {
        analyticsListener = listener;
    }

    /**
     * This stub ignores the listener, while Localytics keeps it and calls it before it shows one
     * of its own pushes.
     */
    public static void setMessagingListener(MessagingListenerV2 listener) {
    }

    public static void setTestModeEnabled(boolean enabled) {
        testModeEnabled = enabled;
    }

    public static boolean isTestModeEnabled() {
        return testModeEnabled;
    }

    public static void setPrivacyOptedOut(boolean optedOut) {
        privacyOptedOut = optedOut;
        Log.d(TAG, "privacy opted out: " + optedOut);
    }

    public static void tagEvent(String eventName) {
        tagEvent(eventName, null);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        if (privacyOptedOut) {
            Log.d(TAG, "event dropped (opted out): " + eventName);
            return;
        }
        Log.d(TAG, "event " + eventName + (attributes != null ? " " + attributes : ""));
        final AnalyticsListener listener = analyticsListener;
        if (listener != null) {
            final Map<String, String> copy = attributes == null ? null
                    : Collections.unmodifiableMap(new HashMap<>(attributes));
            MAIN.post(() -> listener.localyticsDidTagEvent(eventName, copy, 0));
        }
    }

    public static void tagPushReceivedEvent(Map<String, String> data) {
        Log.d(TAG, "push received " + data);
    }

    public static boolean handleFirebaseMessage(Map<String, String> data) {
        return false;
    }

    public static void setPushRegistrationId(String registrationId) {
        Log.d(TAG, "push registration id set");
    }

    public static void triggerInAppMessage(String triggerName) {
        Log.d(TAG, "in-app trigger " + triggerName + " (no message)");
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void setCustomerId(String customerId) {
        Log.d(TAG, "customer id " + (customerId == null ? "cleared" : "set"));
    }

    public static void tagCustomerLoggedIn(Customer customer, String methodName, Map<String, String> attributes) {
        Log.d(TAG, "customer logged in (" + methodName + ")");
    }

    public static void tagCustomerLoggedOut(Map<String, String> attributes) {
        Log.d(TAG, "customer logged out");
    }

    public static void setCustomDimension(int dimension, String value) {
        Log.d(TAG, "custom dimension " + dimension + " = " + value);
    }

    public static void setProfileAttribute(String attributeName, String attributeValue) {
        Log.d(TAG, "profile " + attributeName + " = " + attributeValue);
    }

    public static void setProfileAttribute(String attributeName, long attributeValue) {
        Log.d(TAG, "profile " + attributeName + " = " + attributeValue);
    }

    public static void addProfileAttributesToSet(String attributeName, String[] values) {
        Log.d(TAG, "profile " + attributeName + " += " + Arrays.toString(values));
    }

    public static void removeProfileAttributesFromSet(String attributeName, String[] values) {
        Log.d(TAG, "profile " + attributeName + " -= " + Arrays.toString(values));
    }

    public static void deleteProfileAttribute(String attributeName) {
        Log.d(TAG, "profile " + attributeName + " deleted");
    }

    private static final class SessionCallbacks implements Application.ActivityLifecycleCallbacks {
        private int startedActivities;

        @Override
        public void onActivityStarted(Activity activity) {
            if (startedActivities++ == 0) {
                SharedPreferences prefs = application.getSharedPreferences("localytics_stand_in", Context.MODE_PRIVATE);
                final boolean firstEver = !prefs.getBoolean("sessionOpened", false);
                prefs.edit().putBoolean("sessionOpened", true).apply();
                Log.d(TAG, "session opens" + (firstEver ? " (first ever)" : ""));
                final AnalyticsListener listener = analyticsListener;
                if (listener != null) {
                    MAIN.post(() -> {
                        listener.localyticsSessionWillOpen(firstEver, firstEver, false);
                        listener.localyticsSessionDidOpen(firstEver, firstEver, false);
                    });
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (startedActivities > 0 && --startedActivities == 0) {
                Log.d(TAG, "session closes");
                final AnalyticsListener listener = analyticsListener;
                if (listener != null) {
                    MAIN.post(listener::localyticsSessionWillClose);
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
