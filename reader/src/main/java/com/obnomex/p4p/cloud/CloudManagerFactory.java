/*
 * Decides whether the current cloud instance can be kept for the signed-in user or a new one must
 * be built. prev is kept, after a save-and-merge is queued on it, when its appId matches and the
 * ssoId is unchanged (both null or equal). Otherwise a new manager is created, asked to merge when
 * the same appId moves from no ssoId to one, and started loading. Any failure is reported and
 * yields null.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.P4PAppData;
import com.obnomex.p4p.policies.userid.UserIdPolicy;
import com.obnomex.util.CryptoUtil;

import java.io.File;

public class CloudManagerFactory {
	public static final String BASE_PITC_URL_KEY = "PITCService";
	public static final String BASE_PITC_CONTENT_URL_KEY = "PITCContentUrl";
	
	public CloudManager createAndInitCloudManager(final CloudManager prev){
		try {
			P4PAppData appData = App.get().getState().getP4PAppData();
			UserIdPolicy.UserId userId = App.get().getUserIdPolicy().getUserId();
			String baseUrl = appData.getParameters().optString(BASE_PITC_URL_KEY, null);
			if (!baseUrl.endsWith("/")){
				baseUrl += "/";
			}
			String baseContentUrl = appData.getParameters().optString(BASE_PITC_CONTENT_URL_KEY);
			if (!baseContentUrl.endsWith("/")){
				baseContentUrl += "/";
			}
			if (prev != null && prev.getAppId().equals(userId.appId)){
				if (userId.p4pSsoId != null || prev.getSsoId() != null){
					if (userId.p4pSsoId == null || !userId.p4pSsoId.equals(prev.getSsoId())){
						//sso CHANGED
					} else { //sso NOT CHANGED
						prev.syncSaveAndUpdate();
						return prev;
					}
				} else { //both null			
					prev.syncSaveAndUpdate();
					return prev;
				}
			}
			
			File cmBaseDir = App.get().getStoragePolicy().getBaseDataDir();
			// The directory name follows the ssoId when present, so each sso account, and each
			// appId without one, gets its own local store.
			String cmDirName = "cm" + CryptoUtil.calculateMD5(
					(userId.p4pSsoId == null ? userId.appId : userId.p4pSsoId) + App.get().getAppConsts().APPLICATION_ID());
			File cmDir = new File(cmBaseDir, cmDirName);
			if (!cmDir.exists()){
				cmDir.mkdirs();
			}
			String skey = App.get().getAppConsts().GENERAL_MODEL_PASSWORD();
			CloudManager cm = new CloudManager(cmDir, App.get().getP4PLibConsts().PITC_CLOUD_MANAGER_SALT(), skey,
					baseUrl, baseContentUrl, userId.appId, userId.p4pSsoId);
			if (prev != null && prev.getAppId().equals(cm.getAppId()) 
					&& prev.getSsoId() == null && cm.getSsoId() != null){
				cm.mergeToSso(prev);
			}
			cm.initInstance();
			return cm;
		} catch (Throwable t){
			CloudError.initError(null, t);
			return null;
		}
	}
}
