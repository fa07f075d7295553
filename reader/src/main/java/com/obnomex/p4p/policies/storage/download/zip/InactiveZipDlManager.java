package com.obnomex.p4p.policies.storage.download.zip;

import java.util.ArrayList;
import java.util.List;

// a Dummy to have a non working DLManager
// esp. for use where the PrimaryStorage lost read/write access
public class InactiveZipDlManager extends ZipDlManager {

	/**
	 * Being private, this does not replace ZipDlManager.notInitialized(); calls made inside
	 * ZipDlManager still run that class's own check.
	 */
	private synchronized boolean notInitialized() {
		return false;
	}

	@Override
	public synchronized void stopAllTasks() {
		// do nothing
	}

	@Override
	public ZipDir getZipDir(String zipname, String[] filenamelist, String sources, long zipsize) {
		try {
			// Any failure while building the InactiveZipDir gives null, the same result the base
			// class gives when no dir can be made.
			return new InactiveZipDir(this, zipname, filenamelist, sources, zipsize);
		} catch( Throwable e ) {
			return null;
		}
	}

	@Override
	public ZipDir getZipDir(String zipname, String sources, String md5, long zipsize) {
		try {
			return new InactiveZipDir(this, zipname, sources, md5, zipsize);
		} catch( Throwable e ) {
			return null;
		}
	}

	@Override
	public List<ZipDir> getAllZipDirs() {
		// A fresh empty list each call; no directory is scanned.
		return new ArrayList<ZipDir>();
	}

	/** isIdle
	 *
	 * obviously there will be nothing looking like a Download
	 *
	 * @return true
	 */
	public static boolean isIdle()
	{
		// Static, so this hides ZipDlManager.isIdle() rather than overriding it; a call through
		// ZipDlManager.isIdle() still runs the base check.
		return true;
	}

}
