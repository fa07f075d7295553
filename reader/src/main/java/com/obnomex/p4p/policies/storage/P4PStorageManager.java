/*
 * Tracks which external storage volume holds the app's downloads, checks that it is mounted and
 * writable, and lets the user move, delete or leave that data when switching volumes. The main
 * storage is built once from the app's external files dir and cached. The chosen primary storage
 * is saved as a path in the default preferences and matched lazily against the volumes that
 * getAvailableFileStorages lists. Mount checks post unmount events; ActivityStorageMonitor
 * receives them while started and shows one failover dialog, tracked in a static field. Picking a
 * new volume in the options dialog starts PrimaryStorageMigrationLogic, which asks for a mode,
 * stops PDF and zip download work, then in the background selects the new storage, runs a FileOp
 * move or delete, and rolls back on cancel or low space. Status events drive a progress dialog
 * that follows activity resume and stop until onPostExecute shows the result.
 */
package com.obnomex.p4p.policies.storage;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.core.P4PAsyncTask;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.download.zip.InactiveZipDlManager;
import com.obnomex.p4p.policies.storage.download.zip.ZipDlManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FileOp;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class P4PStorageManager
{
	// GLOBAL CFG - SHARED PREFS
	public static final String PREF_PRIMARY_STORAGE_PATH = "prefP4PStoragePrimaryStoragePath";

    // EVENTS
    public static final String EV_MAIN_STORAGE_UNMOUNTED = "evP4PStorageMainStorageUnmounted";
    /**
     * Posted with null data by firePrimaryStorageNotMounted when the saved primary path is not
     * MEDIA_MOUNTED; ActivityStorageMonitor answers with a failover dialog that also offers a
     * storage change.
     */
    public static final String EV_PRIMARY_STORAGE_UNMOUNTED = "evP4PStoragePrimaryStorageUnmounted";
    /**
     * Posted from doInBackground after a successful migration, with the new Storage as its data.
     */
    public static final String EV_PRIMARY_STORAGE_CHANGED = "evP4PStoragePrimaryStorageChanged"; // new storage already selected when this ev is fired
    /**
     * Posted by proceedWithMigration with the migration logic object as data, after PDF and zip
     * download tasks are asked to stop and before the background run starts.
     */
    public static final String EV_PRIMARY_STORAGE_WILL_CHANGE = "evP4PStoragePrimaryStorageWillChange";

    /**
     * Created on the first get() call and never reset by the shown code.
     */
    protected static P4PStorageManager mSingleton;
    /**
     * Replaced by each initMigration call on the manager, so only the latest migration is
     * referenced here.
     */
    protected static PrimaryStorageMigrationLogic mMigrationLogic;
    /**
     * Cleared by StorageDialogDismissListener when this dialog is dismissed, and dismissed by
     * ActivityStorageMonitor.onStart once the storage check passes.
     */
    static AlertDialog mLastShownStorageUnavailableFailoverDialog; // holds last dialog displayed to prevent duplicates

    /**
     * Resolved lazily by getPrimaryStorage from the saved preference path, or set directly by
     * setPrimaryStorage; stays null while no mounted listed volume matches the saved path.
     */
    protected Storage mPrimaryStorage;
    /**
     * Built once by getMainStorage from the app's primary external files dir and reused
     * afterwards.
     */
    protected Storage mDefaultStorage;

    /**
     * Returns the shared instance; the first call builds it, and the constructor also builds the
     * main storage.
     */
    public static P4PStorageManager get()
    {
        if(mSingleton == null)
            mSingleton = new P4PStorageManager();
        return mSingleton;
    }

    // creates a storage monitor bound to the given activity
    public static ActivityStorageMonitor createMonitor(Activity mainActivity)
    {
        return new ActivityStorageMonitor(mainActivity);
    }

    // fires event and returns true if main storage is not mounted
    public static boolean fireMainStorageNotMounted()
    {
        // Checks the device's primary external storage rather than any Storage object; any state
        // other than MEDIA_MOUNTED, such as MEDIA_REMOVED or MEDIA_SHARED, posts the event with
        // null data and returns true.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            EV.post(EV_MAIN_STORAGE_UNMOUNTED, null);
            return true;
        }
        else
            return false;
    }

    /**
     * Same as fireMainStorageNotMounted, but for the volume that holds primaryStoragePath; it
     * posts EV_PRIMARY_STORAGE_UNMOUNTED and returns true when that volume is not mounted.
     */
    public static boolean firePrimaryStorageNotMounted(File primaryStoragePath)
    {
        if(!EnvironmentCompat.getStorageState(primaryStoragePath).equals(Environment.MEDIA_MOUNTED)) {
            EV.post(EV_PRIMARY_STORAGE_UNMOUNTED, null);
            return true;
        }
        else
            return false;
    }

    /**
     * Bytes available on the filesystem holding the path, computed as block size times available
     * blocks; for example, 4096-byte blocks with 1000 available give 4,096,000. Any throwable,
     * including a null path or a StatFs failure, yields -1.
     */
    public static long getAvailFsSize(File filesystemPath)
    {
        try {
            StatFs stat = new StatFs(filesystemPath.getAbsolutePath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return blockSize * availableBlocks;
        }
        catch(Throwable t) {
            return -1;
        }
    }

    /**
     * Total filesystem size as block size times block count, with -1 on any throwable, the same as
     * getAvailFsSize.
     */
    public static long getTotalFsSize(File filesystemPath)
    {
        try {
            StatFs stat = new StatFs(filesystemPath.getAbsolutePath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return blockSize * totalBlocks;
        }
        catch(Throwable t) {
            return -1;
        }
    }

    // returns false if storage has a critical problem - building a dialog to give system info is the responsibility of caller
    public static boolean runStorageCheck()
    {
        // is main storage mounted and accessible?
        P4PStorageManager.Storage mainStorage = P4PStorageManager.get().getMainStorage(true);
        // With mountCheck true, getMainStorage posts EV_MAIN_STORAGE_UNMOUNTED and returns null
        // when the volume is unmounted, so a failing check also notifies any registered monitor.
        if(mainStorage == null || !mainStorage.isMounted() || !mainStorage.isAccessible())
            return false;
        // is primary storage mounted and accessible?
        P4PStorageManager.Storage primaryStorage = P4PStorageManager.get().getPrimaryStorage(true);
        // getPrimaryStorage falls back to the main storage when no path is saved, and returns null
        // when the saved path matches no mounted volume; both the null result and the unmount
        // event fail this check.
        if(primaryStorage == null || !primaryStorage.isMounted() || !primaryStorage.isAccessible())
            return false;

        return true;
    }

    /**
     * Shows a non-cancelable dialog on the UI thread whose first button finishes the activity. A
     * second button, added only when btn2Str is non-null and the app runs in its main process,
     * opens the storage chooser.
     */
    public static void showStorageUnavailableFailoverDialog(final Activity activity,
                                                             final String message,
                                                             final String btn1Str,
                                                             final String btn2Str)
    {
        activity.runOnUiThread(new Runnable()
        {
			@Override
			public void run()
			{
				try {
					// Keeps at most one failover dialog: if one is already showing for this same
					// activity nothing new appears, otherwise the old one is dismissed and
					// replaced. Any throwable from this check is ignored and a new dialog is built
					// anyway.
					if(mLastShownStorageUnavailableFailoverDialog != null &&
					   mLastShownStorageUnavailableFailoverDialog.isShowing()) {
						if(((Dialog) mLastShownStorageUnavailableFailoverDialog).getContext().equals(activity))
							return;
						mLastShownStorageUnavailableFailoverDialog.dismiss();
					}
				}
				catch(Throwable t) {
					// nothing to do
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog);
				// Back does not close it, and below neither does touching outside, so the user has
				// to pick a button.
				builder.setCancelable(false);
				builder.setMessage(message);
				builder.setPositiveButton(btn1Str, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Finishes only this activity; the storage selection is left unchanged.
						activity.finish();
					}
				});

				if(btn2Str != null && App.get().isInAppMainProcess()) {
					builder.setNeutralButton(btn2Str, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The failover dialog closes on the click, and the chooser opens on
							// the same activity.
							P4PStorageManager.get().showStandardStorageOptionsDialog(activity);
						}
					});
				}

				// Clears the static reference when this dialog goes away, so a later call neither
				// compares against nor dismisses a stale dialog.
				builder.setOnDismissListener(new StorageDialogDismissListener());

				AlertDialog dialog = builder.create();
				((Dialog) dialog).setCanceledOnTouchOutside(false);
				((Dialog) dialog).show();
				// Recorded after show so the next call can detect a duplicate for the same
				// activity.
				mLastShownStorageUnavailableFailoverDialog = dialog;
			}
		});
    }

    /**
     * Every storage lookup uses the application object from App, never an activity.
     */
    private Context getContext()
    {
        return App.get();
    }

	/**
	 * Builds and caches the main storage without a mount check, so constructing the manager never
	 * posts an unmount event.
	 */
	protected P4PStorageManager()
	{
		getMainStorage(false);
	}

	/**
	 * Returns one Storage per app-specific external files dir from ContextCompat, in that order,
	 * each paired with a cache dir on the same volume. The entry whose root equals the main
	 * storage root takes its name; any other entry gets the external-sdcard name formatted with
	 * its index, for example 1 for the second volume. Entries are new objects on each call, so
	 * compare them with equals, which uses only the root dir.
	 */
	public Storage[] getAvailableFileStorages(boolean mountedOnly)
    {
        // scan and create instances for all available storage points.
        File[] cacheDirs = ContextCompat.getExternalCacheDirs(getContext());
        File[] filesDirs = ContextCompat.getExternalFilesDirs(getContext(), null);
        // One slot per files dir; a null files dir still yields a Storage with a null root, which
        // reports itself as neither mounted nor accessible.
        Storage[] result = new Storage[filesDirs.length];
        // get default storage
		Storage defaultStorage = getMainStorage(mountedOnly);
		File defaultStorageRootDir = defaultStorage == null ? null : defaultStorage.getRootDir();
        for(int i=0; i < filesDirs.length; i++) {
			String storageNameTmp;
			if(defaultStorageRootDir != null && defaultStorageRootDir.equals(filesDirs[i]))
				storageNameTmp = defaultStorage.getDisplayedName();
			else
				storageNameTmp = getContext().getString(R.string.p4pstorageExternalSdcardName, i).trim();
            result[i] = new Storage(filesDirs[i], storageNameTmp);
            result[i].setupMatchingCacheDir(cacheDirs);
        }
        return result;
    }

    /**
     * Returns the cached main storage, building it on first use from getExternalFilesDir and
     * getExternalCacheDir. With mountCheck true, an unmounted primary external storage yields null
     * and posts EV_MAIN_STORAGE_UNMOUNTED, even when the Storage is already cached.
     */
    public Storage getMainStorage(boolean mountCheck)
	{
        if(mountCheck && fireMainStorageNotMounted())
            return null;
        if(mDefaultStorage != null)
            return mDefaultStorage;
        File mainRootDir = getContext().getExternalFilesDir(null);
		File cacheRootDir = getContext().getExternalCacheDir();
		String mainStorageName;
		// A removable primary external storage is named as external sdcard number 0; otherwise it
		// gets the internal storage name.
		if(Environment.isExternalStorageRemovable())
			mainStorageName = getContext().getString(R.string.p4pstorageExternalSdcardName, 0).trim();
		else
			mainStorageName = getContext().getString(R.string.p4pstorageInternalSdcardName);
        mDefaultStorage = new Storage(mainRootDir, mainStorageName);
		// The cache dir comes straight from getExternalCacheDir, which sits on the same primary
		// volume as the files dir.
		mDefaultStorage.cacheRootDir = cacheRootDir;
		return mDefaultStorage;
	}

    /**
     * Resolves the storage whose root equals the path saved under PREF_PRIMARY_STORAGE_PATH; with
     * no saved path it returns the main storage instead. A match is cached in mPrimaryStorage, so
     * later calls skip the scan; setPrimaryStorage updates the cache and the preference together.
     */
    public P4PStorageManager.Storage getPrimaryStorage(boolean mountCheck)
    {
        String primaryStoragePath = App.get().getDefaultPreferences().getString(PREF_PRIMARY_STORAGE_PATH, null);
        if(primaryStoragePath == null)
            return getMainStorage(mountCheck);
        // The saved path is checked before the cache, so with mountCheck true an unmounted volume
        // posts EV_PRIMARY_STORAGE_UNMOUNTED and returns null even when mPrimaryStorage is set.
        File primaryRootDir = new File(primaryStoragePath);
        // check if we are allowed
        if(mountCheck && firePrimaryStorageNotMounted(primaryRootDir))
            return null;
        // lazily look up the storage matching the stored path
        if(mPrimaryStorage == null) {
            // mountCheck is passed on, so this scan can also post the main storage unmount event.
            P4PStorageManager.Storage[] allStorages = getAvailableFileStorages(mountCheck);
            for(int i = 0; i < allStorages.length; i++) {
                P4PStorageManager.Storage curr = allStorages[i];
                // Only a mounted entry can match. If none does, mPrimaryStorage stays null, null
                // is returned, and the next call scans again.
                if(curr != null && curr.isMounted() && curr.getRootDir().equals(primaryRootDir)) {
                    mPrimaryStorage = curr;
                    break;
                }
            }
        }
        return mPrimaryStorage;
    }

    // supposed to be called for example after user chose to use new storage
    public void initMigration(Activity mainActivity, Storage oldStorage, Storage newStorage)
    {
        // Incomplete input is ignored: nothing is shown and nothing changes.
        if(mainActivity == null || oldStorage == null || newStorage == null)
            return;
        // A new logic object is created for each request and stored in the static field.
        mMigrationLogic = new PrimaryStorageMigrationLogic();
        mMigrationLogic.initMigration(mainActivity, oldStorage, newStorage);
    }

    /**
     * Reports whether the primary storage has less free space than 2.5 times the issue's PDF size.
     * Returns false, meaning no shortage, when the primary storage is missing, unmounted or not
     * both readable and writable.
     */
    public boolean insufficientDiskSpace(Issue currentIssue)
    {
        Storage currPrimaryStorage = getPrimaryStorage(true);
        if(currPrimaryStorage == null || !currPrimaryStorage.isAccessible())
            return false;
        // require 2.5 times the pdf size to be free
        long freeDiskSpaceInBytes = currPrimaryStorage.getAvailSize();
        long pdfSize = currentIssue.getPdfSize();
        // Uses shifts for pdfSize*2 + pdfSize/2. For example, 40,000,000 bytes gives 80,000,000 +
        // 20,000,000 = 100,000,000 reserved. A free size of -1 from a StatFs failure is below any
        // non-negative reserve and so reads as too little space.
        long reservedSpace = (pdfSize << 1) + (pdfSize >> 1);
        return freeDiskSpaceInBytes < reservedSpace;
    }

    public boolean multipleFileStorageOptionsAvailable()
    {
        // Counts every listed volume, unmounted ones included, because mount checks are off.
        Storage[] storages = getAvailableFileStorages(false);
        return storages != null && storages.length > 1;
    }

    /**
     * Rejects null, unmounted or non-writable storages. Otherwise it caches the storage and saves
     * its root path with commit(), which writes synchronously, so the choice survives a restart
     * and getPrimaryStorage resolves it again.
     */
    public boolean setPrimaryStorage(Storage primaryStorage)
    {
        if(primaryStorage == null || !primaryStorage.isMounted() || !primaryStorage.isAccessible())
            return false; // fail
        mPrimaryStorage = primaryStorage;
        // persist primary storage path in global app prefs
        String newPrimaryStoragePath = mPrimaryStorage.getRootDir().getPath();
        App.get().getDefaultPreferences().edit().putString(P4PStorageManager.PREF_PRIMARY_STORAGE_PATH, newPrimaryStoragePath).commit();
        return true;
    }

    /**
     * Builds the storage chooser. Each listed volume becomes a radio option; Apply starts a
     * migration from the current primary to the selected storage, and Cancel reruns the storage
     * check through StorageCheckRetryListener.
     */
    public void showStandardStorageOptionsDialog(final Activity mainActivity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, R.style.AppTheme_Dialog);
        final StdSorageOptionsDialogView optionsView = new StdSorageOptionsDialogView(mainActivity);
        builder.setView(optionsView.getView());
        builder.setNegativeButton(R.string.p4pstorageChooseOptionScreenCancel, new StorageCheckRetryListener());
        builder.setPositiveButton(R.string.p4pstorageChooseOptionScreenApply, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // initMigration does nothing if either storage is null, for example when no
                // primary storage resolved while the chooser was built.
                initMigration(mainActivity, optionsView.mCurrPrimaryStorage, optionsView.mSelectedStorage);
            }
        });
        builder.setTitle(R.string.p4pstorageChooseOptionScreenTitle);
        AlertDialog chooseStorageDialog = builder.create();
        // setDialog has to run after create and before show, so that the show listener can fetch
        // and disable the Apply button.
        optionsView.setDialog(chooseStorageDialog);
        optionsView.setStorageOptions(getAvailableFileStorages(false));
        ((Dialog) chooseStorageDialog).show();
    }

	/**
	 * A storage volume identified by its app files root dir, with a display name and a cache dir
	 * on the same volume. Equality and hash use only the root dir, and two distinct instances with
	 * null roots are never equal.
	 */
	public class Storage
	{
        File rootDir; // files root dir of this storage

		/**
		 * Name shown in the chooser and substituted into migration messages.
		 */
		String displayedName;

		// cache dir on the same storage
        File cacheRootDir;

        protected Storage(File rootDir, String defaultName)
        {
            this.rootDir = rootDir;
			this.displayedName = defaultName;
        }

        /**
         * A null root counts as unmounted. Otherwise the volume holding the root has to be exactly
         * MEDIA_MOUNTED, so a read-only mount fails.
         */
        public boolean isMounted()
        {
            if(rootDir == null)
                return false;
            else
                return EnvironmentCompat.getStorageState(this.rootDir).equals(Environment.MEDIA_MOUNTED);
        }

        /**
         * Checks read and write permission on the root dir itself; a dir that does not exist fails
         * both checks.
         */
        public boolean isAccessible()
        {
            if(rootDir == null)
                return false;
            else
                return rootDir.canRead() && rootDir.canWrite();
        }

        /**
         * Returns -1 when StatFs fails, as getAvailFsSize does.
         */
        public long getAvailSize()
        {
            return P4PStorageManager.getAvailFsSize(rootDir);
        }

        public long getTotalSize()
        {
            return P4PStorageManager.getTotalFsSize(rootDir);
        }

        public File getRootDir()
        {
            return rootDir;
        }
		
		public File getCacheRootDir()
		{
			return cacheRootDir;
		}

        public String getDisplayedName()
        {
            return displayedName;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Storage storage = (Storage) o;

            if (rootDir != null && storage.rootDir != null)
                return rootDir.equals(storage.rootDir);
            else
                return false;
        }

        @Override
        public int hashCode()
        {
            // Consistent with equals: equal storages share a root dir and therefore a hash; a null
            // root hashes to 0.
            return rootDir == null ? 0 : rootDir.hashCode();
        }

        /**
         * Compares with the primary resolved without a mount check; returns false when no primary
         * resolves, because equals(null) is false.
         */
        public boolean isPrimary()
        {
            return equals(P4PStorageManager.this.getPrimaryStorage(false));
        }

        /**
         * Picks the cache dir whose parent equals this root's parent; for example,
         * .../Android/data/<pkg>/files pairs with .../Android/data/<pkg>/cache on the same volume.
         * A null root, or a root with no parent, takes the main storage's cache dir. If nothing
         * matches, cacheRootDir keeps its current value, which is null for a new Storage.
         */
        public void setupMatchingCacheDir(File[] cacheDirsList)
        {
            File matchingBase = rootDir == null ? null : rootDir.getParentFile();
            if(matchingBase == null)
                this.cacheRootDir = getMainStorage(false).getCacheRootDir();
            else {
                for(int i=0; i < cacheDirsList.length; i++) {
                    File matchedCacheDir = cacheDirsList[i];
                    if(matchedCacheDir != null && matchedCacheDir.getParentFile() != null) {
                        File matchedCacheBase = matchedCacheDir.getParentFile();
                        if(matchedCacheBase.equals(matchingBase)) {
                            cacheRootDir = matchedCacheDir;
                            return;
                        }
                    }
                }
            }
        }
    }

	/**
	 * Holds the chooser's state: the primary when the chooser opened, the radio the user picked,
	 * and the Apply button, which is enabled only when the pick differs from that primary. Calls
	 * must run in this order: constructor, setDialog, setStorageOptions, then show.
	 */
	public class StdSorageOptionsDialogView implements DialogInterface.OnShowListener, RadioGroup.OnCheckedChangeListener
    {
        protected View mView;
        protected Context mCtx;
        protected AlertDialog mDialog;
        protected RadioGroup mRadioGroup;
        protected Button mApplyButton;
        /**
         * Primary resolved without a mount check when the chooser was built; it may be null, and
         * it is what Apply compares the pick against.
         */
        protected Storage mCurrPrimaryStorage;
        /**
         * Storage tag of the checked radio, passed to initMigration as the target when Apply is
         * clicked.
         */
        protected Storage mSelectedStorage;

        public StdSorageOptionsDialogView(Context ctx)
        {
            mCtx = ctx;
            // Inflated against a throwaway FrameLayout without attaching to it, so the layout
            // params from the XML are applied while the dialog supplies the real parent.
            mView = LayoutInflater.from(ctx).inflate(R.layout.p4pstorage_manager_options_dialog, new FrameLayout(ctx), false);
            // The tag lets code holding only the view get back to this object.
            mView.setTag(this);

            mRadioGroup = (RadioGroup) mView.findViewById(R.id.p4pstorageDialogRadioGroup);
            mSelectedStorage = mCurrPrimaryStorage = P4PStorageManager.this.getPrimaryStorage(false);
        }

        public View getView()
        {
            return mView;
        }

        protected void setDialog(AlertDialog dialog)
        {
            mDialog = dialog;
            mDialog.setOnShowListener(this);
        }

        @Override
        public void onShow(DialogInterface dialog) // intended to be run on UI thread only
        {
            // Apply starts disabled because the checked option is the current primary at first;
            // the button is fetched here, once the dialog is showing.
            mApplyButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            mApplyButton.setEnabled(false);
        }

        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId)
        {
            for(int i=0; i < group.getChildCount(); i++) {
                RadioButton currRadioButton = ((RadioButton) group.getChildAt(i));
                if(currRadioButton.isChecked())
                    mSelectedStorage = (Storage) currRadioButton.getTag();
            }

            if(mCurrPrimaryStorage != null && mCurrPrimaryStorage.equals(mSelectedStorage))
                mApplyButton.setEnabled(false);
            else
                mApplyButton.setEnabled(true);
        }

        /**
         * Adds one radio per storage, labeled with its name plus total and free size, as in name (
         * <total> total / <free> free ), with " - ACTIVE" appended for the current primary.
         * Storages that are unmounted or not accessible show NOT MOUNTED and are disabled.
         */
        public void setStorageOptions(Storage[] storageOptions)
        {
            StringBuilder radioTextBuilder = new StringBuilder();

            for(int i=0; i < storageOptions.length; i++) {
                Storage currStorage = storageOptions[i];
                // The shared builder is emptied before each label is built.
                radioTextBuilder.setLength(0);
                radioTextBuilder.trimToSize();
                radioTextBuilder.append(currStorage.getDisplayedName());
                AppCompatRadioButton newRadioOption = new AppCompatRadioButton(mCtx);
                if(currStorage.isMounted() && currStorage.isAccessible()) {
                    radioTextBuilder.append(" ( ").append(TextUtils.formatSizeSmart(currStorage.getTotalSize()))
                            .append(" total / ").append(TextUtils.formatSizeSmart(currStorage.getAvailSize())).append(" free )");
                    if(currStorage.equals(mCurrPrimaryStorage))
                        radioTextBuilder.append(" - ACTIVE");
                    newRadioOption.setEnabled(true);
                }
                else {
                    radioTextBuilder.append(" ( NOT MOUNTED )");
                    newRadioOption.setEnabled(false);
                }
                newRadioOption.setTag(currStorage);
                newRadioOption.setText(radioTextBuilder.toString());
                mRadioGroup.addView(newRadioOption);

                // The current primary starts checked, which matches the disabled Apply state that
                // onShow sets.
                if(currStorage.isPrimary())
                    newRadioOption.setChecked(true);
            }

            // The listener is attached only after the initial setChecked, so that call neither
            // changes the selection nor touches mApplyButton, which stays null until onShow.
            mRadioGroup.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Wraps the migration progress dialog: a description text, a progress bar and a files count
     * text, with an optional button that asks the logic to cancel its file operation. It is built
     * from the logic's current activity, so getActivity must return non-null when an instance is
     * constructed.
     */
    static final class MigrationProgressDialog implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener
    {
        protected PrimaryStorageMigrationLogic logic;

        protected boolean cancelable;
        protected String message;
        /**
         * Fetched in onShow; null until the dialog has been shown once.
         */
        protected Button applyButton;
        protected AlertDialog dialog;

        protected ProgressBar progressBar;
        protected TextView descriptionView;
        protected TextView filesView;

        protected MigrationProgressDialog(PrimaryStorageMigrationLogic logic, String f_message, boolean cancelable)
        {
            this.logic = logic;
            this.message = f_message;
            this.cancelable = cancelable;
            buildDialog();
        }

        protected final void buildDialog()
        {
            // Each build replaces the view fields, so a rebuild drops the earlier text and
            // progress values.
            View view = LayoutInflater.from(logic.getActivity()).inflate(R.layout.p4pstorage_migration_progress_dialog, new FrameLayout(logic.getActivity()), false);
            // description msg
            descriptionView = (TextView) view.findViewById(R.id.p4pstorageMigrationDialogDescription);
            descriptionView.setText(message);
            // progress bar
            progressBar = (ProgressBar) view.findViewById(R.id.p4pstorageMigrationDialogProgress);
            // files string
            filesView = (TextView) view.findViewById(R.id.p4pstorageMigrationDialogFiles);
            // build dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(logic.getActivity(), R.style.AppTheme_Dialog);
            builder.setView(view);
            builder.setTitle(R.string.p4pstorageMigrationScreenTitle);
            // Back does not close it; it closes only when code dismisses it or the cancel button
            // is clicked.
            builder.setCancelable(false);
            if(cancelable)
                builder.setPositiveButton(R.string.p4pstorageMigrationCancelOpt, this);
            builder.setOnDismissListener(this);
            dialog = builder.create();
            dialog.setOnShowListener(this);
            dialog.setCanceledOnTouchOutside(false);
        }

        /**
         * Formats the files text resource with curr and total, for example 3 and 12.
         */
        public final void setFilesProgressText(int curr, int total)
        {
            filesView.setText(filesView.getContext().getString(R.string.p4pstorageMigrationProgressFile, curr, total));
        }

        /**
         * Switches the bar to determinate mode and makes it visible; max is set before progress,
         * so the value is clamped against the new max.
         */
        public final void setProgress(int curr, int max)
        {
            progressBar.setMax(max);
            progressBar.setProgress(curr);
            progressBar.setIndeterminate(false);
            if(progressBar.getVisibility() != View.VISIBLE)
                progressBar.setVisibility(View.VISIBLE);
        }

        // shows the dialog, building it first if needed
        public final void ensureShown()
        {
            // Called for every status event, so the dialog is shown only when it is not already
            // showing.
            if(dialog != null) {
                if(!dialog.isShowing())
                    dialog.show();
            }
            else {
                buildDialog();
                dialog.show();
            }
        }

        // callback to cancel process if possible - not to be blocking
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            // Only requests cancellation through the logic; the background run reports the actual
            // outcome.
            if(which == DialogInterface.BUTTON_POSITIVE)
                logic.cancelAllChanges();
        }

        @Override
        public final void onShow(DialogInterface dialog)
        {
            // uiEvent reads applyButton in the delete phase to enable or disable cancelling.
            applyButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        }

        @Override
        public final void onDismiss(DialogInterface dialog)
        {
            // nothing to do
        }
    }

    /**
     * Runs one primary storage switch: asks for a mode, then in the background selects the new
     * storage, moves or deletes the old downloads and rolls back when needed. Activity lifecycle
     * callbacks keep the dialogs on the resumed activity and dismiss them when it stops. File copy
     * status events drive the progress dialog. The callbacks are registered in initMigration and
     * unregistered in onPostExecute or when the mode prompt is canceled.
     */
    public static class PrimaryStorageMigrationLogic extends P4PAsyncTask<P4PStorageManager.MigrationMode, Integer, P4PStorageManager.MigrationResult>
            implements EvReceiver, Application.ActivityLifecycleCallbacks
    {
        /**
         * Sentinel progress values: 0 switches the bar to indeterminate and -1 hides it; any other
         * value is published together with a max.
         */
        public static final int INDETERMINATE_PROGRESS      = 0;
        public static final int HIDE_PROGRESS               = -1;
        public static final int MAX_PROGRESS                = 10_000;
        /**
         * Kept free on the target on top of the data size before a move; for example, 524,288,000
         * bytes free leaves 513,802,240 that may be moved.
         */
        private static final long TARGET_STORAGE_SIZE_MARGIN = 10485760L; // 10 MB

        protected Storage mOld;
        protected Storage mNew;
        /**
         * Replaced on every activity resume and cleared when the tracked activity stops.
         */
        private WeakReference<Activity> mActivity; // reference to the current activity, used for dialogs only

        protected MigrationProgressDialog mProgressDialog; // progress dialog

        /**
         * File operation of the current move or delete, created in the background run and
         * cancelled from the dialog through cancelAllChanges.
         */
        protected FileOp mFileOp;
        /**
         * Decoded state of the latest status event, also kept so it can be replayed when an
         * activity resumes.
         */
        protected FileOp.EventData mFOP;

        /**
         * Totals from the stat pass, substituted into messages by getFormattedMsg; both stay zero
         * until stats have run.
         */
        protected long mMigrationDataSize = 0;
        protected int mMigrationFilesCount = 0;

        /**
         * Time in milliseconds of the last determinate progress publish, used for throttling.
         */
        private long mLastProgressUpdate = 0;
        /**
         * Set in onPostExecute and declared volatile so that reads from other threads see the
         * final result; once it is set, uiEvent ignores status events.
         */
        protected volatile MigrationResult mMigrationStatus = null;

        /**
         * Stores both storages and a weak activity reference, registers the lifecycle callbacks,
         * then asks for the mode; the prompt reads the activity from mActivity, so the reference
         * has to be set first.
         */
        protected void initMigration(Activity attachedActivity, Storage oldStorage, Storage newStorage)
        {
            mOld = oldStorage;
            mNew = newStorage;
            mActivity = new WeakReference<>(attachedActivity);
            // register activity lifecycle events for smooth progress dialog update
            App.get().registerActivityLifecycleCallbacks(this);
            // asks user how to proceed with data in alert dialog window
            p4pStorageOnInitPrimaryStorageMigration(mOld, mNew);
        }

        protected Activity getActivity()
        {
            return mActivity.get(); // may be null, always check
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            // nothing to do
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            // nothing to do
        }

        /**
         * Follows whichever activity comes to the front, then replays the last status event so the
         * progress dialog is shown and updated again.
         */
        @Override
        public void onActivityResumed(Activity activity)
        {
            // update ref object to cached Activity
            mActivity = new WeakReference<>(activity);
            if(mFOP != null) { // replay last status event on the resumed activity
                Object[] aarg = mFOP.data;
                // Cleared so that uiEvent builds fresh event state from the replayed data.
                mFOP = null;
                uiEvent("eventFileCopyStatuUpdate", aarg);
            }
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            // nothing to do
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            // Only a stop of the tracked activity matters. After the reference is cleared,
            // getActivity returns null until the next resume, and status events are skipped
            // without decoding.
            if(activity == mActivity.get()) {
                // dismiss progress dialog to prevent leak
                if(mProgressDialog != null && mProgressDialog.dialog != null && mProgressDialog.dialog.isShowing())
                    mProgressDialog.dialog.dismiss();
                // release activity
                mActivity.clear();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            // nothing to do
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outData)
        {
            // nothing to do
        }

        // asks the user how to handle data on the old storage, or leaves it untouched if old storage is not mounted
        public void p4pStorageOnInitPrimaryStorageMigration(final Storage from, final Storage to)
        {
            // A missing or unmounted old storage skips the prompt and goes straight to the
            // background run in leave mode.
            if(from == null || !from.isMounted()) {
                proceedWithMigration(MigrationMode.LEAVE_OLD_UNTOUCHED);
                return;
            }
            // The prompt is posted to the main looper, so this method can be called from any
            // thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // getActivity is read when the runnable runs, and the builder needs it to be
                    // non-null at that point.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);
                    builder.setTitle(App.get().getString(R.string.p4pstorageChooseMigrationMode));
                    // The description resource is formatted with the old and new names, then
                    // parsed as HTML.
                    builder.setMessage(Html.fromHtml(String.format(App.get().getString(R.string.p4pstorageChooseMigrationModeDescription), from.getDisplayedName(), to.getDisplayedName())));
                    // Move, delete and leave map to the positive, negative and neutral buttons;
                    // each one starts the migration before dismissing the prompt.
                    builder.setPositiveButton(getActivity().getString(R.string.p4pstorageMigrationMoveDataOpt), new DialogInterface.OnClickListener()
                    {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							proceedWithMigration(MigrationMode.MOVE_OLD_TO_NEW);
							dialog.dismiss();
						}
					});
                    builder.setNegativeButton(getActivity().getString(R.string.p4pstorageMigrationDeleteDataOpt), new DialogInterface.OnClickListener()
                    {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							proceedWithMigration(MigrationMode.DELETE_OLD);
							dialog.dismiss();
						}
					});
                    builder.setNeutralButton(getActivity().getString(R.string.p4pstorageMigrationLeaveDataOpt), new DialogInterface.OnClickListener()
                    {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							proceedWithMigration(MigrationMode.LEAVE_OLD_UNTOUCHED);
							dialog.dismiss();
						}
					});
                    // Canceling the prompt, for example with back, ends the migration without
                    // running it, so the lifecycle callbacks are dropped here.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            App.get().unregisterActivityLifecycleCallbacks(PrimaryStorageMigrationLogic.this);
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            };
            mainHandler.post(runnable);
        }

        /**
         * Shows a cancelable progress dialog for move and delete, stops PDF and zip download
         * tasks, announces the upcoming change, then starts the background run on the zip download
         * executor.
         */
        protected void proceedWithMigration(MigrationMode migrationMode)
        {
            switch(migrationMode) {
                case LEAVE_OLD_UNTOUCHED:
                    break;

                case MOVE_OLD_TO_NEW:
                    setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare), true);
                    break;

                case DELETE_OLD:
                    setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare), true);
                    break;
            }

            PdfPPDService.requestCancelAllTasks(App.get());
            ZipDlManager.get().stopAllTasks();

            EV.post(EV_PRIMARY_STORAGE_WILL_CHANGE, this);
            // The mode is passed as the task's only parameter and read back as migrationModes[0].
            executeOnZipDownloadExecutor(migrationMode);
        }

        /**
         * Replaces any earlier progress dialog with a new one built on the UI thread; does nothing
         * when no activity is attached.
         */
        protected void setupProgressDialog(final String f_message, final boolean cancelable)
        {
            final Activity activity = getActivity();
            if(activity == null)
                return;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mProgressDialog = new MigrationProgressDialog(PrimaryStorageMigrationLogic.this, f_message, cancelable);
                    mProgressDialog.ensureShown();
                }
            });
        }

		@Override
		public boolean uiEvent(String event, Object oarg)
		{
		    // Handles only file copy status events; every other event, and any status event after
		    // the final result, returns false.
		    if(event.equals("eventFileCopyStatuUpdate")) {
                if(mMigrationStatus != null)
                    return false; // migration finished with final result, nothing to do for UI
                if(mActivity.get() == null)
                    return true; // no UI available now, still return true to stay registered until activity re-attachment
                // create from first available event data
                if(mFOP == null)
                    mFOP = new FileOp.EventData((Object[]) oarg);
                // decode next event data set
                if(mFOP.decode((Object[]) oarg)) {
                    // Each phase shows the dialog again if needed and updates its message only
                    // when the phase changed.
                    switch(mFOP.state) {
                        case CALCULATING:
                            mProgressDialog.ensureShown();
                            if(mFOP.stateChanged) {
                                mProgressDialog.progressBar.setIndeterminate(true);
                                if(mProgressDialog.progressBar.getVisibility() != View.VISIBLE)
                                    mProgressDialog.progressBar.setVisibility(View.VISIBLE);
                            }
                            // During the stat pass both numbers are the file total, for example
                            // 120 of 120.
                            mProgressDialog.setFilesProgressText(mFOP.totalFiles, mFOP.totalFiles);
                            return true;

                        case COPY:
                            mProgressDialog.ensureShown();
                            if(mFOP.stateChanged) {
                                updateProgressMessage(getFormattedMsg(R.string.p4pstorageMigrationStepCopyingFiles));
                            }
                            mProgressDialog.setFilesProgressText(mFOP.filesCopied, mFOP.totalFiles);
                            // Sizes are shifted to KiB to fit int progress values; for example, 3
                            // GiB, which is 3,221,225,472 bytes, becomes 3,145,728, while the raw
                            // byte count is beyond the int range.
                            mProgressDialog.setProgress((int) (mFOP.sizeProcessed >> 10), (int) (mFOP.totalSize >> 10));
                            return true;

                        case DELETE:
                            mProgressDialog.ensureShown();
                            if(mFOP.stateChanged) {
                                updateProgressMessage(getFormattedMsg(R.string.p4pstorageMigrationStepDelete));
                                // cancel only allowed for a pure delete operation
                                mProgressDialog.applyButton.setEnabled(mFOP.fileOp.getType() == FileOp.TYPE.DELETE ? true : false);
                            }
                            mProgressDialog.setFilesProgressText(mFOP.filesCopied, mFOP.totalFiles);
                            mProgressDialog.setProgress((int) (mFOP.sizeProcessed >> 10), (int) (mFOP.totalSize >> 10));
                            return true;

                        // Revert swaps in a non-cancelable dialog, and its progress is totalFiles
                        // minus filesCopied; for example, 100 and 30 give 70 of 100.
                        case REVERT:
                            if(mFOP.stateChanged)
                                setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepCopyingFiles), false);
                            mProgressDialog.setFilesProgressText(mFOP.totalFiles - mFOP.filesCopied, mFOP.totalFiles);
                            mProgressDialog.setProgress(mFOP.totalFiles - mFOP.filesCopied, mFOP.totalFiles);
                            return true;

                        default:
                            break;
                    }
                }
            }
            return false;
		}

        /**
         * Synchronized on this task. If no file operation exists yet, the resulting exception is
         * caught and nothing is cancelled.
         */
        public synchronized void cancelAllChanges()
        {
            try {
                mFileOp.cancel(true);
            }
            catch(Throwable t) {
                // nothing to do
            }
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected final MigrationResult doInBackground(MigrationMode... migrationModes)
        {
            MigrationMode migrationMode = migrationModes[0];
            // sets new storage
            final boolean success = P4PStorageManager.get().setPrimaryStorage(mNew);
            // fail with migration failure if new storage was in error
            if(!success)
                return MigrationResult.NEW_STORAGE_COULD_NOT_BE_SELECTED;
            // run migration and return success/failure
            MigrationResult migrationResult = p4pStorageRunPrimaryStorageDataMigration(mOld, mNew, migrationMode);
            // depending on result, change back to old storage or initialize new ZipDlMgr instance
            switch(migrationResult) {
                case DELETE_OK:
                case MOVE_OK:
                case LEAVE_OK: {
					ZipDlManager.init(App.get().getApplicationContext(), App.get().getStoragePolicy().getBaseDownloadsDir(mNew.getRootDir()));
					EV.post(P4PStorageManager.EV_PRIMARY_STORAGE_CHANGED, mNew);
				} 	break;
				
				case CANCELED_DIRTY:
                case CANCELED_CLEAN:
                case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET: {
                    P4PStorageManager.get().setPrimaryStorage(mOld); // roll back selection
                } 	break;

				default:
			}

            return migrationResult;
        }

        @Override
        protected void onProgressUpdate(Integer... progressParts)
        {
            int progress = progressParts[0];
            try {
                if(progress == HIDE_PROGRESS)
                    mProgressDialog.progressBar.setVisibility(View.GONE);
                else if(progress == INDETERMINATE_PROGRESS) {
                    mProgressDialog.progressBar.setIndeterminate(true);
                    if(mProgressDialog.progressBar.getVisibility() != View.VISIBLE)
                        mProgressDialog.progressBar.setVisibility(View.VISIBLE);
                }
                else {
                    int max = progressParts[1];
                    mProgressDialog.setProgress(progress, max);
                }
            }
            catch(Throwable t) {
                // nothing to do
            }
        }

        // determinate progress is published at most every 50 ms
        private void updateProgress(int progress, int max)
        {
            // Sentinels are always published, without a max. A determinate value within 50 ms of
            // the last publish is dropped; for example, a call at 1030 ms after one at 1000 ms is
            // skipped.
            if(progress != INDETERMINATE_PROGRESS && progress != HIDE_PROGRESS) {
                long currTime = System.currentTimeMillis();
                if(currTime - mLastProgressUpdate > 50) {
                    this.publishProgress(progress, max);
                    this.mLastProgressUpdate = currTime;
                }
                return;
            }
            this.publishProgress(progress);
        }

        /**
         * Sets the description text on the UI thread; skipped when no activity is attached.
         */
        private void updateProgressMessage(final String f_message)
        {
            Activity activity = getActivity();
            if(activity == null)
                return;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mProgressDialog.descriptionView.setText(f_message);
                }
            });
        }

        /**
         * Formats a message with four positional arguments: old name, new name, formatted data
         * size and file count. Before the stat pass, the size and the count are both zero.
         */
        protected String getFormattedMsg(String f_rawMsg)
        {
            return String.format(f_rawMsg, mOld.getDisplayedName(),
                                 mNew.getDisplayedName(),
                                 TextUtils.formatSizeSmart(mMigrationDataSize),
                                 mMigrationFilesCount);
        }

        protected String getFormattedMsg(int resId)
        {
            return getFormattedMsg(App.get().getString(resId));
        }

        /**
         * The parameter shadows the field, so the field is written through this.
         */
        @Override
        protected void onPostExecute(MigrationResult mMigrationStatus)
        {
            App.get().unregisterActivityLifecycleCallbacks(this); // no more migration-related callbacks after this call

            this.mMigrationStatus = mMigrationStatus; // store final status
            p4pStorageOnPrimaryStorageMigrationDone(mOld, mNew, mMigrationStatus);
        }

        /**
         * Does the data work for the chosen mode and maps the file operation's state to a result.
         * Leave returns at once. Move stats the old downloads dir and needs the target's free
         * space minus the margin to cover the data before it moves anything. Delete stats and then
         * deletes the old downloads dir. A failed run whose state is not one of the two canceled
         * states ends as MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET for move and LEAVE_OK for delete.
         */
        public P4PStorageManager.MigrationResult p4pStorageRunPrimaryStorageDataMigration(P4PStorageManager.Storage oldStorage, P4PStorageManager.Storage newStorage, MigrationMode migrationMode)
        {
            // TO BE CALLED OFF THE UI THREAD
            if(migrationMode == MigrationMode.LEAVE_OLD_UNTOUCHED)
                return MigrationResult.LEAVE_OK;

            // Shows an indeterminate bar and the prepare message before the stat pass starts.
            updateProgress(INDETERMINATE_PROGRESS, 0);
            updateProgressMessage(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare));

            if(migrationMode == MigrationMode.MOVE_OLD_TO_NEW) {
                File src = App.get().getStoragePolicy().getBaseDownloadsDir(oldStorage.getRootDir());
                File dst = App.get().getStoragePolicy().getBaseDownloadsDir(newStorage.getRootDir());
                // The target downloads dir is created ahead of the move.
                dst.mkdirs();

                mFileOp = FileOp.createMove(src, dst);
                // From here on, file copy status events reach uiEvent, which turns them into
                // dialog updates.
                EV.register("eventFileCopyStatuUpdate", this);

                // Free space is measured before the stat pass. For example, 200 MiB free leaves
                // 190 MiB after the margin, so a 195 MiB source fails while 190 MiB or less
                // passes.
                boolean freeSpaceOk = true;

                // free space must be available
                long remainingSpaceTMP = mNew.getAvailSize() - TARGET_STORAGE_SIZE_MARGIN;

				// get stats
                boolean statsOk = mFileOp.runStat();
                // Totals are read even when the stat pass fails, and they feed the dialog
                // messages.
                mMigrationDataSize = mFileOp.getTotalSrcSize();
                mMigrationFilesCount = mFileOp.getTotalCount();

                // check if canceled in between
                if(!statsOk && mFileOp.isCanceled()) {
                    // A stat pass stopped by a cancel ends with the clean or dirty canceled
                    // result; any other failed stat pass is treated as low space below.
                    if (mFileOp.getState() == FileOp.STATE.CANCELED) {
                        return MigrationResult.CANCELED_CLEAN;
                    } else if (mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) {
                        return MigrationResult.CANCELED_DIRTY;
                    }
                }

                // compare free space on disk
                if(!statsOk || remainingSpaceTMP < mFileOp.getTotalSrcSize())
                    freeSpaceOk = false;

                // real run op
                if(freeSpaceOk) {
                    mFileOp.setCancelTopLevelOnly(false);
                    boolean opOk = mFileOp.runOp();
                    if(opOk)
                        return MigrationResult.MOVE_OK;
                    else {
                        if(mFileOp.getState() == FileOp.STATE.CANCELED)
                            return MigrationResult.CANCELED_CLEAN;
                        else if(mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY)
                            return MigrationResult.CANCELED_DIRTY;
                    }
                }

                // Reached on insufficient space, on a failed stat pass, or on a failed move that
                // is not in a canceled state.
                return MigrationResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
            }
            else if(migrationMode == MigrationMode.DELETE_OLD) {
                // Only the old storage's downloads dir is deleted.
                File toDeleteDir = App.get().getStoragePolicy().getBaseDownloadsDir(oldStorage.getRootDir());

                mFileOp = FileOp.createDelete(toDeleteDir);
                EV.register("eventFileCopyStatuUpdate", this);

                boolean statsOk = mFileOp.runStat();

                // check if canceled in between
                if(!statsOk && mFileOp.isCanceled()) {
                    if (mFileOp.getState() == FileOp.STATE.CANCELED) {
                        return MigrationResult.CANCELED_CLEAN;
                    } else if (mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) {
                        return MigrationResult.CANCELED_DIRTY;
                    }
                }

                mMigrationDataSize = mFileOp.getTotalSrcSize();
                mMigrationFilesCount = mFileOp.getTotalCount();

                mFileOp.setCancelTopLevelOnly(true);
                boolean opOk = mFileOp.runOp();
                if(opOk)
                    return MigrationResult.DELETE_OK;
                else {
                    if(mFileOp.getState() == FileOp.STATE.CANCELED)
                        return MigrationResult.CANCELED_CLEAN;
                    else if(mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY)
                        return MigrationResult.CANCELED_DIRTY;
                }
            }

            return MigrationResult.LEAVE_OK;
        }

        // clean up intermediate dialog and give final UI step for success
        public void p4pStorageOnPrimaryStorageMigrationDone(P4PStorageManager.Storage oldStorage, P4PStorageManager.Storage newStorage, final MigrationResult migrationResult)
        {
            // Without an attached activity, the method returns before both the result dialog and
            // the evAppInitDone post.
            final Activity activity = getActivity();
            if(activity == null)
                return;

            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // dismiss first
                    if(mProgressDialog != null && mProgressDialog.dialog != null && mProgressDialog.dialog.isShowing())
                        mProgressDialog.dialog.dismiss();

                    // and launch new
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_Dialog);
                    builder.setCancelable(false);
                    // Each result maps to a title and a message resource formatted with
                    // getFormattedMsg, and every MigrationResult value has its own case.
                    switch(migrationResult) {
                        case MOVE_OK:
                            builder.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            builder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationMOVE_OK));
                            break;

                        case DELETE_OK:
                            builder.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            builder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationDELETE_OK));
                            break;

                        case LEAVE_OK:
                            builder.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            builder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationLEAVE_OK));
                            break;

                        case NEW_STORAGE_COULD_NOT_BE_SELECTED:
                            builder.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                            builder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED));
                            break;

                        case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                            builder.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                            builder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET));
                            break;

                        case CANCELED_CLEAN:
                            builder.setTitle(R.string.p4pstorageCanceledDialogTitle);
                            builder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationCANCELED_CLEAN));
                            break;

                        case CANCELED_DIRTY:
                            builder.setTitle(R.string.p4pstorageCanceledDialogTitle);
                            builder.setMessage(getFormattedMsg(R.string.p4pstorageMigrationCANCELED_DIRTY));
                            break;
                    }
                    // A null listener makes the button simply dismiss the dialog.
                    builder.setPositiveButton("Ok", null);
                    Dialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });

            // Posted with the current app state right after the result dialog is queued, outside
            // the UI runnable.
            EV.post("evAppInitDone", App.get().getState());
        }
    }

    // RUN from an Activity
    public static class ActivityStorageMonitor implements EvReceiver
    {
        /**
         * Weak, so the monitor does not keep the activity alive; an event arriving after the
         * activity is gone unsubscribes the monitor.
         */
        protected WeakReference<Activity> mActivity;

        // configuration
        protected String mCustomMainMsgText;
        /**
         * Like mCustomMainMsgText, each override replaces its default string resource when
         * non-null.
         */
        protected String mCustomPrimaryMsgText;
        protected String mCustomCloseBtnText;
        protected String mCustomChangeStorageText;

        /**
         * True between onStart and onStop; events arriving outside that window get false from
         * uiEvent, which the code treats as unsubscribing.
         */
        protected boolean mStarted;

        protected ActivityStorageMonitor(Activity activity)
        {
            this.mActivity = new WeakReference<>(activity);
        }

        /**
         * Registers for both unmount events before running the storage check, so any events the
         * check posts can reach this monitor and show the failover dialog. On success it
         * initializes the zip download manager with the primary storage if the manager is still an
         * InactiveZipDlManager, posts evAppInitDone and dismisses a leftover failover dialog. On
         * failure it initializes the manager without storage.
         */
        public void onStart()
        {
            mStarted = true;

            EV.register(EV_MAIN_STORAGE_UNMOUNTED, this);
            EV.register(EV_PRIMARY_STORAGE_UNMOUNTED, this);

            boolean runResult = P4PStorageManager.runStorageCheck();

            if(runResult) {
                if(ZipDlManager.get() instanceof InactiveZipDlManager) { // only if not yet initialized with a storage
                    P4PStorageManager.Storage storage = P4PStorageManager.get().getPrimaryStorage(true);
                    ZipDlManager.initWithPrimaryStorage(App.get().getApplicationContext(), storage);
                    AppState state = App.get().getState();
                    if(state != null)
                        EV.post("evAppInitDone", state);
                }

                if(P4PStorageManager.mLastShownStorageUnavailableFailoverDialog != null) {
                    // Dismissing it also clears the static field through
                    // StorageDialogDismissListener.
                    mLastShownStorageUnavailableFailoverDialog.dismiss();
                }
            }
            else {
                // Runs on every failed check, even when the manager already had a storage.
                ZipDlManager.initWithPrimaryStorage(App.get().getApplicationContext(), null); // manager without storage
                AppState state = App.get().getState();
                if(state != null)
                    EV.post("evAppInitDone", state);
            }
        }

        /**
         * Only clears the flag; the registrations end when the next event arrives and uiEvent
         * returns false.
         */
        public void onStop()
        {
            mStarted = false;
        }

        @Override
        public boolean uiEvent(String e, Object d)
        {
            if(!mStarted)
                return false; // unsubscribe from this event

            if(e.equals(EV_MAIN_STORAGE_UNMOUNTED)) {
                Activity activity = mActivity.get();
                if(activity == null)
                    return false; // unsubscribe

                String mainMessage = mCustomMainMsgText != null ? mCustomMainMsgText : activity.getString(R.string.p4pstorageMainStorageUnmountedCannotUseTheApp);
                String closeMessage = mCustomCloseBtnText != null ? mCustomCloseBtnText : activity.getString(R.string.p4pstorageUnmountedCloseTheApp);

                P4PStorageManager.showStorageUnavailableFailoverDialog(activity, mainMessage, closeMessage, null);
            }
            else if(e.equals(EV_PRIMARY_STORAGE_UNMOUNTED)) {
                Activity activity = mActivity.get();
                if(activity == null)
                    return false; // unsubscribe

                String mainMessage = mCustomPrimaryMsgText != null ? mCustomPrimaryMsgText : activity.getString(R.string.p4pstoragePrimaryStorageUnmountedCannotUseTheApp);
                String closeMessage = mCustomCloseBtnText != null ? mCustomCloseBtnText : activity.getString(R.string.p4pstorageUnmountedCloseTheApp);
                String resetMessage = mCustomChangeStorageText != null ? mCustomChangeStorageText : activity.getString(R.string.p4pstorageUnmountedChangeStorage);

                P4PStorageManager.showStorageUnavailableFailoverDialog(activity, mainMessage, closeMessage, resetMessage);
            }

            return mStarted;
        }

        /**
         * Setters take effect on the next event; null restores the default resource text.
         */
        public void setmCustomMainMsgText(String mCustomMainMsgText)
        {
            this.mCustomMainMsgText = mCustomMainMsgText;
        }

        public void setmCustomPrimaryMsgText(String mCustomPrimaryMsgText)
        {
            this.mCustomPrimaryMsgText = mCustomPrimaryMsgText;
        }

        public void setmCustomCloseBtnText(String mCustomCloseBtnText)
        {
            this.mCustomCloseBtnText = mCustomCloseBtnText;
        }

        public void setmCustomChangeStorageText(String mCustomChangeStorageText)
        {
            this.mCustomChangeStorageText = mCustomChangeStorageText;
        }
    }

    /**
     * Outcome of a migration run. doInBackground keeps the new storage for the three OK values,
     * restores the old one for cancellations and low space, and changes nothing for
     * NEW_STORAGE_COULD_NOT_BE_SELECTED.
     */
    enum MigrationResult
    {
        MOVE_OK,
        DELETE_OK,
        LEAVE_OK,
        NEW_STORAGE_COULD_NOT_BE_SELECTED,
        MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET,
        /**
         * CANCELED_CLEAN and CANCELED_DIRTY are returned for FileOp's CANCELED and CANCELED_DIRTY
         * states.
         */
        CANCELED_CLEAN,
        CANCELED_DIRTY
    }

    /**
     * What happens to the old storage's downloads on a switch: nothing, a move to the new storage,
     * or deletion.
     */
    enum MigrationMode
    {
        LEAVE_OLD_UNTOUCHED,
        MOVE_OLD_TO_NEW,
        DELETE_OLD
    }
}
