package com.obnomex.analytics;

/**
 * Trims the queue to its maximum size and saves it; run on the tracker's executor after events
 * were added.
 */
public class ProcessQueueTask implements Runnable {
	protected final EventQueue mQueue;

	public ProcessQueueTask(EventQueue queue) {
		mQueue = queue;
	}

	@Override
	public void run() {
		try {
			mQueue.process();
		} catch (Throwable t) {
			mQueue.mTracker.log("ProcessQueueTask", t);
		}
	}
}
