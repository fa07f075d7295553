/*
 * Keeps a process-wide thumbnail cache: init builds the single instance, converts KB limits to
 * bytes and wipes then recreates the cache directory, and get fails until that has happened.
 * Thumbs are indexed by URL in a map and ordered least-recently-used first in a list that
 * updateUsage keeps current. Cache files get names from genFile, and Thumb.writeToFile asks
 * reserveSpace for disk budget, which evicts files not tied to a recently used thumb first and
 * then the files of the oldest thumbs. Full-size images bypass this cache and go through Glide.
 */
package com.obnomex.util.thumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.policies.images.glide.GlideApp;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ExecutorService;

public class ThumbsManager {

	public static boolean DBG = false;
	private static boolean smForceNoSD = false;
	private boolean mInitialized = false;
	/**
	 * Bytes granted by reserveSpace, reduced when cache files are deleted during eviction.
	 */
	private long mDiskSpaceInUse = 0;
	private long mMaxSdUseB;
	private long mNominalSdUseB;
	private long mMaxRamB;
	private int mRamInUse = 0;
	private static final long HTTP_READ_LOOP_SLEEP_MS = 5;
	private static final int HTTP_TIMEOUT_MS = 5000;
	private static final long HTTP_TASK_DOWNLOAD_SPEED_LIMIT_BYTES_PER_SECOND = 10 * 1000 * 1000;
	private static final int HTTP_READ_BUFFER_SIZE = 50000;

	private static ThumbsManager smInstance;

	public static final String DBG_TAG = "Thumbs";
	private File mThumbsCacheDir;
	/**
	 * Oldest use at the head, newest at the tail, so eviction walks from index 0.
	 */
	private LinkedList<Thumb> mLastUsedThumbs = new LinkedList<>();
	/**
	 * Files evicted before any recently used thumb's file; updateUsage removes a file from this
	 * set once its thumb is used again.
	 */
	private HashSet<File> mUnusedFilesInCache = new HashSet<>();
	private Handler mHandler;
	private ConnectivityManager mConnectivityManager;

	private ThumbsManager() {
	}

	private int mMaxRamPerBitmap;
	private int mMaxSingleThumbFileSize;

