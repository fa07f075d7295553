/*
 * Builds a settings screen from an XML preference resource and ties each entry to the "app"
 * SharedPreferences file. onCreatePreferences loads the stored values into the widgets and
 * installs change listeners that write each new value back under a matching key. Most listeners
 * also set a "key,value" content description on the fragment view, or on the color dialog's alpha
 * seek bar, and send an accessibility announcement, some at once and some after a 100 or 400 ms
 * Handler delay. Pro status from billing.PurchaseVerifier gates the buy-pro entries, the native
 * ads and the notification toggle, and refreshProState checks it again on each onResume. onResume
 * also shows or hides the uninstall entry, which relies on prefs and uninstallPreference having
 * been set in onCreatePreferences.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.PreferenceFragmentCompat;

import nu.ixvolin.nativeads.preference.NativeSmallPreference;
import nu.taltatia.bar.R;
import nu.taltatia.bar.activity.MainActivity;
import nu.taltatia.bar.activity.WelcomeActivity;
import nu.taltatia.bar.jammy.ColorPickerDialog;
import nu.taltatia.bar.jammy.ColorPreference;
import nu.taltatia.bar.preference.ProVersionAvailablePreference;
import nu.taltatia.bar.preference.VibratePreference;
import nu.taltatia.bar.preference.WidgetListPreference;
import nu.taltatia.bar.preference.WidgetMultiSelectListPreference;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Handle to the "app" preferences file, assigned in onCreatePreferences and used by every
     * listener and by refreshProState; it stays null if getContext() was null during creation.
     */
    private SharedPreferences prefs;
    /**
     * Kept as a field because onResume may detach this entry from its category, and a detached
     * preference can no longer be found by key, so this reference is the only way to attach it
     * again.
     */
    private Preference uninstallPreference;

    /**
     * Registered in a field initializer so the registration happens before the fragment is
     * created, as the Activity Result API requires. The notification toggle launches it when
     * POST_NOTIFICATIONS is not granted, and that toggle rejects the change at that point, so the
     * user has to flip the switch again once permission is granted.
     */
    androidx.activity.result.ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
                    new androidx.activity.result.ActivityResultCallback<Boolean>() {
                        @Override
                        public void onActivityResult(Boolean result) {
                            onPermissionResult(result);
                        }

                        public void onPermissionResult(Boolean isGranted) {
                            isGranted.booleanValue();
                        }
                    });

    /**
     * Swaps the titles and icons of the height and width preferences.
     */
    private void swapSizeLabels(boolean isVertical) {
        // Trace for isVertical true: the entry keyed pref_height gets the title Width and the
        // horizontal icon, and pref_width gets Height and the vertical icon; false restores the
        // matching pairs. Only titles and icons change, never the keys or stored values behind
        // them.
        Preference pHeight = findPreference("pref_height");
        Preference pWidth  = findPreference("pref_width");
        // Returning when either entry is missing keeps the pair from ever being half swapped.
        if (pWidth == null || pHeight == null) return;

        if (isVertical) {
            pHeight.setTitle("Width");
            pHeight.setIcon(R.drawable.ic_pref_horizontal_size);
            
            pWidth.setTitle("Height");
            pWidth.setIcon(R.drawable.ic_pref_vertical_size);
        } else {
            pHeight.setTitle("Height");
            pHeight.setIcon(R.drawable.ic_pref_vertical_size);
            
            pWidth.setTitle("Width");
            pWidth.setIcon(R.drawable.ic_pref_horizontal_size);
        }
    }

    /**
     * Asks MainActivity to show the pro purchase dialog.
     */
    private void openMainActivityPurchase() {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        // Any result from getActivity() other than a MainActivity, null included, makes this a no-op.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showDialogFragment();
        }
    }

    /**
     * Marks the buy pro preference as pending while a purchase is not yet completed.
     */
    public void markBuyProPending() {
        // Only a visible entry is retitled, and for non-pro users refreshProState keeps it
        // visible. refreshProState changes only visibility and never resets this title.
        Preference buyProPref = findPreference("pref_buy_pro");
        if (buyProPref != null && buyProPref.isVisible()) {
            buyProPref.setTitle("Buy Pro Version (PENDING)");
        }
    }

    /**
     * Updates the visibility of the pro purchase preferences and hides the ads
     * once the pro version has been purchased.
     */
    public void refreshProState() {
        // Read on every call, so a purchase completed while the screen was away shows up the next
        // time onResume runs. This method hides ads for pro users but never shows them again for non-pro
        // users.
        boolean isPro = billing.PurchaseVerifier.isPurchaseStored(getActivity());
        
        Preference buyProPref = findPreference("pref_buy_pro");
        if (buyProPref != null) {
            // Visibility is the inverse of pro status, so a purchase found on resume hides this
            // entry without any restart.
            buyProPref.setVisible(!isPro);
        }
        
        Preference buyProPrefNoti = findPreference("pref_buy_pro_noti");
        if (buyProPrefNoti != null) {
            // The notification-style entry needs two conditions to show: no purchase, and
            // isShowProNoti not yet cleared by its dismiss handler. Once onFirstClick stores
            // false, the entry stays hidden on every later resume.
            buyProPrefNoti.setVisible(!isPro && prefs.getBoolean("isShowProNoti", true));
        }
        
        if (isPro) {
            // Hide ads for pro users
            nu.ixvolin.nativeads.preference.NativeSmallPreference adsPref = findPreference("pref_adview");
            // Here only the ad content is hidden. During creation the whole entry is hidden with
            // setVisible(false) instead, when the purchase is already stored.
            if (adsPref != null) adsPref.hideAd();
            
            nu.ixvolin.nativeads.preference.NativeSmallPreference adsPref2 = findPreference("pref_adview2");
            if (adsPref2 != null) adsPref2.hideAd();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Refreshes the pro state and shows the uninstall preference only when it is needed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs before the uninstall check, so a purchase completed elsewhere is applied even if
        // the try block below fails.
        refreshProState();
        // If uninstallPreference was never assigned because the key is absent, the getParent() call throws
        // and the catch below swallows it, leaving the list as it is.
        try {
            android.content.Context ctx = getContext();
            // Because && binds tighter than ||, this reads as flag OR (admin active AND API below
            // 28). Example: on API 30 with the admin active and the flag unset, the condition is
            // false and the entry is removed.
            if (ctx != null && (ctx.getSharedPreferences("app2", android.content.Context.MODE_PRIVATE).getBoolean("show_uninstall", false)
                    || appsupport.PermissionHelper.isDeviceAdminActive(ctx) && Build.VERSION.SDK_INT < Build.VERSION_CODES.P)) {
                // If the help category key is absent, this is null and addPreference throws; the
                // catch below leaves the list unchanged in that case.
                PreferenceCategory pref_group_help = findPreference("pref_group_help");
                // The getParent() checks make each branch do nothing when its change is already in place,
                // so repeated calls to onResume add or remove the entry at most once.
                if (uninstallPreference.getParent() == null) {
                    pref_group_help.addPreference(uninstallPreference);
                }
            } else if (uninstallPreference.getParent() != null) {
                // Removal goes through whatever parent currently holds the entry, not necessarily
                // the help category.
                uninstallPreference.getParent().removePreference(uninstallPreference);
            }
        } catch (Exception e) {
            // Ignored: the preferences may not be available
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Loads the layout before any lookup; every findPreference call below depends on the keys
        // defined in this resource.
        addPreferencesFromResource(R.xml.preferences_settings);

        // An early return here leaves prefs, uninstallPreference and every listener unset.
        if (getContext() == null) {
            return;
        }

        prefs = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);

        // --- Refund Server Preference ---
        Preference pref_refund_server = findPreference("pref_refund_server");
        if (pref_refund_server != null) {
            pref_refund_server.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    boolean isMainActivity = getActivity() instanceof MainActivity;
                    return true;
                }
            });
        }

        // --- Pro Purchase Notification Preference (shown until dismissed) ---
        final ProVersionAvailablePreference pref_buy_pro_noti = findPreference("pref_buy_pro_noti");
        if (pref_buy_pro_noti != null) {
            // Defaults to true, so the entry shows on first launch until it is dismissed or a
            // purchase is stored.
            boolean isShowProNoti = prefs.getBoolean("isShowProNoti", true);
            if (isShowProNoti && !billing.PurchaseVerifier.isPurchaseStored(getActivity())) {
                // The two callbacks split the work: onFirstClick hides the entry and stores the
                // dismissal, and onSecondClick opens the purchase dialog through the host
                // activity. When each one fires is decided inside ProVersionAvailablePreference.
                pref_buy_pro_noti.setListener(new ProVersionAvailablePreference.ProVersionListener() {
                    @Override
                    public void onFirstClick() {
                        // User dismisses it -> hide preference and save state
                        pref_buy_pro_noti.setVisible(false);
                        prefs.edit().putBoolean("isShowProNoti", false).apply();
                    }

                    @Override
                    public void onSecondClick() {
                        // Clicking Buy opens the purchase dialog
                        openMainActivityPurchase();
                    }
                });
            } else {
                // Hidden for pro users or after dismissal; no listener is installed in that case.
                pref_buy_pro_noti.setVisible(false);
            }
        }

        // --- Background Color Palette ---
        ColorPreference pref_background = findPreference("pref_background");
        // The default is black with alpha 85 of 255, about one third opaque; the reset handler
        // below uses the same value, so both stay in step. Stored as a signed int, it is
        // 1426063360 (0x55000000).
        pref_background.setColor(prefs.getInt("colorBg", Color.argb(85, 0, 0, 0)));
        // The picker path updates the swatch first, announces the value through the dialog's alpha
        // seek bar when the dialog is showing, and then writes colorBg at once.
        pref_background.setOnColorChangeListener(new ColorPreference.ColorChangeListener() {
            @Override
            public void onColorChanged(ColorPickerDialog dialog, int newValue) {
                pref_background.setColor(newValue);
                
                if (dialog != null && dialog.getDialog() != null) {
                    android.view.View alphaSeekBar = dialog.getDialog().findViewById(R.id.alpha_seekbar);
                    if (alphaSeekBar != null) {
                        // The raw signed int is announced, so any color with alpha of 128 or more
                        // appears negative. For example, opaque white 0xFFFFFFFF gives
                        // "colorBg,-1", and the default gives "colorBg,1426063360".
                        alphaSeekBar.setContentDescription("colorBg," + newValue);
                        alphaSeekBar.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    }
                }
                
                prefs.edit().putInt("colorBg", newValue).apply();
            }
        });
        pref_background.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, final Object newValue) {
                // In this path the colorBg write waits 100 ms, while the picker listener above
                // writes at once; both use the same key. The posted runnable checks getView() for null
                // because the view may be gone by the time it runs.
                new android.os.Handler().postDelayed(new Runnable() {
                    public void run() {
                        android.view.View v = getView();
                        if (v != null) {
                            // The casts assume the preference passes an Integer; any other type
                            // would throw inside the posted runnable, not in the listener.
                            v.setContentDescription("colorBg," + (Integer) newValue);
                            v.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT);
                        }
                        prefs.edit().putInt("colorBg", (Integer) newValue).apply();
                    }
                }, 100);
                // Accepting the change lets the preference store the new value itself as well, on
                // top of the delayed write above.
                return true;
            }
        });

        // --- Button Foreground Color Palette ---
        ColorPreference pref_btn = findPreference("pref_btn");
        // The OR forces alpha to 255 for display only. For example, a stored 0x00FFFFFF shows as
        // 0xFFFFFFFF, but the listeners below store newValue with whatever alpha it has.
        pref_btn.setColor(prefs.getInt("colorBtn", Color.WHITE) | 0xff000000);
        // Same pattern as the background picker: update the swatch, announce on the dialog's alpha
        // seek bar, and write colorBtn at once.
        pref_btn.setOnColorChangeListener(new ColorPreference.ColorChangeListener() {
            @Override
            public void onColorChanged(ColorPickerDialog dialog, int newValue) {
                pref_btn.setColor(newValue);
                
                if (dialog != null && dialog.getDialog() != null) {
                    android.view.View alphaSeekBar = dialog.getDialog().findViewById(R.id.alpha_seekbar);
                    if (alphaSeekBar != null) {
                        alphaSeekBar.setContentDescription("colorBtn," + newValue);
                        alphaSeekBar.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    }
                }
                
                prefs.edit().putInt("colorBtn", newValue).apply();
            }
        });
        pref_btn.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, final Object newValue) {
                // As with colorBg, this path waits 100 ms and then announces and writes colorBtn.
                new android.os.Handler().postDelayed(new Runnable() {
                    public void run() {
                        android.view.View v = getView();
                        if (v != null) {
                            v.setContentDescription("colorBtn," + (Integer) newValue);
                            v.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT);
                        }
                        prefs.edit().putInt("colorBtn", (Integer) newValue).apply();
                    }
                }, 100);
                return true;
            }
        });

        // --- Haptic / Vibrate Feedback ---
        SwitchPreferenceCompat pref_vibrate = findPreference("pref_vibrate");
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Both vibrate entries are hidden only when the service exists and reports no vibrator
        // hardware; if getSystemService returns null, they stay visible.
        if (vibrator != null && !vibrator.hasVibrator()) {
            if (pref_vibrate != null) {
                pref_vibrate.setVisible(false);
            }
            VibratePreference pref_vibrate_int = findPreference("pref_vibrate_int");
            if (pref_vibrate_int != null) {
                pref_vibrate_int.setVisible(false);
            }
        }
        // Values and listeners are still set on a hidden switch, so its stored value stays in sync
        // either way.
        if (pref_vibrate != null) {
            pref_vibrate.setChecked(prefs.getBoolean("isVibrate", false));
            pref_vibrate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    Boolean isVibrate = (Boolean) newValue;
                    
                    android.view.View v = getView();
                    if (v != null) {
                        v.setContentDescription("isVibrate," + isVibrate);
                        v.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    }
                    
                    prefs.edit().putBoolean("isVibrate", isVibrate).apply();
                    return true;
                }
            });
        }

        // --- Lock Bars Preference Set ---
        WidgetMultiSelectListPreference pref_can_hide_set = findPreference("pref_can_hide_set");
        if (pref_can_hide_set != null) {
            pref_can_hide_set.setLayoutResource(R.layout.preference_summary);
            // The three stored booleans map to the list's entry values "0", "1" and "2". For
            // example, P and F true with L false gives the set {"0","2"}.
            boolean valueP = prefs.getBoolean("isLockBarP", false);
            boolean valueL = prefs.getBoolean("isLockBarL", false);
            boolean valueF = prefs.getBoolean("isLockBarF", false);
            java.util.Set<String> iniSet = new java.util.HashSet<>();
            if (valueP) iniSet.add("0");
            if (valueL) iniSet.add("1");
            if (valueF) iniSet.add("2");
            pref_can_hide_set.setValues(iniSet);
            pref_can_hide_set.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    // MultiSelectListPreference hands the selected values over as a Set of
                    // Strings; each flag is true when its index string is in that set.
                    java.util.Set<String> set = (java.util.Set<String>) newValue;
                    final boolean isLockBarP = set.contains("0");
                    final boolean isLockBarL = set.contains("1");
                    final boolean isLockBarF = set.contains("2");
                    
                    // The announcement runs 400 ms later, for example
                    // "isLockBarSet,true,false,true", while the three booleans are committed in
                    // one apply call right away.
                    new android.os.Handler().postDelayed(new Runnable() {
                        public void run() {
                            android.view.View v = getView();
                            if (v != null) {
                                v.setContentDescription("isLockBarSet," + isLockBarP + "," + isLockBarL + "," + isLockBarF);
                                v.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT);
                            }
                        }
                    }, 400);
                    
                    prefs.edit()
                            .putBoolean("isLockBarP", isLockBarP)
                            .putBoolean("isLockBarL", isLockBarL)
                            .putBoolean("isLockBarF", isLockBarF)
                            .apply();
                    return true;
                }
            });
        }

        // --- Auto-Hide Timer ---
        WidgetListPreference pref_auto_hide_sec = findPreference("pref_auto_hide_sec");
        if (pref_auto_hide_sec != null) {
            int autoHideSec = 0;
            // Migration for the older boolean setting: when autoHideSec has never been stored,
            // isAutoHide true becomes 5 and false becomes 0. The result is saved, so this branch
            // runs only once, and isAutoHide itself is left as it is.
            if (!prefs.contains("autoHideSec")) {
                boolean isAutoHide = prefs.getBoolean("isAutoHide", false);
                autoHideSec = isAutoHide ? 5 : 0;
                prefs.edit().putInt("autoHideSec", autoHideSec).apply();
            } else {
                autoHideSec = prefs.getInt("autoHideSec", 0);
            }
            pref_auto_hide_sec.setLayoutResource(R.layout.preference_summary);
            // List preferences hold string values, so the int is turned back into text, for
            // example 5 into "5".
            pref_auto_hide_sec.setValue(autoHideSec + "");
            pref_auto_hide_sec.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    // The entry value is parsed as a decimal int, so any list entry value must be
                    // numeric or parseInt throws.
                    final int autoHideSec = Integer.parseInt(newValue.toString());
                    if (preference instanceof WidgetListPreference) {
                        ((WidgetListPreference) preference).updateSummary();
                    }
                    
                    // Same pattern as the other list settings: the announcement waits 400 ms,
                    // while the int is written immediately.
                    new android.os.Handler().postDelayed(new Runnable() {
                        public void run() {
                            android.view.View v = getView();
                            if (v != null) {
                                v.setContentDescription("autoHideSec," + autoHideSec);
                                v.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT);
                            }
                        }
                    }, 400);
                    
                    prefs.edit().putInt("autoHideSec", autoHideSec).apply();
                    return true;
                }
            });
        }

        // --- Reverse Buttons ---
        SwitchPreferenceCompat pref_reverse_btn = findPreference("pref_reverse_btn");
        pref_reverse_btn.setChecked(prefs.getBoolean("isReverseBtn", false));
        pref_reverse_btn.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, final Object newValue) {
                Boolean isReverseBtn = (Boolean) newValue;
                
                android.view.View v = getView();
                if (v != null) {
                    v.setContentDescription("isReverseBtn," + isReverseBtn);
                    v.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT);
                }
                
                prefs.edit().putBoolean("isReverseBtn", isReverseBtn).apply();
                return true;
            }
        });

        // --- Behind Keyboard ---
        SwitchPreferenceCompat pref_keyboard = findPreference("pref_keyboard");
        if (pref_keyboard != null) {
            pref_keyboard.setChecked(prefs.getBoolean("behindKeyboard", false));
            pref_keyboard.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    Boolean behindKeyboard = (Boolean) newValue;
                    
                    android.view.View v = getView();
                    if (v != null) {
                        v.setContentDescription("behindKeyboard," + behindKeyboard);
                        v.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    }
                    
                    prefs.edit().putBoolean("behindKeyboard", behindKeyboard).apply();
                    return true;
                }
            });
        }

        // --- Landscape Behaviour ---
        ListPreference pref_rotate = findPreference("pref_rotate");
        if (pref_rotate != null) {
            // Defaults to 2 when nothing is stored, the same value the reset handler writes.
            pref_rotate.setValue(prefs.getInt("landscapeValue", 2) + "");
            pref_rotate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    // Stored as an int under landscapeValue, but the preference itself keeps the
                    // string form.
                    final int landscapeValue = Integer.parseInt(newValue.toString());
                    
                    new android.os.Handler().postDelayed(new Runnable() {
                        public void run() {
                            android.view.View v = getView();
                            if (v != null) {
                                v.setContentDescription("landscapeValue," + landscapeValue);
                                v.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT);
                            }
                        }
                    }, 400);
                    
                    prefs.edit().putInt("landscapeValue", landscapeValue).apply();
                    return true;
                }
            });
        }

        // --- Sensitivity ---
        WidgetListPreference pref_sensitivity = findPreference("pref_sensitivity");
        if (pref_sensitivity != null) {
            // Defaults to 1, matching the reset handler, so a fresh install and a reset show the
            // same choice.
            int sensitivityLevel = prefs.getInt("sensitivityLevel", 1);
            pref_sensitivity.setLayoutResource(R.layout.preference_summary);
            pref_sensitivity.setValue(sensitivityLevel + "");
            pref_sensitivity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    final int sensitivityLevel = Integer.parseInt(newValue.toString());
                    if (preference instanceof WidgetListPreference) {
                        ((WidgetListPreference) preference).updateSummary();
                    }
                    
                    new android.os.Handler().postDelayed(new Runnable() {
                        public void run() {
                            android.view.View v = getView();
                            if (v != null) {
                                v.setContentDescription("sensitivityLevel," + sensitivityLevel);
                                v.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT);
                            }
                        }
                    }, 400);
                    
                    prefs.edit().putInt("sensitivityLevel", sensitivityLevel).apply();
                    return true;
                }
            });
        }

        // --- Native Ads ---
        NativeSmallPreference pref_adview = findPreference("pref_adview");
        // Ads load only for users without a stored purchase; pro users get the entry hidden
        // entirely. Each slot uses its own ad unit string resource.
        if (pref_adview != null) {
            if (!billing.PurchaseVerifier.isPurchaseStored(getActivity())) {
                pref_adview.loadAd(getString(R.string.ad_id_native_small));
            } else {
                pref_adview.setVisible(false);
            }
        }

        NativeSmallPreference pref_adview2 = findPreference("pref_adview2");
        if (pref_adview2 != null) {
            if (!billing.PurchaseVerifier.isPurchaseStored(getActivity())) {
                pref_adview2.loadAd(getString(R.string.ad_id_native_small2));
            } else {
                pref_adview2.setVisible(false);
            }
        }

        // --- Notification Toggle (pro only) ---
        SwitchPreferenceCompat pref_show_noti = findPreference("pref_show_noti");
        // The notification switch's stored value also feeds swapSizeLabels during setup, but the
        // isVertical call below runs later and decides the final labels whenever pref_is_vertical
        // exists.
        if (pref_show_noti != null) {
            boolean isShowNoti = prefs.getBoolean("isShowNoti", false);
            swapSizeLabels(isShowNoti); // Initialize label state
            pref_show_noti.setChecked(isShowNoti);
            pref_show_noti.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    // Purchase status is checked again on each change, not cached, so a purchase
                    // made while the screen is open unlocks the switch. Returning false keeps both
                    // the switch and isShowNoti unchanged.
                    if (!billing.PurchaseVerifier.isPurchaseStored(getActivity())) {
                        openMainActivityPurchase();
                        return false; // Prevent state toggle
                    }
                    
                    // The runtime notification permission exists only from API 33, so older
                    // versions skip straight to storing the value.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), 
                                android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
                            return false; // Suspend toggle
                        }
                    }
                    
                    Boolean isShowNoti = (Boolean) newValue;
                    
                    android.view.View v = getView();
                    if (v != null) {
                        v.setContentDescription("isShowNoti," + isShowNoti);
                        v.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    }
                    
                    prefs.edit().putBoolean("isShowNoti", isShowNoti).apply();
                    return true;
                }
            });
        }

        // --- Vertical Layout Toggle ---
        SwitchPreferenceCompat pref_is_vertical = findPreference("pref_is_vertical");
        if (pref_is_vertical != null) {
            boolean isVertical = prefs.getBoolean("isVertical", false);
            // This call runs after the one made for isShowNoti, so the size labels end up matching
            // the vertical setting.
            swapSizeLabels(isVertical); // Align label/icon parameters
            pref_is_vertical.setChecked(isVertical);
            pref_is_vertical.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    Boolean isVertical = (Boolean) newValue;
                    
                    // Labels are swapped before the value is stored, so the height and width
                    // entries change their titles and icons as soon as the switch flips.
                    swapSizeLabels(isVertical);
                    android.view.View v = getView();
                    if (v != null) {
                        v.setContentDescription("isVertical," + isVertical);
                        v.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    }
                    
                    prefs.edit().putBoolean("isVertical", isVertical).apply();
                    return true;
                }
            });
        }

        // --- Lock Movement Toggle ---
        SwitchPreferenceCompat pref_is_lock_move = findPreference("pref_is_lock_move");
        // No null check is made here, unlike for most other switches, so the resource must define
        // pref_is_lock_move.
        pref_is_lock_move.setChecked(prefs.getBoolean("isLockMove", false));
        pref_is_lock_move.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, final Object newValue) {
                Boolean isLockMove = (Boolean) newValue;
                
                android.view.View v = getView();
                if (v != null) {
                    v.setContentDescription("isLockMove," + isLockMove);
                    v.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_ANNOUNCEMENT);
                }
                
                prefs.edit().putBoolean("isLockMove", isLockMove).apply();
                return true;
            }
        });

        // --- Reset to Defaults ---
        findPreference("pref_reset").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                builder.setMessage("Are you sure you want to reset all setting parameters to default? "
                        + "This will revert color, theme, actions and etc. to default.");
                builder.setPositiveButton("Reset", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        Context context = getContext();
                        // The same default as at setup of the background color: black with alpha
                        // 85.
                        int colorBgDefault = Color.argb(85, 0, 0, 0);

                        // Reset all stored settings to their defaults
                        prefs.edit()
                            .putInt("autoHideSec", 0)
                            .putBoolean("isShowNoti", false)
                            .putBoolean("isVibrate", false)
                            .putInt("vibrateInt", 4)
                            .putBoolean("isLockMove", false)
                            .putBoolean("isVertical", false)
                            .putInt("landscapeValue", 2)
                            .putInt("sensitivityLevel", 1)
                            .putInt("colorBtn", Color.WHITE | 0xff000000)
                            .putInt("colorBg", colorBgDefault)
                            .putInt("sbHeight", 100)
                            .putInt("sbYPos", 50)
                            .putInt("sbWidth", 50)
                            .putBoolean("isReset", true)
                            .putBoolean("isReverseBtn", false)
                            .putBoolean("behindKeyboard", false)
                            .putInt("backLongValue", 1)
                            .putInt("homeLongValue", 1)
                            .putInt("recentLongValue", 1)
                            .putInt("backIconIndex", 0)
                            .putInt("homeIconIndex", 100)
                            .putInt("recentIconIndex", 200)
                            .putInt("vSwipeUp", 0)
                            .putInt("hSwipeUp", 0)
                            .putBoolean("switchCustom", false)
                            .putFloat("percentX", 50.0f)
                            .putFloat("percentY", 50.0f)
                            .apply();
                        
                        // Keys not written above stay as they were, such as isLockBarP,
                        // isLockBarL, isLockBarF, isAutoHide, isShowProNoti and the app2
                        // show_uninstall flag. Because autoHideSec is written, the isAutoHide
                        // migration does not run again.
                        Activity activity = getActivity();
                        if (activity != null) {
                            // Restart the activity so the defaults are applied
                            android.content.Intent intent = activity.getIntent();
                            intent.putExtra("isReset", true);
                            activity.finish();
                            startActivity(intent);
                        }
                    }
                });
                // A null listener makes Cancel simply dismiss the dialog.
                builder.setNegativeButton("Cancel", null);
                builder.show();
                return true;
            }
        });

        // --- How to Use ---
        Preference pref_how_to_use = findPreference("pref_how_to_use");
        if (pref_how_to_use != null) {
            // When the hasSoftKey flag in the "test" file is set, the entry shows a fixed title
            // and gets no click listener, so tapping it does nothing.
            if (getContext() != null && getContext().getSharedPreferences("test", Context.MODE_PRIVATE).getBoolean("hasSoftKey", false)) {
                pref_how_to_use.setTitle("Version 2.2.13");
            } else {
                pref_how_to_use.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens WelcomeActivity with showHowto set to true.
                        Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                        intent.putExtra("showHowto", true);
                        startActivity(intent);
                        return true;
                    }
                });
            }
        }

        // --- Buy Pro ---
        Preference pref_buy_pro = findPreference("pref_buy_pro");
        if (pref_buy_pro != null) {
            // Purchased users never see this entry. Otherwise a tap goes to MainActivity's
            // purchase dialog, the same call openMainActivityPurchase makes.
            if (billing.PurchaseVerifier.isPurchaseStored(getActivity())) {
                pref_buy_pro.setVisible(false);
            } else {
                pref_buy_pro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        androidx.fragment.app.FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).showDialogFragment();
                        }
                        return true;
                    }
                });
            }
        }

        // --- Uninstall ---
        uninstallPreference = findPreference("pref_uninstall");
        if (uninstallPreference != null) {
            uninstallPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // On versions below API 28, an active device admin is removed first, because
                    // Android does not uninstall an app that is still an active device
                    // administrator. isAdminActive is checked again on this exact component before
                    // removeActiveAdmin is called.
                    if (getContext() != null && appsupport.PermissionHelper.isDeviceAdminActive(getContext()) && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
                        android.app.admin.DevicePolicyManager dpm = (android.app.admin.DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                        android.content.ComponentName adminComponent = new android.content.ComponentName(getContext(), nu.ixvolin.mylibrary.service.AdminReceiver.class);
                        if (dpm != null && dpm.isAdminActive(adminComponent)) {
                            dpm.removeActiveAdmin(adminComponent);
                        }
                    }
                    try {
                        // The flag lives in "app2", not "app", so the reset handler never clears
                        // it. Once it is set, onResume keeps the uninstall entry listed even after the
                        // admin has been removed.
                        getContext().getSharedPreferences("app2", Context.MODE_PRIVATE).edit().putBoolean("show_uninstall", true).apply();
                    } catch (Exception e) {
                        // Ignored: the flag only affects the uninstall preference
                    }
                    // ACTION_DELETE with a package: URI asks the system to uninstall this app. The
                    // new task flag starts the uninstall screen in its own task.
                    Intent intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                }
            });
        }
    }
}
