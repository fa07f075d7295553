/*
 * Runs a floating navigation bar as an accessibility overlay: it builds a window holding back,
 * home and recent buttons, reacts to touches and gestures on that window, and carries out taps and
 * long presses through DeviceActionThread. Settings live in the "app" SharedPreferences.
 * loadSettings copies them into fields when the service connects, and announcement commands from
 * the configured package (or intents routed through onStartCommand) change fields, persist them
 * and redraw. rebuildOverlay tears down and recreates the window and is the common path for
 * structural changes, while setBarShown and the auto-hide timer move the bar between full size and
 * a thin touch strip. With a LayoutHelper the bar is a draggable window placed by that helper;
 * without one it is pinned full length to a screen edge.
 */
package nu.taltatia.floating.service;

import layout.BarLayoutBuilder;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.animation.Animator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import nu.taltatia.floating.R;

import app.actionpicker.ActionCatalog;
import app.actionpicker.DeviceActionThread;

import app.res.IconResolver;
import app.res.LayoutHelper;
import app.res.GestureListener;
import app.res.SwipeDirection;

import billing.PurchaseVerifier;

import notification.NotificationBuilder;
import util.DimenUtil;

public class NavigationBarService extends AccessibilityService implements View.OnTouchListener {

    // Bar configuration
    private ViewGroup navView;
    /**
     * These references are reassigned on each rebuildOverlay and are the targets of the coordinate
     * hit-tests in onTouch and onLongPress.
     */
    private ImageView backButton;
    private ImageView homeButton;
    private ImageView recentButton;
    /**
     * barHeight is the bar thickness in dp (32 at the 100% slider setting). barWidth is the raw
     * length slider value, turned into pixels only by LayoutHelper.toBarSize.
     */
    private int barHeight = 32, barWidth = 50;

    // Features
    private boolean vibrateEnabled = false;
    /**
     * Index 0 to 7 into the duration table in vibrateRunnable; any other value keeps the 50 ms
     * default.
     */
    private int vibrateLevel = 4; // Default the middle value
    private boolean lockMove = false;
    /**
     * Chooses the edge for a rotated display in fixed mode: 1 pins the window left, 2 pins it
     * right; rebuildOverlay shows how each value is read.
     */
    private int landscapeGravity = 2;
    /**
     * When true, scheduleAutoHide posts hideRunnable; lockBar overrides it and keeps the bar
     * expanded.
     */
    private boolean autoHide = false;
    private boolean lockBar = false;
    private Handler autoHideHandler;
    /**
     * Persisted as switchOn. When false, a rebuilt container is set GONE with no auto-hide
     * scheduled, and the check command reports this value.
     */
    private boolean serviceOn = true;
    /**
     * Default bar colour is black at alpha 85 of 255, about one third opaque; isReset restores the
     * same value.
     */
    private int backgroundColor = Color.argb(85, 0, 0, 0);
    private int buttonColor = Color.WHITE;
    /**
     * Action ids run on a long press of each button and passed to launchAction; ids 17 and 24 also
     * read a stored intent URI.
     */
    private int backLongAction = 1;
    private int homeLongAction = 1;
    private int recentLongAction = 1;

