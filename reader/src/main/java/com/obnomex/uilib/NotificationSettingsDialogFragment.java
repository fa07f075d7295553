package com.obnomex.uilib;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Dialog that informs about disabled notifications for this app
 * and directs to the app notification settings
 */

public class NotificationSettingsDialogFragment extends DialogFragment {
    public static final String TAG = "NotificationSettingsDialogFragment";

    private static final boolean DEBUG_MODE = false;  // show log
    private static final boolean TEST_MODE = false;  // remind immediately after dismiss

    private static final int DEFAULT_REMIND_TIME = 7;   //[days]
    private static int sRemindTime = DEFAULT_REMIND_TIME;

    private static NotificationSettingsDialogFragment sInstance = null;

    private static final String SP_NAME = "sp_store_push_permission_dialog_store";
    private static final String SP_PARAM_REMIND_TS = "sp_param_remind_ts";
    private static final long REMIND_NOT_SET = -1L;
    private static final String SP_PARAM_WAS_SHOWN = "sp_param_was_shown";
    private static final String SP_PARAM_IS_DEFAULT_CHANNEL_CREATED = "sp_param_is_default_channel_created";

    private final NotificationManagerCompat mNotificationManager;
    private final SharedPreferences mSharedPreferences;

    /**
     * Set to TRUE after the default notification channel has been created
     */
    public static void setNotificationChannelCreated() {
        // Stored in the same preference file the dialog reads, so this enables later showing.
        App.get()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(SP_PARAM_IS_DEFAULT_CHANNEL_CREATED, true)
                .apply();
    }

    /**
     * Reads App.get(), so the application must be available whenever the fragment is created,
     * including when the system recreates it.
     */
    public NotificationSettingsDialogFragment() {
        Context context = App.get();
        mNotificationManager = NotificationManagerCompat.from(context);
        mSharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.notificationPolicyDialogTitle)
                .setMessage(R.string.notificationPolicyDialogMessage)

                // Option 1 - enable notifications
                .setPositiveButton(R.string.notificationPolicyDialogBtnPositive, (dialog, which) -> {
                    // ACTION_APP_NOTIFICATION_SETTINGS exists only from API 26 on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        goToNotificationSettings();
                    }
                })

                // Option 2 - disable notifications forever
                .setNegativeButton(R.string.notificationPolicyDialogBtnNegative, (dialog, which) -> {
                    mSharedPreferences.edit()
                            .putBoolean(SP_PARAM_WAS_SHOWN, true)
                            .apply();
                })

                // Option 3 - disable notifications (remind)
                .setNeutralButton(R.string.notificationPolicyDialogBtnRemind, (dialog, which) -> {
                    saveRemindTS(new Date().getTime());
                })
                .create();


    }

    /**
     * @param remindTime [DAYS]
     */
    public static void setRemindTime(int remindTime) {
        // Given in days and shared by every instance. It applies from the next reminder check
        // onward.
        sRemindTime = remindTime;
    }

    private void log(String msg) {
        if (DEBUG_MODE) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Navigate to the app notification settings screen.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void goToNotificationSettings() {
        // A detached fragment makes requireNonNull throw; that and a missing settings screen are
        // only printed here.
        try {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, Objects.requireNonNull(getActivity()).getPackageName());
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Long getRemindTS() {
        return mSharedPreferences.getLong(SP_PARAM_REMIND_TS,REMIND_NOT_SET);
    }

    /** Save timestamp for the feature "Remind later".
     * The user will be asked later about notifications permission
     */
    private void saveRemindTS(long ts) {
        // The flag is cleared as well, so an earlier "never" choice is overridden and the dialog
        // is offered again after the remind period.
        mSharedPreferences.edit()
                .putBoolean(SP_PARAM_WAS_SHOWN,false)  // ready to be shown again
                .putLong(SP_PARAM_REMIND_TS, ts)
                .apply();
    }

    /**
     *
     * @return TRUE if notifications dialog should be shown
     * FALSE - otherwise
     */
    private boolean shouldShow() {
        /*TEST*/ if(TEST_MODE) { return true; }

        // This flag is set only by the negative button and cleared again only by "remind later",
        // so declining hides the dialog from then on.
        if (mSharedPreferences.getBoolean(SP_PARAM_WAS_SHOWN, false))
            return false;

        // Until setNotificationChannelCreated() has run, the dialog never appears, even when
        // notifications are disabled.
        if (!mSharedPreferences.getBoolean(SP_PARAM_IS_DEFAULT_CHANNEL_CREATED, false))
            return false;

        // Once the user enables notifications, all stored state is ignored.
        if (mNotificationManager.areNotificationsEnabled())
            return false;

        return shouldRemind();
    }

    /**
     *
     * @return TRUE if a push permission should be asked again
     */
    private boolean shouldRemind() {
        log("shouldRemind()");

        // if notifications dialog has not been shown yet
        long remindTS = getRemindTS();
        // REMIND_NOT_SET is stored only when no remind timestamp has ever been saved, so the first
        // eligible check shows the dialog.
        if(remindTS==REMIND_NOT_SET) {
            return true;
        }

        // check whether the remind period is expired
        log("remind period set to = "+sRemindTime+"[days]");
        Date currentDate = new Date();
        log("current date = "+currentDate);
        Date remindDate = new Date(getRemindTS());
        log("remind date = "+remindDate);
        // Abs counts a clock set backwards as elapsed time too. Truncating to whole days means 6
        // days 23 hours gives 6, which is still below the default of 7. A remind time of 0 or less
        // is expired on every check.
        long timeDelta = Math.abs(currentDate.getTime() - remindDate.getTime());
        timeDelta = TimeUnit.DAYS.convert(timeDelta, TimeUnit.MILLISECONDS);
        boolean remindExpired = timeDelta >= sRemindTime;
        log("result = "+remindExpired);

        return remindExpired;
    }

    /**
     * Show notification dialog using FragmentManager from the input activity.
     * The dialog will be shown only if required.
     */
    public static void showNotificationSettingsDialogIfNecessary(@NonNull FragmentManager fm) {
        // A new instance is created for every call.
        new NotificationSettingsDialogFragment().showDialogIfNecessary(fm);
    }

    /**
     * Show notification dialog using FragmentManager from the input activity.
     * The dialog will be shown ALWAYS when this method is called.
     *
     * @param fm FragmentManager
     */
    public static void showNotificationSettingsDialog(@NonNull FragmentManager fm) {
        new NotificationSettingsDialogFragment().showDialog(fm);
    }

    /**
     * Show notification dialog using FragmentManager from the input activity.
     * The dialog will be shown ALWAYS when this method is called.
     *
     * @param fm FragmentManager
     */
    public void showDialog(@NonNull FragmentManager fm) {
        // Below API 26 nothing is shown, matching the API level needed by the settings screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        show(fm, TAG);
    }

    /**
     * Show notification dialog using FragmentManager from the input activity.
     * The dialog will be shown only if required.
     */
    public void showDialogIfNecessary(@NonNull FragmentManager fm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && shouldShow()) {
            show(fm, TAG);
        }
    }
}
