package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A one-time notice: shows the given message with an "OK" button. Pressing "OK" remembers the
 * notice as dismissed, so that {@link #isDismissed(Context)} is true from then on and callers stop
 * showing it. Closing it any other way (back, outside touch) shows it again next time.
 */
public class InfoDialog extends AlertDialog {
    private static final String PREFS = "info_dialog";
    private static final String KEY_DISMISSED = "dismissed";

    /**
     * @param context  the activity that shows the dialog
     * @param message  string resource of the notice
     */
    public InfoDialog(Context context, int message) {
        super(context);
        setMessage(context.getString(message));
        setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialog, which) -> {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DISMISSED, true).apply();
            dismiss();
        });
    }

    /**
     * True once the user has confirmed the notice with "OK".
     */
    public static boolean isDismissed(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DISMISSED, false);
    }
}
