package com.obnomex.analytics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The events not yet sent, kept in memory and in the tracker's queue file (a JSON array written
 * through P4PLifeTracker.openObfuscatedOutputStream). Only the tracker's executor thread touches
 * it: AddEventTask adds, ProcessQueueTask trims and saves, ClearQueueTask empties it, and a send
 * takes events with pollEvents and gives them back or drops them with onSendResult.
 */
public class EventQueue {

	protected final P4PLifeTracker mTracker;
	protected List<JSONObject> mEvents;
	/** the events handed out by the last pollEvents, waiting for onSendResult */
	protected List<JSONObject> mInFlight = new ArrayList<>();

	public EventQueue(P4PLifeTracker tracker) {
		mTracker = tracker;
	}

	protected File getFile() {
		return mTracker.mInitParams.mQueueFile;
	}

	/**
	 * Reverse of P4PLifeTracker.openObfuscatedOutputStream: the same rolling key, mixed with each
	 * last stored byte after a full pass.
	 */
	static InputStream openObfuscatedInputStream(File file) throws IOException {
		final InputStream in = new BufferedInputStream(new FileInputStream(file));
		final byte[] key = new byte[8];
		return new InputStream() {
			int keyIndex = 0;

			@Override
			public int read() throws IOException {
				int stored = in.read();
				if (stored < 0)
					return -1;
				int value = (stored ^ key[keyIndex]) & 0xff;
				if (++keyIndex >= key.length) {
					keyIndex = 0;
					for (int i = 0; i < key.length; i++)
						key[i] = (byte) ((key[i] ^ stored) & 0xff);
				}
				return value;
			}

			@Override
			public void close() throws IOException {
				in.close();
			}
		};
	}

	static String readObfuscatedText(File file) throws IOException {
		InputStream is = openObfuscatedInputStream(file);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int b;
			while ((b = is.read()) >= 0)
				bos.write(b);
			return new String(bos.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			is.close();
		}
	}

	static void writeObfuscatedText(File file, String text) throws IOException {
		OutputStream os = P4PLifeTracker.openObfuscatedOutputStream(file);
		try {
			os.write(text.getBytes(StandardCharsets.UTF_8));
		} finally {
			os.close();
		}
	}

	/**
	 * Loads the queue file on first use; an unreadable file gives an empty queue.
	 */
	protected List<JSONObject> events() {
		if (mEvents == null) {
			mEvents = new ArrayList<>();
			File f = getFile();
			if (f.exists()) {
				try {
					JSONArray arr = new JSONArray(readObfuscatedText(f));
					for (int i = 0; i < arr.length(); i++)
						mEvents.add(arr.getJSONObject(i));
				} catch (Throwable t) {
					mTracker.log("EventQueue load", t);
				}
			}
		}
		return mEvents;
	}

	void add(JSONObject event) {
		events().add(event);
	}

	/**
	 * Keeps the newest P4PLifeTracker.MAX_EVENT_QUEUE_SIZE events and saves the queue.
	 */
	void process() {
		List<JSONObject> ev = events();
		int max = Math.max(0, P4PLifeTracker.MAX_EVENT_QUEUE_SIZE - mInFlight.size());
		while (ev.size() > max)
			ev.remove(0);
		save();
	}

	void clear() {
		events().clear();
		mInFlight.clear();
		getFile().delete();
	}

	protected void save() {
		JSONArray arr = new JSONArray();
		for (JSONObject o : mInFlight)
			arr.put(o);
		for (JSONObject o : events())
			arr.put(o);
		try {
			writeObfuscatedText(getFile(), arr.toString());
		} catch (Throwable t) {
			mTracker.log("EventQueue save", t);
		}
	}

	/**
	 * Takes up to maxCount of the oldest events out of the queue; they stay in the file until
	 * onSendResult(true).
	 */
	public JSONArray pollEvents(int maxCount) {
		JSONArray arr = new JSONArray();
		List<JSONObject> ev = events();
		while (arr.length() < maxCount && !ev.isEmpty()) {
			JSONObject o = ev.remove(0);
			mInFlight.add(o);
			arr.put(o);
		}
		return arr;
	}

	/**
	 * Sent events are dropped; on failure they go back to the head of the queue, in order.
	 */
	public void onSendResult(boolean sent) {
		if (!sent)
			events().addAll(0, mInFlight);
		mInFlight.clear();
		save();
	}
}
