/*
 * Holds one process-wide hub for the library: the constructor stores the instance in a static
 * field, onCreate builds the shared services and then every policy through its lazily creating
 * getter, and other code reaches them all through App.get(). The hub owns two executors, a
 * four-thread pool for general work and a single-thread one whose tasks run strictly in submission
 * order, plus a main-looper Handler for UI posts. The time helpers clamp the device clock against
 * a server time kept in the default preferences file. Process detection decides whether onCreate
 * builds any of this.
 */
package com.obnomex.p4p.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;

import com.obnomex.p4p.autodelete.DeleteObsoleteIssuesPolicy;
import com.obnomex.p4p.model.P4PHistoricalRestore;
import com.obnomex.p4p.policies.access.AccessPolicy;
import com.obnomex.p4p.policies.appinit.AppInitPolicy;
import com.obnomex.p4p.policies.appsession.AppSessionPolicy;
import com.obnomex.p4p.policies.bookmarks.BookmarksPolicy;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudManagerInitTrigger;
import com.obnomex.p4p.policies.deeplinks.DeeplinkPolicy;
import com.obnomex.p4p.policies.download.DownloadPolicy;
import com.obnomex.p4p.policies.images.ImagesPolicy;
import com.obnomex.p4p.policies.images.glide.GlideBasedImagesPolicy;
import com.obnomex.p4p.policies.issueclick.IssueActionPolicy;
import com.obnomex.p4p.policies.localization.LocalizationPolicy;
import com.obnomex.p4p.policies.migration.MigrationPolicy;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.p4p.policies.notifications.NotificationsPolicy;
import com.obnomex.p4p.policies.push.PushMessagesPolicy;
import com.obnomex.p4p.policies.storage.StoragePolicy;
import com.obnomex.p4p.policies.storage.ZipDirBasedStoragePolicy;
import com.obnomex.p4p.policies.userid.UserIdPolicy;
import com.obnomex.p4p.policies.userissues.UserIssuesPolicy;
import com.obnomex.p4p.tracking.P4PTracking;
import com.obnomex.p4p.ui.PopupsHelper;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The library's Application and service locator. {@link #get()} is the running instance. The app
 * subclass (FAZBaseApp) picks the policies by overriding the create...() template methods; each
 * getter creates its policy once, on first use. onCreate creates them all in a fixed order in the
 * app's main process, then tells the access, user-id and app-init policies that the app was created.
 * Other processes of the app (e.g. the PDF reader's) are handed to onCustomProcessAppCreate.
 */
public abstract class App extends Application {

    /**
     * Log tag used by outputException.
     */
    public static final String TAG = "P4PLib2";
    /**
     * Public and not final, so any code can switch it at run time; it gates log(...) and
     * outputException, not logf(...).
     */
    public static boolean DBG = false;

    /**
     * Set in the constructor, which the platform runs before onCreate, so get() is non-null early,
     * but the services stay null until onCreate has run.
     */
    private static App mInstance;

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Four core threads; a ScheduledThreadPoolExecutor does not grow past its core size, so at
     * most four general tasks run at once and the rest wait in its queue.
     */
    private final ScheduledExecutorService mGeneralExecutor = new ScheduledThreadPoolExecutor(4);
    // one thread: P4P actions run one after another, in the order given
    private final ScheduledExecutorService mP4PSerialExecutor = Executors.newSingleThreadScheduledExecutor();

    private P4PLibAppConsts mAppConsts;
    private P4PLibConsts mP4PLibConsts;
    private P4PHttp mP4PHttp;
    private P4PInstanceParams mP4PInstanceParams;
    private P4PTracking mP4PTracking;
    private PopupsHelper mPopups;
    /**
     * Null when findProcessName could not find this process; isInAppMainProcess then treats the
     * process as the main one.
     */
    private String mProcessName;

    private AccessPolicy mAccessPolicy;
    private AppInitPolicy mAppInitPolicy;
    private AppSessionPolicy mAppSessionPolicy;
    private BookmarksPolicy mBookmarksPolicy;
    private DeeplinkPolicy mDeeplinkPolicy;
    private DeleteObsoleteIssuesPolicy mDeleteObsoleteIssuesPolicy;
    private DownloadPolicy mDownloadPolicy;
    private ImagesPolicy mImagesPolicy;
    private IssueActionPolicy mIssueActionPolicy;
    private LocalizationPolicy mLocalizationPolicy;
    private MigrationPolicy mMigrationPolicy;
    private NetworkPolicy mNetworkPolicy;
    private NotificationsPolicy mNotificationsPolicy;
    private PushMessagesPolicy mPushMessagesPolicy;
    private StoragePolicy mStoragePolicy;
    private UserIdPolicy mUserIdPolicy;
    private UserIssuesPolicy mUserIssuesPolicy;

    // the accumulator is registered weakly on the event bus: held here for the app's lifetime
    private CloudManagerInitTrigger mCloudManagerInitTrigger;

    /**
     * The platform creates the Application through this no-argument constructor, so a subclass
     * needs one too.
     */
    public App() {
        mInstance = this;
    }

    public static App get() {
        return mInstance;
    }

    /**
     * Writes at debug level only while DBG is true.
     */
    public static void log(String tag, String msg) {
        if (DBG)
            Log.d(tag, msg);
    }

    public static void log(String tag, String msg, Throwable t) {
        if (DBG)
            Log.d(tag, msg, t);
    }

    /**
     * Logs whatever DBG says.
     */
    public static void logf(String tag, String msg) {
        // Writes at info level whatever DBG is.
        Log.i(tag, msg);
    }

    public static void logf(String tag, String msg, Throwable t) {
        Log.i(tag, msg, t);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The process name must be known before the main-process check below; mAppConsts is still
        // null here, so that check compares against the package name.
        mProcessName = findProcessName();
        // If this is another process and the subclass returns false, the full main-process start
        // still runs in it; only a true return skips it.
        if (!isInAppMainProcess() && onCustomProcessAppCreate(mProcessName))
            return;

        // Set first so later calls to isInAppMainProcess can use the app's own main process name.
        mAppConsts = createAppConsts();
        mP4PLibConsts = new P4PLibStdConsts();
        mP4PHttp = new P4PHttp();
        // Must exist before the tracker below starts, because the tracker's provider reads the
        // UDID through getUDID, which reads these params.
        mP4PInstanceParams = new P4PInstanceParams();
        mP4PTracking = new P4PTracking();
        // the tracker (and the TrackingManager that the user agent asks) is started here: nothing else starts it
        com.obnomex.analytics.P4PLifeTracker.initializer(this, new com.obnomex.analytics.AppInstanceDataProvider() {
            @Override
            public String getUDID() {
                return App.this.getUDID();
            }

            @Override
            public void setupP4PLifeTrackingCustomParams(java.util.Map<String, Object> params) {
            }
        }, true).init();
        mPopups = new PopupsHelper();

        // Each getter creates its policy on first call, so this block fixes the creation order; a
        // create method that calls another getter gets that policy created earlier, and a
        // reentrant call on the same thread does not block on the getters' shared lock.
        getAppSessionPolicy();
        getLocalizationPolicy();
        getNetworkPolicy();
        getStoragePolicy();
        getImagesPolicy();
        getMigrationPolicy();
        getUserIdPolicy();
        getAccessPolicy();
        getUserIssuesPolicy();
        getBookmarksPolicy();
        getDownloadPolicy();
        getDeleteObsoleteIssuesPolicy();
        getIssueActionPolicy();
        getDeeplinkPolicy();
        getNotificationsPolicy();
        getPushMessagesPolicy();
        getAppInitPolicy();

        // the migration preload runs on the serial executor ahead of everything queued after it
        if (getMigrationPolicy().shouldPerformMigration())
            getP4PSerialExecutor().execute(getMigrationPolicy().getMigrationPreloadTask());

        // These three run only after all seventeen policies exist, in this order: access, then
        // user id, then app init.
        getAccessPolicy().onAppCreated();
        getUserIdPolicy().onAppCreated();
        getAppInitPolicy().onAppCreated();
        // Last step, so the trigger is created once the policies it may use already exist.
        initCloudManager();
    }

    /*
     * Template methods: the app subclass picks its policies.
     */
    protected abstract P4PLibAppConsts createAppConsts();

    protected abstract AccessPolicy createAccessPolicy();

    protected abstract AppInitPolicy createAppInitPolicy();

    protected abstract BookmarksPolicy createBookmarksPolicy();

    protected abstract DeeplinkPolicy createDeeplinkPolicy();

    public abstract DeleteObsoleteIssuesPolicy createDeleteObsoleteIssuesPolicy();

    protected abstract DownloadPolicy createDownloadPolicy();

    protected abstract IssueActionPolicy createIssueActionPolicy();

    protected abstract MigrationPolicy createMigrationPolicy();

    protected abstract NetworkPolicy createNetworkPolicy();

    protected abstract NotificationsPolicy createNotificationsPolicy();

    protected abstract PushMessagesPolicy createPushMessagesPolicy();

    protected abstract UserIdPolicy createUserIdPolicy();

    protected abstract UserIssuesPolicy createUserIssuesPolicy();

    /**
     * Overridable default; the base class supplies a plain session policy.
     */
    protected AppSessionPolicy createAppSessionPolicy() {
        return new AppSessionPolicy();
    }

    /**
     * Overridable default; image loading goes through Glide unless a subclass picks another
     * policy.
     */
    protected ImagesPolicy createImagesPolicy() {
        return new GlideBasedImagesPolicy();
    }

    protected LocalizationPolicy createLocalizationPolicy() {
        return new LocalizationPolicy();
    }

    /**
     * Overridable default storage policy.
     */
    protected StoragePolicy createStoragePolicy() {
        return new ZipDirBasedStoragePolicy();
    }

    /**
     * @return the historical restore of this app, or null when it has none
     */
    public P4PHistoricalRestore createNewP4PHistoricalRestore() {
        // The base app has no historical restore; subclasses override to supply one.
        return null;
    }

    /**
     * Starts the cloud manager once the app state and a user id exist (CloudManagerInitTrigger).
     */
    protected void initCloudManager() {
        // Each call replaces the stored trigger, and keeping it in this field holds it for as long
        // as the App lives.
        mCloudManagerInitTrigger = new CloudManagerInitTrigger();
    }

    /**
     * Called instead of the main-process start in another process of the app.
     *
     * @return true when the process was set up here
     */
    protected boolean onCustomProcessAppCreate(String processName) {
        // The default false lets the main-process start run in every process.
        return false;
    }

    /*
     * Policies
     */
    public synchronized AccessPolicy getAccessPolicy() {
        // All getters lock on this App instance, so two threads asking at once get the same
        // object, and the create method runs under that lock.
        if (mAccessPolicy == null)
            mAccessPolicy = createAccessPolicy();
        return mAccessPolicy;
    }

    public synchronized AppInitPolicy getAppInitPolicy() {
        if (mAppInitPolicy == null)
            mAppInitPolicy = createAppInitPolicy();
        return mAppInitPolicy;
    }

    public synchronized AppSessionPolicy getAppSessionPolicy() {
        if (mAppSessionPolicy == null)
            mAppSessionPolicy = createAppSessionPolicy();
        return mAppSessionPolicy;
    }

    public synchronized BookmarksPolicy getBookmarksPolicy() {
        if (mBookmarksPolicy == null)
            mBookmarksPolicy = createBookmarksPolicy();
        return mBookmarksPolicy;
    }

    public synchronized DeeplinkPolicy getDeeplinkPolicy() {
        if (mDeeplinkPolicy == null)
            mDeeplinkPolicy = createDeeplinkPolicy();
        return mDeeplinkPolicy;
    }

    public synchronized DeleteObsoleteIssuesPolicy getDeleteObsoleteIssuesPolicy() {
        if (mDeleteObsoleteIssuesPolicy == null)
            mDeleteObsoleteIssuesPolicy = createDeleteObsoleteIssuesPolicy();
        return mDeleteObsoleteIssuesPolicy;
    }

    public synchronized DownloadPolicy getDownloadPolicy() {
        if (mDownloadPolicy == null)
            mDownloadPolicy = createDownloadPolicy();
        return mDownloadPolicy;
    }

    public synchronized ImagesPolicy getImagesPolicy() {
        if (mImagesPolicy == null)
            mImagesPolicy = createImagesPolicy();
        return mImagesPolicy;
    }

    public synchronized IssueActionPolicy getIssueActionPolicy() {
        if (mIssueActionPolicy == null)
            mIssueActionPolicy = createIssueActionPolicy();
        return mIssueActionPolicy;
    }

    public synchronized LocalizationPolicy getLocalizationPolicy() {
        if (mLocalizationPolicy == null)
            mLocalizationPolicy = createLocalizationPolicy();
        return mLocalizationPolicy;
    }

    public synchronized MigrationPolicy getMigrationPolicy() {
        if (mMigrationPolicy == null)
            mMigrationPolicy = createMigrationPolicy();
        return mMigrationPolicy;
    }

    public synchronized NetworkPolicy getNetworkPolicy() {
        if (mNetworkPolicy == null)
            mNetworkPolicy = createNetworkPolicy();
        return mNetworkPolicy;
    }

    public synchronized NotificationsPolicy getNotificationsPolicy() {
        if (mNotificationsPolicy == null)
            mNotificationsPolicy = createNotificationsPolicy();
        return mNotificationsPolicy;
    }

    public synchronized PushMessagesPolicy getPushMessagesPolicy() {
        if (mPushMessagesPolicy == null)
            mPushMessagesPolicy = createPushMessagesPolicy();
        return mPushMessagesPolicy;
    }

    public synchronized StoragePolicy getStoragePolicy() {
        if (mStoragePolicy == null)
            mStoragePolicy = createStoragePolicy();
        return mStoragePolicy;
    }

    public synchronized UserIdPolicy getUserIdPolicy() {
        if (mUserIdPolicy == null)
            mUserIdPolicy = createUserIdPolicy();
        return mUserIdPolicy;
    }

    public synchronized UserIssuesPolicy getUserIssuesPolicy() {
        if (mUserIssuesPolicy == null)
            mUserIssuesPolicy = createUserIssuesPolicy();
        return mUserIssuesPolicy;
    }

    /*
     * Services
     */
    public P4PLibAppConsts getAppConsts() {
        return mAppConsts;
    }

    public P4PLibConsts getP4PLibConsts() {
        return mP4PLibConsts;
    }

    public P4PHttp p4pHttp() {
        return mP4PHttp;
    }

    public P4PInstanceParams p4pInstanceParams() {
        return mP4PInstanceParams;
    }

    public P4PTracking p4pTracking() {
        return mP4PTracking;
    }

    public PopupsHelper popups() {
        return mPopups;
    }

    /**
     * @return what the last app init round loaded, or null before the first one is done
     */
    public AppState getState() {
        // May create the app-init policy if no one has asked for it yet.
        return getAppInitPolicy().getCurrentState();
    }

    public ScheduledExecutorService getGeneralExecutor() {
        return mGeneralExecutor;
    }

    public ScheduledExecutorService getP4PSerialExecutor() {
        return mP4PSerialExecutor;
    }

    public P4PBaseActivity getCurrentActivity() {
        // Whatever the session policy tracks; may be null when no activity is current.
        return getAppSessionPolicy().getCurrentActivity();
    }

    public String getUDID() {
        // mP4PInstanceParams is set in onCreate, so a call before that throws a
        // NullPointerException.
        return p4pInstanceParams().getUDID();
    }

    /**
     * The device time, but never earlier than the server time last seen (the "currentDate" of the
     * app-id registry, stored by UserIdPolicy), so a clock set back does not move the app's dates.
     */
    public long currTimeMillis() {
        // Example: device time 1000, stored "currServerTime" 1500 gives 1500; when the key is
        // absent the default 0 loses and the device time is returned.
        return Math.max(System.currentTimeMillis(), getDefaultPreferences().getLong("currServerTime", 0L));
    }

    public Date currDate() {
        return new Date(currTimeMillis());
    }

    public SharedPreferences getDefaultPreferences() {
        // The same file name that the androidx PreferenceManager uses for its default preferences,
        // so both read the same values.
        return getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Private mode: the file is readable only by this app.
     */
    public SharedPreferences getPreferences(String name) {
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Runs the action at once when called on the main thread, else posts it there.
     */
    public void runOnUiThread(Runnable action) {
        // On the main thread the action runs synchronously before this method returns; from any
        // other thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper())
            action.run();
        else
            mUiHandler.post(action);
    }

    public void runOnUiThread(Runnable action, int delayMillis) {
        // Always posts, even from the main thread, so the action never runs before this call
        // returns.
        mUiHandler.postDelayed(action, delayMillis);
    }

    public boolean isSmartphoneUi() {
        // Read from a boolean resource, so resource qualifiers for the device's screen decide
        // which UI is used.
        return getResources().getBoolean(com.obnomex.p4plib.R.bool.isSmartphoneUi);
    }

    public boolean isTabletUi() {
        return !isSmartphoneUi();
    }

    /*
     * Process and version
     */
    public boolean isInAppMainProcess() {
        // Before onCreate sets mAppConsts this falls back to the package name, so both comparisons
        // below test the same name.
        String main = mAppConsts != null ? mAppConsts.APP_MAIN_PROCESS_NAME() : getPackageName();
        // Example with package "com.x": a name of "com.x" or a null name counts as main;
        // "com.x:pdf" does not, unless the app constants name it as the main process.
        return mProcessName == null || mProcessName.equals(main) || mProcessName.equals(getPackageName());
    }

    private String findProcessName() {
        // API 28 and up reports the process name directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return Application.getProcessName();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Older devices: scan the running processes for the one whose pid is this process's; null
        // when the list is missing or has no match.
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == Process.myPid())
                    return info.processName;
            }
        }
        return null;
    }

    public Intent getDefaultAppOpenIntent() {
        // Whatever launch intent the app-init policy supplies.
        return getAppInitPolicy().getDefaultAppLaunchIntent();
    }

    /**
     * E.g. "3.2.1(120)": the app version and the version code.
     */
    public String getAppVersionFull() {
        // Both parts come from the instance params, not from the package manager.
        return p4pInstanceParams().getAppVersion() + "(" + p4pInstanceParams().getAppVersionCode() + ")";
    }

    public String getAppVersionFromManifest() {
        try {
            // Flags 0: only the basic package info, which includes versionName.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (Throwable t) {
            return null;
        }
    }

    /*
     * Errors
     */
    public boolean shouldOutputException() {
        // Tied to DBG, so turning DBG on also makes outputException write to the log.
        return DBG;
    }

    /**
     * Reports an exception the app caught; the subclass may send it to its crash reporting.
     */
    public void outputException(@NonNull String msg, Throwable e) {
        // Writes at error level under TAG, and only while shouldOutputException is true.
        if (shouldOutputException())
            Log.e(TAG, msg, e);
    }
}
