package com.obnomex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.obnomex.events.EvQueue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes actions between the processes of the app: sendAction broadcasts an action with a text
 * message inside the app's package, and every process's instance hands what it receives to its
 * callbacks until one of them takes it.
 */
public class MultiProcessComm {

	public interface Callback {
		/**
		 * @return true when the action was taken here
		 */
		boolean processAction(String action, String message);
	}

	public static final String EXTRA_ACTION = "p4plife_mpc_action";
	public static final String EXTRA_MESSAGE = "p4plife_mpc_message";

	protected final P4PLifeTracker mTracker;
	protected final String mBroadcastAction;

	/**
	 * Callbacks are added by the owner; the list may be changed while an action is handed out.
	 */
	public final List<Callback> mCallbacks = new CopyOnWriteArrayList<>();

	protected final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra(EXTRA_ACTION);
			String message = intent.getStringExtra(EXTRA_MESSAGE);
			if (action == null)
				return;
			for (Callback cb : mCallbacks) {
				try {
					if (cb.processAction(action, message))
						break;
				} catch (Throwable t) {
					mTracker.log("MultiProcessComm.processAction", t);
				}
			}
		}
	};

	public MultiProcessComm(P4PLifeTracker tracker) {
		mTracker = tracker;
		Context app = tracker.mInitParams.mApp;
		mBroadcastAction = app.getPackageName() + ".p4plife.MULTI_PROCESS_ACTION";
		IntentFilter filter = new IntentFilter(mBroadcastAction);
		try {
			// only the app's own processes (same uid) may send to it; before API 33 the app's own
			// signature permission (manifest) keeps other apps out
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				app.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			else
				app.registerReceiver(mReceiver, filter, EvQueue.ownReceiverPermission(app), null);
		} catch (Throwable t) {
			tracker.log("MultiProcessComm register", t);
		}
	}

	public void sendAction(String action, String message) {
		Context app = mTracker.mInitParams.mApp;
		Intent intent = new Intent(mBroadcastAction);
		intent.setPackage(app.getPackageName());
		intent.putExtra(EXTRA_ACTION, action);
		intent.putExtra(EXTRA_MESSAGE, message);
		app.sendBroadcast(intent);
	}
}
