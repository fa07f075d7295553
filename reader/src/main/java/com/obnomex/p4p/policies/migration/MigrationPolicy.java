package com.obnomex.p4p.policies.migration;

import com.obnomex.p4p.core.App;
import com.obnomex.util.CryptoUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * This class provides generic way to specify and perform migration of finished App's labels and data. It specifies
 * mechanism how migration between various protocol and data model edges may be achieved.
 * 
 */
public abstract class MigrationPolicy {
	public static final String TAG = "P4PLib2";

	private static final String PREF_MIGRATION_FINISHED = "migrationDone";

	/**
	 * This method specifies files and directories which should be DELETED ON WIPE!!!
	 */
	public boolean canBeDeleted(File clearing) {
		/* 
		 * Should analyze folder against as-to-define set of folders. This may be fixed set of standard folders OR some
		 * set of legacy folders which should be really scratched:
		 */
		if (isWithin(clearing, App.get().getStoragePolicy().getBaseDataDir())) {
			// Paths are compared as whole path components. Anything under the data, cache or log base
			// dirs is kept, and everything else may be deleted.
			return false; // Data is standard
		}
		if (isWithin(clearing, App.get().getStoragePolicy().getBaseCacheDir())) {
			return false; // Cache is standard
		}

		if (isWithin(clearing,
				App.get().getStoragePolicy().getP4PAppLogBaseDir())) {
			return false; // Log is standard
		}

		return true;
	}

	private static boolean isWithin(File f, File base) {
		String path = f.getAbsolutePath();
		String basePath = base.getAbsolutePath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	/**
	 * This method serves for suuplementing current/preloved UDID Instances should extend this in order to put the real values
	 * there!!!
	 */
	public String getLegacyUDID() {
		// These legacy getters all return null here, and callers below must cope with null.
		return null;
	}

	
	/**
	 * This method serves for suuplementing current/preloved MAC Instances should extend this in order to put the real values
	 * there!!!
	 */
	public String getLegacyMAC() {
		return null;
	}


	/**
	 * This method serves for suuplementing current/preloved id Instances should extend this in order to put the real values
	 * there!!!
	 */
	public String getLegacyAppId() {
		return null;
	}




	/**
	 * This method serves for suuplementing current/preloved P4P token Instances should extend this in order to put the real
	 * values there!!!
	 */
	public String getLegacyP4PSsoToken() {
		return null;
	}

	/**
	 * This method serves for suuplementing current/preloved P4P Id Instances should extend this in order to put the real
	 * values there!!!
	 */
	public String getLegacyP4PSsoId() {
		return null;
	}

	/**
	 * This method may be overriden in order to provide key model migration
	 */
	protected File downloadedIssuesNewDir() {
		return App.get().getStoragePolicy().getBaseDownloadsDir();
	}

	/**
	 * This method may be overriden in order to provide key model migration
	 */
	protected File cloudManagerNewDir() {
		// The name is "cm" plus the MD5 of (the SSO id, or the app id when the SSO id is null)
		// followed by APPLICATION_ID. Java writes a null id as the text "null", e.g. "null" +
		// "app".
		String dirName = "cm" + CryptoUtil.calculateMD5((getLegacyP4PSsoId() == null ? getLegacyAppId() : getLegacyP4PSsoId())
				+ App.get().getAppConsts().APPLICATION_ID());
		return new File(App.get().getStoragePolicy().getBaseDataDir(), dirName);
	}

	/**
	 * This method may be overriden in order to provide key model migration
	 */
	protected File inappMessagesNewModelFile() {
		return new File(App.get().getStoragePolicy().getBaseDataDir(), "imm");
	}

	/**
	 * This method may be overriden in order to provide key model migration
	 */
	protected File inappMessagesNewDir() {
		return App.get().getStoragePolicy().getInappMsgContentDir();
	}

	/**
	 * This method should migrate user Id depending on actual migrator. If nothing is to be done, method should remain empty
	 */
	protected void saveUserIdWith(final String udid, final String appId, String p4pId, String p4pToken) {
		// Stores the four ids as JSON, encrypted under "uidModel". Any failure is swallowed and
		// leaves the stored value unchanged.
		JSONObject json = new JSONObject();

		// ---
		try {
			json.put("udid", udid);
			json.put("appId", appId);
			// With org.json, putting a null value removes the key, so null ids are left out of the
			// stored JSON.
			json.put("p4pSsoId", p4pId);
			json.put("p4pUserSsoToken", p4pToken);

			String modelString = json.toString();

			String pass = App.get().getAppConsts().USER_ID_MODEL_PASSWORD();
			// The password bytes are taken as US-ASCII.
			String store = CryptoUtil.encryptString(modelString, pass.getBytes("US-ASCII"));
			App.get().getDefaultPreferences().edit().putString("uidModel", store).commit();
		} catch (Throwable ee) {
		}
	}

	/**
	 * This method marks the migration as finished in the default preferences.
	 */
	public void setMigrationComplete() {
		// commit() writes synchronously, so the flag is persisted before this returns.
		App.get().getDefaultPreferences().edit().putBoolean(PREF_MIGRATION_FINISHED, true).commit();
	}

	/**
	 * This method tells whether migration still has to be performed. Policy should specify whether this happens at all
	 * or not.
	 */
	public boolean shouldPerformMigration() {
		// A missing flag counts as unfinished, so migration runs unless a subclass overrides this.
		boolean finished = App.get().getDefaultPreferences().getBoolean(PREF_MIGRATION_FINISHED, false);
		return (!finished);
	}

	/**
	 * This method provides Task to run in background in order to preload migration. If nothing is to be done, method should
	 * remain empty
	 */
	public Runnable getMigrationPreloadTask() {
		return (new Runnable() {
			@Override
			public void run() {
				boolean finished = false;
				try {
					// The flag is set only on true. A false result or a throw leaves migration
					// pending for the next start.
					finished = performMigrationPreload();
					if (finished) {
						setMigrationComplete();
					}
				} catch (Throwable t) {
				}
			}
		});
	}

	/**
	 * This method provides simulation/mockup for preload and preparing in background and reflecting such processing to lib
	 * components. Example is imitating downloading of issues, messages etc doe to massive changes in SS or protocols etc. In
	 * fact, ImmediateInit and BackgroundInit policies should be decorators for each others!!! Kicks in once after
	 * importing/upgrading existing installation
	 */
	protected abstract boolean performMigrationPreload();
}
