package com.obnomex.analytics;

/**
 * Drops all queued events and the queue file (tracking switched off); run on the tracker's
 * executor.
 */
public class ClearQueueTask implements Runnable {
	protected final EventQueue mQueue;

	public ClearQueueTask(EventQueue queue) {
		mQueue = queue;
	}

	@Override
	public void run() {
		try {
			mQueue.clear();
		} catch (Throwable t) {
			mQueue.mTracker.log("ClearQueueTask", t);
		}
	}
}
