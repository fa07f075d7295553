package com.obnomex.events;

import java.lang.ref.WeakReference;

/**
 * Class to dispatch an event using a delayed post request
 * @see EvQueue.post method
 */

final class DelayedEventTask implements Runnable {
    /**
     * Strong reference that keeps the receiver alive for the whole delay.
     */
    final EvReceiver receiver;
    final String eventName;
    final Object data;
    final WeakReference reference;

    DelayedEventTask(EvReceiver pReceiver, String pEvName, Object pData, WeakReference pReference) {
        receiver = pReceiver;
        eventName = pEvName;
        data = pData;
        reference = pReference;
    }

    public final void run() {
        // A false return clears the weak reference, so the next post of this name drops the
        // receiver.
        if (!receiver.uiEvent(eventName, data)) {
            reference.clear();
        }
    }
}
