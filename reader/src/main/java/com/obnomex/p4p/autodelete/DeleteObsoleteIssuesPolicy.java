/*
 * Deletes downloaded issues chosen by a subclass's getObsoleteIssuesList, controlled by three
 * preferences: enabled, days to keep and maximum number. The policy registers for evAppInitDone,
 * and on that event it creates an EventAccumulator trigger. The trigger starts run on a new thread
 * after its accumulated events. run removes each chosen issue from a UserIssuesModelBuilder,
 * purges its directory and rebuilds the model. Every path through run calls processingDone on the
 * trigger when one exists, matching the processingStarted in onAccumulatedEvents.
 */
package com.obnomex.p4p.autodelete;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.userissues.UserIssuesModelBuilder;

import java.util.Date;
import java.util.List;

public abstract class DeleteObsoleteIssuesPolicy implements EvReceiver, Runnable {

	private static final String PREF_AUTO_DELETE_OLD_PDFS_ENABLED = "autoDeleteOldIssuesEnabled";
	private static final String PREF_AUTO_DELETE_OLD_PDFS_DAYS = "autoDeleteOldIssuesDays";
	private static final String PREF_AUTO_DELETE_OLD_ISSUES_NUMBER = "autoDeleteOldIssuesNumber";
	/**
	 * Defaults and bounds used by the getters and setters; the getters return stored values
	 * without clamping them.
	 */
	protected static boolean DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED = false;
	protected static int DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS = 7;
	protected static int PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN = 3;
	protected static int PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX = 90;
	protected static int DEFAULT_AUTO_DELETE_OLD_ISSUES_NUMBER = 7;
	protected static int PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MIN = 1;
	protected static int PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MAX = 30;
	public static final String TAG = "P4PLib2";

	private DeleteObsoleteIssuesTrigger mDeleteObsoleteIssuesTrigger = null;

	public DeleteObsoleteIssuesPolicy() {
	    EV.register("evAppInitDone", this);
	}
	
	public DeleteObsoleteIssuesTrigger createDeleteObsoleteIssuesTrigger() {
		return new DeleteObsoleteIssuesTrigger();
	}
	
	public abstract List<Issue> getObsoleteIssuesList(Date currentData, int daysToKeep);
	
	public int getOldIssuesAutodeleteMaxNumber() {
		return App.get().getDefaultPreferences().getInt(PREF_AUTO_DELETE_OLD_ISSUES_NUMBER, DEFAULT_AUTO_DELETE_OLD_ISSUES_NUMBER);
	}
	
	public int setOldIssuesAutodeleteMaxNumber(int num) {
		// Clamps to 1..30 before storing, so 0 becomes 1 and 50 becomes 30; the caller gets back
		// the value actually saved.
		num = (num < PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MIN)?PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MIN:num;
		num = (num > PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MAX)?PREF_AUTO_DELETE_OLD_ISSUES_NUMBER_MAX:num;
		App.get().getDefaultPreferences().edit().putInt(PREF_AUTO_DELETE_OLD_ISSUES_NUMBER, num).commit();
		return num;
	}

	public int getOldIssuesAutoDeleteDays() {
		return App.get().getDefaultPreferences().getInt(PREF_AUTO_DELETE_OLD_PDFS_DAYS, DEFAULT_AUTO_DELETE_OLD_PDFS_DAYS);
	}

	public int setOldIssuesAutoDeleteDays(int days) {
		// Clamps to 3..90, so 1 is stored and returned as 3 and 120 as 90.
		days = (days < PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN)?PREF_AUTO_DELETE_OLD_PDFS_DAYS_MIN:days;
		days = (days > PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX)?PREF_AUTO_DELETE_OLD_PDFS_DAYS_MAX:days;
		App.get().getDefaultPreferences().edit().putInt(PREF_AUTO_DELETE_OLD_PDFS_DAYS, days).commit();
		return days;
	}

