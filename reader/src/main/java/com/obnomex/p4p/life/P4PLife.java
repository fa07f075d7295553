/*
 * Queues P4PLife requests and runs them on the app's general executor; it also fetches or saves
 * the per-device switches (channels) state. addToQueue throttles flushes to one per
 * MIN_QUEUE_FLUSH_INTERVAL_MILLIS. QueueFlush takes the whole pending deque, hands each runnable
 * request to a RequestRunner and re-queues the rest; RequestRunner re-queues a failed request
 * while it has trials left. SwitchesState wraps a GET or POST of the channels endpoint and calls
 * its listener when P4PHttp reports that request done.
 */
package com.obnomex.p4p.life;

import android.app.Activity;
import android.content.Intent;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.policies.notifications.NotificationsPolicy;
import com.obnomex.util.SimpleGMTDateFormat;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for all P4PLife requests. Handles processing of push open tracking & switches state requests
 */
public class P4PLife implements EvReceiver {
	
	private static P4PLife mSingleton = null;
	public static final int MIN_QUEUE_FLUSH_INTERVAL_MILLIS = 2000;
	
	protected long mLastQueueFlush = 0L;
	private boolean mFlushScheduled = false;
	/**
	 * Track IDs already queued by processPushOpen, kept only in memory, used to skip duplicates.
	 */
	protected HashSet<String> mProcessedPushOpenTrackIds = new HashSet<String>();
	protected SwitchesState mCurrSS = null;
	protected ScheduledExecutorService mExecutor;
	protected Deque<P4PLifeRequest> mReqQueue;
	
	protected P4PLife() {
		mExecutor = App.get().getGeneralExecutor();
		mReqQueue = new ArrayDeque<P4PLifeRequest>();
		EV.register("evAppInitDone", this);
	}
	
	/**
	 * With refresh true, the current deque is handed out and replaced under the lock, so a flush
	 * walks a deque that no other thread adds to while new requests collect in the fresh one.
	 */
	private synchronized Deque<P4PLifeRequest> getQueue(boolean refresh) {
		Deque<P4PLifeRequest> rv = mReqQueue;
		if (refresh) {
			mReqQueue = new ArrayDeque<P4PLifeRequest>();
		}
		return rv;
	}
	
	/**
	 * Get singleton instance.
	 */
	public static P4PLife get() {
		if (mSingleton == null) {
			mSingleton = new P4PLife();
		}
		return mSingleton;
	}
	
