/*
 * Guides the user to turn on the app's accessibility service and moves on to the welcome screen
 * once it is on. onCreateView inflates the layout, loads three icons with Glide, wires the
 * settings button and starts CheckPermissionService. onResume checks the service state each time
 * the fragment comes back to the foreground, so returning from system settings with the service
 * enabled replaces the task with WelcomeActivity. onViewCreated shows a notice dialog until it has
 * been dismissed.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import appsupport.CrashReporter;
import appsupport.PermissionHelper;

import dialogs.InfoDialog;

import nu.taltatia.bar.R;
import nu.taltatia.bar.activity.WelcomeActivity;
import nu.taltatia.bar.service.CheckPermissionService;
import nu.taltatia.floating.service.NavigationBarService;

public class AccessibilitySetupFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_accessibility_setup, container, false);

        ImageView turnOnIcon = v.findViewById(R.id.ic_turn_on);
        ImageView continueIcon = v.findViewById(R.id.ic_continue);
        ImageView navigationBarIcon = v.findViewById(R.id.ic_navigation_bar);

        com.bumptech.glide.Glide.with(this).load(R.drawable.ic_launcher_background).into(turnOnIcon);
        com.bumptech.glide.Glide.with(this).load(R.drawable.ic_one_android_settings_accessibility_logo_vd_theme_24).into(continueIcon);
        com.bumptech.glide.Glide.with(this).load(R.drawable.ic_one_bt_accessibility_sync_vd_theme_24).into(navigationBarIcon);

        ((Button) v.findViewById(R.id.open_settings)).setOnClickListener(new View.OnClickListener() {
            // Tries three intents from most to least specific, each in its own try so that a
            // failure falls through to the next; only when all three throw is a toast shown and
            // the last exception reported.
            @Override
            public void onClick(View v) {
                //Try to open accessibility settings and show Nav Bar selected
                try {
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    // NEW_TASK lets the settings screen start in its own task; CLEAR_TOP closes
                    // any activities above an existing instance of it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle args = new Bundle();
                    // The flattened component name, package then "/" then class, identifies
                    // NavigationBarService; it is placed both in the args bundle and as a
                    // top-level extra under the same key.
                    String show = getContext().getPackageName() + "/" + NavigationBarService.class.getName();
                    args.putString(":settings:fragment_args_key", show);
                    intent.putExtra(":settings:fragment_args_key", show);
                    intent.putExtra(":settings:show_fragment_args", args);
                    startActivity(intent);
                } catch (Exception e) {//If fail open settings without pre-select
                    try {
                        Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    } catch (Exception e1) {
                        // If fail open the general settings page
                        try {
                            Intent i = new Intent(Settings.ACTION_SETTINGS);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        } catch (Exception e2) {
                            //Let user know that they have to manually enable accessibility service
                            Toast.makeText(getContext(), "Please activate accessibility service manually.", Toast.LENGTH_SHORT).show();
                            CrashReporter.recordException(e2);
                        }
                    }
                }
            }
        });


        //Start permission check service
        Context context = getActivity();
        // getActivity() is null when the fragment is not attached, and the service start is then
        // skipped; any exception from startService is swallowed so the screen still shows.
        if (context != null) {
            try {
                Intent intent = new Intent(context, CheckPermissionService.class);
                context.startService(intent);
            } catch (Exception ingored) {
            }
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Runs on every resume, so enabling the service in system settings and coming back
            // moves on without another button press.
            if (PermissionHelper.isAccessibilityServiceEnabled(activity, activity.getPackageName())) {
                Intent intent = new Intent(activity, WelcomeActivity.class);
                // CLEAR_TASK with NEW_TASK discards the current task so Back cannot return to this
                // setup screen; finish() also ends the hosting activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The how-to flag is added only for the "nu.taltatia.bar" package on versions below
                // Android 12 (S).
                if (getString(R.string.app_package).equals("nu.taltatia.bar") && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    intent.putExtra("showHowto", true);
                }
                startActivity(intent);
                activity.finish();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Show the notice unless it was dismissed before
        if (!InfoDialog.isDismissed(getActivity())) {
            new InfoDialog(getActivity(), R.string.launcher_warning).show();
        }
    }
}
