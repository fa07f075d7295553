/*
 * Shows the navigation bar settings, binding three long-press action pickers (back, home, recent)
 * to values kept in the "app" shared preferences, plus an optional native ad preview.
 * onCreatePreferences must run first: it sets prefs, fills longPressPrefs from storage and
 * attaches the shared longPressListener. That listener later writes each accepted change back
 * through saveLongPress, which also posts an accessibility announcement. Opening a long-press
 * entry shows ActionSelectFragment instead of the default list dialog.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.actionpicker.ActionSelectFragment;
import billing.PurchaseVerifier;

import nu.ixvolin.mylibrary.action_select.CustomListPreference;
import nu.ixvolin.nativeads.preference.NativeMediumPreference;
import nu.taltatia.bar.R;
import nu.taltatia.bar.activity.MainActivity;

public class NavigationPreferencesFragment extends PreferenceFragmentCompat {

    private SharedPreferences prefs;
    /**
     * Index 0 is back, 1 home and 2 recent, matching the arrays in onCreatePreferences.
     */
    CustomListPreference[] longPressPrefs = new CustomListPreference[3];
    /**
     * Maps each preference key to its stored int key; returning true lets the preference keep the
     * new value, and false rejects it.
     */
    private final Preference.OnPreferenceChangeListener longPressListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // newValue is the action number as text, for example "5" becomes 5; a non-numeric
            // value throws NumberFormatException.
            int value = Integer.parseInt(newValue.toString());
            String alternateName = null;
            if (preference instanceof CustomListPreference) {
                alternateName = ((CustomListPreference) preference).getLaunchUri();
            }
            // -999 is never saved: it asks MainActivity to show its dialog and rejects the change,
            // so the previous action stays selected.
            if (value == -999) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).showDialogFragment();
                }
                return false;
            }
            switch (preference.getKey()) {
                case "pref_back_long":
                    saveLongPress("backLongValue", value, alternateName);
                    return true;
                case "pref_home_long":
                    saveLongPress("homeLongValue", value, alternateName);
                    return true;
                case "pref_recent_long":
                    saveLongPress("recentLongValue", value, alternateName);
                    return true;
            }
            // Any other key is rejected and nothing is stored.
            return false;
        }
    };

    private void announceChange(String preference, int value, String appLabel) {
        // Delayed by 400 ms; Handler() binds to the looper of the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View v = NavigationPreferencesFragment.this.getView();
                if (v != null) {
                    // The description reads key,value,label, for example "homeLongValue,3,null"
                    // when no label was given, and is then announced.
                    v.setContentDescription(preference + "," + value + "," + appLabel);
                    v.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                }
            }
        }, 400);
    }

    private void saveLongPress(String preferenceName, int value, String appLabel) {
        announceChange(preferenceName, value, appLabel);
        // A launch URI, when present, is saved under the same key plus "sp", which
        // onCreatePreferences reads first.
        if (appLabel != null)
            prefs.edit().putInt(preferenceName, value).putString(preferenceName + "sp", appLabel).apply();
        else
            prefs.edit().putInt(preferenceName, value).apply();
    }

    /**
     * Lets the host refresh the ad preview; does nothing when the preference is not in the screen.
     */
    public void reloadAdPreview() {
        NativeMediumPreference preference = (NativeMediumPreference) findPreference("pref_adview_medium");
        if (preference != null)
            preference.refreshAd();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_navigationbar);
        if (getContext() == null) {
            return;
        }
        prefs = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);

        String[] prefNames = {"pref_back_long", "pref_home_long", "pref_recent_long"};
        String[] storedKeys = {"backLongValue", "homeLongValue", "recentLongValue"};
        int[] defaultActions = {1, 1, 1};
        for (int i = 0; i < prefNames.length; i++) {
            longPressPrefs[i] = (CustomListPreference) findPreference(prefNames[i]);
            // Missing entries default to action 1.
            int value = prefs.getInt(storedKeys[i], defaultActions[i]);
            longPressPrefs[i].setAction(value);
            // Only actions 17 and 24 read a launch target, resolved in order: the "sp" URI; else
            // the launch intent URI of the package stored under "ap"; else the raw "ap" string
            // when that package has no launch intent; otherwise null.
            if (value == 17 || value == 24) {
                String alternateName = prefs.getString(storedKeys[i] + "sp", null);
                if (alternateName == null) {
                    String s = prefs.getString(storedKeys[i] + "ap", null);
                    if (s != null) {
                        Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(s);
                        if (launchIntent != null) {
                            alternateName = launchIntent.toUri(0);
                        }
                    }
                }
                if (alternateName == null) {
                    alternateName = prefs.getString(storedKeys[i] + "ap", null);
                }
                longPressPrefs[i].setLaunchUri(alternateName);
            }
            longPressPrefs[i].setOnPreferenceChangeListener(longPressListener);
        }
        NativeMediumPreference preference = (NativeMediumPreference) findPreference("pref_adview_medium");
        if (preference != null) {
            // Without a stored purchase the ad loads with the npa_reason string; with one, the
            // preview is hidden.
            if (!PurchaseVerifier.isPurchaseStored(getActivity())) {
                preference.loadAd(getString(R.string.npa_reason));
            } else {
                preference.setVisible(false);
            }
        }
    }


    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        ActionSelectFragment f = null;
        // Every CustomListPreference gets the custom picker, and all other dialog preferences fall
        // back to the default dialog.
        if (preference instanceof CustomListPreference) {
            f = ActionSelectFragment.newInstance(preference.getKey());
        }
        if (f != null) {
            // The target fragment lets the picker reach this fragment through getTargetFragment().
            f.setTargetFragment(this, 0);
            f.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