	/**
	 * push adds at the head and QueueFlush polls from the head, so the most recently added request
	 * is tried first.
	 */
	protected synchronized void addToQueue(P4PLifeRequest req) {
		mReqQueue.push(req);
		// See if queue flush is possible
		if (App.get().currTimeMillis() - mLastQueueFlush > MIN_QUEUE_FLUSH_INTERVAL_MILLIS) {
			mLastQueueFlush = App.get().currTimeMillis();
			mExecutor.execute(new QueueFlush());
		} else if (!mFlushScheduled) {
			// Flush once the interval since the last flush has passed
			mFlushScheduled = true;
			long delay = mLastQueueFlush + MIN_QUEUE_FLUSH_INTERVAL_MILLIS - App.get().currTimeMillis();
			mExecutor.schedule(new Runnable() {
				@Override
				public void run() {
					// The flag is cleared and the flush time recorded under the same lock
					// addToQueue uses, before the flush runs, so adds made during this flush are
					// throttled against it.
					synchronized (P4PLife.this) {
						mFlushScheduled = false;
						mLastQueueFlush = App.get().currTimeMillis();
					}
					new QueueFlush().run();
				}
			}, Math.max(delay, 0L) + 1L, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * @return - Returns null if P4PAppData fails to parse
	 */
	public String getApiBaseUrl() {
		// Any exception in the state or app data lookup, such as a null state, gives null.
		try {
			return App.get().getState().getP4PAppData().getP4PLifeApiUrl();
		} catch (Throwable t) {
			return null;
		}
	}
	
	public String getInAppMessagesConfirmUrl() {
		String baseUrl = getApiBaseUrl();
		return baseUrl == null ? null : baseUrl + "/msg/inappmsg/confirm";
	}
	
	public String getInAppMessagesUrl() {
		String baseUrl = getApiBaseUrl();
		return baseUrl == null ? null : baseUrl + "/msg/inappmsg/get";
	}
	
	/**
	 * The progress dialog is shown only once the GET has started. If starting it throws, e.g.
	 * IllegalStateException for a null API URL, the listener is called at once with a state that
	 * has no server response, and mCurrSS is cleared.
	 */
	public void getSwitchesState(SwitchesStateListener listener, ProgressDialogProvider progressProvider) {
		if (listener == null || progressProvider == null) {
			throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
		}
		mCurrSS = new SwitchesState(listener, progressProvider);
		// Now, load current state (network access will be processed)
		try {
			mCurrSS.loadCurrentState();
			progressProvider.showBlockingProgressDialog();
		} catch (Throwable t) {
			// Handle fail, return failed switches state
			mCurrSS.requestFailed();
			mCurrSS = null;
		}
	}
	
	/**
	 * Should be invoked by application (from custom implemented Notification Activity) to issue push open tracking.
	 * @param activity
	 * @param it
	 * @return - true if the intent carried a notification action
	 */
	public boolean processPushOpen(Activity activity, Intent it) {
		// Returns true whenever the intent carries a notification action that parses as JSON, even
		// with no trackId or an already handled one; a missing extra or unparsable JSON returns
		// false.
		if (it == null) return false;
		try {
			if (!it.hasExtra(NotificationsPolicy.EXTRA_NOTIFICATION_ACTION)) return false;
			String action = it.getStringExtra(NotificationsPolicy.EXTRA_NOTIFICATION_ACTION);
			if (action == null) return false;
			String trackId = new JSONObject(action).optString("trackId", null);
			// Each trackId is queued at most once while this instance lives.
			if (trackId != null && !mProcessedPushOpenTrackIds.contains(trackId)) {
				mProcessedPushOpenTrackIds.add(trackId);
				addToQueue(new DirectPushOpenTrack(trackId));
			}
			return true;
		} catch (Throwable t) {}
		return false;
	}

	@Override
	public boolean uiEvent(String event, Object o) {
		// Gives requests queued before init a run once the app has initialised.
		if (event.equals("evAppInitDone")) {
			// flush requests queued before app init
			mExecutor.execute(new QueueFlush());
			return true;
		}
		return false;
	}

	public static interface SwitchesStateListener {
		public void p4pLifeSwitchesStateUpdate(SwitchesState ss);
	}

	/**
	 * Executes a single request, re-queues it on failure while trials are left.
	 */
	protected class RequestRunner implements Runnable {
		
		P4PLifeRequest request;

		RequestRunner(P4PLifeRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			try {
				if (!request.execute() && request.hasExecutionTrialsLeft()) {
					addToQueue(request);
				}
			} catch(Throwable t) {
				// An exception from execute drops the request instead of re-queuing it.
				t.printStackTrace();
			}
			
		}
		
	}
	
	protected class QueueFlush implements Runnable {
		@Override
		public void run() {
			try {
				// Each request that can execute gets its own RequestRunner task. One that cannot
				// goes back through addToQueue, so it waits for a later flush.
				Deque<P4PLifeRequest> rq = getQueue(true);
				P4PLifeRequest pllr = rq.isEmpty() ? null : rq.pollFirst();
				while (pllr != null) {
					// Got a P4PLifeRequest
					if (pllr.canExecute()) {
						// try to run it now
						RequestRunner rr = new RequestRunner(pllr);
						mExecutor.execute(rr);
					} else {
						// reinsert it
						addToQueue(pllr);
					}
					pllr = rq.isEmpty() ? null : rq.pollFirst();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Encapsulates instance of switches state / updated channels request.
	 */
	public static class SwitchesState implements EvReceiver {

		/**
		 * Switch values as the server reports them; UNDEFINED means there is no response yet or
		 * the key is absent.
		 */
		public static final int OFF = 0;
		public static final int ON = 1;
		public static final int UNDEFINED = -1;
		private static final String SWITCH_ID_INAPP = "inapp";

		protected SimpleDateFormat mSdf = null;
		/**
		 * The listener and progress provider are held weakly; once either is collected, uiEvent
		 * ignores completions and makes no callback.
		 */
		protected WeakReference<SwitchesStateListener> mListener;
		protected WeakReference<ProgressDialogProvider> mProgressProvider;
		protected volatile P4PHttp.Request mGetStateRequest;
		protected volatile P4PHttp.Request mSetStateRequest;
		protected JSONObject mServerResponse;
		protected JSONObject mRequestedStateChanges;
		
		/**
		 * Registers for every P4PHttp_asyncReqDone event; uiEvent filters them by comparing the
		 * event object with its own request instances.
		 */
		protected SwitchesState(SwitchesStateListener l, ProgressDialogProvider progressProvider) {
			mListener = new WeakReference<SwitchesStateListener>(l);
			mProgressProvider = new WeakReference<ProgressDialogProvider>(progressProvider);
			EV.register("P4PHttp_asyncReqDone", this);
			mRequestedStateChanges = new JSONObject();
		}
		
		/**
		 * If a set request exists, its last response decides; otherwise the get request's does.
		 * With no parsed server response, the answer is false.
		 */
		public boolean commOk() {
			if (mServerResponse == null) {
				return false;
			} else if (mSetStateRequest != null) {
				return mSetStateRequest.getLastResponse() != null &&
						mSetStateRequest.getLastResponse().success();
			} else {
				return mGetStateRequest != null && mGetStateRequest.getLastResponse() != null && 
						mGetStateRequest.getLastResponse().success();
			}
		}
		
		public String getApplicationId() {
			if (mServerResponse == null) {
				return null;
			}
			return mServerResponse.optString("application_id");
		}
		
		/**
		 * The server's currentDate is read as day.month.year in GMT. A missing key gives an empty
		 * string, which fails to parse and returns null.
		 */
		public Date getCurrentDate() {
			if (mServerResponse == null) {
				return null;
			}
			try {
				if (mSdf == null) {
					mSdf = new SimpleGMTDateFormat("dd.MM.yyyy"); 
				}
				return mSdf.parse(mServerResponse.optString("currentDate"));
			} catch (ParseException e) {}
			return null;
		}
		
		public String getErrorMsg() {
			if (mServerResponse == null) {
				return null;
			} else {
				return mServerResponse.optString("error", null);
			}
		}
		
		public int getState_INAPP() {
			if (mServerResponse == null) {
				return UNDEFINED;
			}
			return mServerResponse.optInt(SWITCH_ID_INAPP, UNDEFINED);
		}
		
		public void loadCurrentState() {
			String udid = App.get().p4pInstanceParams().getUDID();
			String baseUrl = P4PLife.get().getApiBaseUrl();
			if (baseUrl == null) {
				throw new IllegalStateException("P4PLife API url unavailable");
			}
			String url = baseUrl + "/channels?udid=" + udid;
			mGetStateRequest = App.get().p4pHttp().p4pGET(url).processResponseAsString().build();
			mGetStateRequest.execAsync();
		}
		
		/**
		 * Failure and success call the same listener method; the listener tells them apart through
		 * commOk, statusOk and getErrorMsg.
		 */
		protected void requestFailed() {
			SwitchesStateListener l = mListener.get();
			if (l != null) {
				l.p4pLifeSwitchesStateUpdate(this);
			}
		}
		
		protected void requestSuccess() {
			SwitchesStateListener l = mListener.get();
			if (l != null) {
				l.p4pLifeSwitchesStateUpdate(this);
			}
		}
		
		/**
		 * Posts every change collected by setState_INAPP as one JSON string in channels, e.g.
		 * {"inapp":1} after setState_INAPP(true). The listener and progress provider given here
		 * replace the previous ones for this reply.
		 */
		public void saveState(SwitchesStateListener l, ProgressDialogProvider progressProvider) {
			if (l == null || progressProvider == null) {
				throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
			}
			String udid = App.get().p4pInstanceParams().getUDID();
			String applicationId = App.get().getAppConsts().APPLICATION_ID();
			String channels = mRequestedStateChanges.toString();
			String url = P4PLife.get().getApiBaseUrl() + "/channels";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("udid", udid);
			params.put("application_id",  applicationId);
			params.put("channels", channels);
			mListener = new WeakReference<P4PLife.SwitchesStateListener>(l);
			mProgressProvider = new WeakReference<ProgressDialogProvider>(progressProvider);
			mSetStateRequest = App.get().p4pHttp().p4pPOST(url).postParams(params).processResponseAsString().build();
			mSetStateRequest.execAsync();
			progressProvider.showBlockingProgressDialog();
		}
		
		/**
		 * Only records the wanted value, 1 for on and 0 for off; nothing is sent until saveState.
		 * Returns this so calls can be chained.
		 */
		public SwitchesState setState_INAPP(boolean inappOn) {
			try {
				mRequestedStateChanges.put(SWITCH_ID_INAPP, inappOn ? 1 : 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this;
		}
		
		/**
		 * A missing status key counts as error, so the result is false.
		 */
		public boolean statusOk() {
			if (commOk()) {
				return mServerResponse.optString("status", "error").equalsIgnoreCase("OK");
			}
			return false;
		}

		@Override
		public boolean uiEvent(String event, Object o) {
			// The event name is not checked; matching is done by identity with the pending request
			// objects.
			boolean rv = mListener.get() != null && mProgressProvider.get() != null;
			ProgressDialogProvider pdp = mProgressProvider.get();
			if (rv && o == mGetStateRequest) {
				// Whichever request completes clears the other, so commOk afterwards judges by the
				// one that just finished.
				mSetStateRequest = null;
				// Our async get state request returned
				if (pdp != null) pdp.hideBlockingProgressDialog();
				P4PHttp.Response r = mGetStateRequest.getLastResponse();
				if (r.success()) {
					// Got success, cache response
					try {
						// A success reply whose body is not a JSON object falls through to
						// requestFailed, and mServerResponse keeps its previous value.
						mServerResponse = new JSONObject(r.getContentStr());
						requestSuccess();
						return rv;
					} catch (Throwable t) {}
				}
				// Something went very wrong
				requestFailed();
				
			} else if (rv && o == mSetStateRequest) {
				mGetStateRequest = null;
				if (pdp != null) pdp.hideBlockingProgressDialog();
				P4PHttp.Response r = mSetStateRequest.getLastResponse();
				if (r.success()) {
					try {
						mServerResponse = new JSONObject(r.getContentStr());
						requestSuccess();
						return rv;
					} catch (Throwable t) {}
				}
				// Something went very wrong
				requestFailed();
			}
			return rv;
		}

	}

}
