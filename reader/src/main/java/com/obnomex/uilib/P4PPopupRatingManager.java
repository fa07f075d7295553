/*
 * Tracks how long the app stays in the foreground and, once stored time thresholds pass, walks the
 * user through a chain of rating dialogs. onApplicationResume reopens the preferences file,
 * reloads thresholds, resets state when the app version code rises, and starts a background thread
 * that adds 5 seconds to a persisted running-time counter on each tick and checks whether the
 * first prompt, a reminder or a reminder after a skip is due. Dialog button listeners rewrite the
 * preference flags that decide which prompt, if any, comes next. The static dialog-active and
 * app-running flags are shared between the UI thread and the counting thread. Subclasses supply
 * mail feedback and may veto prompts through additionalRequirementsMet.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;

/**
 * Subclasses must implement launchMailFeedbackImpl and may override trackEvent,
 * additionalRequirementsMet and the three show*PopupImpl methods to change how dialogs look or are
 * reported.
 */
public abstract class P4PPopupRatingManager {

    protected static final boolean DEBUG                                          = false;

    /**
     * Key for accumulated foreground time in milliseconds, grown in 5 second steps by the counting
     * thread and set back to 0 when a start or rating dialog button is pressed or state is reset.
     */
    public static final String SP_RUNNING_TIME                                    = "spTimeRunningStart";

    public static final String TAG                                                = "P4PPopupRatingManager";

    /**
     * Passed to additionalRequirementsMet, one value per prompt stage checked in
     * showRatingDialogIfNecessary.
     */
    public static final int ADDITIONAL_REQUIREMENT_MODE_FIRST_POPUP               = 0;
    public static final int ADDITIONAL_REQUIREMENT_MODE_REMIND_POPUP              = 1;
    public static final int ADDITIONAL_REQUIREMENT_MODE_REMIND_AFTER_SKIP_POPUP   = 2;

    /**
     * Set by init; get returns null until init has run.
     */
    protected static P4PPopupRatingManager       mInstance                        = null;

    /**
     * Set to true once a dialog is posted and cleared by every dialog listener or when building
     * the dialog throws, so the periodic check does not stack dialogs.
     */
    protected static boolean mIsDialogActive                                      = false;
    /**
     * Cleared on pause; the counting thread returns at its next wake-up when this is false.
     */
    protected static boolean mAppIsRunning                                        = false;

    /**
     * When true the thread still adds running time but never checks thresholds;
     * forceConditionCheck ignores this flag.
     */
    public static boolean DISABLE_STANDARD_RATING_DIALOG_SHOW_CHECK               = false;

    /**
     * Tells trackEvent which dialog the pressed button belonged to.
     */
    protected enum RatingPopupType {
        Start,
        Rating,
        Cancel,
    }

    /**
     * The package name is appended to the market link; launchRateTheApp falls back to the http
     * form when no app can open the market link.
     */
    private static final String GP_LINK                                           = "market://details?id=";
    private static final String KINDLE_LINK                                       = "amzn://apps/android?p=";
    private static final String GP_HTTP_LINK                                      = "http://play.google.com/store/apps/details?id=";
    private static final String KINDLE_HTTP_LINK                                  = "http://www.amazon.com/gp/mas/dl/android?p=";

    public static String P4P_PARAM_DISABLED                                       = "P4PRatingDisable";
    public static String P4P_PARAM_SHOW_THRESHOLD                                 = "P4PRatingShow";
    public static String P4P_PARAM_SHOW_REMIND_THRESHOLD                          = "P4PRatingRemind";
    public static String P4P_PARAM_SHOW_SKIP_THRESHOLD                            = "P4PRatingSkip";

    /**
     * SP_RATING_ACTIVE is written only by setDisabled, while SP_RATING_DISABLED is set when the
     * user answers the cancel dialog; the thread starts only when the first is true and the second
     * false.
     */
    private static final String SP_NAME                                           = "spPopRatingManager";
    private static final String SP_RATING_DISABLED                                = "spRatingDisabled";
    private static final String SP_RATING_ACTIVE                                  = "spRatingActive";
    private static final String SP_NEED_TO_SHOW                                   = "spNeedToShow";
    private static final String SP_NEED_TO_REMIND                                 = "spNeedToRemind";
    private static final String SP_NEED_TO_REMIND_AFTER_SKIP                      = "spNeedToRemindAfterSkip";
    private static final String SP_SHOW_TIME                                      = "spSowTime";
    private static final String SP_REMIND_TIME                                    = "spRemindTime";
    private static final String SP_SKIP_TIME                                      = "spSkipTime";
    private static final String SP_APP_VERSION                                    = "spAppVersion";

