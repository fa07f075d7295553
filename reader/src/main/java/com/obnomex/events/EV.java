package com.obnomex.events;

import android.content.Intent;

/**
 * The app's event bus: static access to the current EvQueue.
 */
public final class EV {

    private EV() {
    }

    /**
     * Registers pReceiver (held weakly) for events named pEvName.
     */
    public static void register(String pEvName, EvReceiver pReceiver) {
        EvQueue.get().register(pEvName, pReceiver);
    }

    /**
     * Delivers the event on the main thread to every receiver registered for pEvName.
     */
    public static void post(String pEvName, Object pData) {
        EvQueue.get().post(pEvName, pData, 0);
    }

    public static void postDelayed(String pEvName, Object pData, long pDelayMillis) {
        EvQueue.get().post(pEvName, pData, pDelayMillis);
    }

    /**
     * Posts the event to every process of this app, as a broadcast of EvQueue.ACTION_EV; the data
     * must be a String (or null) to cross the process boundary.
     */
    public static void postMultiProcess(String pEvName, String pData) {
        Intent intent = new Intent(EvQueue.ACTION_EV);
        intent.putExtra(EvQueue.EVENT_NAME_KEY, pEvName);
        if (pData != null)
            intent.putExtra(EvQueue.EVENT_DATA_KEY, pData);
        EvQueue.get().postMultiProcess(intent);
    }
}
