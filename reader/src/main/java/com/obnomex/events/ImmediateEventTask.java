package com.obnomex.events;

import java.lang.ref.WeakReference;

/**
 * Class use to dispatcha an event using a post request
 * @see EvQueue.post method
 *
 */
final class ImmediateEventTask implements Runnable {
    /**
     * Strong reference that keeps the receiver alive until run().
     */
    final EvReceiver receiver;
    final String eventName;
    final Object data;
    final WeakReference reference;

    ImmediateEventTask(EvReceiver pReceiver, String pEvName, Object pData, WeakReference pReference) {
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
