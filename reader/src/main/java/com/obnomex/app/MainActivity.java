/*
 * Hosts the main screen: a container showing one of four tab screens (kiosk, library, Merkzettel,
 * Themensuche) or a settings screen added over them, beneath a splash overlay that stays until app
 * initialisation finishes. Each goTo method reuses one cached fragment per screen, passes its
 * options as Bundle arguments, picks slide transitions from the screens' ordinals and highlights
 * the matching tab. mPreviousFragmentOrdinal records the screen that settings was opened over, so
 * back and close return there, and the current and previous ordinals survive recreation through
 * the saved state. The SplashInitAccumulator, created on the first onResume, hides the splash once
 * app state, user id and access model all exist. onSplashHide may then start onboarding or a plus
 * app migration, whose result arrives through uiEvent; deeplinks and notification taps are handled
 * in both onCreate and onNewIntent.
 */
package com.obnomex.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.app.audio.FAZMediaBrowserService;
import com.obnomex.app.gui.BaseActivity;
import com.obnomex.app.model.FAZPopupRatingManager;
import com.obnomex.app.policies.FAZDeeplinkPolicy;
import com.obnomex.app.policies.FAZIssueActionPolicy;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.settings.SettingsNavigationFragment;
import com.obnomex.app.tracking.ConsentManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.BackPressHandler;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.core.UIRunnableAction;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.tmgs.TMGSArticle;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.uilib.P4PPopupRatingManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener, EvReceiver {

    /**
     * Key of a boolean intent extra; onNewIntent removes it when articleToOpen is pending, and the
     * article itself is opened in onResume.
     */
    public static String EXTRA_OPEN_ARTICLE_FROM_SEARCH = "EXTRA_OPEN_ARTICLE_FROM_SEARCH";
    /**
     * Article waiting to be opened; onResume passes it to the TMGS app callback together with the
     * current fragment and then sets it back to null, so each assignment opens the article once.
     */
    public static TMGSArticle articleToOpen = null;
    /**
     * Settings is added over the current screen under this tag instead of replacing it, and
     * onBackPressed finds it again by the tag.
     */
    public static final String SETTINGS_FRAGMENT_TAG = "settings";

    /**
     * Saved-state keys; both hold getOrdinal values, with -1 meaning none.
     */
    private static final String STATE_PREVIOUS_FRAGMENT = "previousFragment";
    private static final String STATE_CURRENT_FRAGMENT = "currentFragment";

    /**
     * When the app id extra is present, launchMigration starts with the token beside it, and
     * launchMigration then removes both extras from that intent.
     */
    private static final String EXTRA_PLUS_APPID = "EXTRA_PLUS_APPID";
    private static final String EXTRA_PLUS_TOKEN = "EXTRA_PLUS_TOKEN";
    /**
     * Matched in onActivityResult to continue with a migration still pending in the launch intent
     * once onboarding returns.
     */
    private static final int ONBOARDING_REQUEST_CODE = 4000;

    private ViewGroup mNavigation;
    /**
     * One cached instance per screen, created lazily by the getters below and reused on every
     * later switch to that screen.
     */
    private KioskFragment mKioskFragment;
    private LibraryNavigationFragment mLibraryFragment;
    private BookmarksNavigationFragment mMerkzettelFragment;
    private ThemeSucheNavigationFragment mThemensucheFragment;
    private SettingsNavigationFragment mSettingsFragment;
    private View mMainView;

    /**
     * getOrdinal value of the screen that settings was opened over; every replace-style navigation
     * sets it back to -1, so it only carries meaning while settings is shown.
     */
    private int mPreviousFragmentOrdinal = -1;

    private View mSplashView;

    /**
     * Created once, in the first onResume of this instance; its constructor shows or hides the
     * splash at once.
     */
    private SplashInitAccumulator mSplashLogicPass;

    /**
     * Navigation bar color saved by showSplash before it applies the splash color; -1 means
     * nothing is saved, and onSplashHide resets it to -1.
     */
    private int mNavigationBarColor = -1;
    /**
     * Non-null from the moment an animated hide is queued until its fade ends; while it is set,
     * further animated hideSplash calls return without doing anything.
     */
    protected volatile Runnable mHideSplashRun = null;
    /**
     * Set by launchMigration; the migration-finished event is acted on only when its plusAppId
     * equals this value.
     */
    protected String mMigratedAppId = null;

    /**
     * The early return for a handled deeplink or notification tap skips both the state restore and
     * the default kiosk screen. If that handler placed no screen, hideSplash later puts the kiosk
     * into the empty container.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AudioActivityCompat.onCreateAudioActivity(this, savedInstanceState, FAZMediaBrowserService.class);

        setContentView(R.layout.fragment_main);

        Window window = this.getWindow();
        View v = window.getDecorView();
        // Both flags are ORed into the existing ones so content lays out behind the system bars;
        // the insets listener below then trims the bottom inset.
        v.setSystemUiVisibility(v.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Phone-style UI is locked to portrait; other UIs keep the default orientation.
        if (isSmartphoneUi()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mNavigation = findViewById(R.id.navigation);

        mMainView = findViewById(R.id.mainLayout);
        // keep the bottom inset free of the space already taken by the navigation bar
        mMainView.setOnApplyWindowInsetsListener((view, insets) -> {
            // The navigation bar's measured height is taken off the system bottom inset, never
            // going below zero. Example: a 144 px inset under a 168 px navigation gives -24, which
            // is clamped to 0; a 100 px navigation leaves 44 px. Before the navigation is measured
            // its height is 0, and the full inset passes through.
            int systemWindowInsetBottom = insets.getSystemWindowInsetBottom() - mNavigation.getMeasuredHeight();
            if (systemWindowInsetBottom < 0) {
                systemWindowInsetBottom = 0;
            }

            // Only the bottom inset changes; left, top and right are passed on as they are.
            WindowInsets newInsets = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), systemWindowInsetBottom);

            // Only children that fit system windows receive the adjusted insets. The listener
            // returns the last such child's result, or the unchanged original insets when no child
            // fits system windows.
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child.getFitsSystemWindows()) {
                        insets = child.dispatchApplyWindowInsets(newInsets);
                    }
                }
            }

            return insets;
        });

        // All four tabs route to onClick, which switches on the view id.
        findViewById(R.id.navKiosk).setOnClickListener(this);
        findViewById(R.id.navLibrary).setOnClickListener(this);
        findViewById(R.id.navMerkzettel).setOnClickListener(this);
        findViewById(R.id.navThemen).setOnClickListener(this);

        // Badge for new Themen hits, shown and filled by updateThemenBubble.
        mThemenBubble = findViewById(R.id.navThemenShape);
        mThemenBubbleText = findViewById(R.id.navThemenBedge);

        mSplashView = findViewById(R.id.splashRoot);

        // The || short-circuits: when handleDeeplink returns true, the intent is not checked as a
        // notification tap.
        if (handleDeeplink(getIntent()) || handleNotificationTap(getIntent())) {
            return;
        }

        // After recreation the saved current screen is reopened without animation; a saved -1 (no
        // known screen) falls back to the kiosk.
        if (savedInstanceState != null) {
            mPreviousFragmentOrdinal = savedInstanceState.getInt(STATE_PREVIOUS_FRAGMENT, -1);
            int curFragmentOrdinal = savedInstanceState.getInt(STATE_CURRENT_FRAGMENT, -1);

            if (curFragmentOrdinal != -1) {
                goToPreviousFragment(curFragmentOrdinal, false);
            } else {
                //restore default
                goToKioskFragment(null, false);
            }
        } else {
            //default
            goToKioskFragment(null, false);
        }
    }

    /**
     * Passes the intent's data URI to the app's deeplink policy and returns true only when the
     * policy answers TRUE. A null intent, an intent without data or a null answer all give false,
     * so onCreate continues with its default setup.
     */
    public boolean handleDeeplink(Intent intent) {
        if (intent == null) {
            return false;
        }

        Uri data = intent.getData();

        if (data == null) {
            return false;
        }

        Boolean result = FAZApp.get().getDeeplinkPolicy().handleDeeplink(this, data);
        if (result != null) {
            return result;
        }

        return false;
    }

    /** A tapped push notification: its open is tracked, and a topic-monitor push shows the topics page. */
    private boolean handleNotificationTap(Intent intent) {
        // Intents that the notifications policy does not recognise as coming from a notification
        // return false untouched. A recognised tap is tracked and processed, but only the
        // launchTMGS extra makes this navigate and return true; removing the extra keeps the same
        // intent from navigating a second time.
        if (intent == null || !App.get().getNotificationsPolicy().isNotificationOriginatedIntent(intent)) {
            return false;
        }
        P4PLife.get().processPushOpen(this, intent);
        App.get().getNotificationsPolicy().processIntent(intent);
        if (intent.getBooleanExtra("launchTMGS", false)) {
            intent.removeExtra("launchTMGS");
            goToThemensucheFragment(false, ThemeSucheFragment.ThemeSucheScreenType.Topics);
            return true;
        }
        return false;
    }

    /**
     * The cast assumes every fragment placed in the container is a P4PBaseFragment; the result is
     * null when the container is empty.
     */
    @Override
    public P4PBaseFragment getCurrentFragment() {
        return (P4PBaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * If the kiosk is already current, only the group argument and the tab highlight are
     * re-applied. Otherwise the container is replaced, which also removes a settings fragment
     * added over the previous screen. On both paths the issue action policy's auto-open is reset.
     */
    public void goToKioskFragment(Group g, boolean animate) {
        if (!(getCurrentFragment() instanceof KioskFragment)) {
            FragmentTransaction ts = getSupportFragmentManager().beginTransaction();

            P4PBaseFragment currentFragment = getCurrentFragment();
            // Passing g sets the cached fragment's arguments before the commit.
            KioskFragment fragment = getKioskFragment(g);

            // Exit and enter transitions are set on the two fragments before the commit so the
            // replace can use them.
            if (animate) {
                if (currentFragment != null) {
                    getCurrentFragment().setExitTransition(createExitTransition(currentFragment, fragment));
                }

                fragment.setEnterTransition(createEnterTransition(currentFragment, fragment));
            }

            // Only settings, which is added on top rather than replacing, records a previous
            // screen; a replace clears it.
            mPreviousFragmentOrdinal = -1;

            ts.replace(R.id.container, fragment).commit();

            // A reused instance that still has its view gets onResume called directly, right after
            // the commit is scheduled. Any exception from it is printed and ignored, so the tab
            // highlight below is still updated.
            if (fragment.getView() != null) {
                try {
                    fragment.onResume();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            setNavigationItemSelected(R.id.navKiosk);
        } else {
            getKioskFragment(g);
            setNavigationItemSelected(R.id.navKiosk);
        }

        FAZIssueActionPolicy fazIssueActionPolicy = (FAZIssueActionPolicy) FAZApp.get().getIssueActionPolicy();
        fazIssueActionPolicy.resetAutoOpen();
    }

    /**
     * Ordinals are kiosk 0, library 1, Merkzettel 2, Themensuche 3, settings 4 and anything else
     * -1. Entering settings or an unknown screen slides up from the bottom. Between tabs the
     * direction follows the ordinals: library (1) to Themensuche (3) slides in with Gravity.RIGHT,
     * and 3 back to 1 with LEFT. A tab entered from settings or an unknown screen gets no enter
     * transition, and a null fragment on either side gives null.
     */
    private Object createEnterTransition(P4PBaseFragment from, P4PBaseFragment to) {
        if (from == null || to == null) {
            return null;
        }

        int fromOrdinal = getOrdinal(from);

        int toOrdinal = getOrdinal(to);

        if (toOrdinal == 4 || toOrdinal == -1) {
            return new Slide(Gravity.BOTTOM);
        } else if (fromOrdinal != -1 && fromOrdinal != 4) {
            if (fromOrdinal < toOrdinal) {
                return new Slide(Gravity.RIGHT);
            } else {
                return new Slide(Gravity.LEFT);
            }
        } else {
            return null;
        }
    }

    /**
     * Mirror of createEnterTransition for the leaving screen. Going from 1 to 3, the old screen
     * slides out with LEFT; going from 3 to 1, it slides out with RIGHT. Leaving settings or an
     * unknown screen for a tab slides it out through the BOTTOM, and a screen left for settings
     * gets none, since settings is added over it.
     */
    private Object createExitTransition(P4PBaseFragment from, P4PBaseFragment to) {
        if (from == null || to == null) {
            return null;
        }

        int fromOrdinal = getOrdinal(from);

        int toOrdinal = getOrdinal(to);

        if (toOrdinal == 4 || toOrdinal == -1) {
            return null;
        } else if (fromOrdinal != -1 && fromOrdinal != 4) {
            if (fromOrdinal > toOrdinal) {
                return new Slide(Gravity.RIGHT);
            } else {
                return new Slide(Gravity.LEFT);
            }
        } else {
            return new Slide(Gravity.BOTTOM);
        }
    }

    /**
     * The group id goes under "argShowGroup". Arguments are replaced only when a group is given; a
     * later call with null leaves the earlier arguments in place.
     */
    private KioskFragment getKioskFragment(Group groupToShow) {
        if (mKioskFragment == null) {
            mKioskFragment = new KioskFragmentV2();
        }

        if (groupToShow != null) {
            Bundle args = new Bundle();
            args.putInt("argShowGroup", groupToShow.getGroupId());
            mKioskFragment.setArguments(args);
        }

        return mKioskFragment;
    }

    /**
     * Same flow as goToKioskFragment; the group type goes to the cached library fragment as a
     * serializable argument.
     */
    public void goToLibraryFragment(boolean animate, FAZUserIssuesPolicy.GroupType argShowGroupType) {
        if (!(getCurrentFragment() instanceof LibraryNavigationFragment)) {
            FragmentTransaction ts = getSupportFragmentManager().beginTransaction();

            P4PBaseFragment currentFragment = getCurrentFragment();

            LibraryNavigationFragment fragment = getLibraryFragment(argShowGroupType);

            if (animate) {
                if (currentFragment != null) {
                    getCurrentFragment().setExitTransition(createExitTransition(currentFragment, fragment));
                }

                fragment.setEnterTransition(createEnterTransition(currentFragment, fragment));
            }

            mPreviousFragmentOrdinal = -1;

            ts.replace(R.id.container, fragment).commit();

            if (fragment.getView() != null) {
                try {
                    fragment.onResume();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            setNavigationItemSelected(R.id.navLibrary);
        } else {
            getLibraryFragment(argShowGroupType);
            setNavigationItemSelected(R.id.navLibrary);
        }

        FAZIssueActionPolicy fazIssueActionPolicy = (FAZIssueActionPolicy) FAZApp.get().getIssueActionPolicy();
        fazIssueActionPolicy.resetAutoOpen();
    }

    private LibraryNavigationFragment getLibraryFragment(FAZUserIssuesPolicy.GroupType argShowGroupType) {
        if (mLibraryFragment == null) {
            mLibraryFragment = new LibraryNavigationFragment();
        }

        if (argShowGroupType != null) {
            Bundle args = new Bundle();
            args.putSerializable("argShowGroupType", argShowGroupType);
            mLibraryFragment.setArguments(args);
        }

        return mLibraryFragment;
    }

    /**
     * Same flow as the other tabs, without arguments. When Merkzettel is already current, only the
     * auto-open reset runs and the tab highlight is not re-applied.
     */
    public void goToMerkzettelFragment(boolean animate) {
        if (!(getCurrentFragment() instanceof BookmarksNavigationFragment)) {
            FragmentTransaction ts = getSupportFragmentManager().beginTransaction();

            P4PBaseFragment currentFragment = getCurrentFragment();

            BookmarksNavigationFragment fragment = getMerkzettelFragment();

            if (animate) {
                if (currentFragment != null) {
                    getCurrentFragment().setExitTransition(createExitTransition(currentFragment, fragment));
                }

                fragment.setEnterTransition(createEnterTransition(currentFragment, fragment));
            }

            mPreviousFragmentOrdinal = -1;

            ts.replace(R.id.container, fragment).commit();

            if (fragment.getView() != null) {
                try {
                    fragment.onResume();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            setNavigationItemSelected(R.id.navMerkzettel);
        }

        FAZIssueActionPolicy fazIssueActionPolicy = (FAZIssueActionPolicy) FAZApp.get().getIssueActionPolicy();
        fazIssueActionPolicy.resetAutoOpen();
    }

    private BookmarksNavigationFragment getMerkzettelFragment() {
        if (mMerkzettelFragment == null) {
            mMerkzettelFragment = new BookmarksNavigationFragment();
        }
        return mMerkzettelFragment;
    }

    /**
     * Same flow as the other tabs; handleNotificationTap calls it with the Topics screen type.
     */
    public void goToThemensucheFragment(boolean animate, ThemeSucheFragment.ThemeSucheScreenType themeSucheScreenType) {
        if (!(getCurrentFragment() instanceof ThemeSucheNavigationFragment)) {
            FragmentTransaction ts = getSupportFragmentManager().beginTransaction();

            P4PBaseFragment currentFragment = getCurrentFragment();

            ThemeSucheNavigationFragment fragment = getThemenSucheFragment(themeSucheScreenType);

            if (animate) {
                if (currentFragment != null) {
                    getCurrentFragment().setExitTransition(createExitTransition(currentFragment, fragment));
                }

                fragment.setEnterTransition(createEnterTransition(currentFragment, fragment));
            }

            mPreviousFragmentOrdinal = -1;

            ts.replace(R.id.container, fragment).commit();

            if (fragment.getView() != null) {
                try {
                    fragment.onResume();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            setNavigationItemSelected(R.id.navThemen);
        } else {
            getThemenSucheFragment(themeSucheScreenType);
            setNavigationItemSelected(R.id.navThemen);
        }

        FAZIssueActionPolicy fazIssueActionPolicy = (FAZIssueActionPolicy) FAZApp.get().getIssueActionPolicy();
        fazIssueActionPolicy.resetAutoOpen();
    }

    /**
     * As in the other getters, arguments are replaced only for a non-null screen type, under
     * "ARG_SHOW_SCREEN_TYPE".
     */
    private ThemeSucheNavigationFragment getThemenSucheFragment(ThemeSucheFragment.ThemeSucheScreenType themeSucheScreenType) {
        if (mThemensucheFragment == null) {
            mThemensucheFragment = new ThemeSucheNavigationFragment();
        }

        if (themeSucheScreenType != null) {
            Bundle args = new Bundle();
            args.putSerializable("ARG_SHOW_SCREEN_TYPE", themeSucheScreenType);
            mThemensucheFragment.setArguments(args);
        }

        return mThemensucheFragment;
    }

    /**
     * Unlike the tabs, settings is added over the current screen under SETTINGS_FRAGMENT_TAG, so
     * the screen below keeps its state and gets no exit transition. All tabs are de-highlighted by
     * passing -1, which matches no tab id.
     */
    public void goToSettingsFragment(boolean animate, String subpageTypeArgument) {
        if (!(getCurrentFragment() instanceof SettingsNavigationFragment)) {
            FragmentTransaction ts = getSupportFragmentManager().beginTransaction();

            P4PBaseFragment currentFragment = getCurrentFragment();

            SettingsNavigationFragment fragment = getSettingsFragment(subpageTypeArgument);

            if (animate) {
                fragment.setEnterTransition(createEnterTransition(currentFragment, fragment));
            }

            ts.add(R.id.container, fragment, SETTINGS_FRAGMENT_TAG).commit();

            // Recorded for back and close. Example: settings opened over the library stores 1,
            // while settings opened over an empty container stores getOrdinal(null), which is -1.
            mPreviousFragmentOrdinal = getOrdinal(currentFragment);

            if (fragment.getView() != null) {
                try {
                    fragment.onResume();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            setNavigationItemSelected(-1);
        } else {
            getSettingsFragment(subpageTypeArgument);
            setNavigationItemSelected(-1);
        }

        FAZIssueActionPolicy fazIssueActionPolicy = (FAZIssueActionPolicy) FAZApp.get().getIssueActionPolicy();
        fazIssueActionPolicy.resetAutoOpen();
    }

    /**
     * Same lazy pattern; a non-null subpage type goes under "argShowSubpageType".
     */
    private SettingsNavigationFragment getSettingsFragment(String subpageTypeArgument) {
        if (mSettingsFragment == null) {
            mSettingsFragment = new SettingsNavigationFragment();
        }

        if (subpageTypeArgument != null) {
            Bundle args = new Bundle();
            args.putString("argShowSubpageType", subpageTypeArgument);
            mSettingsFragment.setArguments(args);
        }

        return mSettingsFragment;
    }

    /**
     * Animated entry points: showKiosk with or without a group, showArchive for the library, and
     * showSettings, which also records a "Settings" menu action.
     */
    @Override
    public void showKiosk() {
        goToKioskFragment(null, true);
    }

    public void showKiosk(Group g) {
        goToKioskFragment(g, true);
    }

    public void showArchive(FAZUserIssuesPolicy.GroupType argShowGroupType) {
        goToLibraryFragment(true, argShowGroupType);
    }

    @Override
    public void showSettings() {
        goToSettingsFragment(true, null);
        FAZTrackingManager.get().trackMenuAction("Settings");
    }

    /**
     * Each tab navigates with animation and then reports its label to the tracking manager; ids
     * other than the four tabs do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navKiosk: {
                goToKioskFragment(null, true);
                FAZTrackingManager.get().trackMenuAction("Kiosk");
                break;
            }

            case R.id.navLibrary: {
                goToLibraryFragment(true, null);
                FAZTrackingManager.get().trackMenuAction("Meine Ausgaben");
                break;
            }

            case R.id.navMerkzettel: {
                goToMerkzettelFragment(true);
                FAZTrackingManager.get().trackMenuAction("Merkzettel");
                break;
            }

            case R.id.navThemen: {
                goToThemensucheFragment(true, null);
                FAZTrackingManager.get().trackMenuAction("Themensuche");
                break;
            }
        }
    }

    /**
     * Back is handled in this order: the consent view first; then a settings fragment that handles
     * back itself, or else a return to the screen it was opened over; then the current fragment;
     * then any non-kiosk screen goes to the kiosk. Only back on the kiosk, with nothing else
     * handling it, reaches super and leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (ConsentManager.get().onBackPressed()) {
            return;
        }

        // Found by tag because settings sits over another fragment in the same container. If the
        // previous ordinal is -1, goToPreviousFragment returns false and back falls through to the
        // current fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SETTINGS_FRAGMENT_TAG);
        if (fragment instanceof BackPressHandler) {
            if (((BackPressHandler) fragment).handleBackPressed()) {
                return;
            }
            if (goToPreviousFragment(mPreviousFragmentOrdinal, true)) {
                return;
            }
        }

        P4PBaseFragment currentFragment = getCurrentFragment();
        if (currentFragment != null && currentFragment.handleBackPressed()) {
            return;
        }

        if (!(getCurrentFragment() instanceof KioskFragment)) {
            goToKioskFragment(null, true);
            return;
        }

        super.onBackPressed();
    }

    /**
     * These ordinals drive the transition direction in createEnterTransition and
     * createExitTransition, and they are what the saved state stores; null or any other fragment
     * type gives -1.
     */
    private int getOrdinal(P4PBaseFragment fragment) {
        if (fragment instanceof KioskFragment) {
            return 0;
        } else if (fragment instanceof LibraryNavigationFragment) {
            return 1;
        } else if (fragment instanceof BookmarksNavigationFragment) {
            return 2;
        } else if (fragment instanceof ThemeSucheNavigationFragment) {
            return 3;
        } else if (fragment instanceof SettingsNavigationFragment) {
            return 4;
        } else {
            return -1;
        }
    }

    /**
     * The navigation screens' close button: back to the screen settings was opened over, else to
     * the kiosk (as onBackPressed falls back).
     */
    @Override
    public boolean goToPreviousFragment() {
        // With no previous screen recorded (-1), the kiosk is shown instead; true is returned on
        // both paths.
        if (!goToPreviousFragment(mPreviousFragmentOrdinal, true)) {
            goToKioskFragment(null, true);
        }
        return true;
    }

    /**
     * Maps an ordinal back to its goTo method with default arguments. -1 and any unknown value
     * return false and navigate nowhere, leaving the fallback to the caller; ordinal 4 reopens
     * settings, as when settings was current at save time.
     */
    protected boolean goToPreviousFragment(int ordinal, boolean animate) {
        if (ordinal == 0) {
            goToKioskFragment(null, animate);
        } else if (ordinal == 1) {
            goToLibraryFragment(animate, null);
        } else if (ordinal == 2) {
            goToMerkzettelFragment(animate);
        } else if (ordinal == 3) {
            goToThemensucheFragment(animate, null);
        } else if (ordinal == 4) {
            goToSettingsFragment(animate, null);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Stores the ordinal of the container's fragment and the previous ordinal; onCreate and
     * onRestoreInstanceState both read them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt(STATE_CURRENT_FRAGMENT, getOrdinal(getCurrentFragment()));
            outState.putInt(STATE_PREVIOUS_FRAGMENT, mPreviousFragmentOrdinal);
        }
    }

    /**
     * Runs after onCreate has already done the same restore, so a screen that is already current
     * takes its goTo method's already-shown branch. This also runs when onCreate returned early
     * for a deeplink or notification tap, and in that case it reopens the saved screen.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mPreviousFragmentOrdinal = savedInstanceState.getInt(STATE_PREVIOUS_FRAGMENT, -1);
            int curFragmentOrdinal = savedInstanceState.getInt(STATE_CURRENT_FRAGMENT, -1);

            if (curFragmentOrdinal != -1) {
                goToPreviousFragment(curFragmentOrdinal, false);
            }
        }
    }

    /**
     * Each LinearLayout child of the navigation bar is taken as a tab whose first child is the
     * icon and whose second child is the label. Both are activated only on the tab with the given
     * id, and -1 deactivates every tab; other child types are skipped.
     */
    private void setNavigationItemSelected(int currentNavigationItemResId) {
        for (int i = 0; i < mNavigation.getChildCount(); i++) {
            View child = mNavigation.getChildAt(i);

            if (child instanceof LinearLayout) {
                LinearLayout navTab = (LinearLayout) child;
                View imageView = navTab.getChildAt(0);

                boolean activated = navTab.getId() == currentNavigationItemResId;
                imageView.setActivated(activated);

                View textView = navTab.getChildAt(1);

                activated = navTab.getId() == currentNavigationItemResId;
                textView.setActivated(activated);
            }
        }
    }

    /**
     * For an intent delivered to the running activity, both handlers run whatever the other
     * returns. A plus app id starts the migration at once and returns. getIntent() still holds the
     * launch intent, which onSplashHide and onActivityResult check separately.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleDeeplink(intent);
        handleNotificationTap(intent);

        if (intent != null && intent.getStringExtra(EXTRA_PLUS_APPID) != null) {
            String plusAppId = intent.getStringExtra(EXTRA_PLUS_APPID);
            String plusLoginToken = intent.getStringExtra(EXTRA_PLUS_TOKEN);
            launchMigration(intent, plusAppId, plusLoginToken);
            return;
        } else if (intent != null && intent.getBooleanExtra(EXTRA_OPEN_ARTICLE_FROM_SEARCH, false)) {
            if (articleToOpen != null) {

                intent.removeExtra(EXTRA_OPEN_ARTICLE_FROM_SEARCH);
            }
        }
    }

    /**
     * The accumulator is made only once per instance, and its constructor may already hide or show
     * the splash before the rest of this method runs.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mSplashLogicPass == null) {
            mSplashLogicPass = new SplashInitAccumulator();
        }

        // Opened against whichever fragment is current, then cleared so a later resume does not
        // open it again.
        if (articleToOpen != null) {
            TMGSManager.get().getAppCallback().articleClicked(getCurrentFragment(), articleToOpen);
            articleToOpen = null;
        }

        // Refreshed on each resume; later changes arrive as EV_NEW_TM_HITS_COUNT through uiEvent.
        updateThemenBubble();

        EV.register("EV_NEW_TM_HITS_COUNT", this);

        EV.register("evAppInitDone", this);

        FAZApp.get().getAccessPolicy().checkTrialMessage();

        AudioActivityCompat.onResumeAudioActivity(this);

        ConsentManager.get().loadConsentView(this);

        // A pending deeplink is retried on each resume; the accumulator also runs it once
        // initialisation completes.
        FAZDeeplinkPolicy fazDeeplinkPolicy = (FAZDeeplinkPolicy) App.get().getDeeplinkPolicy();
        fazDeeplinkPolicy.handlePendingDeeplink();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ConsentManager.get().dispose();
    }

    private View mThemenBubble;
    private TextView mThemenBubbleText;

    /**
     * Any Throwable while reading the count is treated as zero hits. Zero or less hides the badge
     * with INVISIBLE, which keeps its space; 5 shows "5"; 150 exceeds 99 and shows the
     * nav_themen_hits_many string.
     */
    private void updateThemenBubble() {
        int tmHits = 0;

        try {
            tmHits = TMGSManager.get().getTmNewHitsCount();
        } catch (Throwable t) {
            //nothing
        }

        if (tmHits <= 0) {
            mThemenBubble.setVisibility(View.INVISIBLE);
        } else {
            if (tmHits > 99) {
                mThemenBubbleText.setText(R.string.nav_themen_hits_many);
            } else {
                mThemenBubbleText.setText("" + tmHits);
            }
            mThemenBubble.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false without handling anything when canHandleUIEvent says no; otherwise it returns
     * true for every event, known or not.
     */
    @Override
    public boolean uiEvent(String event, Object data) {
        if (!canHandleUIEvent())
            return false;

        // The rating popup is configured from the app parameters, where optString gives "" for any
        // missing key. Notification permission is requested only when the state is up to date and
        // notifications are off.
        if (event.equals("evAppInitDone")) {
            if (data instanceof AppState) {
                AppState appState = (AppState) data;
                JSONObject appParams = appState.getP4PAppData().getParameters();

                FAZPopupRatingManager fazPopupRatingManager = new FAZPopupRatingManager(this);
                fazPopupRatingManager.setDisabled(appParams.optString(P4PPopupRatingManager.P4P_PARAM_DISABLED));
                fazPopupRatingManager.setShowThresholdTime(appParams.optString(P4PPopupRatingManager.P4P_PARAM_SHOW_THRESHOLD));
                fazPopupRatingManager.setRemindThresholdTime(appParams.optString(P4PPopupRatingManager.P4P_PARAM_SHOW_REMIND_THRESHOLD));
                fazPopupRatingManager.setSkipThresholdTime(appParams.optString(P4PPopupRatingManager.P4P_PARAM_SHOW_SKIP_THRESHOLD));
                P4PPopupRatingManager.init(this, fazPopupRatingManager);

                if (appState.isUpToDate()) {
                    if (!App.get().getNotificationsPolicy().areNotificationsEnabled()) {
                        App.get().getNotificationsPolicy().requestNotificationsPermission(this);
                    }
                }
            }
        } else if (event.equals("evPlusMigrationFinished") && data != null) {
            // The event data is cast to a map holding "plusAppId" and a Boolean "result"; events
            // for an app id other than mMigratedAppId are ignored.
            HashMap<String, Object> migrationData = (HashMap<String, Object>) data;

            String plusAppId = (String) migrationData.get("plusAppId");

            if (plusAppId != null && plusAppId.equals(mMigratedAppId)) {
                if ((Boolean) migrationData.get("result") == true) {
                    App.get().popups().newMsg(R.string.content_available_succ)
                            .setNeutralBtn(getString(R.string.ok), null)
                            .show();
                } else {
                    // On failure the dialog offers a retry button, a get-plus-app button that
                    // calls launchPlusAppOrStore, and feedback sent to the "migrationEmail"
                    // parameter with a message naming the migrated app id.
                    App.get().popups().newMsg(R.string.content_migration_failed)
                            .setPositiveBtn(R.string.retry_now, null)
                            .setNegativeBtn(R.string.get_plus_app, new UIRunnableAction() {
                                @Override
                                public void runAction() {
                                    launchPlusAppOrStore();
                                }
                            })
                            .setNeutralBtn(getString(R.string.give_feedback), new UIRunnableAction() {
                                @Override
                                public void runAction() {
                                    FAZApp.get().sendFeedback(App.get().getState().getP4PAppData().getParameters().optString("migrationEmail"), getString(R.string.migration_Feedback_error, mMigratedAppId));
                                }
                            }).show();
                }
            }
        } else if (event.equals("EV_NEW_TM_HITS_COUNT")) {
            updateThemenBubble();
        }

        return true;
    }

    public boolean splashDisplayed() {
        return mSplashView.getVisibility() == View.VISIBLE;
    }

    /**
     * Clearing the light status bar flag gives light status icons over the splash, and on API 26
     * and later the light navigation bar flag gives dark navigation icons. The current navigation
     * bar color is saved only while the saved value is -1, and the bar is then set to
     * colorPrimary.
     */
    public void showSplash() {
        mSplashView.setVisibility(View.VISIBLE);

        Window window = this.getWindow();
        View decorView = window.getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();

        uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }

        decorView.setSystemUiVisibility(uiOptions);

        if (mNavigationBarColor == -1) {
            mNavigationBarColor = getWindow().getNavigationBarColor();
        }

        int color = ContextCompat.getColor(this, R.color.colorPrimary);
        if (mNavigationBarColor != color) {
            getWindow().setNavigationBarColor(color);
        }
    }

    /**
     * Without animation the splash disappears at once and onSplashHide runs; if the container is
     * empty the kiosk is placed, otherwise the current screen is resumed when onSplashHide asks
     * for it. With animation, a runnable on the UI thread does the same work before a fade-out.
     */
    public void hideSplash(boolean animate) {
        if (!animate) {
            // Alpha goes back to 1 so a later showSplash is fully opaque even if a fade had
            // changed it.
            mSplashView.setVisibility(View.INVISIBLE);
            mSplashView.setAlpha(1.0f);

            boolean shouldResume = onSplashHide();
            // A deeplink handled without a screen of its own (a .pdf link, IDFAdialogue) placed none.
            if (getCurrentFragment() == null) {
                goToKioskFragment(null, false);
            } else if (shouldResume) {
                getCurrentFragment().onResume();
            }
        } else {
            // Only one animated hide runs at a time; see mHideSplashRun.
            if (mHideSplashRun != null)
                return;

            mHideSplashRun = new Runnable() {
                public void run() {
                    if (mSplashView != null) {
                        // Only a visible splash is faded. onSplashHide and the kiosk fallback run
                        // before the fade starts, and resuming waits for the fade to end.
                        if (mSplashView.getVisibility() == View.VISIBLE) {
                            final boolean shouldResume = onSplashHide();
                            if (getCurrentFragment() == null) {
                                goToKioskFragment(null, false);
                            }

                            // Fades over 1000 ms. The end action hides the view, restores alpha,
                            // clears mHideSplashRun so another animated hide may run, and resumes
                            // the current screen when asked.
                            ViewCompat.animate(mSplashView).setDuration(1000).alpha(0.0f).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    mSplashView.setVisibility(View.INVISIBLE);
                                    mSplashView.setAlpha(1.0f);

                                    mHideSplashRun = null;

                                    if (shouldResume && getCurrentFragment() != null) {
                                        getCurrentFragment().onResume();
                                    }
                                }
                            });
                        }
                    }
                }
            };
            runOnUiThread(mHideSplashRun);
        }
    }

    /**
     * Restores the bar style for the app's screens. In night mode the light status and navigation
     * flags are cleared, otherwise they are set, with the navigation flag touched only on API 26
     * and later. The bar takes colorNavBarBG, the color saved by showSplash is dropped, and the
     * method returns true on every path.
     */
    protected boolean onSplashHide() {
        Window window = this.getWindow();
        View decorView = window.getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();

        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
        }

        decorView.setSystemUiVisibility(uiOptions);

        int color = ContextCompat.getColor(this, R.color.colorNavBarBG);
        if (getWindow().getNavigationBarColor() != color) {
            getWindow().setNavigationBarColor(color);
        }

        mNavigationBarColor = -1;

        // Onboarding shows once the splash is gone (a pending migration follows in onActivityResult),
        // else a plus app id still in the launch intent starts migration. Both paths ask the caller
        // to resume the current screen.
        if (FAZApp.get().shouldShowOnbarding()) {
            startActivityForResult(new Intent(this, OnboardingActivity.class), ONBOARDING_REQUEST_CODE);
            return true;
        }
        if (getIntent() != null && getIntent().getStringExtra(EXTRA_PLUS_APPID) != null) {
            String plusAppId = getIntent().getStringExtra(EXTRA_PLUS_APPID);
            String plusLoginToken = getIntent().getStringExtra(EXTRA_PLUS_TOKEN);
            launchMigration(getIntent(), plusAppId, plusLoginToken);
            return true;
        }

        return true;
    }

    /**
     * The id is recorded and the finish event registered before the migration starts, so uiEvent
     * can match the result. Both extras are then removed from the given intent so that intent does
     * not start the migration again. Finally the default issue type and the FAZGroup and
     * WOCHEGroup types are set to "html".
     */
    protected void launchMigration(Intent data, String plusAppId, String plusLoginToken) {
        mMigratedAppId = plusAppId;

        EV.register("evPlusMigrationFinished", this);
        FAZApp.get().getMigrationPolicy().migrateFromPlusApp(plusAppId, plusLoginToken);

        data.removeExtra(EXTRA_PLUS_APPID);
        data.removeExtra(EXTRA_PLUS_TOKEN);

        FAZApp.get().getFAZUserIssuesPolicy().setIssueDefaultType("html");
        FAZApp.get().getFAZUserIssuesPolicy().setIssueType("html", FAZUserIssuesPolicy.GroupType.FAZGroup);
        FAZApp.get().getFAZUserIssuesPolicy().setIssueType("html", FAZUserIssuesPolicy.GroupType.WOCHEGroup);
    }

    /**
     * Any onboarding result code continues with a migration still waiting in the launch intent;
     * every request code is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ONBOARDING_REQUEST_CODE) {
            if (getIntent() != null && getIntent().getStringExtra(EXTRA_PLUS_APPID) != null) {
                String plusAppId = getIntent().getStringExtra(EXTRA_PLUS_APPID);
                String plusLoginToken = getIntent().getStringExtra(EXTRA_PLUS_TOKEN);
                launchMigration(getIntent(), plusAppId, plusLoginToken);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Audio start and stop hooks, paired with onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AudioActivityCompat.onStartAudioActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AudioActivityCompat.onStopAudioActivity(this);
    }

    /**
     * Holds the splash until the app state, the App.get().getUserIdPolicy().getUserId() value and the access model are all
     * present. It is rechecked on each batch of the listed events.
     */
    private final class SplashInitAccumulator extends EventAccumulator {
        /**
         * Recomputed on each conditionsMet call.
         */
        protected boolean mAppStateLoaded = false;
        protected boolean mUserIdEstablished = false;
        protected boolean mAccessModelLoaded = false;

        /**
         * The three names passed to super are the events that trigger a recheck. The constructor
         * checks at once: when everything is already present, the splash hides without animation,
         * and otherwise it is shown until a batch of events finds all conditions met.
         */
        public SplashInitAccumulator() {
            super(1000, "evAppInitDone", "evDocAccessUpdated", "evUserIdEstablished");

            if (conditionsMet()) {
                hideSplash(false);
            } else {
                showSplash();
            }
        }

        /**
         * Each condition only tests for non-null, and all three are read again on every call.
         */
        protected boolean conditionsMet() {
            AppState appState = App.get().getState();

            mAppStateLoaded = appState != null;
            mUserIdEstablished = App.get().getUserIdPolicy().getUserId() != null;
            mAccessModelLoaded = App.get().getAccessPolicy().getAccessModel() != null;

            return mAppStateLoaded && mUserIdEstablished && mAccessModelLoaded;
        }

        @Override
        public void onAccumulatedEvents(List<AccumulatedEvent> events) {
            // Once all conditions hold, the steps run in order: animated hide, setInactive, TMGS
            // initialisation, then the pending deeplink. When the constructor already found the
            // conditions met, this method's initTmgs call is not reached from here.
            if (conditionsMet()) {
                hideSplash(true);
                setInactive();
                FAZApp.get().initTmgs();
                // a deeplink that came before the app state (a download link that started the app) runs now
                ((FAZDeeplinkPolicy) App.get().getDeeplinkPolicy()).handlePendingDeeplink();
            }
        }
    }
}
