package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Explains why the app needs the accessibility service before the user is sent to the settings.
 * Choosing "Agree" sets {@link #settingsRequested} and remembers the consent, so that
 * {@link #canShowDialog(Context)} is true from then on and the settings prompt may follow
 * directly. The caller reads settingsRequested in its dismiss listener.
 */
public class AccessibilityDialog extends AlertDialog {
    private static final String PREFS = "accessibility_dialog";
    private static final String KEY_ACCEPTED = "accepted";

    /** True once the user chose to go on to the accessibility settings. */
    public boolean settingsRequested = false;

    /**
     * @param activity    the activity that shows the dialog
     * @param reqCode     the caller's request code (PermissionHelper shows nothing for -1)
     * @param cancelable  whether back and outside touches close the dialog
     */
    public AccessibilityDialog(Activity activity, int reqCode, boolean cancelable) {
        super(activity);
        setTitle("Accessibility service");
        setMessage("This app uses the Accessibility Service API to perform the actions of its "
                + "navigation bar buttons, such as Back, Home, Recent apps, lock screen and "
                + "screenshot. It does not collect or share any data through this service.\n\n"
                + "Do you agree to enable the accessibility service for this app?");
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        setButton(DialogInterface.BUTTON_POSITIVE, "Agree", (dialog, which) -> {
            settingsRequested = true;
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ACCEPTED, true).apply();
            dismiss();
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog, which) -> dismiss());
    }

    /**
     * True once the user has agreed in this dialog; the settings prompt may then be shown without
     * asking again.
     */
    public static boolean canShowDialog(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ACCEPTED, false);
    }
}