	/**
	 * Recursive and silent on errors; returns true whenever the directory existed, even if some
	 * entries could not be removed.
	 */
	private static boolean deleteDir(File dir) {
		try {
			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null && files.length > 0) {
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						if (file.isDirectory()) {
							deleteDir(file);
						} else {
							file.delete();
						}
					}
				}
				dir.delete();
				return true;
			}
		} catch (Throwable thr) {
		}
		return false;
	}

	/**
	 * Prefers the registered activity's UI thread, otherwise the main-looper handler created in
	 * init.
	 */
	protected void post(Runnable r) {
		if (mAct != null) {
			mAct.runOnUiThread(r);
		} else {
			mHandler.post(r);
		}

	}

	private synchronized File genFile(String url) {
		try {
			// Retries setup lazily, so a cache directory that failed at init can start working
			// later.
			if (!mInitialized) {
				mInitialized = initializeFS();
			}
			if (!mInitialized) {
				return null;
			}
			File f;
			int code = Thumb.UNSET;
			// Hex of the URL hash, matching what the Thumb file constructor parses back;
			// collisions get "_" plus a random 0-999 suffix until the name is free.
			String filename = Integer.toHexString(url.hashCode());
			f = new File(mThumbsCacheDir, filename);
			while (f.exists()) {
				f = new File(mThumbsCacheDir, filename + "_" + smRandom.nextInt(1000));
			}
			boolean made = f.createNewFile();
			if (made) {
				return f;
			}
		} catch (Throwable thr) {
		}
		return null;
	}


	public static int DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 15000;// 15MB
	public static int DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB = 100000;// 100MB
	public static int DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1024;// 1MB
	public static int DEFAULT_MAX_WORKER_THREADS = 1;
	public static int DEFAULT_MAX_RAM_PER_BITMAP_KB = 700;

	public static final String THUMBS_CACHE_DIR = ".thumbs";

	private static Random smRandom = new Random();

	public static ThumbsManager get() {
		if (smInstance == null) {
			throw new IllegalStateException("ThumbsManager NOT initialized properly!");
		}
		return smInstance;
	}

	private static Point getMaxBitmapSize(double realWidth, double realHeight,
			int maxWidth, int pixLimit) {

		// Keeps the aspect ratio with width times height equal to pixLimit / maxWidth, e.g.
		// 400x200, maxWidth 1, pixLimit 20000 gives ratio 40000, factor 200, result 200x100.
		double pixRatio = pixLimit * realWidth / (realHeight * maxWidth);
		double facExact = Math.sqrt(pixRatio);
		int reqWidth = (int) Math.round(facExact);
		int reqHeight = (int) Math.round(realHeight * facExact / realWidth);
		return new Point(reqWidth, reqHeight);

	}

	private ExecutorService mExecutor;
	private HashMap<String, Thumb> mThumbs = new HashMap<>();

	private Context mContext;
	private Activity mAct = null;

	private synchronized boolean hasNetwork() {
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		// A network counts only when it is both available and connected.
		if (info == null || !info.isAvailable() || !info.isConnected()) {
			return false;
		}
		return true;
	}

	public synchronized void setAct(Activity act) {
		mAct = act;
	}

	final synchronized boolean reserveSpace(int bytesPlanned) {
		if (!isSDCardAvailable()) {
			return false;
		}
		// A single file larger than either limit is refused outright without evicting anything.
		if (mMaxSingleThumbFileSize < bytesPlanned || mMaxSdUseB < bytesPlanned) {
			return false;
		}

		if (mMaxSdUseB < mDiskSpaceInUse + bytesPlanned) {
			// cleanup cache
			Iterator<File> unlockedFilesIterator =
					mUnusedFilesInCache.iterator();
			while (unlockedFilesIterator.hasNext()) {
				// Unused files are deleted one at a time only while still over budget; once the
				// request fits it is booked and granted.
				if (mMaxSdUseB < mDiskSpaceInUse + bytesPlanned) {
					// we still need space let's delete unused
					File unused = unlockedFilesIterator.next();
					long thumbFileSize = unused.length();
					boolean deleted = unused.delete();
					if (deleted) {
						mDiskSpaceInUse -= thumbFileSize;
					}
				} else {
					// no more thumbs to delete
					mDiskSpaceInUse += bytesPlanned;
					return true;
				}
			}

			// still not enough space!
			int idx = 0;
			// Falls back to the files of the least recently used thumbs, oldest first, stopping as
			// soon as the request fits.
			while (mMaxSdUseB < mDiskSpaceInUse + bytesPlanned
					&& idx < mLastUsedThumbs.size() && !mLastUsedThumbs.isEmpty()) {

				Thumb thumb = mLastUsedThumbs.get(idx);
				File unused = thumb.getFile();
				long thumbFileSize = unused.length();
				boolean wasDeleted = unused.delete();
				if (wasDeleted) {
					mDiskSpaceInUse -= thumbFileSize;
				}
				idx++;
			}

		}
		// Reached when there was room from the start or after both eviction passes; the request is
		// booked either way.
		mDiskSpaceInUse += bytesPlanned;
		return true;
	}

	public static void init(Context ctx, File baseDir) {
		init(ctx, baseDir, DEFAULT_MAX_BITMAP_MEM_IN_USE_KB, DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB,
				DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB, DEFAULT_MAX_WORKER_THREADS, DEFAULT_MAX_RAM_PER_BITMAP_KB);
	}

	public static void init(Context ctx,
			File baseDir,
			int maxBitmapMem,
			int maxOnDiskForCache,
			int maxThumbSize,
			int nThreads,
			int maxPerThumb) {

		if (ctx == null) {
			throw new IllegalArgumentException("ThumbsManager.init(...): context MAY NOT be null");
		}
		if (DBG) {
			Log.i(DBG_TAG, "init(...)");
		}
		// Re-initializing shuts down the previous instance and replaces it, so later get calls see
		// the new limits.
		if (smInstance != null) {
			if (DBG) {
				Log.i(DBG_TAG, "clear old instance");
			}
			smInstance.shutDown();
			smInstance = null;
			System.gc();
		}
		// A null base directory leaves the cache directory null; initializeFS then fails and
		// genFile keeps returning null.
		smForceNoSD = baseDir == null;
		ThumbsManager inst = new ThumbsManager();
		inst.mContext = ctx;

		inst.mConnectivityManager =
				(ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		inst.mHandler = new Handler(Looper.getMainLooper());

		inst.mThumbsCacheDir = baseDir == null ? null : new File(baseDir, THUMBS_CACHE_DIR);
		// KB to bytes in int arithmetic before widening, so limits above 2097151 KB overflow.
		inst.mMaxRamB = maxBitmapMem * 1024;
		inst.mMaxSdUseB = maxOnDiskForCache * 1024;
		inst.mMaxRamPerBitmap = maxPerThumb * 1024;
		inst.mMaxSingleThumbFileSize = maxThumbSize * 1024;
		// 60% of the disk limit, e.g. 100000 KB gives 102400000 B maximum and 61440000 B nominal.
		inst.mNominalSdUseB = (inst.mMaxSdUseB * 60) / 100;
		boolean canInit = inst.initializeFS();
		inst.mInitialized = canInit;

		smInstance = inst;

	}

	private boolean initializeFS() {
		// Never re-wipes a directory already in use by this instance.
		if (!isSDCardAvailable() || mInitialized) {
			return false;
		}
		try {

			// The cache is cleared on every initialization, so files from earlier runs are never
			// reused.
			deleteDir(mThumbsCacheDir);
			mThumbsCacheDir.mkdirs();

			return true;
		} catch (Throwable thr) {
		}
		return false;
	}

	private static boolean isSDCardAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Static so the cache can be removed without an initialized instance; returns false when
	 * external storage is not mounted.
	 */
	public static boolean purge(File baseDir) {
		if (!isSDCardAvailable()) {
			return false;
		}
		File dir = new File(baseDir, ThumbsManager.THUMBS_CACHE_DIR);
		return deleteDir(dir);
	}

	private synchronized void updateUsage(Thumb thumb) {
		mThumbs.put(thumb.getUrl(), thumb);
		// Moving the thumb to the tail keeps the list in least-recently-used order.
		mLastUsedThumbs.remove(thumb);
		mLastUsedThumbs.addLast(thumb);
		mUnusedFilesInCache.remove(thumb.getFile());
	}

	public synchronized Thumb getThumb(String imgUrl, String thumbTag, ThumbListener tl) {

		if (DBG) {
			Log.i(DBG_TAG, "getThumb( url=" + imgUrl + "; tag=" + thumbTag + " >>");
		}

		Thumb thumb = mThumbs.get(imgUrl);
		// A null tag is stored and compared as the empty string.
		thumbTag = (thumbTag == null) ? "" : thumbTag;
		// A hit needs the same tag and a loaded bitmap; otherwise the existing entry or a new
		// empty Thumb registered under the URL is returned for the caller to fill, without
		// updating usage.
		if (thumb != null && thumb.isSameTag(thumbTag)
				&& thumb.getBitmap() != null) {
			updateUsage(thumb);
			return thumb;
		} else {
			if (thumb == null) {
				thumb = new Thumb(imgUrl, thumbTag);
				mThumbs.put(imgUrl, thumb);
			}
			return thumb;
		}

	}


	public void loadImage(Activity activity, String url, String localPath, ImageView into) {
		if (DBG) {
			Log.i(ThumbsManager.DBG_TAG, "loadImage( url=" + url + "; tag=" + localPath + " >>");
		}
		GlideApp
				.with(activity)
				.load(url)
				.signature(new ObjectKey(localPath))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(into);
	}

	public void shutDown() {
		if (mExecutor != null) {
			mExecutor.shutdown();
		}
	}

}
