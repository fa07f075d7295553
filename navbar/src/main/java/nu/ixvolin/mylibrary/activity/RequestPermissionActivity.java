/*
 * Invisible helper activity that requests the single runtime permission named in the "permission"
 * extra. When the permission is granted, it packs the "action" and "uri" extras into an
 * accessibility announcement. When it is denied, it shows a toast naming the permission. Both
 * outcomes end by finishing and removing the task.
 */
package nu.ixvolin.mylibrary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import androidx.appcompat.app.AppCompatActivity;

/*
Begär tillstånd. Om användaren godkänner denna begäran kommer
man att starta action
 */
public class RequestPermissionActivity extends AppCompatActivity {
    /**
     * Builds an announcement event whose content description carries the given text, tagged with
     * this activity's class and package.
     */
    private AccessibilityEvent createAccessibilityEvent(String name) {
        AccessibilityEvent event = AccessibilityEvent.obtain();
        //encode as accessibility event
        event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.setContentDescription(name);
        event.setClassName(this.getClass().getName());
        event.setPackageName(this.getPackageName());
        return event;
    }

    private void onPermissionResult(Boolean permitted) {
        if (permitted) {
            //start actions
            Intent intent = this.getIntent();
            if (intent != null) {
                int action = intent.getIntExtra("action", 0);
                String uri = intent.getStringExtra("uri");
                AccessibilityManager accessibilityManager;
                accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
                // Example: action 17 with no uri extra sends "performAction2,17,null"; a missing
                // action extra gives 0.
                accessibilityManager.sendAccessibilityEvent(createAccessibilityEvent("performAction2," + action + "," + uri));
            }
        } else {
            Intent intent = this.getIntent();
            if (intent != null) {
                String permission = intent.getStringExtra("permission");
                if (permission != null) {
                    Toast.makeText(this, "Please allow permission : " + permission, Toast.LENGTH_SHORT).show();;
                } else {
                    Toast.makeText(this, "Please allow permission.", Toast.LENGTH_SHORT).show();;
                }

            } else {
                Toast.makeText(this, "Please allow permission.", Toast.LENGTH_SHORT).show();;
            }
        }
        // Runs in both branches, so nothing of this helper stays in recents.
        finishAndRemoveTask();

    }

    /**
     * Registered as a field initializer because AndroidX requires registration before the activity
     * is started.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new RequestPermission(), this::onPermissionResult);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty view is enough; the activity only hosts the system permission dialog.
        View dummy = new View(this);
        setContentView(dummy);
        Intent intent = this.getIntent();
        if (intent != null) {
            String permission = intent.getStringExtra("permission");
            if (permission != null) {
                permissionLauncher.launch(permission);
            }
        }
    }

    @Override
    protected void onResume() {
        Window window = getWindow();
        // The flags are added before super.onResume so the window takes neither focus nor touches,
        // and input goes to whatever lies beneath it.
        window.addFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        super.onResume();
    }


}
