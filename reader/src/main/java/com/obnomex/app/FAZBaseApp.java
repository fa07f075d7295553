/*
 * Application subclass that fills the base App's factory hooks with app-specific policy objects
 * and a constants provider. It also adds helpers: a text-size preference that migrates a legacy
 * key, onboarding gating by version code, a feedback email builder, UI-thread posting that waits
 * when no activity is current, and PDF reader setup in a separate process. Each typed policy
 * getter casts what the base class stored back to the class its create method returned, so each
 * pair must stay in step. createAppConsts also runs startup side effects before returning the
 * provider.
 */
package com.obnomex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.facebook.FacebookSdk;
import com.obnomex.app.model.AdManager;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.model.FAZPPDPagesMapFactory;
import com.obnomex.app.pdfreader.PdfActivity;
import com.obnomex.app.pdfreader.PdfArticleActivity;
import com.obnomex.app.policies.FAZAccessPolicy;
import com.obnomex.app.policies.FAZAppInitPolicy;
import com.obnomex.app.policies.FAZDeeplinkPolicy;
import com.obnomex.app.policies.FAZDeleteObsoleteIssuesPolicy;
import com.obnomex.app.policies.FAZDownloadPolicy;
import com.obnomex.app.policies.FAZIssueActionPolicy;
import com.obnomex.app.policies.FAZMigrationPolicy;
import com.obnomex.app.policies.FAZNetworkPolicy;
import com.obnomex.app.policies.FAZNotificationsPolicy;
import com.obnomex.app.policies.FAZPushMessagesPolicy;
import com.obnomex.app.policies.FAZUserIdPolicy;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tmgs.FAZTMGSAppCallback;
import com.obnomex.app.tmgs.FAZTMGSManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.p4p.autodelete.DeleteObsoleteIssuesPolicy;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudManagerFactory;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PLibAppConsts;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.P4PAppData;
import com.obnomex.p4p.model.P4PHistoricalRestore;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.policies.access.AccessItem;
import com.obnomex.p4p.policies.access.AccessPolicy;
import com.obnomex.p4p.policies.appinit.AppInitPolicy;
import com.obnomex.p4p.policies.bookmarks.BookmarksPolicy;
import com.obnomex.p4p.policies.bookmarks.cloud.TMGSCloudBookmarksPolicy;
import com.obnomex.p4p.policies.deeplinks.DeeplinkPolicy;
import com.obnomex.p4p.policies.download.DownloadPolicy;
import com.obnomex.p4p.policies.issueclick.IssueActionPolicy;
import com.obnomex.p4p.policies.migration.MigrationPolicy;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.p4p.policies.notifications.NotificationsPolicy;
import com.obnomex.p4p.policies.push.PushMessagesPolicy;
import com.obnomex.p4p.policies.userid.UserIdPolicy;
import com.obnomex.p4p.policies.userissues.UserIssuesPolicy;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReader;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.TimeZone;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FAZBaseApp extends App {

    public static final String PREFS = "prefs";
    public static final String PREFS_FONT_SIZE = "prefFontSize";
    public final static String PREFS_FONT_SIZE_LEGACY = "fontSize";
    /**
     * Bounds span the sizes the legacy mapping in getSettingTextSize can produce (16 to 32).
     * setSettingTextSize stores whatever value it receives without clamping to them.
     */
    public static final int PREFS_FONT_SIZE_MIN = 16;
    public static final int PREFS_FONT_SIZE_MAX = 32;
    public static final String PREF_ONBOARDING_VERSION_SHOWN = "onboardingVersionShown";
    public static final String PREF_MOBILE_NETWORK = "prefMobileNetworkOn";

    /**
     * Created lazily by getOnlinePdfsCacheDir and reused afterwards.
     */
    private File mOnlinePdfsCacheDir;

    /**
     * Threshold compared against the app version code in shouldShowOnbarding.
     */
    private int ONBOARDING_VERSION = 100;

    /**
     * The cast holds only while the running App instance is this class or a subclass; otherwise it
     * throws ClassCastException.
     */
    public static FAZBaseApp get() {
        return (FAZBaseApp) App.get();
    }

    @Override
    protected AccessPolicy createAccessPolicy() {
        return new FAZAccessPolicy();
    }

    /**
     * Consts.create runs first because AppConstsProvider reads Consts.get on every call. The
     * remaining steps turn on WebView debugging in ad debug mode, start tracking, initialise the
     * Facebook SDK and register the custom pages map factory.
     */
    @Override
    protected P4PLibAppConsts createAppConsts() {
        Consts.create();

        if (AdManager.sharedManager().isDebugMode()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        FAZTrackingManager.get().start();

        FacebookSdk.sdkInitialize(getApplicationContext());

        PdfPPDService.setCustomPagesMapFactory(new FAZPPDPagesMapFactory());

        return new AppConstsProvider();
    }

    @Override
    protected AppInitPolicy createAppInitPolicy() {
        return new FAZAppInitPolicy();
    }

    @Override
    protected BookmarksPolicy createBookmarksPolicy() {
        return new TMGSCloudBookmarksPolicy();
    }

    @Override
    protected DeeplinkPolicy createDeeplinkPolicy() {
        return new FAZDeeplinkPolicy();
    }

    @Override
    public DeleteObsoleteIssuesPolicy createDeleteObsoleteIssuesPolicy() {
        return new FAZDeleteObsoleteIssuesPolicy();
    }

    @Override
    protected DownloadPolicy createDownloadPolicy() {
        return new FAZDownloadPolicy();
    }

    @Override
    protected IssueActionPolicy createIssueActionPolicy() {
        return new FAZIssueActionPolicy();
    }

    @Override
    protected MigrationPolicy createMigrationPolicy() {
        // The storage keys come from Consts, which createAppConsts has already created.
        return new FAZMigrationPolicy(Consts.get.SETTINGS_SK, Consts.get.ARCHIVE_STORE_SK, Consts.get.ABO_STORE_SK, "com.obnomex.faz");
    }

    @Override
    protected NetworkPolicy createNetworkPolicy() {
        return new FAZNetworkPolicy();
    }

    /**
     * Builds the historical-restore URL from the "HR" app-data parameter plus the IDs of main
     * groups that pass isFAZ, isWOCHE or isFAS. For example, base "u" with matching groups 5 and 7
     * gives "u?pdf_place_ids=5,7". Returns null when state or app data is missing, or when no
     * group matches.
     */
    @Override
    public P4PHistoricalRestore createNewP4PHistoricalRestore() {
        if ((getState() != null) && (getState().getP4PAppData() != null)) {

            String url = getState().getP4PAppData().getParameters().optString("HR");
            List<String> groupIds = new ArrayList<>();
            for (Group group : FAZUserIssuesPolicy.getMainGroups()) {
                if (FAZUserIssuesPolicy.isFAZ(group)) {
                    // The empty-string concatenation turns the group ID into its decimal text.
                    groupIds.add("" + group.getGroupId());
                } else if (FAZUserIssuesPolicy.isWOCHE(group)) {
                    groupIds.add("" + group.getGroupId());
                } else if (FAZUserIssuesPolicy.isFAS(group)) {
                    groupIds.add("" + group.getGroupId());
                }
            }

            if (groupIds.size() > 0) {
                // The query starts with "?" unconditionally and the IDs are comma-joined in
                // iteration order.
                url = new StringBuilder().append(url).append("?pdf_place_ids=").append(TextUtils.join(",", groupIds)).toString();
                return new P4PHistoricalRestore(url);
            }
        }
        return null;
    }

    @Override
    protected NotificationsPolicy createNotificationsPolicy() {
        return new FAZNotificationsPolicy();
    }

    @Override
    protected PushMessagesPolicy createPushMessagesPolicy() {
        return new FAZPushMessagesPolicy();
    }

    @Override
    protected UserIdPolicy createUserIdPolicy() {
        return new FAZUserIdPolicy();
    }


    @Override
    protected UserIssuesPolicy createUserIssuesPolicy() {
        return new FAZUserIssuesPolicy();
    }

    public String getAppCenterId() {
        return Consts.get.APPCENTER_LIVE;
    }

    @Override
    public FAZAccessPolicy getAccessPolicy() {
        // Every typed getter here relies on the matching create method returning this exact class.
        // If one changes, the cast throws ClassCastException.
        return (FAZAccessPolicy) super.getAccessPolicy();
    }

    @Override
    public FAZDeeplinkPolicy getDeeplinkPolicy() {
        return (FAZDeeplinkPolicy) super.getDeeplinkPolicy();
    }

    public FAZUserIssuesPolicy getFAZUserIssuesPolicy() {
        // Unlike the other getters, this one is not an override, so the base getUserIssuesPolicy
        // keeps its untyped return.
        return (FAZUserIssuesPolicy) super.getUserIssuesPolicy();
    }

    @Override
    public FAZMigrationPolicy getMigrationPolicy() {
        return (FAZMigrationPolicy) super.getMigrationPolicy();
    }

    @Override
    public FAZNetworkPolicy getNetworkPolicy() {
        return (FAZNetworkPolicy) super.getNetworkPolicy();
    }

    @Override
    public FAZPushMessagesPolicy getPushMessagesPolicy() {
        return (FAZPushMessagesPolicy) super.getPushMessagesPolicy();
    }

    public Set<String> getHtmlExternalBrowserUrlPreffixes() {
        // A new empty set is returned on every call, so changes a caller makes to it are not seen
        // by later calls.
        return new HashSet<>();
    }

    /**
     * The File is cached even if mkdirs fails, so later calls do not retry creating the directory.
     * If getExternalCacheDir returns null, File(File, String) yields the relative path "pdfs".
     */
    public File getOnlinePdfsCacheDir() {
        if ((mOnlinePdfsCacheDir == null)) {
            mOnlinePdfsCacheDir = new File(getExternalCacheDir(), "pdfs");
            if (!mOnlinePdfsCacheDir.exists()) {
                mOnlinePdfsCacheDir.mkdirs();
            }
        }
        return mOnlinePdfsCacheDir;
    }

    /**
     * Returns the stored size. If the new key is absent (-1), it reads the legacy key and maps 2
     * to 24, 3 to 32 and anything else, including absent, to 16. It then stores the result and
     * drops the legacy key. For example, legacy 3 is stored and returned as 32.
     */
    public int getSettingTextSize() {
        int txtSize = getPreferences(PREFS).getInt(PREFS_FONT_SIZE, -1);
        if (txtSize < 0) {
            // legacy check
            txtSize = getPreferences(PREFS).getInt(PREFS_FONT_SIZE_LEGACY, -1);
            switch (txtSize) {
                case 2:
                    txtSize = 24;
                    break;
                case 3:
                    txtSize = 32;
                    break;
                default:
                    txtSize = 16;
            }
            // commit writes synchronously, so the migration is finished before the value is
            // returned and runs only once.
            getPreferences(PREFS).edit().putInt(PREFS_FONT_SIZE, txtSize).remove(PREFS_FONT_SIZE_LEGACY).commit();
        }
        return txtSize;
    }

    @Override
    protected void initCloudManager() {
        // The base initialisation runs before the factory is replaced.
        super.initCloudManager();
        CloudManager.setFactory(new CloudManagerFactory());
    }

    /**
     * The callback is created once and reused, but FAZTMGSManager.init runs on every call.
     */
    public void initTmgs() {
        if (null == mTMGSAppCallback) {
            mTMGSAppCallback = new FAZTMGSAppCallback();
        }
        FAZTMGSManager.init(mTMGSAppCallback);
    }

    @Override
    protected boolean onCustomProcessAppCreate(String uniqueProcessName) {
        if (uniqueProcessName.endsWith(".pdfreader")) {
            PdfReader.Initializer pdfInitializer = new PdfReader.Initializer(this, PdfActivity.class);
            pdfInitializer.setPdfArticleViewActivityClass(PdfArticleActivity.class);
            pdfInitializer.init();
            return true;
        } else {
            return false;
        }
    }



    /**
     * The no-argument Handler binds to the looper of the thread that constructs the app object.
     */
    private Handler mRunHandler = new Handler();

    /**
     * Only the throwable is reported to App Center Crashes and msg is not recorded. Any exception
     * raised while reporting is swallowed, so this method never throws from there.
     */
    @Override
    public void outputException(@NonNull String msg, Throwable e) {
        if (e != null) {
            try{
                Crashes.trackError(e);
            }catch(Exception ignore){}
        }

    }

    // Without a current activity the action is postponed by at least one second
    @Override
    public void runOnUiThread(final Runnable action) {
        // After the delay the action goes to super.runOnUiThread, with no new check for a current
        // activity.
        if (getCurrentActivity() == null) {
            mRunHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FAZBaseApp.super.runOnUiThread(action);
                }
            }, 1000L);
        } else {
            super.runOnUiThread(action);
        }
    }

    @Override
    public void runOnUiThread(final Runnable action, final int delayMillis) {
        // The fallback delay is max(delayMillis, 1000): 300 becomes 1000, while 2500 stays 2500.
        // The delayed call then uses the one-argument super method, so the action is not delayed
        // twice.
        if (getCurrentActivity() == null) {
            mRunHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FAZBaseApp.super.runOnUiThread(action);
                }
            }, Math.max(delayMillis, 1000));
        } else {
            super.runOnUiThread(action, delayMillis);
        }
    }

    @Override
    public boolean shouldOutputException() {
        return true;
    }

    /**
     * Opens a mailto chooser for feedback, and does nothing unless state, app data and PDF places
     * are all present. The recipient is the given email, else the feedback address for the device
     * country code, else the one for "de". The body is the formatted template, then bodyStart,
     * then one line per access item and per external subscription group.
     */
    public void sendFeedback(String email, String bodyStart) {
        Intent nativeEmailIntent = new Intent(Intent.ACTION_SENDTO);
        if ((App.get().getState() != null) && (App.get().getState().getP4PAppData() != null) && (App.get().getState().getPdfPlaces() != null)) {
            final P4PAppData P4PAppData = App.get().getState().getP4PAppData();
            if (email == null) {
                email = null;
            }
            if ((email == null) || (email.length() == 0)) {
                email = P4PAppData.getFeedbackEmails().optString(App.get().p4pInstanceParams().getDeviceCountryCode());
            }
            if ((email == null) || (email.length() == 0)) {
                email = P4PAppData.getFeedbackEmails().optString("de");
            }

            nativeEmailIntent.setData(Uri.parse("mailto:"));
            if (email != null) {
                nativeEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            }
            nativeEmailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
            StringBuilder body = new StringBuilder();


            String mgsName = "";
            String faLogin = null;

            // mgsName stays empty unless the first valid external subscription is a FAZExternalAbo
            // with a non-empty login.
            ExternalAbo FAAbo = App.get().getAccessPolicy().getFirstValidExternalAbo();
            if (FAAbo != null && FAAbo.isValid() && FAAbo instanceof FAZExternalAbo){
                faLogin = ((FAZExternalAbo) FAAbo).getCurrentLogin();
            }
            if (faLogin != null && faLogin.length()>0){
                mgsName = getString(R.string.fa_account, faLogin);
            }

            String userId = App.get().getUDID();
            String appName = App.get().getUserIdPolicy().getUserId().appId;
            // Formatted as version name followed by the code in parentheses, e.g. name "5.1" with
            // code 42 gives "5.1(42)".
            String appVersion = App.get().p4pInstanceParams().getAppVersion() + "(" + App.get().p4pInstanceParams().getAppVersionCode() + ")";
            String osVersion = App.get().p4pInstanceParams().getOsVersion();
            String deviceName = App.get().p4pInstanceParams().getDeviceType();
            Date currDate = App.get().currDate();
            // Date and time are both rendered in CET with German locale, whatever the device time
            // zone is.
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
            day.setTimeZone(TimeZone.getTimeZone("CET"));
            SimpleDateFormat hour = new SimpleDateFormat("HH:mm '(CET)'", Locale.GERMAN);
            hour.setTimeZone(TimeZone.getTimeZone("CET"));
            String currDateStr = day.format(currDate);
            String currTimeStr = hour.format(currDate);

            // The argument order must match the placeholders in feedback_template: account,
            // version, OS, device, user ID, app ID, date, time.
            body.append(String.format(getString(R.string.feedback_template), mgsName, appVersion, osVersion, deviceName, userId, appName, currDateStr, currTimeStr));
            if (bodyStart != null) {
                body.append(bodyStart);
            }
            PdfPlaces PdfPlaces = App.get().getState().getPdfPlaces();
            if (App.get().getAccessPolicy().getAccessModel() != null) {
                for (AccessItem supportedProduct : App.get().getAccessPolicy().getAccessModel().getItems()) {
                    // isCoupon is checked first, so a coupon is listed as a coupon whatever its
                    // type. SINGLE and ABO items share one template, and probe items are listed
                    // only when their group is found. Items of any other type add no line.
                    if (supportedProduct.isCoupon()) {
                        body.append(String.format(getString(R.string.feedback_template_coupon), supportedProduct.getProductId()));
                    } else if (supportedProduct.isProbeAbo()) {
                        Group group = PdfPlaces.findGroupById(supportedProduct.getGroupId());
                        if (group != null) {
                            body.append(String.format(getString(R.string.feedback_template_probe), group.getName()));
                        }
                    } else if (supportedProduct.getType() == AccessItem.TYPE.SINGLE){
                        body.append(String.format(getString(R.string.feedback_template_item), supportedProduct.getProductId()));
                    } else if (supportedProduct.getType() == AccessItem.TYPE.ABO){
                        body.append(String.format(getString(R.string.feedback_template_item), supportedProduct.getProductId()));
                    }
                }
            }

            List<ExternalAbo> FAAbos = App.get().getAccessPolicy().getValidExternalAbos();
            // Only FAZExternalAbo entries contribute, with one line per item whose group ID
            // resolves in PdfPlaces.
            for (ExternalAbo externalAbo : FAAbos) {
                if (externalAbo instanceof FAZExternalAbo) {
                    List<FAZExternalAbo.FAZExternalAboItem> faAbo = ((FAZExternalAbo) externalAbo).getAbos();
                    if (faAbo != null){
                        for(FAZExternalAbo.FAZExternalAboItem faAboItem : faAbo){
                            Group group = PdfPlaces.findGroupById(faAboItem.getGroupId());
                            if (group != null) {
                                body.append(String.format(getString(R.string.feedback_template_readerapp), group.getName()));
                            }
                        }
                    }
                }
            }
            nativeEmailIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
            try {
                // An ActivityNotFoundException from the chooser falls back to a popup saying no
                // email client is configured.
                App.get().getCurrentActivity().startActivity(Intent.createChooser(nativeEmailIntent, App.get().getString(R.string.send_mail)));
            } catch (ActivityNotFoundException e) {
                App.get().popups()
                        .newMsg(R.string.dialog_email_not_configured)
                        .setNeutralBtn(R.string.ok, null)
                        .show();
            }
        }
    }

    public void setOnboardingShown() {
        int version = p4pInstanceParams().getAppVersionCode();
        // apply writes asynchronously, so a read right after may still see the old value in
        // storage, though not through the in-memory preferences.
        getPreferences(PREFS).edit().putInt(PREF_ONBOARDING_VERSION_SHOWN, version).apply();

    }

    public void setSettingTextSize(int size) {
        // The value is committed synchronously before the event is posted, so listeners that call
        // getSettingTextSize see the new size.
        getPreferences(PREFS).edit().putInt(PREFS_FONT_SIZE, size).commit();
        EV.post("evTextSizeChanged", size);
    }

    /**
     * True only when the current version code is at least 100 and the stored code is below 100.
     * For example, version 120 with nothing stored (-1) gives true; after setOnboardingShown
     * stores 120, it gives false for every later version.
     */
    public boolean shouldShowOnbarding() {
        int version = p4pInstanceParams().getAppVersionCode();
        int savedVersion = getPreferences(PREFS).getInt(PREF_ONBOARDING_VERSION_SHOWN, -1);
        if (version >= ONBOARDING_VERSION && savedVersion < ONBOARDING_VERSION) {
            return true;
        }
        return false;

    }

    /**
     * Lazily created in initTmgs and kept for the lifetime of the app object.
     */
    private FAZTMGSAppCallback mTMGSAppCallback;


}
