/*
 * Builds one offline manager and keeps it, returning any existing instance unchanged. The first
 * one lives in a directory named from an MD5 of a fixed offline marker and the application id, so
 * it does not depend on the user, and its load starts at once; failures are reported and return
 * null.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.p4p.core.App;
import com.obnomex.util.CryptoUtil;

import java.io.File;

public class CloudManagerOfflineFactory extends CloudManagerFactory {
	public final static String OFFLINE_APPID_SSOID_SUPPLEMENT = "OFFLINE_CLOUD";
	
	@Override
	public CloudManager createAndInitCloudManager(CloudManager prev) {
		if (prev != null){ //the only thing to be done
			return prev;
		}
		try {
			File cmBaseDir = App.get().getStoragePolicy().getBaseDataDir();
			String cmDirName = "cm" + CryptoUtil.calculateMD5(
					OFFLINE_APPID_SSOID_SUPPLEMENT + App.get().getAppConsts().APPLICATION_ID());
			File cmDir = new File(cmBaseDir, cmDirName);
			if (!cmDir.exists()){
				cmDir.mkdirs();
			}
			String skey = App.get().getAppConsts().GENERAL_MODEL_PASSWORD();
			CloudManager cm = new CloudManagerOffline(cmDir, skey);
			cm.initInstance();
			return cm;
		} catch (Throwable t){
			CloudError.initError(null, t);
			return null;
		}
	}

}
