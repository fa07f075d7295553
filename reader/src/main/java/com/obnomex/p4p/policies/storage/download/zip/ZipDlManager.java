/*
 * Keeps a single, replaceable download manager that owns a queue of ZipDir entries stored as
 * subdirectories of a base directory. init or initWithPrimaryStorage builds the instance.
 * notInitialized fills the queue from disk, sorted oldest first, and starts its head; getZipDir
 * and purgeZipDir retry it until a scan succeeds. enqueue appends entries, onDownloadFinished
 * removes the finished one and starts the next that will start, and setCurrDownload tracks the
 * active one. The queue and mCurrDownload are guarded by the instance's own lock, which isIdle
 * also takes.
 */
package com.obnomex.p4p.policies.storage.download.zip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.AvTemplateModel;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.storage.P4PStorageManager;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZipDlManager {

	/**
	 * Enables the Log calls guarded throughout the class; it has no initializer, so it starts
	 * false.
	 */
	public static boolean DBG;
	public static final String DBG_TAG = "DlManager";
	/**
	 * Subdirectory name that purge deletes under the directory it is given.
	 */
	public static final String ROOT_DIR = ".zips";
	public static final long HTTP_DL_PROMILS_TO_UPDATE_PROGRES = 5;
	public static final long HTTP_DL_PROGRESS_UPDATE_INTERVAL = 333;
	public static final int MAX_DOWNLOAD_PROGRESS = 1000;

	public static final int HTTP_READ_BUFFER_SIZE = 128*1024;
	public static final long HTTP_READ_LOOP_SLEEP_MS = 5;
	public static final int HTTP_TIMEOUT_MS = 15 * 1000;
	public static final int MAX_WAIT_FOR_CONNECTION_ON_RETRY_MILLIS = 2 * 60 * 1000;
	public static final int MAX_RETRY_DOWNLOAD_WITH_ZERO_PROGRESS = 3;
	public static final int MIN_RETRY_DOWNLOADED_SIZE_BYTES = 131072;

	public static final int ZIP_SIZE_UNKNOWN = 0;

	/**
	 * Replaced on every init or initWithPrimaryStorage call; get returns null before the first of
	 * them.
	 */
	private static ZipDlManager smInstance = null;

	private Context mContext;
	/**
	 * Null until notInitialized scans the base directory, and reset to null when that scan throws.
	 */
	private LinkedList<ZipDir> mDownloadQueue;
	private File mBaseDir;
	/**
	 * The ZipDir being downloaded now; isIdle reports idle only while this is null.
	 */
	private ZipDir mCurrDownload;
	private ConnectivityManager mConnectivityManager;

	static ExecutorService executorService;

	static {
		// A single worker thread, so tasks submitted through getTaskExecutor run one at a time in
		// submission order.
		executorService = Executors.newSingleThreadExecutor();
	}

	/**
	 * Purge *everything* in the DL-Dir.
	 *
	 * @param internalStorage
	 * @return
	 */
	public static long purge(File internalStorage)
	{
		// Returns -1 without deleting anything when external storage is not mounted; otherwise
		// deletes the ROOT_DIR subdirectory of the given directory and returns what
		// FilesUtil.deleteDirSize reports.
		if( !Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ))
			return -1;
		File dlroot = new File(internalStorage, ROOT_DIR);
		return deleteDir(dlroot);
	}

	public static long deleteDir(File dir) {
		return FilesUtil.deleteDirSize(dir);
	}

	public static ZipDlManager get() {
		return smInstance;
	}

	public static void init( Context context, File zips_base_dir) {
		if( context == null )
			throw new IllegalArgumentException("DlManager.init(...): context MAY NOT be null");
		if( zips_base_dir == null )
			throw new IllegalArgumentException("DlManager.init(...): baseDir MAY NOT be null");

		if( DBG ) Log.i(DBG_TAG, "init(...)");
		// The previous instance is shut down and dropped before the new one is built, so get
		// returns null until the fully configured instance is assigned at the end of this method.
		if( smInstance != null ) {
			if( DBG ) Log.i(DBG_TAG, "clear old instance");
			smInstance.shutDown();
			smInstance = null;
			System.gc();
		}

		ZipDlManager inst = new ZipDlManager();
		inst.mContext = context;
		inst.mConnectivityManager = ((ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE));
		inst.mBaseDir = zips_base_dir;
		// A failed first scan is not fatal: getZipDir and purgeZipDir call notInitialized again
		// and rebuild the queue once the base directory can be listed.
		if( inst.notInitialized() ) {
			if( DBG ) Log.e(DBG_TAG, "Failed to initialize at start, will try later");
			// Need to try later...
		}
		smInstance = inst;
	}

	public static void initWithPrimaryStorage( Context context, P4PStorageManager.Storage storage ) {
		// Without accessible storage an InactiveZipDlManager with no base directory is installed;
		// its getZipDir returns inactive dirs and its getAllZipDirs an empty list, while
		// purgeZipDir returns at once because mBaseDir stays null.
		if( storage == null || !storage.isAccessible() ) {
			if( DBG ) Log.i(DBG_TAG, "initWithPrimaryStorage( no accessible primary storage )");
			if( smInstance != null ) {
				if( DBG ) Log.i(DBG_TAG, "clear old instance");
				smInstance.shutDown();
				smInstance = null;
				System.gc();
			}

			ZipDlManager inst = new InactiveZipDlManager();
			inst.mContext = context;
			inst.mConnectivityManager = ((ConnectivityManager) context.getSystemService(
					Context.CONNECTIVITY_SERVICE));
			smInstance = inst;

		} else {
			// The download root is derived from the storage's root directory by the app's storage
			// policy.
			init( context,
					App.get().getStoragePolicy().getBaseDownloadsDir( storage.getRootDir() ) );
		}
	}

	/** isIdle
	 *
	 * is there currently a download active?
	 *
	 * @return true, iff there is no current download
	 */
	public static boolean isIdle()
	{
		// With no manager there is nothing downloading; otherwise mCurrDownload is read under the
		// instance lock that setCurrDownload and onDownloadFinished hold while changing it.
		if (get() == null)
		{
			return true;
		}
		else
		{
			synchronized (get())
			{
				return get().mCurrDownload == null;
			}
		}
	}

	/**
	 * Returns true when the manager cannot work yet: no base directory, or the scan threw. Returns
	 * false at once while the queue exists and the base directory is still there; otherwise the
	 * directory is created if needed and the queue rebuilt, so removing the base directory forces
	 * a rescan on the next call.
	 */
	private synchronized boolean notInitialized() {
		if( mBaseDir == null )
			return true;
		if( mDownloadQueue != null && mBaseDir.exists() )
			return false;
		// initialize the download queue from the base dir
		mDownloadQueue = new LinkedList<ZipDir>();
		File file;
		int i;
		if( !mBaseDir.exists() )
			mBaseDir.mkdirs();
		try {
			// listFiles returns null when the directory cannot be listed; the resulting exception
			// is caught below and leaves the queue null.
			final File[] files = mBaseDir.listFiles();
			for (i = 0; i < files.length; i++) {
				file = files[i];
				// Template directories are skipped before the isDirectory check, so they are
				// neither queued nor deleted here.
				if (AvTemplateModel.isAvTemplateDir(file)) {
					continue;
				}
				if (file.isDirectory()) {
					try {
						final ZipDir zipDir = new ZipDir(this, file);
						// Only dirs whose getStatus() is DOWNLOAD_QUEUED are put back in the queue; a dir that
						// cannot be opened is deleted.
						if (zipDir.getStatus() == IssueDir.DOWNLOAD_QUEUED)
							mDownloadQueue.add(zipDir);
					} catch (Exception e) {
						// invalid dir found so delete it
						deleteDir(file);
					}
				}
			}
			// Example: queued dirs a with timestamp 20 and b with timestamp 10 give the queue [b,
			// a], and b is started.
			Collections.sort(mDownloadQueue, new TimestampComparator());
			if (mDownloadQueue.size() > 0)
				mDownloadQueue.getFirst().download(true).startDownload();

			return false;
		} catch (Exception e) {
			mDownloadQueue = null;
			return true;
		}
	}

	/**
	 * Linear search by name returning the first match or null; it needs a non-null queue, which
	 * its callers get by calling notInitialized first.
	 */
	private synchronized ZipDir queueGet(String name) {
		final Iterator<ZipDir> it = mDownloadQueue.iterator();
		ZipDir zipDir = null;
		while (it.hasNext()) {
			zipDir = it.next();
			if (zipDir.getName().equals(name))
				return zipDir;
		}
		return null;
	}

	/**
	 * The finished download's ZipDir leaves the queue and stops being current, then heads are
	 * started until one succeeds. Example: with queue [x, y] where x fails to start, x is dropped
	 * and y started; an empty queue starts nothing.
	 */
	final synchronized void onDownloadFinished(ZipDownload dld) {
		mDownloadQueue.remove(dld.getZipDir());
		if (mCurrDownload == dld.getZipDir())
			mCurrDownload = null;
		boolean startSuccess = false;
		while (mDownloadQueue.size() > 0 && !startSuccess) {
			startSuccess = mDownloadQueue.getFirst().download(true).startDownload();
			if (!startSuccess)
				// if a download cannot be started then forget it (may have
				// failed to be moved etc...)
				mDownloadQueue.pollFirst();
		}
	}

	/**
	 * Needs an active network that is both available and connected; no active network counts as
	 * unavailable.
	 */
	final boolean isNetworkAvailable() {
		// test for connection
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isAvailable()
				&& networkInfo.isConnected();
	}

	/**
	 * Returns the 0-based queue position. If the head's status is neither DOWNLOADING nor READY, it is removed
	 * and the next entry is started before the lookup, so indexes are counted after that removal.
	 */
	final synchronized int enqueue(ZipDir zipDir) {
		// Example: with queue [a, b] where a is QUEUED, enqueue(c) removes a, starts b, appends c
		// and returns 1.
		if (mDownloadQueue.size() > 0
				&& mDownloadQueue.getFirst().getStatus() != IssueDir.DOWNLOADING
				&& mDownloadQueue.getFirst().getStatus() != IssueDir.READY) {
			// remove a possible dead dl and start next...
			mDownloadQueue.removeFirst();
			if (!mDownloadQueue.isEmpty())
				mDownloadQueue.getFirst().download(true).startDownload();
		}
		
		final int result;

		if (mDownloadQueue.size() > 0
				&& mDownloadQueue.contains(zipDir))
			// current dl already enqueued
			return mDownloadQueue.indexOf(zipDir);

		mDownloadQueue.add(zipDir);
		result = mDownloadQueue.size() - 1;
		return result;
	}

	/**
	 * Every subdirectory becomes a ZipDir whatever its status, unlike the queue scan; one that
	 * cannot be opened is deleted, and any other failure, such as a null base directory, ends the
	 * scan with what was collected so far.
	 */
	public List<ZipDir> getAllZipDirs() {
		final ArrayList<ZipDir> all = new ArrayList<ZipDir>();
		File file;
		int i;
		try {
			final File[] files = mBaseDir.listFiles();
			for (i = 0; i < files.length; i++) {
				file = files[i];
				if (file.isDirectory()) {
					try {
						all.add(new ZipDir(this, file));
					} catch (Exception e) {
						// invalid dir found so delete it
						deleteDir(file);
					}
				}
			}
		} catch (Throwable t) {
		}
		return all;
	}

	public File getBaseDir() {
		return mBaseDir;
	}

	/**
	 * Get an ordered list of all items to be downloaded. The first element in
	 * the collection is the most current item and therefore the item that is
	 * currently downloaded or is to be downloaded next.
	 * 
	 * @return
	 */
	public synchronized List<IssueDir> getQueue() {
		// Returns a snapshot copy, empty while the queue is null; later queue changes do not show
		// in it.
		final ArrayList<IssueDir> ret = new ArrayList<IssueDir>();
		for (int i = 0; mDownloadQueue != null && i < mDownloadQueue.size(); i++)
			ret.add((IssueDir)mDownloadQueue.get(i));
		return ret;
	}

	/**
	 * Lookup order is current download, then queued entry, then an existing directory on disk,
	 * then a new directory. An existing directory whose opening throws IllegalStateException
	 * yields null and is kept; any other exception deletes it and a fresh ZipDir is created in its
	 * place. Returns null when not initialized or when creation fails.
	 */
	public ZipDir getZipDir(String zipname, String[] filenamelist, String sources, long zipsize) {
		if (notInitialized())
			return null;
		if (mCurrDownload != null
				&& mCurrDownload.getName().equals(zipname))
			return mCurrDownload;

		final ZipDir existing = queueGet(zipname);
		if (existing != null)
			return existing;

		ZipDir zipDir;

		File file = new File(mBaseDir, zipname);
		if (file.exists()) {
			try {
				return new ZipDir(this, file, filenamelist, sources, zipsize);
			} catch (IllegalStateException noDownload) {
				return null;
			} catch (Exception e) {
				// file finnaly exists so delete it
				deleteDir(file);
			}
		}
		try {
			zipDir = new ZipDir(this, mBaseDir, zipname, filenamelist, sources, zipsize);
		} catch (Exception e) {
			return null;
		}
		return zipDir;
	}

	/**
	 * Same lookup order and failure handling as the other getZipDir, with an md5 value passed
	 * instead of a file name list.
	 */
	public ZipDir getZipDir(String zip_id, String sources, String md5, long zipsize) {
		if( notInitialized() )
			return null;
		if( mCurrDownload != null && mCurrDownload.getName().equals( zip_id) )
			return mCurrDownload;

		final ZipDir existing = queueGet( zip_id );
		if( existing != null)
			return existing;

		ZipDir zipDir;

		File file = new File(mBaseDir, zip_id);
		if( file.exists() ) {
			try {
				return new ZipDir(this, file, sources, md5, zipsize );
			} catch( IllegalStateException noDownload ) {
				return null;
			} catch( Exception e ) {
				// file finnaly exists so delete it
				deleteDir(file);
			}
		}
		try {
			zipDir = new ZipDir(this, mBaseDir, zip_id, sources, md5, zipsize );
		} catch( Exception e ) {
			return null;
		}
		return zipDir;
	}

	/**
	 * The current download is detached under the lock and purged outside it; otherwise a queued
	 * entry with that name is purged, and failing both the directory is deleted if present.
	 */
	public void purgeZipDir(String zip_id) {
		if (notInitialized())
			return;
		final ZipDir download;
		synchronized (this) {
			download = (mCurrDownload != null && mCurrDownload.getName().equals(zip_id)) ? mCurrDownload : null;
			if (download != null)
				mCurrDownload = null;
		}
		if (download != null) {
			download.purge();
			return;
		}
		final ZipDir existing = queueGet(zip_id);
		if (existing != null) {
			existing.purge();
			return;
		}
		File file = new File(mBaseDir, zip_id);
		if (file.exists())
			deleteDir(file);

	}

	/**
	 * The previous current download is stopped before being replaced; passing null clears it after
	 * that stop.
	 */
	public synchronized void setCurrDownload(ZipDir dwzipdir) {
		if (mCurrDownload != null )
			mCurrDownload.download(false).stop();
		mCurrDownload = dwzipdir;
	}

	/**
	 * Afterwards the queue is empty, while mCurrDownload keeps its value.
	 */
	public synchronized void stopAllTasks() {
		try {
			if (mCurrDownload != null)
				mCurrDownload.getDownloadTask().stop();
		} catch (Throwable t) {
		}
		// failures are ignored, every queued task gets stopped
		while (!mDownloadQueue.isEmpty()) {
			try {
				ZipDir e = mDownloadQueue.pollFirst();
				if(e.getDownloadTask() != null )
					e.getDownloadTask().stop();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Has no body here, so the shutDown calls in init and initWithPrimaryStorage only drop the old
	 * reference.
	 */
	public void shutDown() {
	}

	public static Executor getTaskExecutor() {
		return executorService;
	}
}
