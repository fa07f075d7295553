package com.obnomex.events;

import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class EventAccumulatorWorker extends EventAccumulator {
    public static final String TAG = "P4PLib2";

    protected ExecutorService mExecutor;

	public EventAccumulatorWorker(ExecutorService pExecutor, long pAccumTime, String... pEvents) {
		super(pAccumTime, pEvents);
        mExecutor = pExecutor;
	}

    protected abstract void processAccumulatedEvents(List<AccumulatedEvent> pEvents);

    @Override
    public final void onAccumulatedEvents(final List<AccumulatedEvent> pEvents) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // If processing throws, the error is printed and processingDone is called here; otherwise
                // the subclass must call it itself or no further batch is delivered.
                try {
                    processAccumulatedEvents(pEvents);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    processingDone();
                }
            }
        };
        mExecutor.execute(r);
    }


}
