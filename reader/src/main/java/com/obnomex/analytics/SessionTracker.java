package com.obnomex.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

/**
 * Finds the app's sessions from its activities: the first started activity starts a session
 * ("session_start", and the config is refreshed), and a session ends ("session_end", sent at once)
 * when no activity has been started for P4PLifeTracker.MIN_INACTIVE_TIME_FOR_SESSION_END seconds.
 * Coming back within that time continues the session.
 */
public class SessionTracker implements Application.ActivityLifecycleCallbacks {

	protected final P4PLifeTracker mTracker;
	protected boolean mSessionStarted = false;
	protected int mStartedActivities = 0;
	protected long mLastStopSeconds = 0;

	public SessionTracker(P4PLifeTracker tracker) {
		mTracker = tracker;
		tracker.mInitParams.mApp.registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		synchronized (this) {
			mStartedActivities++;
			if (mStartedActivities == 1 && !mSessionStarted) {
				mSessionStarted = true;
				mTracker.trackEvent(P4PLifeTracker.TRACKED_SESSION_START_EVENT);
				if (mTracker.mConfig != null)
					mTracker.mConfig.refresh();
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		synchronized (this) {
			if (mStartedActivities > 0)
				mStartedActivities--;
			if (mStartedActivities > 0)
				return;
			mLastStopSeconds = mTracker.getTimestamp();
		}
		mTracker.mExecutor.schedule(new Runnable() {
			@Override
			public void run() {
				checkSessionEnd();
			}
		}, P4PLifeTracker.MIN_INACTIVE_TIME_FOR_SESSION_END, TimeUnit.SECONDS);
	}

	protected void checkSessionEnd() {
		synchronized (this) {
			if (!mSessionStarted || mStartedActivities > 0)
				return;
			if (mTracker.getTimestamp() - mLastStopSeconds < P4PLifeTracker.MIN_INACTIVE_TIME_FOR_SESSION_END)
				return;
			mSessionStarted = false;
			mTracker.trackEvent(P4PLifeTracker.TRACKED_SESSION_END_EVENT);
		}
		mTracker.flushEvents(true);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