    protected SharedPreferences mSp;

    /**
     * Thresholds in milliseconds; the default 10 * 60 * 1000 is 600000 ms. They are replaced from
     * preferences on resume and by the public setters.
     */
    private int SHOW_THRESHOLD                                                    = 10 * 60 * 1000;
    private int REMIND_THRESHOLD                                                  = 10 * 60 * 1000;
    private int SKIP_THRESHOLD                                                    = 10 * 60 * 1000;

    private static final int SHOW_THRESHOLD_DEFAULT                               = 10 * 60 * 1000;
    /**
     * Each tick adds exactly this amount to the stored running time rather than measuring elapsed
     * time.
     */
    private static final int RATING_THREAD_SLEEP_TIME                             = 5 * 1000;


    private Thread mRatingThread;

    protected Activity mCtx;

    private long mStartTS;
    private long mCloseTS;


    /**
     * Thresholds keep their defaults until onApplicationResume calls restoreManagerState.
     */
    public P4PPopupRatingManager(Activity ctx) {
        final Activity activity = ctx;

        mCtx = activity;
        // MODE_MULTI_PROCESS makes the framework reload the file when it is reopened, so values
        // written by another process are seen on the next resume.
        mSp = mCtx.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS);

    }

    /**
     * A missing stored version reads as -1, so the first run with any non-negative version code
     * counts as an update. For example, stored 41 and current 42 stores 42 and resets state, which
     * also clears a previous opt-out so the user is asked again.
     */
    private void checkAppUpdate() {
        if (mSp == null) {
            return;
        }

        int oldVersion = mSp.getInt(SP_APP_VERSION, -1);
        int newVersion = App.get().p4pInstanceParams().getAppVersionCode();

        if (oldVersion < newVersion) {
            SharedPreferences.Editor editor = mSp.edit();
            editor.putInt(SP_APP_VERSION, newVersion).commit();
            resetManagerState();
        }
    }

    private void closeDialog(DialogInterface dialog) {
        if (dialog == null) {
            return;
        }

        dialog.dismiss();
    }

    /**
     * Swallows any exception from the subclass so a failed feedback launch cannot escape the click
     * handler.
     */
    private void launchMailFeedback() {
        if (mCtx == null) {
            return;
        }
        try {
            launchMailFeedbackImpl();

        } catch (Exception e) {
            /* ignored */
        }
    }

    protected abstract void launchMailFeedbackImpl();

    /**
     * NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
     * opens it in a separate task. The outer catch also swallows a failure of the http fallback.
     */
    private void launchRateTheApp() {
        try {
            String appName = mCtx.getPackageName();

            Uri uri = Uri.parse(GP_LINK + appName);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);

            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            try {
                mCtx.startActivity(i);
            } catch (ActivityNotFoundException e) {
                // no store app installed, fall back to the web page
                mCtx.startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(GP_HTTP_LINK + appName)));
            }

        } catch (Exception e) {
            /* ignored */
        }
    }

    /**
     * Returns to the first-prompt state; SP_RATING_ACTIVE and the stored thresholds are left
     * untouched.
     */
    private void resetManagerState() {
        if (mSp == null) {
            return;
        }

        SharedPreferences.Editor editor = mSp.edit();

        editor.putBoolean(SP_RATING_DISABLED, false);
        editor.putLong(SP_RUNNING_TIME, 0);
        editor.putBoolean(SP_NEED_TO_SHOW, true);
        editor.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
        editor.putBoolean(SP_NEED_TO_REMIND, false);

        editor.commit();
    }

    /**
     * A missing SP_RATING_ACTIVE key reads as false, so nothing runs until setDisabled has stored
     * a value of 0 or less. mSp is read without a null check; onApplicationResume assigns it
     * before calling.
     */
    protected boolean checkIfShouldStartRatingThread() {
        final SharedPreferences mSp = this.mSp;
        if (!mSp.getBoolean(SP_RATING_ACTIVE, false)) {
            return false;
        }

        if (mSp.getBoolean(SP_RATING_DISABLED, false)) {
            return false;
        }

        if (mSp.getBoolean(SP_NEED_TO_SHOW, true)) {
            return true;
        }

        if (mSp.getBoolean(SP_NEED_TO_REMIND, false)) {
            return true;
        }

        if (mSp.getBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false)) {
            return true;
        }

        return false;
    }

    public static P4PPopupRatingManager get() {
        return mInstance;
    }

    protected Activity getActivity() {
        return mCtx;
    }

    /**
     * Stores the manager and runs the resume path at once; passing null clears the instance and
     * skips the resume.
     */
    public static void init(Activity activity, P4PPopupRatingManager mgr) {
        mInstance = mgr;
        if (mInstance != null) {
            mInstance.onApplicationResume(activity);
        }
    }

    /**
     * Interrupting wakes the thread from its sleep and ends it; the tick in progress is not added,
     * so up to 5 seconds are lost per pause.
     */
    public void onApplicationPause(Activity activity) {
        stopRatingThread();

        mAppIsRunning = false;
    }

    /**
     * Preferences are reopened and thresholds restored before the version check, and the version
     * check may reset the flags, so it has to run before deciding whether to start the thread.
     */
    public void onApplicationResume(Activity ctx) {
        mAppIsRunning = true;
        mStartTS = System.currentTimeMillis();

        mCtx = ctx;
        final Activity mCtx = this.mCtx;
        if(mCtx == null)
            return;

        final SharedPreferences sp = mCtx.getSharedPreferences(SP_NAME, Context.MODE_MULTI_PROCESS);
        mSp = sp;
        restoreManagerState();
        checkAppUpdate();

        if (checkIfShouldStartRatingThread()) {
            startRatingThread();
        }

    }

    /**
     * Any missing key falls back to the 10 minute default.
     */
    private void restoreManagerState() {
        if (mSp == null) {
            return;
        }

        SHOW_THRESHOLD = mSp.getInt(SP_SHOW_TIME, SHOW_THRESHOLD_DEFAULT);
        REMIND_THRESHOLD = mSp.getInt(SP_REMIND_TIME, SHOW_THRESHOLD_DEFAULT);
        SKIP_THRESHOLD = mSp.getInt(SP_SKIP_TIME, SHOW_THRESHOLD_DEFAULT);
    }

    /**
     * No-op hook; button is the DialogInterface button constant passed to the listener.
     */
    protected void trackEvent(RatingPopupType type, int button) {
    }

    /**
     * Any integer above 0 disables: "2" disables and "0" activates, while non-numeric text throws
     * NumberFormatException to the caller. Disabling also resets state, so re-enabling later
     * starts again from the first prompt. A running thread is not stopped here; it sees
     * SP_RATING_ACTIVE false at its next tick and returns.
     */
    public void setDisabled(String v) {
        if (v == null || v.isEmpty()) {
            return;
        }

        boolean disabled = Integer.parseInt(v) > 0;

        if (mSp != null) {
            mSp.edit().putBoolean(SP_RATING_ACTIVE, !disabled).commit();
        }

        if (disabled) {
            resetManagerState();
        }
    }

    /**
     * Input is in minutes, e.g. "15" gives 15 * 60 * 1000 = 900000 ms. The product is an int, so
     * values above 35791 minutes overflow.
     */
    public void setRemindThresholdTime(String v) {
        if (v == null || v.isEmpty()) {
            return;
        }
        REMIND_THRESHOLD = Integer.parseInt(v) * 60 * 1000;

        if (mSp != null) {
            mSp.edit().putInt(SP_REMIND_TIME, REMIND_THRESHOLD).commit();
        }

    }

    /**
     * A value of 0 or less makes showRatingDialogIfNecessary return early, which stops all
     * automatic prompts including reminders.
     */
    public void setShowThresholdTime(String v) {
        if (v == null || v.isEmpty()) {
            return;
        }


        SHOW_THRESHOLD = Integer.parseInt(v) * 60 * 1000;

        if (mSp != null) {
            mSp.edit().putInt(SP_SHOW_TIME, SHOW_THRESHOLD).commit();
        }

    }

    public void setSkipThresholdTime(String v) {
        if (v == null || v.isEmpty()) {
            return;
        }

        SKIP_THRESHOLD = Integer.parseInt(v) * 60 * 1000;

        if (mSp != null) {
            mSp.edit().putInt(SP_SKIP_TIME, SKIP_THRESHOLD).commit();
        }

    }

    /**
     * Shows the start dialog regardless of flags and thresholds; the thread is restarted only by
     * the rating dialog's negative or neutral button or by the next resume.
     */
    public void show() {
        stopRatingThread();
        showStartPopupImpl();
    }

    /**
     * Sleeps before the first check, so the first tick comes 5 seconds after start. The counter is
     * read, increased and written on each tick, so it accumulates across sessions: after 120 ticks
     * it is 600000, not yet above the default threshold, and the 121st tick's 605000 triggers the
     * first prompt. Returning ends the thread when preferences are gone, the app is paused or
     * rating is inactive, where a missing key reads as true.
     */
    private final Runnable mRatingRunnable = new Runnable() {
        public void run() {
            // an interrupt (or any other exception) ends the loop
            try {
                while (true) {

                    Thread.sleep(RATING_THREAD_SLEEP_TIME);

                    final SharedPreferences sp = mSp;
                    if (sp == null || !mAppIsRunning || !sp.getBoolean(SP_RATING_ACTIVE, true)) {
                        return;
                    }

                    long mTimeRunning = sp.getLong(SP_RUNNING_TIME, 0) + RATING_THREAD_SLEEP_TIME;
                    SharedPreferences.Editor editor = sp.edit();

                    editor.putLong(SP_RUNNING_TIME, mTimeRunning);
                    editor.commit();

                    if (!DISABLE_STANDARD_RATING_DIALOG_SHOW_CHECK)
                        showRatingDialogIfNecessary();

                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Subclasses can override this to add further conditions for showing the popup.
     *
     * @param mode one of the ADDITIONAL_REQUIREMENT_MODE_* constants
     * @return true if the popup may be shown
     */
    public boolean additionalRequirementsMet(int mode) {
        return true;
    }

    /**
     * Runs on the counting thread, or on the caller's thread through forceConditionCheck. Stages
     * are checked in order with strict greater-than tests, and the first match stops the thread
     * before posting the start dialog. Called from the counting thread, stopRatingThread sets that
     * thread's own interrupt flag, so its next sleep throws and the loop ends. Because button
     * presses reset the running time, the reminder thresholds measure time since the last answer.
     */
    private void showRatingDialogIfNecessary() {

        final SharedPreferences sp = mSp;

        boolean needToShow = sp.getBoolean(SP_NEED_TO_SHOW, true);
        long localRunningTime = sp.getLong(SP_RUNNING_TIME, 0);

        int showThreshold = SHOW_THRESHOLD;
        if (showThreshold <= 0) {
            return;
        }

        if (!mIsDialogActive && needToShow && (localRunningTime > showThreshold) && additionalRequirementsMet(ADDITIONAL_REQUIREMENT_MODE_FIRST_POPUP)) {
            stopRatingThread();
            showStartPopupImpl();
            return;
        }

        if (!mIsDialogActive && (localRunningTime > REMIND_THRESHOLD) && sp.getBoolean(SP_NEED_TO_REMIND, false) && additionalRequirementsMet(ADDITIONAL_REQUIREMENT_MODE_REMIND_POPUP)) {
            stopRatingThread();
            showStartPopupImpl();
            return;
        }

        if (!mIsDialogActive && (localRunningTime > SKIP_THRESHOLD) && sp.getBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false) && additionalRequirementsMet(ADDITIONAL_REQUIREMENT_MODE_REMIND_AFTER_SKIP_POPUP)) {
            stopRatingThread();
            showStartPopupImpl();
            return;
        }
    }

    /**
     * Either button clears SP_NEED_TO_SHOW and the running time, so the first prompt does not
     * repeat until state is reset. The thread is not restarted here.
     */
    private final DialogInterface.OnClickListener mStartDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int which) {
            final SharedPreferences sp = mSp;
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(SP_NEED_TO_SHOW, false);

                editor.putLong(SP_RUNNING_TIME, 0);
                editor.commit();
            }

            mIsDialogActive = false;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    closeDialog(dialog);
                    showRatingPopupImpl();
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    closeDialog(dialog);
                    showCancelPopupImpl();
                    break;
                }
            }

            trackEvent(RatingPopupType.Start, which);
        }
    };

    /**
     * Both reminder flags are cleared first, then negative re-arms the after-skip reminder (timed
     * by SKIP_THRESHOLD) and neutral re-arms the plain reminder (timed by REMIND_THRESHOLD).
     * Positive leaves both cleared, so no further automatic prompts come until a reset.
     */
    private final DialogInterface.OnClickListener mRatingDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, final int which) {
            final SharedPreferences sp = mSp;
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();

                editor.putBoolean(SP_NEED_TO_REMIND, false);
                editor.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, false);
                editor.putLong(SP_RUNNING_TIME, 0);
                editor.commit();
            }

            mIsDialogActive = false;
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    closeDialog(dialog);
                    launchRateTheApp();
                    stopRatingThread();
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    final SharedPreferences sp1 = mSp;
                    if (sp1 != null) {
                        SharedPreferences.Editor editor = sp1.edit();
                        editor.putBoolean(SP_NEED_TO_REMIND_AFTER_SKIP, true);
                        editor.commit();
                    }

                    closeDialog(dialog);
                    startRatingThread();
                    break;
                }
                case DialogInterface.BUTTON_NEUTRAL: {
                    final SharedPreferences sp1 = mSp;
                    if (sp1 != null) {
                        SharedPreferences.Editor editor = sp1.edit();
                        editor.putBoolean(SP_NEED_TO_REMIND, true);
                        editor.commit();
                    }

                    closeDialog(dialog);
                    startRatingThread();
                    break;
                }
            }

            trackEvent(RatingPopupType.Rating, which);
        }
    };

    /**
     * Both buttons set SP_RATING_DISABLED, so later resumes do not start the thread until
     * resetManagerState runs after a version increase or a disabling setDisabled call.
     */
    private final DialogInterface.OnClickListener mCancelDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int which) {
            mIsDialogActive = false;

            final SharedPreferences sp = mSp;
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(SP_RATING_DISABLED, true);
                editor.commit();
            }

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    closeDialog(dialog);
                    launchMailFeedback();
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    closeDialog(dialog);
                    break;
                }
            }

            trackEvent(RatingPopupType.Cancel, which);
        }
    };

    /**
     * Posts the dialog to the UI thread and marks it active at once, before it is shown. It is not
     * cancelable, so only a button press dismisses it and clears the flag. A null or finishing
     * activity leaves the flag unchanged.
     */
    protected void showStartPopupImpl() {
        if (mCtx == null || mCtx.isFinishing()) {
            return;
        }

        mCtx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mCtx, R.style.AppTheme_Dialog);
                    AlertDialog dialog = null;
                    builder.setMessage(R.string.ratingDialog1Title);
                    builder.setPositiveButton(R.string.ratingDialog1Yes, mStartDialogListener);
                    builder.setNegativeButton(R.string.ratingDialog1No, mStartDialogListener);

                    builder.setCancelable(false);
                    dialog = builder.create();
                    dialog.show();

                } catch (Throwable e) {
                    mIsDialogActive = false;
                }
            }
        });


        mIsDialogActive = true;
    }

    /**
     * Three buttons share one listener, which tells them apart by the which argument.
     */
    protected void showRatingPopupImpl() {
        if (mCtx == null || mCtx.isFinishing()) {
            return;
        }

        mCtx.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mCtx, R.style.AppTheme_Dialog);
                    AlertDialog dialog;
                    builder.setTitle(R.string.ratingDialog2Title);
                    builder.setMessage(R.string.ratingDialog2Msg);
                    builder.setPositiveButton(R.string.ratingDialogRateBtnLabel, mRatingDialogListener);
                    builder.setNegativeButton(R.string.ratingDialogNoBtnLabel, mRatingDialogListener);
                    builder.setNeutralButton(R.string.ratingDialogRemindBtnLabel, mRatingDialogListener);

                    builder.setCancelable(false);
                    dialog = builder.create();
                    dialog.show();

                } catch (Throwable e) {
                    mIsDialogActive = false;
                }
            }
        });

        mIsDialogActive = true;
    }

    /**
     * Reached only from the start dialog's negative button.
     */
    protected void showCancelPopupImpl() {
        if (mCtx == null || mCtx.isFinishing()) {
            return;
        }

        mCtx.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mCtx, R.style.AppTheme_Dialog);
                    AlertDialog dialog;
                    builder.setTitle(R.string.ratingDialog3Title);
                    builder.setMessage(R.string.ratingDialog3Msg);
                    builder.setPositiveButton(R.string.ratingDialog3Yes, mCancelDialogListener);
                    builder.setNegativeButton(R.string.ratingDialog3No, mCancelDialogListener);

                    builder.setCancelable(false);
                    dialog = builder.create();
                    dialog.show();

                } catch (Throwable e) {
                    mIsDialogActive = false;
                }
            }
        });

        mIsDialogActive = true;
    }

    /**
     * Nulling the field lets startRatingThread create a fresh thread; the old one ends when its
     * sleep is interrupted.
     */
    private void stopRatingThread() {
        if (mRatingThread == null) {
            return;
        }

        try {
            mRatingThread.interrupt();
            mRatingThread = null;
        } catch (Exception e) {
            /* ignored */
        }
    }

    /**
     * Stops any existing thread first so this manager tracks at most one counting thread.
     */
    private void startRatingThread() {

        stopRatingThread();

        try {
            mRatingThread = new Thread(mRatingRunnable);
            mRatingThread.start();
        } catch (Exception e) {
            /* ignored */
        }
    }

    /**
     * Runs the threshold check on the caller's thread even when the counting thread is not running
     * and DISABLE_STANDARD_RATING_DIALOG_SHOW_CHECK is set.
     */
    public void forceConditionCheck() {
        showRatingDialogIfNecessary();
    }
}
