/*
 * Opens encrypted stores left by an older data layout so migration code can read them. Each loader
 * asks the legacy policy for a key built from the current user id plus a device string, builds a
 * file name from the user id, the MAC and a suffix, and returns the CryptedStorage only if load()
 * succeeds. Any failure yields null. The device string and the MAC are read once, when the
 * singleton is built, so App's migration policy must already be a LegacyP4PMigrationPolicy at that
 * point.
 */
package com.obnomex.p4p.policies.migration.legacyp4p;

import com.obnomex.p4p.core.App;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.util.CryptedStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DataMigration20160914 {
	public static final String SETTINGS_FILE_NAME = ".settings";

	/**
	 * Created lazily by the first get() call and reused afterwards, so mDeviceStr and mMac keep
	 * their first values for the life of the process.
	 */
	private static DataMigration20160914 mSingleton;
	private static final boolean DBG = false;
	private static final String TAG = "DM-20160914";

	private final String mDeviceStr;
	private final String mMac;

	protected DataMigration20160914() {
		// If reading the CID fails, getSdcardCID returns null and Java string concatenation
		// appends the text "null". That changes every key derived from mDeviceStr.
		mDeviceStr = Settings.getANDROID_ID(App.get().getApplicationContext()) + getSdcardCID();
		mMac = getLegacy().getLegacyMAC();
	}

	public static DataMigration20160914 get() {
		if (null == mSingleton) {
			mSingleton = new DataMigration20160914();
		}
		return mSingleton;
	}

	/**
	 * The cast throws ClassCastException when the app is set up with any other MigrationPolicy,
	 * such as NoMigrationPolicy.
	 */
	public static LegacyP4PMigrationPolicy getLegacy() {
		return (LegacyP4PMigrationPolicy) App.get().getMigrationPolicy();
	}

	/**
	 * Returns only the first line of the file. It returns null if the file is missing, unreadable
	 * or empty. The finally block closes the reader on both the return path and the error path.
	 */
	public static String getSdcardCID() {
		BufferedReader rawCIDReader = null;
		try {
			File file = new File("/sys/block/mmcblk0/device/cid");
			rawCIDReader = new BufferedReader(new FileReader(file));
			return rawCIDReader.readLine();
		} catch (Throwable t) {
			return null;
		} finally {
			if (rawCIDReader != null) {
				try {
					rawCIDReader.close();
				} catch (Throwable ignored) {
				}
			}
		}
	}

	public CryptedStorage loadBZVExternalAboModelCryptedStorage() {
		try {

			String userId = BasePayLib.get().getCurrentUserId();
			// The key input is the user id followed directly by the device string, with no
			// separator.
			byte[] storeKey = getLegacy().ABO_STORE_SK(userId + mDeviceStr);
			String fname = Settings.calculateMD5(userId + mMac + ".exam");
			File location = new File(getLegacy().getLegacyBaseStorageDir(), fname);
			CryptedStorage store = new CryptedStorage(location.getAbsolutePath(), storeKey);
			boolean loaded = store.load();
			if (!loaded) {
				// No model file exists, or file is out-of-date
				return null;
			}
			return store;

		} catch (Throwable t) {
			return null;
		}
	}

	public CryptedStorage loadOldAboModelCryptedStorage() {
		try {
			String userId = BasePayLib.get().getCurrentUserId();
			byte[] storeKey = getLegacy().ABO_STORE_SK(userId + mDeviceStr);
			String fname = Settings.calculateMD5(userId + mMac + ".am");
			File location = new File(getLegacy().getLegacyBaseStorageDir(), fname);

			CryptedStorage store = new CryptedStorage(location.getAbsolutePath(), storeKey);
			boolean loaded = store.load();
			if (!loaded) {
				// No model file exists, or file is out-of-date
				return null;
			}
			return store;

		} catch (Throwable t) {
			return null;
		}
	}

	public CryptedStorage loadOldArchiveModelCryptedStorage() {
		try {
			String userId = BasePayLib.get().getCurrentUserId();
			byte[] storeKey = getLegacy().ARCHIVE_STORE_SK(userId + mDeviceStr);
			String fname = Settings.calculateMD5(userId + mMac + ".arch");
			File location = new File(getLegacy().getLegacyBaseStorageDir(), fname);
			CryptedStorage store = new CryptedStorage(location.getAbsolutePath(), storeKey);
			boolean loaded = store.load();
			if (!loaded) {
				// No model file exists, or file is out-of-date
				return null;
			}
			return store;

		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Unlike the other loaders, this store does not depend on the user or the MAC, so there is one
	 * store per device.
	 */
	public CryptedStorage loadOldHistoricalRestoreManagerCryptedStorage() {
		try {
			byte[] storeKey = getLegacy().ABO_STORE_SK("historicalRestore" + mDeviceStr);
			String fname = Settings.calculateMD5(".historicalRestore");
			File location = new File(getLegacy().getLegacyBaseStorageDir(), fname);
			CryptedStorage store = new CryptedStorage(location.getAbsolutePath(), storeKey);
			boolean loaded = store.load();
			if (!loaded) {
				// No model file exists, or file is out-of-date
				return null;
			}
			return store;

		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * cacheId selects one of several caches. For example, cacheId "x" makes the name input userId
	 * + mMac + ".p4pcache.x".
	 */
	public CryptedStorage loadOldP4PCacheCryptedStorage(final String cacheId) {
		try {
			String userId = BasePayLib.get().getCurrentUserId();
			String cacheIdStr = userId + mMac + ".p4pcache";
			String cacheHash = Settings.calculateMD5(cacheIdStr + "." + cacheId);

			byte[] storeKey = getLegacy().SS_SETTINGS_SK(userId + mDeviceStr);

			// Opened through the application context with a name rather than under the legacy base
			// directory, as the settings store is.
			CryptedStorage store = new CryptedStorage(App.get().getApplicationContext(), cacheHash, storeKey);

			boolean loaded = store.load();
			if (!loaded) {
				// No model file exists, or file is out-of-date
				return null;
			}
			return store;

		} catch (Throwable t) {
			return null;
		}
	}

	public CryptedStorage loadOldPushManagerCryptedStorage() {
		try {
			String userId = BasePayLib.get().getCurrentUserId();
			// Uses the same ARCHIVE_STORE_SK key as the archive store and differs only in the
			// ".push" suffix.
			byte[] storeKey = getLegacy().ARCHIVE_STORE_SK(userId + mDeviceStr);
			String fname = Settings.calculateMD5(userId + mMac + ".push");
			File location = new File(getLegacy().getLegacyBaseStorageDir(), fname);
			CryptedStorage store = new CryptedStorage(location.getAbsolutePath(), storeKey);
			boolean loaded = store.load();
			if (!loaded) {
				// No model file exists, or file is out-of-date
				return null;
			}
			return store;

		} catch (Throwable t) {
			return null;
		}
	}

	public CryptedStorage loadOldSettingsCryptedStorage() {
		try {
			String userId = BasePayLib.get().getCurrentUserId();
			byte[] storeKey = getLegacy().SS_SETTINGS_SK(userId + mDeviceStr);
			String fname = Settings.calculateMD5(userId + mMac + SETTINGS_FILE_NAME);
			CryptedStorage store = new CryptedStorage(App.get().getApplicationContext(), fname, storeKey);
			boolean loaded = store.load();
			if (!loaded) {
				// No model file exists, or file is out-of-date
				return null;
			}
			return store;

		} catch (Throwable t) {
			return null;
		}
	}
}
