package com.obnomex.analytics;

import org.json.JSONObject;

/**
 * Adds one event to the queue; run on the tracker's executor.
 */
public class AddEventTask implements Runnable {
	protected final EventQueue mQueue;
	protected final JSONObject mEvent;

	public AddEventTask(EventQueue queue, JSONObject event) {
		mQueue = queue;
		mEvent = event;
	}

	@Override
	public void run() {
		try {
			mQueue.add(mEvent);
		} catch (Throwable t) {
			mQueue.mTracker.log("AddEventTask", t);
		}
	}
}
