package com.obnomex.events;

/**
 * Receives the events it registered for with {@link EV#register}. Called on the main thread.
 */
public interface EvReceiver {
    /**
     * @return false to be dropped: this receiver then gets no more events of any name it registered
     */
    boolean uiEvent(String pEvName, Object pData);
}
