/*
 * Shows a rationale with a button that opens a system settings screen for a permission. A
 * PermissionDialog only holds the settings target. showDialog builds and shows a new AlertDialog
 * on each call, and only its "Open settings" button leads to openSettings, which builds the intent
 * from the stored fields.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Asks the user to grant a permission in the system settings. "Open settings" starts the given
 * settings action; with addPackageUri the page of this app is opened ("package:" uri), and with a
 * service class the accessibility settings highlight that service of this app.
 */
public class PermissionDialog {
    private final Context context;
    private final String message;
    private final String settingsAction;
    private final boolean addPackageUri;
    private final String serviceClassName;

    public PermissionDialog(Context context, String message, String settingsAction, boolean addPackageUri) {
        // Without a service class, no highlight extras are added to the intent.
        this(context, message, settingsAction, addPackageUri, null);
    }

    public PermissionDialog(Context context, String message, String settingsAction, boolean addPackageUri, String serviceClassName) {
        this.context = context;
        this.message = message;
        this.settingsAction = settingsAction;
        this.addPackageUri = addPackageUri;
        this.serviceClassName = serviceClassName;
    }

    public void showDialog() {
        new AlertDialog.Builder(context)
                .setTitle("Permission required")
                .setMessage(message)
                .setPositiveButton("Open settings", (dialog, which) -> openSettings())
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void openSettings() {
        try {
            Intent intent = new Intent(settingsAction);
            // Starting an activity from a context that is not an activity needs a new task,
            // otherwise startActivity throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (addPackageUri) {
                intent.setData(Uri.parse("package:" + context.getPackageName()));
            }
            if (serviceClassName != null) {
                // This "package/class" string names this app's service. It goes both directly on
                // the intent and inside the show_fragment_args bundle, under the same key.
                final String showArgs = context.getPackageName() + "/" + serviceClassName;
                final Bundle bundle = new Bundle();
                bundle.putString(":settings:fragment_args_key", showArgs);
                intent.putExtra(":settings:fragment_args_key", showArgs);
                intent.putExtra(":settings:show_fragment_args", bundle);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Can't open permission settings, please set permission manually in Android Settings", Toast.LENGTH_SHORT).show();
        }
    }
}