    // Vibration
    private final Runnable vibrateRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on a fresh thread for each feedback (see vibrateFeedback); any Exception or
            // Error is swallowed, so a missing or failing vibrator simply gives no feedback.
            try {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // Calculate duration based on the slider level
                    int duration = 50; // Default

                    // Maps the slider level to a one-shot duration in ms: level 2 gives 15 ms and
                    // level 6 gives 150 ms. API 26 and later need a VibrationEffect; older
                    // releases take the plain duration.
                    switch (vibrateLevel) {
                        case 0: duration = 1;   break;
                        case 1: duration = 7;   break;
                        case 2: duration = 15;  break;
                        case 3: duration = 35;  break;
                        case 4: duration = 50;  break; // Middle (Standard)
                        case 5: duration = 100; break;
                        case 6: duration = 150; break;
                        case 7: duration = 200; break;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(duration);
                    }
                }
            } catch (Exception | Error ignored) {
            }
        }
    };

    // Default Icons
    private int backIcon = 0;
    /**
     * Icon indexes handed to BarLayoutBuilder and IconResolver.iconResource; each button has its
     * own default (0, 100, 200), which isReset restores.
     */
    private int homeIcon = 100;
    private int recentIcon = 200;

    // Gesture states
    private boolean touching = false;
    /**
     * Set on ACTION_DOWN when the finger lands on a button. Together with touching, which
     * ACTION_DOWN sets and swipes, long presses and show or hide taps clear, it decides whether
     * ACTION_UP on empty space hides the bar.
     */
    private boolean buttonPressed = false;
    /**
     * True from the start of the slide-out until hideListener finishes. setBarShown ignores show
     * and hide requests meanwhile, so the end of a running hide cannot overwrite a show.
     */
    private boolean animatingHide = false;
    /**
     * Persisted as isReverseBtn and passed as the reversed flag to rebuildOverlay everywhere
     * except the reset path, which forces false.
     */
    private boolean reverseButtons = false;
    /**
     * Non-null selects the draggable free-floating mode, null the fixed edge bar; nearly every
     * layout method branches on it.
     */
    private LayoutHelper layoutHelper = null;
    /**
     * Package name whose announcement events are accepted as commands in onAccessibilityEvent;
     * read from a string resource in loadSettings.
     */
    private String targetPackage;

    // Auto hide
    private final Runnable hideRunnable = new Runnable() {
        // Posted by scheduleAutoHide. It slides the bar out through setBarShown(false), which does
        // nothing while the bar is locked or already animating.
        @Override
        public void run() {
            try {
                setBarShown(false);
            } catch (Exception ignored) {
            }
        }
    };

    // Window check grace period
    private boolean windowCheckEnabled = true;
    /**
     * Created lazily by the first pauseWindowCheck; resumeWindowCheck turns the missing-window
     * check in onAccessibilityEvent back on.
     */
    private Handler delayHandler;
    private final Runnable resumeWindowCheck = new Runnable() {
        @Override
        public void run() {
            windowCheckEnabled = true;
        }
    };

    /**
     * Runs when the slide-out started by setBarShown(false) ends. It leaves the bar as a thin
     * transparent strip that still receives touches, so a tap on it can bring the bar back.
     */
    private final Animator.AnimatorListener hideListener =
            new Animator.AnimatorListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    backButton.setVisibility(View.GONE);
                    homeButton.setVisibility(View.GONE);
                    recentButton.setVisibility(View.GONE);

                    if (navView != null) {
                        LinearLayout container =
                                navView.findViewById(R.id.linearBar);

                        if (container != null) {
                            setBackgroundTint(container, Color.TRANSPARENT);

                            // Reset translation for next show animation
                            if (container.getOrientation() == LinearLayout.VERTICAL) {
                                // Translation is cleared because the bar is now shrunk rather than
                                // slid away; keeping it would leave the next expanded bar off
                                // screen.
                                container.setTranslationX(0f);
                            } else {
                                container.setTranslationY(0f);
                            }

                            // Shrinks the thickness to at most 8 dp: the default 32 dp bar becomes
                            // an 8 dp strip, while a 5 dp bar stays 5 dp.
                            applyBarHeight(barHeight < 8 ? barHeight : 8);
                            animatingHide = false;
                        }
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };

    /**
     * Stores the third command field, an intent URI, under key plus "sp". For example,
     * homeLongValue becomes homeLongValuesp, which loadLongPressIntent reads for button 1. Only
     * actions 17 and 24 store it, and commands with fewer than three fields store nothing.
     */
    private void saveLongPressApp(String key, int actionId, String[] parts, SharedPreferences prefs) {
        if (parts.length < 3) return;
        if (actionId == 17 || actionId == 24) {
            prefs.edit().putString(key + "sp", parts[2]).apply();
        }
    }
    /**
     * Suspends the re-attach check in onAccessibilityEvent for 2000 ms so events arriving while a
     * command removes or rebuilds the window do not start another rebuild. A second call cancels
     * the pending resume and restarts the 2 s.
     */
    private void pauseWindowCheck() {
        windowCheckEnabled = false;
        if (delayHandler == null) delayHandler = new Handler();
        delayHandler.removeCallbacks(resumeWindowCheck);
        delayHandler.postDelayed(resumeWindowCheck, 2000);
    }

    /**
     * A new thread per feedback keeps the vibrator call off the main thread that handles touches.
     */
    private void vibrateFeedback() {
        if (vibrateEnabled) new Thread(vibrateRunnable).start();
    }

    /**
     * Builds an announcement whose content description carries a command string in the format
     * onAccessibilityEvent parses. Its package name is this app's, so the event is accepted only
     * when targetPackage equals it.
     */
    private AccessibilityEvent buildControlEvent(String content) {
        AccessibilityEvent event = AccessibilityEvent.obtain();
        event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        event.setContentDescription(content);
        event.setClassName(getClass().getName());
        event.setPackageName(getPackageName());
        return event;
    }

    /**
     * Resolves the intent URI for a long press: button 1 is home, 2 is recent, anything else is
     * back. A URI stored by saveLongPressApp wins. Otherwise a package name under the alternate
     * key (e.g. homeLongValueap) becomes that package's launch intent. Returns null when neither
     * exists or the package has no launch intent.
     */
    private String loadLongPressIntent(int buttonNumber) {
        String k;
        if (buttonNumber == 1) {
            k = "homeLongValuesp";
        } else if (buttonNumber == 2) {
            k = "recentLongValuesp";
        } else {
            k = "backLongValuesp";
        }

        SharedPreferences p = getSharedPreferences("app", Context.MODE_PRIVATE);

        String intentUri = p.getString(k, null);
        if (intentUri != null) return intentUri;

        String legacyKey = k.replace("uesp", "ueap");
        String packageName = p.getString(legacyKey, null);
        if (packageName != null) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                return intent.toUri(0);
            }
        }

        return null;
    }

    /**
     * Restarts the auto-hide countdown, removing any pending hideRunnable before posting so only
     * the latest interaction counts. A locked bar cancels the countdown, and nothing is posted
     * while autoHide is false. The handler uses the main looper because hideRunnable changes
     * views.
     */
    private void scheduleAutoHide(int delay) {
        if (lockBar) {
            if (autoHideHandler != null) autoHideHandler.removeCallbacks(hideRunnable);
            return;
        }
        if (autoHide) {
            try {
                if (autoHideHandler == null) {
                    autoHideHandler = new Handler(getMainLooper());
                } else {
                    autoHideHandler.removeCallbacks(hideRunnable);
                }
                autoHideHandler.postDelayed(hideRunnable, delay);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Puts the bar straight into the collapsed state that hideListener reaches after animating.
     * rebuildOverlay uses it so a bar that was hidden before a rebuild stays hidden afterwards. It
     * has no effect on a locked bar.
     */
    private void hideBarImmediately() {
        if (navView == null) return;
        final LinearLayout container = navView.findViewById(R.id.linearBar);
        if (container == null) return;
        if (!lockBar) {
            backButton.setVisibility(View.GONE);
            homeButton.setVisibility(View.GONE);
            recentButton.setVisibility(View.GONE);
            setBackgroundTint(container, Color.TRANSPARENT);
            if (container.getOrientation() == LinearLayout.VERTICAL) {
                container.setTranslationX(0f);
            } else {
                container.setTranslationY(0f);
            }
            applyBarHeight(barHeight < 8 ? barHeight : 8);
            animatingHide = false;
        }
    }

    /**
     * Copies the persisted settings into fields and refreshes the notification. It does not touch
     * the window, so callers follow it with rebuildOverlay.
     */
    private void loadSettings() {
        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
        targetPackage = getString(R.string.id_flutter);
        // layoutHelper exists only when the id_flutter string equals "nu.taltatia.float". Every
        // layoutHelper branch in this class depends on this.
        if (targetPackage.equals("nu.taltatia.float")) {
            layoutHelper = new LayoutHelper();
            layoutHelper.vertical = prefs.getBoolean("isVertical", false);
        } else {
            layoutHelper = null;
        }
        serviceOn = prefs.getBoolean("switchOn", true);
        vibrateEnabled = prefs.getBoolean("isVibrate", false);
        vibrateLevel = prefs.getInt("vibrateInt", 4);
        lockMove = prefs.getBoolean("isLockMove", false);
        landscapeGravity = prefs.getInt("landscapeValue", 2);
        // The settings store the delay as autoHideSec (0 = off), derived from the older isAutoHide.
        autoHide = prefs.getInt("autoHideSec", prefs.getBoolean("isAutoHide", false) ? 5 : 0) > 0;
        lockBar = prefs.getBoolean("isLockBar", false);
        barWidth = prefs.getInt("sbWidth", 50);
        // The height slider is stored as a percentage of 32 dp: 100 gives 32, 50 gives 16, 75
        // gives 24, and the cast truncates, so 33 gives 10.
        barHeight = (int) ((prefs.getInt("sbHeight", 100) * 32) / 100.0);
        backgroundColor = prefs.getInt("colorBg", Color.argb(85, 0, 0, 0));
        buttonColor = prefs.getInt("colorBtn", Color.WHITE);
        backLongAction = prefs.getInt("backLongValue", 1);
        homeLongAction = prefs.getInt("homeLongValue", 1);
        recentLongAction = prefs.getInt("recentLongValue", 1);
        backIcon = prefs.getInt("backIconIndex", 0);
        homeIcon = prefs.getInt("homeIconIndex", 100);
        recentIcon = prefs.getInt("recentIconIndex", 200);
        reverseButtons = prefs.getBoolean("isReverseBtn", false);
        boolean showNoti = prefs.getBoolean("isShowNoti", false);
        updateNotification(showNoti);
    }

    /**
     * Runs the action on a DeviceActionThread, away from the touch handler. buttonNumber (0 back,
     * 1 home, 2 recent) matters only for actions that need a stored URI.
     */
    private void launchAction(AccessibilityService mService, int action, int buttonNumber) {
        // Actions 17 and 24 carry a stored intent URI for the pressed button
        if (action == 17 || action == 24) {
            String intentUri = loadLongPressIntent(buttonNumber);
            new DeviceActionThread(mService, action, intentUri).start();
            return;
        }
        new DeviceActionThread(mService, action).start();
    }

    /**
     * In free mode the existing background drawable is recoloured with SRC_IN, which keeps its
     * shape and replaces only its colour. In fixed mode the background becomes a flat colour.
     * Passing TRANSPARENT is how the collapsed strip turns invisible.
     */
    private void setBackgroundTint(View view, int color) {
        if (view == null) return;
        if (layoutHelper != null) {
            Drawable background = view.getBackground();
            if (background != null) {
                background.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        } else {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Switches the live window between two fixed flag values. The preference is saved only when
     * updateViewLayout succeeds, so a failed update leaves the stored choice unchanged for the
     * next rebuildOverlay.
     */
    private void setBehindKeyboard(WindowManager wm, SharedPreferences prefs, boolean value) {
        if (wm != null && navView != null) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) navView.getLayoutParams();
            params.flags = value ? 131848 : 776;
            try {
                wm.updateViewLayout(navView, params);
                prefs.edit().putBoolean("behindKeyboard", value).apply();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sets the bar thickness in dp: width for a vertical bar, height for a horizontal one. Fixed
     * mode reads the direction from the container, free mode from layoutHelper.vertical. In free
     * mode the helper may then resize the window and snap it to an edge.
     */
    private void applyBarHeight(int height) {
        if (navView == null) return;
        final LinearLayout cont = navView.findViewById(R.id.linearBar);
        if (cont == null) return;
        ViewGroup.LayoutParams l = cont.getLayoutParams();
        if (layoutHelper == null) {
            if (cont.getOrientation() == LinearLayout.VERTICAL) {
                l.width = (int) DimenUtil.dpToPx(height, this);
            } else {
                l.height = (int) DimenUtil.dpToPx(height, this);
            }
        } else {
            if (layoutHelper.vertical) {
                l.width = (int) DimenUtil.dpToPx(height, this);
            } else {
                l.height = (int) DimenUtil.dpToPx(height, this);
            }
        }
        cont.setLayoutParams(l);
        if (layoutHelper != null) {
            WindowManager.LayoutParams win = (WindowManager.LayoutParams) navView.getLayoutParams();
            if (layoutHelper.needsWindowUpdate(win, l, this)) {
                updateOverlayLayout(win);
            }
            // The params are read again from navView because updateOverlayLayout may have rebuilt
            // the window and replaced navView.
            layoutHelper.snapToEdge((WindowManager.LayoutParams) navView.getLayoutParams(), l, this);
            layoutHelper.applyBarSize(l.width, l.height, cont);
        }
    }

    /**
     * Changes the bar length. Only free mode resizes, since in fixed mode the window is
     * MATCH_PARENT along the bar.
     */
    private void applyBarWidth(int width) {
        if (navView == null) return;
        final LinearLayout cont = navView.findViewById(R.id.linearBar);
        if (cont == null) return;
        ViewGroup.LayoutParams l = cont.getLayoutParams();
        if (layoutHelper != null) {
            int size = layoutHelper.toBarSize(width, this);
            if (layoutHelper.vertical) {
                l.height = size;
            } else {
                l.width = size;
            }
            cont.setLayoutParams(l);
            WindowManager.LayoutParams win = (WindowManager.LayoutParams) navView.getLayoutParams();
            if (layoutHelper.needsWindowUpdate(win, l, this)) {
                updateOverlayLayout(win);
            }
            layoutHelper.snapToEdge((WindowManager.LayoutParams) navView.getLayoutParams(), l, this);
            layoutHelper.applyBarSize(l.width, l.height, cont);
        }
    }

    /**
     * Removes any existing overlay window, builds a new one from the current fields and reapplies
     * visibility. It is the only place that creates navView, the button references and the window
     * params, so changes to orientation, button order or gravity go through here.
     */
    private void rebuildOverlay(boolean reversed) {
        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
        boolean behindKeyboard = prefs.getBoolean("behindKeyboard", false);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // 1. REMOVE OLD WINDOW (If it exists)
        boolean showMe = true; // Default to true for first run

        if (navView != null) {
            // If it's already in the window, we'll want to preserve visibility
            if (navView.getWindowToken() != null) {
                // An attached bar counts as shown only if the back button is visible on screen, so
                // a collapsed bar is rebuilt collapsed. A first build or a detached window keeps
                // true.
                showMe = backButton != null && backButton.getWindowToken() != null && backButton.isShown();
            }

            // Children are detached first. A failing removeView, for instance when the view was
            // never added, is ignored, and navView is dropped either way.
            navView.removeAllViews();
            if (windowManager != null) {
                try {
                    windowManager.removeView(navView);
                } catch (Exception ignored) {
                }
            }
            navView = null;
        }

        // 2. DETERMINE ORIENTATION
        boolean landscape = false;
        // Free mode takes the direction from the saved flag. Fixed mode goes vertical only when
        // landscapeGravity is 1 or 2 and the display is rotated 90 or 270 degrees; otherwise the
        // bar stays horizontal.
        if (layoutHelper != null) {
            landscape = layoutHelper.vertical;
        } else if (landscapeGravity == 1 || landscapeGravity == 2) {
            if (windowManager != null && windowManager.getDefaultDisplay() != null) {
                int rotation = windowManager.getDefaultDisplay().getRotation();
                if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                    landscape = true;
                }
            }
        }

        // 3. BUILD NEW WINDOW
        navView = new FrameLayout(this);
        navView.setBackgroundColor(Color.TRANSPARENT);
        navView.setClickable(false);
        navView.setFocusableInTouchMode(true);
        navView.setFocusable(true);
        // The whole window shares one touch listener; onTouch identifies buttons by screen
        // coordinates, not by listeners on the buttons.
        navView.setOnTouchListener(this);

        // FLAG_ALT_FOCUSABLE_IM is added when the stored behindKeyboard choice is set, so a
        // rebuild keeps the choice made through setBehindKeyboard.
        int behindKeyboardFlags = behindKeyboard ? (776 | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM) : 776;
        // BarLayoutBuilder fills navView with the linearBar container and the three buttons that
        // the findViewById calls below depend on.
        new BarLayoutBuilder(NavigationBarService.this).build(
                backIcon, homeIcon, recentIcon, reversed, navView, landscape);
        LinearLayout container = navView.findViewById(R.id.linearBar);
        WindowManager.LayoutParams params;
        // Free mode uses a wrap-content window anchored top left, whose x and y come from
        // layoutHelper and from dragging. The accessibility overlay type is used from API 22,
        // TYPE_PHONE before that.
        if (layoutHelper != null) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    behindKeyboardFlags,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
        } else {
            // Fixed mode spans the full edge: match-parent along the bar and wrap-content across
            // it. In portrait that means full width and wrapped height at the bottom.
            params = new WindowManager.LayoutParams(
                    landscape ? WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.MATCH_PARENT,
                    landscape ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    behindKeyboardFlags,
                    PixelFormat.TRANSLUCENT);
            if (landscape) {
                switch (landscapeGravity) {
                    case 1: params.gravity = Gravity.LEFT; break;
                    case 2: params.gravity = Gravity.RIGHT; break;
                    case 3: params.gravity = Gravity.BOTTOM; break;
                }
            } else {
                params.gravity = Gravity.BOTTOM;
            }
        }


        backButton = container.findViewById(R.id.backButton);
        homeButton = container.findViewById(R.id.homeButton);
        recentButton = container.findViewById(R.id.recentButton);

        backButton.setColorFilter(buttonColor);
        // The alpha of the button colour drives view alpha as well as the tint: 255 gives 1.0, 128
        // gives about 0.5.
        float buttonOpacity = Color.alpha(buttonColor) / 255f;
        backButton.setAlpha(buttonOpacity);

        homeButton.setColorFilter(buttonColor);
        homeButton.setAlpha(buttonOpacity);

        recentButton.setColorFilter(buttonColor);
        recentButton.setAlpha(buttonOpacity);

        setBackgroundTint(container, backgroundColor);

        // Thickness comes from barHeight in dp; the length is set only in free mode and is
        // otherwise left to the layout.
        ViewGroup.LayoutParams l = container.getLayoutParams();
        if (landscape) {
            l.width = (int) DimenUtil.dpToPx(barHeight, this);
            if (layoutHelper != null) {
                l.height = layoutHelper.toBarSize(barWidth, this);
            }
        } else {
            l.height = (int) DimenUtil.dpToPx(barHeight, this);
            if (layoutHelper != null) {
                l.width = layoutHelper.toBarSize(barWidth, this);
            }
        }
        // The helper aligns and sizes before addView, so the params handed to addView already
        // carry its position.
        if (layoutHelper != null) {
            layoutHelper.alignToOrientation(params, container.getLayoutParams(), this);
            layoutHelper.applyBarSize(l.width, l.height, container);
            layoutHelper.needsWindowUpdate(params, l, this);
        }

        // If addView fails, the method stops with navView set but unattached, and the next
        // accessibility event sees the missing window token and tries again.
        try {
            if (windowManager != null) windowManager.addView(navView, params);
        } catch (Exception | Error ignored) {
            return;
        }

        container.setLayoutParams(l);
        container.invalidate();
        // A switched-off service still gets a window, but the bar is GONE and no countdown is
        // started.
        if (!serviceOn) container.setVisibility(View.GONE);
        if (serviceOn) {
            if (showMe) {
                scheduleAutoHide(5000);
            } else {
                hideBarImmediately();
            }
        }
    }
    /**
     * Notification 556 is posted only when it is requested and a purchase is stored; in every
     * other case it is cancelled, so revoking the purchase also removes it.
     */
    private void updateNotification(boolean isShowNoti) {
        NotificationManager notiM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notiM != null) {
            if (isShowNoti && PurchaseVerifier.isPurchaseStored(this)) {
                notiM.notify(556, new NotificationBuilder().build(NavigationBarService.this, serviceOn));
            } else {
                notiM.cancel(556);
            }
        }
    }

    /**
     * Showing restores the buttons, background and full thickness and restarts the countdown.
     * Hiding starts a slide-out whose end is handled by hideListener. Hiding is refused for a
     * locked bar, and both directions are refused while a hide animation runs.
     */
    private void setBarShown(boolean show) {
        if (navView == null) return;
        final LinearLayout container = navView.findViewById(R.id.linearBar);
        if (container == null) return;
        if (show) {
            if (animatingHide) return;
            backButton.setVisibility(View.VISIBLE);
            homeButton.setVisibility(View.VISIBLE);
            recentButton.setVisibility(View.VISIBLE);
            setBackgroundTint(container, backgroundColor);
            applyBarHeight(barHeight);
            scheduleAutoHide(5000);
        } else {
            if (lockBar || animatingHide) return;
            animatingHide = true;
            // A vertical bar slides out to the left when the window gravity is exactly LEFT and to
            // the right otherwise; a horizontal bar slides down by its own height.
            if (container.getOrientation() == LinearLayout.VERTICAL) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) navView.getLayoutParams();
                if (lp.gravity == Gravity.LEFT) {
                    container.animate()
                            .translationX(-container.getWidth())
                            .setListener(hideListener);
                } else {
                    container.animate()
                            .translationX(container.getWidth())
                            .setListener(hideListener);
                }
            } else {
                container.animate()
                        .translationY(container.getHeight())
                        .setListener(hideListener);
            }
        }
    }

    /**
     * Pushes new window params. A missing window is rebuilt first, and a failing update triggers a
     * rebuild, which creates navView afresh from the fields.
     */
    private void updateOverlayLayout(WindowManager.LayoutParams params) {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (wm == null) return;
        if (navView == null || navView.getWindowToken() == null) {
            rebuildOverlay(reverseButtons);
        }
        try {
            wm.updateViewLayout(navView, params);
        } catch (Exception ignored) {
            rebuildOverlay(reverseButtons);
        }
    }

    // --- AccessibilityService callbacks ---

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Re-attach the overlay if it is missing
        if (windowCheckEnabled && (navView == null || navView.getWindowToken() == null)) {
            rebuildOverlay(reverseButtons);
        }

        // Commands arrive as announcement events whose content description holds comma-separated
        // fields: cmd[0] names the setting and later fields hold values, so "sbHeight,50" sets a
        // 16 dp thickness. The window check above runs on every event, before any filtering.
        if (event == null) return;
        if (event.getEventType() != AccessibilityEvent.TYPE_ANNOUNCEMENT) return;

        // Only handle commands coming from the configured package
        if (event.getPackageName() == null || !event.getPackageName().equals(targetPackage)) return;

        CharSequence seq = event.getContentDescription();
        if (seq == null) return;

        String[] cmd = seq.toString().split(",");
        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);

        switch (cmd[0]) {
            // 1. Basic Toggles
            case "switchOn":
                // cmd.length == 3 means triggered from a quick tile or widget, which requires a paid unlock.
                if (cmd.length == 3 && !PurchaseVerifier.isPurchaseStored(this)) {
                    // Close the notification shade before showing the toast.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        Intent closeShade = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                        try { sendBroadcast(closeShade); } catch (Exception ignored) {}
                    }
                    Toast.makeText(NavigationBarService.this, R.string.paywall_popup, Toast.LENGTH_LONG).show();
                    break;
                }
                // Two-field commands from the settings skip the purchase check, while tile
                // commands with a third field reach here only with a stored purchase. Any value
                // but the string true switches off.
                serviceOn = cmd[1].equals("true");
                prefs.edit().putBoolean("switchOn", serviceOn).apply();
                // The check is paused because the off branch removes the window and the on branch
                // rebuilds it.
                pauseWindowCheck();
                if (serviceOn) {
                    if (navView != null) {
                        View bar = navView.findViewById(R.id.linearBar);
                        if (bar != null) {
                            bar.setVisibility(View.VISIBLE);
                            View backBtn = bar.findViewById(R.id.backButton);
                            if (backBtn != null) backBtn.setVisibility(View.VISIBLE);
                        }
                    }
                    // Settings are reloaded before the rebuild so the new window uses the
                    // persisted values.
                    loadSettings();
                    rebuildOverlay(reverseButtons);
                } else {
                    // Switching off cancels the countdown and removes the window entirely instead
                    // of collapsing it.
                    if (autoHideHandler != null) autoHideHandler.removeCallbacks(hideRunnable);
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    if (navView != null) {
                        navView.removeAllViews();
                        if (wm != null) try {
                            wm.removeView(navView);
                        } catch (Exception ignored) {
                        }
                        navView = null;
                    }
                }
                SharedPreferences appPrefs = getSharedPreferences("app", Context.MODE_PRIVATE);
                updateNotification(appPrefs.getBoolean("isShowNoti", false));
                break;
            // Runs an action at once with the intent URI given as the third field, storing
            // nothing.
            case "performAction2": {
                int action = Integer.parseInt(cmd[1]);
                String intentUri = cmd[2];
                new DeviceActionThread(NavigationBarService.this, action, intentUri).start();
                break;
            }
            // Answers a status query with a broadcast limited to this app's package that carries
            // serviceOn as isOn.
            case "check":
                Intent reply = new Intent("nu.taltatia.one.is.on");
                reply.setPackage(getPackageName());
                reply.putExtra("isOn", serviceOn);
                sendBroadcast(reply);
                break;
            case "isVibrate":
                vibrateEnabled = cmd[1].equals("true");
                prefs.edit().putBoolean("isVibrate", vibrateEnabled).apply();
                break;

            case "isLockMove":
                lockMove = cmd[1].equals("true");
                prefs.edit().putBoolean("isLockMove", lockMove).apply();
                break;

            case "isLockBarSet":
                // The settings send one flag per orientation (P, L, F); the bar keeps one lock.
            case "isLockBar":
                // The bar is locked when any field after the command name is "true":
                // "isLockBarSet,false,true,false" locks it and "isLockBar,false" unlocks it.
                // Locking expands the bar and cancels the countdown.
                lockBar = java.util.Arrays.asList(cmd).subList(1, cmd.length).contains("true");
                if (lockBar) {
                    setBarShown(true);
                    if (autoHideHandler != null) autoHideHandler.removeCallbacks(hideRunnable);
                } else {
                    scheduleAutoHide(5000);
                }
                prefs.edit().putBoolean("isLockBar", lockBar).apply();
                break;

            case "isShowNoti":
                boolean showNoti = cmd[1].equals("true");
                updateNotification(showNoti);
                prefs.edit().putBoolean("isShowNoti", showNoti).apply();
                break;

            case "switchCustom":
                boolean isCustom = cmd[1].equals("true");
                prefs.edit().putBoolean("switchCustom", isCustom).apply();
                break;

            case "isReset":
                // Resets fields and preferences to the defaults the field initialisers use, then
                // rebuilds. The stored slider height of 100 matches the barHeight of 32 set here.
                pauseWindowCheck();

                if (autoHideHandler != null) autoHideHandler.removeCallbacks(hideRunnable);
                autoHide = false;
                lockBar = false;
                vibrateEnabled = false;
                vibrateLevel = 4;
                lockMove = false;
                landscapeGravity = 2;
                buttonColor = Color.WHITE;
                backgroundColor = Color.argb(85, 0, 0, 0);
                barHeight = 32;
                barWidth = 50;
                backLongAction = 1;
                homeLongAction = 1;
                recentLongAction = 1;
                backIcon = 0;
                homeIcon = 100;
                recentIcon = 200;

                prefs.edit()
                        .putBoolean("isAutoHide", false)
                        .putBoolean("isLockBar", false)
                        .putBoolean("isShowNoti", false)
                        .putBoolean("isVibrate", false)
                        .putInt("vibrateInt", 4)
                        .putBoolean("isLockMove", false)
                        .putInt("landscapeValue", 2)
                        .putInt("colorBtn", buttonColor)
                        .putInt("colorBg", backgroundColor)
                        .putInt("sbHeight", 100)
                        .putInt("sbWidth", 50)
                        .putBoolean("isReverseBtn", false)
                        .putBoolean("behindKeyboard", false)
                        .putBoolean("switchCustom", false)
                        .putInt("backLongValue", 1)
                        .putInt("homeLongValue", 1)
                        .putInt("recentLongValue", 1)
                        .putInt("backIconIndex", 0)
                        .putInt("homeIconIndex", 100)
                        .putInt("recentIconIndex", 200)
                        .putFloat("percentX", 50f)
                        .putFloat("percentY", 50f)
                        .apply();
                updateNotification(false);
                // The orientation flag exists only in free mode, so it is reset only there.
                if (layoutHelper != null) {
                    layoutHelper.vertical = false;
                    prefs.edit().putBoolean("isVertical", false).apply();
                }
                reverseButtons = false;

                // Making the bar and back button visible before the rebuild lets rebuildOverlay
                // see a shown bar and keep the new one expanded.
                if (navView != null) {
                    View b = navView.findViewById(R.id.linearBar);
                    if (b != null) {
                        b.setVisibility(View.VISIBLE);
                        View bk = b.findViewById(R.id.backButton);
                        if (bk != null) bk.setVisibility(View.VISIBLE);
                    }
                }

                rebuildOverlay(false);
                break;

            // 2. Navigation & Action Logic
            case "landscapeValue":
                // As in the other rebuilding commands, the check is paused while the window is
                // replaced.
                pauseWindowCheck();
                landscapeGravity = Integer.parseInt(cmd[1]);
                prefs.edit().putInt("landscapeValue", landscapeGravity).apply();
                // Expanding first makes rebuildOverlay keep the rebuilt bar expanded, so the new
                // placement shows at once.
                if (backButton != null && !backButton.isShown()) setBarShown(true);
                rebuildOverlay(reverseButtons);
                break;

            // Ignored in fixed mode, where the direction follows the display rotation instead.
            case "isVertical":
                if (layoutHelper != null) {
                    pauseWindowCheck();
                    layoutHelper.vertical = cmd[1].equals("true");
                    prefs.edit().putBoolean("isVertical", layoutHelper.vertical).apply();
                    rebuildOverlay(reverseButtons);
                }
                break;

            case "isReverseBtn":
                pauseWindowCheck();
                reverseButtons = cmd[1].equals("true");
                prefs.edit().putBoolean("isReverseBtn", reverseButtons).apply();
                if (backButton != null && !backButton.isShown()) setBarShown(true);
                rebuildOverlay(reverseButtons);
                break;

            case "autoHideSec":
                // The settings send the auto-hide delay in seconds; 0 means off.
                autoHide = Integer.parseInt(cmd[1]) > 0;
                // Any positive value turns auto-hide on. Turning it off expands the bar and
                // cancels any pending countdown.
                scheduleAutoHide(5000);
                if (!autoHide) {
                    setBarShown(true);
                    if (autoHideHandler != null) autoHideHandler.removeCallbacks(hideRunnable);
                }
                prefs.edit().putBoolean("isAutoHide", autoHide).apply();
                break;

            case "behindKeyboard":
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                setBehindKeyboard(wm, prefs, cmd[1].equals("true"));
                break;

            // Each long-press command persists the action id first; saveLongPressApp then keeps
            // the URI separately, only for actions that use one.
            case "backLongValue":
                backLongAction = Integer.parseInt(cmd[1]);
                prefs.edit().putInt("backLongValue", backLongAction).apply();
                saveLongPressApp("backLongValue", backLongAction, cmd, prefs);
                break;

            case "homeLongValue":
                homeLongAction = Integer.parseInt(cmd[1]);
                prefs.edit().putInt("homeLongValue", homeLongAction).apply();
                saveLongPressApp("homeLongValue", homeLongAction, cmd, prefs);
                break;

            case "recentLongValue":
                recentLongAction = Integer.parseInt(cmd[1]);
                prefs.edit().putInt("recentLongValue", recentLongAction).apply();
                saveLongPressApp("recentLongValue", recentLongAction, cmd, prefs);
                break;

            // 4. Vibration & UI Customization
            case "vibrateInt":
                vibrateLevel = Integer.parseInt(cmd[1]);
                prefs.edit().putInt("vibrateInt", vibrateLevel).apply();
                // Plays one vibration at the new level as a preview, only when vibration is
                // enabled.
                vibrateFeedback();
                break;

            case "sbHeight":
                int sbHeightRaw = Integer.parseInt(cmd[1]);
                // The raw slider value is persisted, not the dp result, so loadSettings repeats
                // the same conversion on the next connect.
                barHeight = (int) ((sbHeightRaw * 32) / 100.0);
                applyBarHeight(barHeight);
                if (backButton != null && !backButton.isShown()) setBarShown(true);
                scheduleAutoHide(5000);
                prefs.edit().putInt("sbHeight", sbHeightRaw).apply();
                break;

            // Only free mode changes on screen; the value is persisted in both modes.
            case "sbWidth":
                barWidth = Integer.parseInt(cmd[1]);
                applyBarWidth(barWidth);
                prefs.edit().putInt("sbWidth", barWidth).apply();
                break;

            // Each appearance command first expands a collapsed bar and restarts the countdown so
            // the change can be seen before the bar hides again.
            case "colorBg":
                if (backButton != null && !backButton.isShown()) setBarShown(true);
                scheduleAutoHide(5000);
                backgroundColor = Integer.parseInt(cmd[1]);
                if (navView != null) {
                    View bar = navView.findViewById(R.id.linearBar);
                    if (bar != null) {
                        setBackgroundTint(bar, backgroundColor);
                        bar.invalidate();
                    }
                }
                prefs.edit().putInt("colorBg", backgroundColor).apply();
                break;

            case "colorBtn":
                if (backButton != null && !backButton.isShown()) setBarShown(true);
                scheduleAutoHide(5000);
                buttonColor = Integer.parseInt(cmd[1]);
                if (backButton != null) {
                    backButton.setColorFilter(buttonColor);
                    backButton.setAlpha(Color.alpha(buttonColor) / 255f);
                }
                if (homeButton != null) {
                    homeButton.setColorFilter(buttonColor);
                    homeButton.setAlpha(Color.alpha(buttonColor) / 255f);
                }
                if (recentButton != null) {
                    recentButton.setColorFilter(buttonColor);
                    recentButton.setAlpha(Color.alpha(buttonColor) / 255f);
                }
                prefs.edit().putInt("colorBtn", buttonColor).apply();
                break;

            // 5. Icon Management
            case "allIconIndex":
                // Expects three index fields after the name, in back, home, recent order.
                if (backButton != null && !backButton.isShown()) setBarShown(true);
                scheduleAutoHide(5000);
                backIcon = Integer.parseInt(cmd[1]);
                homeIcon = Integer.parseInt(cmd[2]);
                recentIcon = Integer.parseInt(cmd[3]);
                prefs.edit().putInt("backIconIndex", backIcon)
                        .putInt("homeIconIndex", homeIcon)
                        .putInt("recentIconIndex", recentIcon).apply();
                if (backButton != null) backButton.setImageResource(IconResolver.iconResource(backIcon));
                if (homeButton != null) homeButton.setImageResource(IconResolver.iconResource(homeIcon));
                if (recentButton != null) recentButton.setImageResource(IconResolver.iconResource(recentIcon));
                break;

            case "backIconIndex":
                if (backButton != null && !backButton.isShown()) setBarShown(true);
                scheduleAutoHide(5000);
                backIcon = Integer.parseInt(cmd[1]);
                prefs.edit().putInt("backIconIndex", backIcon).apply();
                if (backButton != null) backButton.setImageResource(IconResolver.iconResource(backIcon));
                break;

            case "homeIconIndex":
                if (backButton != null && !backButton.isShown()) setBarShown(true);
                scheduleAutoHide(5000);
                homeIcon = Integer.parseInt(cmd[1]);
                prefs.edit().putInt("homeIconIndex", homeIcon).apply();
                if (homeButton != null) homeButton.setImageResource(IconResolver.iconResource(homeIcon));
                break;

            case "recentIconIndex":
                if (backButton != null && !backButton.isShown()) setBarShown(true);
                scheduleAutoHide(5000);
                recentIcon = Integer.parseInt(cmd[1]);
                prefs.edit().putInt("recentIconIndex", recentIcon).apply();
                if (recentButton != null) recentButton.setImageResource(IconResolver.iconResource(recentIcon));
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A missing window or container is rebuilt outright.
        if (navView == null || navView.getWindowToken() == null) {
            rebuildOverlay(reverseButtons);
            return;
        }
        LinearLayout container = navView.findViewById(R.id.linearBar);
        if (container == null) {
            rebuildOverlay(reverseButtons);
            return;
        }
        if (layoutHelper == null) {
            // Rebuild unless the bar orientation already fits the new configuration
            boolean matchesOrientation = false;
            // Fixed mode keeps the window when a landscape screen already has a vertical bar or a
            // portrait screen a horizontal one. Any other pairing, including an undefined
            // orientation, rebuilds.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
                    && container.getOrientation() == LinearLayout.VERTICAL) {
                matchesOrientation = true;
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                    && container.getOrientation() == LinearLayout.HORIZONTAL) {
                matchesOrientation = true;
            }
            if (!matchesOrientation) {
                rebuildOverlay(reverseButtons);
            }
        } else {
            // Free mode keeps the window and only realigns and pushes its params again.
            WindowManager.LayoutParams win = (WindowManager.LayoutParams) navView.getLayoutParams();
            layoutHelper.alignToOrientation(win, container.getLayoutParams(), this);
            layoutHelper.needsWindowUpdate(win, container.getLayoutParams(), this);
            updateOverlayLayout(win);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        // With no stored purchase, ids 5, 17, 24 and 18 go to ActionCatalog.setExemptIds. With a
        // purchase, the set is cleared with null. onStartCommand applies the same rule when
        // purchase state changes.
        if (!PurchaseVerifier.isPurchaseStored(this)) {
            Set<Integer> exempt = new HashSet<>();
            exempt.add(5);
            exempt.add(17);
            exempt.add(24);
            exempt.add(18);
            ActionCatalog.setExemptIds(exempt);
        } else {
            ActionCatalog.setExemptIds(null);
        }
        AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) {
            int originalFlags = info.feedbackType;
            // If haptic is not among the declared feedback types, the type is replaced by haptic
            // plus generic and the info is applied again.
            if ((originalFlags & AccessibilityServiceInfo.FEEDBACK_HAPTIC) != AccessibilityServiceInfo.FEEDBACK_HAPTIC) {
                info.feedbackType = AccessibilityServiceInfo.FEEDBACK_HAPTIC
                        | AccessibilityServiceInfo.FEEDBACK_GENERIC;
                setServiceInfo(info);
            }
        }
        // The detector must exist before rebuildOverlay attaches the window, because onTouch
        // passes events to it without a null check.
        gestureDetector = new GestureDetector(NavigationBarService.this, new GestureListener() {
            @Override
            public boolean onSwipe(SwipeDirection direction) {
                // Swipes act only within a touch that began on the overlay. Clearing touching
                // stops the tap branch in onTouch, which requires it, from also treating the
                // gesture as a tap. Left and right swipes are consumed without effect.
                if (touching) {
                    if (direction == SwipeDirection.up) {
                        setBarShown(true);
                        touching = false;
                        buttonPressed = false;
                    }
                    if (direction == SwipeDirection.down) {
                        setBarShown(false);
                        touching = false;
                        buttonPressed = false;
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Long presses act only on the expanded bar. touching is cleared first so the
                // ACTION_UP that ends this press does not also run a tap action.
                if (backButton != null && backButton.isShown()) {

                    touching = false;
                    int[] location = new int[2];
                    Rect clickBounds = new Rect();
                    int x, y, width, height;

                    backButton.getLocationOnScreen(location);
                    x = location[0];
                    y = location[1];
                    width = backButton.getWidth();
                    height = backButton.getHeight();
                    clickBounds.set(x, y, x + width, y + height);
                    // Raw screen coordinates are tested against each button's on-screen rectangle
                    // in back, home, recent order; a press outside all three does nothing.
                    if (clickBounds.contains((int) e.getRawX(), (int) e.getRawY())) {
                        launchAction(NavigationBarService.this, backLongAction, 0);
                        backButton.setBackgroundResource(R.drawable.round_button_click);
                    } else {
                        homeButton.getLocationOnScreen(location);
                        x = location[0];
                        y = location[1];
                        width = homeButton.getWidth();
                        height = homeButton.getHeight();
                        clickBounds.set(x, y, x + width, y + height);
                        if (clickBounds.contains((int) e.getRawX(), (int) e.getRawY())) {
                            launchAction(NavigationBarService.this, homeLongAction, 1);
                            homeButton.setBackgroundResource(R.drawable.round_button_click);
                        } else {
                            recentButton.getLocationOnScreen(location);
                            x = location[0];
                            y = location[1];
                            width = recentButton.getWidth();
                            height = recentButton.getHeight();
                            clickBounds.set(x, y, x + width, y + height);
                            if (clickBounds.contains((int) e.getRawX(), (int) e.getRawY())) {
                                launchAction(NavigationBarService.this, recentLongAction, 2);
                                recentButton.setBackgroundResource(R.drawable.round_button_click);
                            }
                        }
                    }
                    // The pressed highlight set here is cleared by the ACTION_UP that follows.
                    scheduleAutoHide(5000);
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // In free mode a scroll drags the window to the position recorded at ACTION_DOWN
                // plus the finger's raw travel since then: startX 100, a touch at 300 and the
                // finger now at 350 give x 150. Setting dragging makes ACTION_UP snap to an edge
                // instead of dispatching a tap. Locked movement or missing events leave the window
                // in place.
                if (layoutHelper != null) {
                    if (lockMove || navView == null || e1 == null || e2 == null) return false;
                    layoutHelper.dragging = true;
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) navView.getLayoutParams();
                    params.x = layoutHelper.startX + (int) (e2.getRawX() - layoutHelper.touchX);
                    params.y = layoutHelper.startY + (int) (e2.getRawY() - layoutHelper.touchY);
                    View container = navView.findViewById(R.id.linearBar);
                    if (container != null) {
                        layoutHelper.needsWindowUpdate(params, container.getLayoutParams(), NavigationBarService.this);
                    }
                    updateOverlayLayout(params);
                    return true;
                } else {
                    // Fixed mode never moves the window and returns the listener's default result.
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
            }
        });

        // Settings are loaded before the first build so the window reflects the persisted values.
        loadSettings();
        rebuildOverlay(reverseButtons);
    }

    private GestureDetector gestureDetector;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tile intents become switchOn commands with a third field and run through
        // onAccessibilityEvent, so they pass the same package filter and purchase check as other
        // commands.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "nu.taltatia.one.pro.ON":
                        onAccessibilityEvent(buildControlEvent("switchOn,true,tile"));
                        break;
                    case "nu.taltatia.one.pro.OFF":
                        onAccessibilityEvent(buildControlEvent("switchOn,false,tile"));
                        break;
                    case "nu.taltatia.one.pro.bought":
                        String json = intent.getStringExtra("json");
                        // A purchase intent without json revokes the purchase: the exempt ids come
                        // back, the stored purchase is cleared and the notification is cancelled.
                        // With json the exempt set is cleared and the purchase is saved along with
                        // the id extra.
                        if (json == null) {
                            Set<Integer> exempt = new HashSet<>();
                            exempt.add(5);
                            exempt.add(17);
                            exempt.add(24);
                            exempt.add(18);
                            ActionCatalog.setExemptIds(exempt);
                            PurchaseVerifier.clearPurchase(this);
                            updateNotification(false);
                            break;
                        }
                        ActionCatalog.setExemptIds(null);
                        PurchaseVerifier.savePurchase(this, json, intent.getStringExtra("id"));
                        break;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Handles touches on the whole overlay window. Events arriving before the buttons exist or
        // for another view are declined with false; every event past these checks returns true so
        // the overlay keeps receiving the rest of the gesture.
        if (navView == null || backButton == null || homeButton == null || recentButton == null || v == null || event == null) {
            return false;
        }
        if (v.getId() != navView.getId()) return false;

        int[] location = new int[2];
        Rect clickBounds = new Rect();
        int x, y, width, height;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Free mode records where the window and finger started so onScroll can compute
                // drag offsets. dragging starts false and turns true only once a scroll is seen.
                if (layoutHelper != null) {
                    WindowManager.LayoutParams win = (WindowManager.LayoutParams) navView.getLayoutParams();
                    View container = navView.findViewById(R.id.linearBar);
                    if (container != null) {
                        layoutHelper.needsWindowUpdate(win, container.getLayoutParams(), this);
                    }
                    layoutHelper.startX = win.x;
                    layoutHelper.startY = win.y;
                    layoutHelper.dragging = false;
                    layoutHelper.touchX = event.getRawX();
                    layoutHelper.touchY = event.getRawY();
                }
                touching = true;
                // The detector sees ACTION_DOWN before hit-testing so long-press and scroll
                // detection start here.
                gestureDetector.onTouchEvent(event);
                // On an expanded bar, the button under the finger gets the pressed background and
                // vibration, and buttonPressed records whether any button was hit. A collapsed bar
                // gets no highlight and no countdown at this point.
                if (backButton.isShown()) {
                    backButton.getLocationOnScreen(location);
                    x = location[0];
                    y = location[1];
                    width = backButton.getWidth();
                    height = backButton.getHeight();
                    clickBounds.set(x, y, x + width, y + height);
                    if (clickBounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                        vibrateFeedback();
                        backButton.setBackgroundResource(R.drawable.round_button_pressed);
                        buttonPressed = true;
                    } else {
                        homeButton.getLocationOnScreen(location);
                        x = location[0];
                        y = location[1];
                        width = homeButton.getWidth();
                        height = homeButton.getHeight();
                        clickBounds.set(x, y, x + width, y + height);
                        if (clickBounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                            vibrateFeedback();
                            homeButton.setBackgroundResource(R.drawable.round_button_pressed);
                            buttonPressed = true;
                        } else {
                            recentButton.getLocationOnScreen(location);
                            x = location[0];
                            y = location[1];
                            width = recentButton.getWidth();
                            height = recentButton.getHeight();
                            clickBounds.set(x, y, x + width, y + height);
                            if (clickBounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                                vibrateFeedback();
                                recentButton.setBackgroundResource(R.drawable.round_button_pressed);
                                buttonPressed = true;
                            } else {
                                buttonPressed = false;
                            }
                        }
                    }
                    scheduleAutoHide(5000);
                }
                break;
            case MotionEvent.ACTION_UP:
                // When the detector consumes ACTION_UP, no tap is dispatched; the backgrounds are
                // still reset below.
                if (!gestureDetector.onTouchEvent(event)) {
                    if (layoutHelper != null && layoutHelper.dragging) {
                        ViewGroup container = navView.findViewById(R.id.linearBar);
                        if (container != null) {
                            layoutHelper.snapToEdge(
                                    (WindowManager.LayoutParams) navView.getLayoutParams(),
                                    container.getLayoutParams(), this);
                        }
                    } else {
                        // The tap target is wherever the finger lifts. A lift on a button runs its
                        // tap action with id -3, -2 or -1 for back, home and recent. A lift on
                        // empty bar space hides the bar only if the touch did not start on a
                        // button.
                        if (backButton.isShown() && touching) {
                            backButton.getLocationOnScreen(location);
                            x = location[0];
                            y = location[1];
                            width = backButton.getWidth();
                            height = backButton.getHeight();
                            clickBounds.set(x, y, x + width, y + height);
                            if (clickBounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                                launchAction(NavigationBarService.this, -3, 0);
                            } else {
                                homeButton.getLocationOnScreen(location);
                                x = location[0];
                                y = location[1];
                                width = homeButton.getWidth();
                                height = homeButton.getHeight();
                                clickBounds.set(x, y, x + width, y + height);
                                if (clickBounds.contains((int) event.getRawX(), (int) event.getRawY())) {

                                    launchAction(NavigationBarService.this, -2, 1);
                                } else {
                                    recentButton.getLocationOnScreen(location);
                                    x = location[0];
                                    y = location[1];
                                    width = recentButton.getWidth();
                                    height = recentButton.getHeight();
                                    clickBounds.set(x, y, x + width, y + height);
                                    if (clickBounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                                        launchAction(NavigationBarService.this, -1, 2);
                                    } else {
                                        if (touching && !buttonPressed) {
                                            setBarShown(false);
                                            touching = false;
                                        }
                                    }
                                }

                            }
                        } else if (!backButton.isShown() && touching) {
                            // A completed tap on the collapsed strip expands the bar.
                            setBarShown(true);
                            touching = false;
                        }
                    }
                }

                // Each ACTION_UP that gets here clears the pressed or long-press highlight and
                // restarts the countdown.
                backButton.setBackgroundResource(R.drawable.bg_nav);
                homeButton.setBackgroundResource(R.drawable.bg_nav);
                recentButton.setBackgroundResource(R.drawable.bg_nav);
                scheduleAutoHide(5000);
                break;
            // Moves and other actions only feed the detector, which drives long presses, swipes
            // and dragging.
            default:
                gestureDetector.onTouchEvent(event);
                break;
        }
        return true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Cancels the countdown and removes the overlay when the service is unbound; navView is
        // cleared only if removeView succeeds.
        if (autoHideHandler != null) autoHideHandler.removeCallbacks(hideRunnable);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (wm != null && navView != null) {
            try {
                wm.removeView(navView);
                navView = null;
            } catch (Exception ignored) {
            }
        }
        return super.onUnbind(intent);
    }
}
