/*
 * Manager with no server side: merge, reset and apply-sync calls do nothing, and syncSaveAndUpdate
 * only writes both maps to the local encrypted files.
 */
package com.obnomex.p4p.cloud;

import java.io.File;

public class CloudManagerOffline extends CloudManager {

	protected CloudManagerOffline(File baseDir, String skey) {
		super(baseDir, skey);
	}

	@Override
	final synchronized void applySync(CloudSync sync) {
		return;
	}
	
	@Override
	public synchronized void syncResetToServerState(){
		return;
	}
	
	@Override
	public synchronized void syncSaveAndUpdate(){
    	saveLocal();
	}
	
	@Override
	public void mergeToSso(CloudManager sourceCloud) {
		return;
	}
	
}
