/*
 * Collects events of the given names into a batch and passes the batch to onAccumulatedEvents when
 * a trigger addressed to this instance arrives after the accumulation delay. Each collected event
 * schedules a trigger unless a batch is being processed. Subclasses call processingStarted to swap
 * in a fresh list and set the processing flag, then processingDone to clear it and schedule a
 * trigger for events that came in meanwhile. uiEvent returns mIsActive, so setInactive makes it
 * return false.
 */
package com.obnomex.events;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class EventAccumulator implements EvReceiver {
    public static final String TAG = "P4PLib2";
    public static final String EV_EVENT_ACCUMULATOR_TRIGGER="evEventAccumulatorTrigger";

    protected final long mEventAccumulationTimeMillis;
    protected List<AccumulatedEvent> mAccumulatedEvents;
    protected boolean mIsProcessing = false;
    protected boolean mIsActive = true;
    public abstract void onAccumulatedEvents(List<AccumulatedEvent> pEvents);
    /**
     * The trigger carries this instance as its data, and uiEvent acts only when pData == this, so
     * other accumulators ignore it.
     */
    private Runnable mTriggerEvenSend = new Runnable() {
        @Override
        public void run() {
            EV.post(EV_EVENT_ACCUMULATOR_TRIGGER, EventAccumulator.this);
        }
    };

    public class AccumulatedEvent {
        public final String eventName;
        public final Object data;

        public AccumulatedEvent(String pEvName, Object pData) {
            eventName = pEvName;
            data = pData;
        }

        @Override
        public String toString() {
            return "AccumulatedEvent{" +
                    "eventName=" + eventName +
                    '}';
        }
    }

    public EventAccumulator(long pAccumTime, String... pEvents) {
        mEventAccumulationTimeMillis = pAccumTime;
        mAccumulatedEvents = new ArrayList<>();
        EV.register(EV_EVENT_ACCUMULATOR_TRIGGER, this);
        for (int i=0;i<pEvents.length;i++) {
            EV.register(pEvents[i], this);
        }
    }

    /**
     * Gives true only when every name in pEvents occurs at least once in pList; for example a list
     * of a, b, a with names a, b gives true, and with a, c gives false. Null or empty inputs give
     * false.
     */
    public static boolean allEventsOnList(List<AccumulatedEvent> pList, String... pEvents) {
        if (pList == null || pList.isEmpty() || pEvents==null || pEvents.length == 0)
            return false;
        for (int i=0;i<pEvents.length;i++) {
            boolean exists = false;
            for (int j=0;j<pList.size();j++) {
                AccumulatedEvent e = pList.get(j);
                if (pEvents[i].equals(e.eventName)) {
                    exists = true;
                    break;
                }
            }
            if (!exists)
                return false;
        }
        return true;
    }

    @Override
    public final synchronized boolean uiEvent(String pEvName, Object pData) {
        // A batch is delivered only for this instance's trigger, when no batch is running and
        // events are waiting; other triggers are dropped, and processingDone later schedules a new
        // one.
        if (pData == this &&
            !mIsProcessing && 
            pEvName.equals(EV_EVENT_ACCUMULATOR_TRIGGER) &&
            mAccumulatedEvents.size() > 0) {
            try {
                onAccumulatedEvents(mAccumulatedEvents);
            } catch (Throwable ex) {
                // If the handler threw after processingStarted, clearing the flag here stops the
                // accumulator from staying in the processing state.
                if (mIsProcessing)
                    processingDone();
            }
        } else {
        	// Non-trigger events are queued even during processing, but they schedule no trigger
        	// until processingDone.
        	if (!pEvName.equals(EV_EVENT_ACCUMULATOR_TRIGGER)) {
	            mAccumulatedEvents.add(new AccumulatedEvent(pEvName, pData));
	            if (!mIsProcessing) {
	                scheduleTrigger();
	            }
        	}
        }
        return mIsActive;
    }

    public synchronized void processingDone() {
        mIsProcessing = false;
        // The trigger is scheduled even when nothing is waiting, and uiEvent's size check then
        // skips the empty batch.
        scheduleTrigger();
    }

    protected synchronized void processingStarted() {
        if (mIsProcessing)
            return;
        // A second call while processing does nothing, so the batch already handed out is not
        // replaced.
        mAccumulatedEvents = new ArrayList<>();
        mIsProcessing = true;
    }

    protected void scheduleTrigger() {
        // A positive delay runs the trigger on the general executor after that many milliseconds,
        // for example 2000 waits two seconds. Zero or a negative value posts it at once.
        if (mEventAccumulationTimeMillis > 0)
            App.get().getGeneralExecutor().schedule(mTriggerEvenSend, mEventAccumulationTimeMillis, TimeUnit.MILLISECONDS);
        else
            EV.post(EV_EVENT_ACCUMULATOR_TRIGGER, this);
    }

    public synchronized void setInactive() {
        mIsActive = false;
    }
}