	public boolean oldIssuesAutoDeleteEnabled() {
		return App.get().getDefaultPreferences().getBoolean(PREF_AUTO_DELETE_OLD_PDFS_ENABLED, DEFAULT_AUTO_DELETE_OLD_PDFS_ENABLED);
	}

	public void setOldIssuesAutoDeleteEnabled(boolean enabled) {
		App.get().getDefaultPreferences().edit().putBoolean(PREF_AUTO_DELETE_OLD_PDFS_ENABLED, enabled).commit();
	}

	/**
	 * Returns the purge result; run logs the removal only when it is greater than zero.
	 */
	protected long performRemoveIssue(UserIssuesModelBuilder builder, Issue i) {
		builder.removeIssue(i.getId());
		return i.getDir().purge();
	}

	@Override
	public final void run() {
		if (!oldIssuesAutoDeleteEnabled()) {
			// the trigger fires again on the next accumulated events
			if (mDeleteObsoleteIssuesTrigger != null)
				mDeleteObsoleteIssuesTrigger.processingDone();
			return;
		}
		List<Issue> l = null;
		try {
			// The current time and the stored day count are passed; a failure is logged and leaves
			// l null, which takes the no-op branch below.
			l = getObsoleteIssuesList(new Date(), getOldIssuesAutoDeleteDays());
		} catch (Throwable t) {
			App.logf(TAG, "getObsoleteIssuesList exception", t);
		}
		if (l != null && !l.isEmpty()) {
			try {
				// All removals go into one builder and are applied together by buildAndUpdate.
				UserIssuesModelBuilder b = App.get().getUserIssuesPolicy().getUserIssuesModel().modify();
				for (Issue i : l) {
					if (performRemoveIssue(b, i) > 0) {
						App.log(TAG, "Removed issue: " + i);
					}
				}
				if (b != null) {
					b.buildAndUpdate(true);
				}
				// After a deletion pass the trigger is deactivated and dropped, so a new one
				// exists only after another evAppInitDone.
				if (mDeleteObsoleteIssuesTrigger != null) {
					mDeleteObsoleteIssuesTrigger.processingDone();
					mDeleteObsoleteIssuesTrigger.setInactive();
					mDeleteObsoleteIssuesTrigger = null;
				}
			} catch (Throwable t) {
				App.logf(TAG, "DeleteObsoleteIssuesPolicy run exception", t);
				if (mDeleteObsoleteIssuesTrigger != null)
					mDeleteObsoleteIssuesTrigger.processingDone();
			}

		} else if (mDeleteObsoleteIssuesTrigger != null) {
			mDeleteObsoleteIssuesTrigger.processingDone();
		}
	}

	/**
	 * Gathers the listed events over a 2000 ms wait, handing both values to EventAccumulator; the
	 * default watches evUserIssuesUpdated.
	 */
	protected class DeleteObsoleteIssuesTrigger extends EventAccumulator {

		public DeleteObsoleteIssuesTrigger() {
			super(2 * 1000, "evUserIssuesUpdated");
		}

		public DeleteObsoleteIssuesTrigger(long mSetToWaitMs, String... mEvsToKumulate) {
			super(mSetToWaitMs, mEvsToKumulate);
		}

		@Override
		public void onAccumulatedEvents(List<AccumulatedEvent> mEvents) {
			processingStarted();
			// The deletion runs on its own thread, away from the thread that delivers the
			// accumulated events.
			new Thread(DeleteObsoleteIssuesPolicy.this).start();
		}
		
	}
	
	@Override
	public boolean uiEvent(String mEv, Object mData) {
		// The trigger is created only once, even if evAppInitDone arrives again while one still
		// exists; true is returned for any event.
		if (mEv.equals("evAppInitDone")) {
		    if (mDeleteObsoleteIssuesTrigger == null) {
		        mDeleteObsoleteIssuesTrigger = createDeleteObsoleteIssuesTrigger();
		    }
		}
		return true;
	}

}
