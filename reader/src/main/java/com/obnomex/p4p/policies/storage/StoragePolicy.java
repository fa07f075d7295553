/*
 * Decides between internal and external app storage and builds the app's data, download, cache,
 * shared-file, in-app message and log directories, creating each one when it is requested. A
 * forced-external flag, held in memory and in preferences, overrides the emulated-storage check.
 * Storage listing, migration and the options dialog are delegated to P4PStorageManager, while
 * subclasses supply issue directories and download stopping.
 */
package com.obnomex.p4p.policies.storage;

import android.app.Activity;
import android.os.Environment;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BuildTypeNames;
import com.obnomex.p4p.model.Issue;

import java.io.File;

public abstract class StoragePolicy {
	
	private static final String PREF_FORCE_EXTERNAL_STORAGE = "prefForceExternalStorage";


	
	private static final String ROOT_DATA_DIR_NAME = "app_data";
	private static final String DOWNLOADS_DIR_NAME = "downloads";


	/**
	 * Null means the flag has not been set in this process, and reads then fall back to
	 * preferences. volatile makes a write from one thread visible to the others.
	 */
	private volatile Boolean mForceExternalStorage;


	
	public void forceUsingExternalStorage(final boolean value) {
		mForceExternalStorage = value;
		// commit() writes synchronously, so the preference is stored before the method returns.
		App.get().getDefaultPreferences().edit().putBoolean(PREF_FORCE_EXTERNAL_STORAGE, value).commit();
	}


	public boolean isForcedExternalStorage() {
		if(mForceExternalStorage != null)
			return mForceExternalStorage;

		return App.get().getDefaultPreferences().getBoolean(PREF_FORCE_EXTERNAL_STORAGE, false);
	}


	public boolean useInternalStorage() {
		if(isForcedExternalStorage())
			return false;
			
		// With emulated external storage, the internal files and cache dirs are used; otherwise
		// the external ones are.
		return Environment.isExternalStorageEmulated();
	}
	
	
	public File getInappMsgContentDir() {
		final File inappMsgContentDir = new File(getBaseDataDir(), "inappmsgs");
		if(!inappMsgContentDir.exists())
			inappMsgContentDir.mkdirs();
		return inappMsgContentDir;
	}


	public File getBaseDataDir() {
		final File filesDir = useInternalStorage() ? App.get().getFilesDir() : App.get().getExternalFilesDir(null);
		// The data dir name goes through BuildTypeNames.buildTypeAwareName rather than being used
		// literally.
		final File appDataDir = new File(filesDir, BuildTypeNames.buildTypeAwareName(ROOT_DATA_DIR_NAME));
		if(!appDataDir.exists())
			appDataDir.mkdirs();
		
		return appDataDir;
	}


	/**
	 * Downloads dir under the primary storage root, falling back to the app's files dir.
	 * @return app_data/downloads dir
	 */
	public File getBaseDownloadsDir() {
		
		File baseDownloadsDir = null;
		final P4PStorageManager.Storage primaryStorage = P4PStorageManager.get().getPrimaryStorage(false);
		// The primary storage root wins when the manager reports one.
		baseDownloadsDir = primaryStorage != null ? primaryStorage.getRootDir() : null;
		
		// Without a primary storage, this uses the same internal or external choice as
		// getBaseDataDir.
		if(baseDownloadsDir == null)
		baseDownloadsDir = useInternalStorage() ?
				App.get().getFilesDir() :
				App.get().getExternalFilesDir(null);

		return getBaseDownloadsDir(baseDownloadsDir);
	}
	
	
	/**
	 * Builds baseDir/<build-type-aware app_data>/downloads, and mkdirs creates any missing parent
	 * as well.
	 */
	public File getBaseDownloadsDir(final File baseDir) {
		final File appDataDir = new File(baseDir, BuildTypeNames.buildTypeAwareName(ROOT_DATA_DIR_NAME));
		final File downloadsDir = new File(appDataDir, DOWNLOADS_DIR_NAME);
		
		if(!downloadsDir.exists())
			downloadsDir.mkdirs();
		
		return downloadsDir;
	}


	public File getBaseCacheDir() {
		// The cache root follows the same internal or external choice as the data dir.
		final File cacheBaseDir = useInternalStorage() ? App.get().getCacheDir() : App.get().getExternalCacheDir();
		final File cacheDir = new File(cacheBaseDir, BuildTypeNames.buildTypeAwareName("cache"));
		if(!cacheDir.exists())
			cacheDir.mkdirs();
		return cacheDir;
	}


	public File getSharedFilesCacheDir() {
		final File sharedFilesCacheDir = new File(getBaseCacheDir(), "sharedFiles");
		if(!sharedFilesCacheDir.exists())
			sharedFilesCacheDir.mkdirs();
		return sharedFilesCacheDir;
	}


	public boolean multipleFileStorageOptionsAvailable() {
		return P4PStorageManager.get().multipleFileStorageOptionsAvailable();
	}


	public void showStorageOptionsDialog() {
		P4PStorageManager.get().showStandardStorageOptionsDialog(App.get().getCurrentActivity());
	}


	public P4PStorageManager.Storage[] getAvailableFileStorages(final boolean writable) {
		return P4PStorageManager.get().getAvailableFileStorages(writable);
	}


	public void initMigration(final Activity activity, final P4PStorageManager.Storage from, final P4PStorageManager.Storage to) {
		P4PStorageManager.get().initMigration(activity, from, to);
	}


	public File getP4PAppLogBaseDir() {
		// Logs always go under the external files dir, whatever the storage choice.
		final File logFilesBaseDir = new File(App.get().getExternalFilesDir(null), BuildTypeNames.buildTypeAwareName("P4PAppLog"));
		if(!logFilesBaseDir.exists())
			logFilesBaseDir.mkdirs();

		return logFilesBaseDir;
	}


	public abstract IssueDir getIssueDirForDoc(Issue mIssue);


    public abstract IssueDir getIssuePreviewDirForDoc(Issue mIssue);


    public abstract IssueDir getCustomZipDir(String dirName, String zipUrl, String fileVersion, long pdfSize);


	public abstract void stopAllDownloads();
}
