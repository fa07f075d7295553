// Stand-in for the INFOnline measurement SDK's de.infonline.lib.IOLSession (SZM audience measurement), with only
// the members the reader calls: one session per type; logged events are written to the log and dropped when
// "sent"; nothing goes over the network.
package de.infonline.lib;

import android.content.Context;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

public class IOLSession {
    private static final String TAG = "IOLSession";
    private static final Map<IOLSessionType, IOLSession> SESSIONS = new EnumMap<>(IOLSessionType.class);

    private final IOLSessionType type;
    private int pendingEvents;

    private IOLSession(IOLSessionType type) {
        this.type = type;
    }

    public static synchronized IOLSession getSessionForType(IOLSessionType type) {
        IOLSession session = SESSIONS.get(type);
        if (session == null) {
            session = new IOLSession(type);
            SESSIONS.put(type, session);
        }
        return session;
    }

    public synchronized void initIOLSession(Context context, String offerIdentifier, boolean debug,
            IOLSessionPrivacySetting privacySetting) {
        Log.d(TAG, type + " init (stand-in) offer=" + offerIdentifier + " privacy=" + privacySetting);
    }

    public synchronized void logEvent(IOLEvent event) {
        pendingEvents++;
        Log.d(TAG, type + " event " + event);
    }

    public synchronized void sendLoggedEvents() {
        Log.d(TAG, type + " send " + pendingEvents + " event(s) (stand-in: dropped)");
        pendingEvents = 0;
    }

    public synchronized void terminateSession() {
        pendingEvents = 0;
        Log.d(TAG, type + " terminated");
    }
}
