/*
 * Keeps one shared thumbnail manager that caches images in memory and in a directory on external
 * storage. init builds the instance, scans the cache directory and creates the worker executor;
 * getThumb then returns a Thumb at once, either already loaded or with a ThumbTask submitted for
 * it. Each task runs first on a worker thread to download, load or re-download the image, then
 * posts itself to the main thread, where its second run calls the listener. The recency list and
 * the RAM counter are changed through synchronized manager methods, and RAM is kept under budget
 * by releasing bitmaps from the oldest end of that list. get throws until init has run.
 */
package com.obnomex.util.thumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OldThumbsManager {
	public static final String DBG_TAG = "Thumbs";
	public static boolean DBG = false;
	public static final String THUMBS_CACHE_DIR = ".thumbs";
	
	/**
	 * Limits given in KB; init multiplies them by 1024, so the default 15000 becomes a
	 * 15,360,000-byte RAM budget.
	 */
	public static int DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 15000;
	public static int DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB = 100000;		
	public static int DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1024;
	public static int DEFAULT_MAX_WORKER_THREADS = 1;

	public static int DEFAULT_MAX_RAM_PER_BITMAP_KB = 700;
	
	private static final long HTTP_TASK_DOWNLOAD_SPEED_LIMIT_BYTES_PER_SECOND = 10000000L; // 10MB/s
	
	// connect timeout in milliseconds
	private static final int HTTP_TIMEOUT_MS = 5000;

	// download-buffer-size
	private static final int HTTP_READ_BUFFER_SIZE = 50000;
	// short pause after the read loop to make the download more comfortable for thread switch and the ui thread
	private static final long HTTP_READ_LOOP_SLEEP_MS = 5;
	
	/**
	 * Set by init to whether it got a null root directory.
	 */
	private static boolean smForceNoSD;

	/**
	 * Source of the random suffixes genFile adds when a cache file name is taken.
	 */
	private static Random smRandom = new Random();
	private static OldThumbsManager smInstance = null;
	
	private ExecutorService mExecutor;
	
	/**
	 * Bound to the main looper, so posted tasks run on the UI thread when no Activity is set.
	 */
	private Handler mHandler;
	
	private ConnectivityManager mConnectivityManager;
	
	private Context mContext;
	private Activity mAct = null;
	
	private File mThumbsCacheDir;
	/**
	 * Tells genFile whether the cache directory still needs setting up.
	 */
	private boolean mInitialized = false;
	private long mMaxSdUseB;
	private long mMaxRamB;
	/**
	 * Set by init to 60% of the disk limit; with the default 102,400,000 bytes that is 61,440,000.
	 */
	private long mNominalSdUseB;
	private int mMaxRamPerBitmap;
	private int mMaxSingleThumbFileSize;
	
	/**
	 * Sum of the file lengths found by initializeFS, less those of files it had to delete.
	 */
	private long mDiskSpaceInUse = 0;
	private int mRamInUse = 0;
	
	/**
	 * Recency order: updateUsage moves a thumb to the tail, so ensureFreeRam2 releases bitmaps
	 * from the head first.
	 */
	private LinkedList<Thumb> mLastUsedThumbs = new LinkedList<Thumb>();	
	
	/**
	 * Every file found at startup is listed here until updateUsage claims it for a thumb.
	 */
	private HashSet<File> mUnusedFilesInCache = new HashSet<File>();
	
	/**
	 * Keyed by URL, so one URL maps to at most one Thumb.
	 */
	private HashMap<String, Thumb> mThumbs = new HashMap<String, Thumb>();
	
	private OldThumbsManager() {
	}

	/**
	 * Deletes recursively, depth first; it returns true once the directory existed, whether or not
	 * each delete succeeded, and false if anything throws.
	 */
	private static boolean deleteDir(File dir) {
		try {
			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null) {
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
			return false;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * One unit of work for a thumb, submitted to the executor and later posted to the main thread
	 * as the same Runnable object.
	 */
	private final class ThumbTask implements Runnable {
		
		Thumb thumb;
		/**
		 * 0 on success; the negative codes set below are -1 no network, -2 timeout, -3 decode
		 * error, -4 file too large, -5 bad URL and -100 unexpected.
		 */
		int resultCode =0;
		// 0 = download, 1 = load, 2 = update
		int state;
		/**
		 * Held weakly, so a listener that has been collected gets no callback.
		 */
		WeakReference<ThumbListener> listener;

		String tag;

		/**
		 * Leaves state at its default 0, so this task downloads.
		 */
		public ThumbTask(Thumb thumb, ThumbListener l) {
			super();
			this.thumb = thumb;
			this.tag = thumb.getTag();
			listener = new WeakReference<ThumbListener>(l);
		}

		public ThumbTask(Thumb thumb, boolean isUpdateOp, ThumbListener l) {
			super();
			if (isUpdateOp) {
				state = 2;
			} else {
				state = 1;
			}
			this.thumb = thumb;
			listener = new WeakReference<ThumbListener>(l);
		}

		/**
		 * Reads the whole response into memory; on failure it returns null and leaves the reason
		 * in resultCode.
		 */
		private byte[] download() {
			InputStream inputStream = null;
			long startTs = System.currentTimeMillis();
			try {
				byte[] data = new byte[HTTP_READ_BUFFER_SIZE];

				URLConnection c = (HttpURLConnection) new URL(thumb.getUrl()).openConnection();
				c.setConnectTimeout(HTTP_TIMEOUT_MS);
				c.setReadTimeout(HTTP_TIMEOUT_MS);
				c.setUseCaches(false);
				c.connect();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				inputStream = c.getInputStream();
				int len = 0;
				int totLen = 0;
				len = inputStream.read(data);
				while (len > 0) {
										
					totLen += len;
					
					// The limit is checked after each chunk, so a 1024 KB default stops a body
					// once it passes 1,048,576 bytes.
					if (totLen > mMaxSingleThumbFileSize) {
						// file too large
						resultCode = -4;
						return null;
					}
					
					baos.write(data, 0, len);
					
					len = inputStream.read(data);
				}

				try{
					Thread.sleep(HTTP_READ_LOOP_SLEEP_MS);
				}catch(Exception e){
					
				}
			
				data = baos.toByteArray();
				baos = null;
			
				System.gc();
				
				return data;
			} catch (MalformedURLException e) {
				// invalid url
				resultCode = -5;
				if (DBG) {
					e.printStackTrace();
				}
				return null;
			} catch (IOException e) {
				if (DBG) {
					e.printStackTrace();
				}
				if (hasNetwork()) {
					// timeout
					long deltaTime = (System.currentTimeMillis() - startTs);
					// An IOException while the network is up counts as a timeout only if at least
					// HTTP_TIMEOUT_MS has passed since the start; an earlier failure gets -100.
					if (deltaTime >= HTTP_TIMEOUT_MS) {
						resultCode = -2;
						return null;
					}
					// unexpected
					resultCode = -100;
				} else {
					// no data connection
					resultCode = -1;
					return null;
				}
				return null;
			} catch (Throwable t) {
				// unexpected
				resultCode = -100;
				if (DBG) {
					t.printStackTrace();
				}
				return null;
			}finally{
				try{
					inputStream.close();
				}catch(Exception e){ }
			}
		}

		/**
		 * Dispatches on state; each path ends by posting this task, which hands resultCode to the
		 * main-thread run.
		 */
		protected final void runTask(){
			switch (state) {
			case 1:
				if (DBG) {
					Log.i(DBG_TAG,"ThumbTask("+ thumb.hashCode()+ ").doInBackground > OP_LOAD: " + thumb.getTag());
				}
				try {
					ensureFreeRam2(thumb.getSizeBytes());
					thumb.loadBitmap();
					Bitmap b = thumb.getBitmap();

					if (thumb.setupBitmap(b)) {
						addRamUsage(thumb.memUsed());
						resultCode = 0;
						post(this);
					}
				} catch (final Throwable t) {
					if (DBG) {
						Log.e(DBG_TAG,"ThumbTask("+ thumb.hashCode()+ ").doInBackground > OP_LOAD error: "+ thumb.getTag(), t);
					}
					File f = thumb.getFile();
					if (f != null) {
						f.delete();
					}

					// fall back to download
					state = 0;
					runTask();
					return;
				}
				break;
			case 0:
				if (DBG) {
					Log.i(DBG_TAG,"ThumbTask("+ thumb.hashCode()+ ").doInBackground > OP_DOWNLOAD");
				}

				// With the default 716,800-byte per-bitmap limit, when less than that is free it
				// asks ensureFreeRam2 for ten times as much, 7,168,000 bytes.
				if ((mMaxRamB - mRamInUse) < mMaxRamPerBitmap) {
					ensureFreeRam2(mMaxRamPerBitmap * 10);
				}

				byte[] tmp = download();
				if (tmp == null) {
					resultCode = resultCode;
					post(this);
				}else {

					byte []data = tmp;
					Bitmap bm;
					try {
						BitmapFactory.Options tmpOpt = new BitmapFactory.Options();
						tmpOpt.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(data, 0, data.length, tmpOpt);
						
						boolean rescales = false;
						// The bounds-only decode gives the size without pixels; for example,
						// 800x800 needs 2,560,000 bytes, which is over 3 × 716,800, so it is
						// decoded at half size (400x400, 640,000 bytes).
						if (4*tmpOpt.outHeight*tmpOpt.outWidth > (3*mMaxRamPerBitmap)) {

							BitmapFactory.Options tmpOpt2 = new BitmapFactory.Options();
							tmpOpt2.inSampleSize = 2;
							
							bm = BitmapFactory.decodeByteArray(data, 0, data.length, tmpOpt2);
							rescales = true;
							if (DBG) {
								Log.i(DBG_TAG,"ThumbBitmap("+thumb.hashCode()+")["+tmpOpt2.outWidth+"x"+tmpOpt2.outHeight+"] pre-scaled to ["+bm.getWidth()+"x"+bm.getHeight()+"]");
							}
						}else {
							bm = BitmapFactory.decodeByteArray(data, 0, data.length);
						}
						
						int w = bm.getWidth();
						int h = bm.getHeight();
						
						// If the bitmap still exceeds the per-bitmap limit, it is scaled to fit
						// that limit at 4 bytes per pixel.
						if (w*h*4 > mMaxRamPerBitmap) {
							data = null;
							Point maxSize = getMaxBitmapSize(w, h, 4, mMaxRamPerBitmap);							
							Bitmap b = Bitmap.createScaledBitmap(bm, maxSize.x, maxSize.y, true);
							rescales = true;
							bm.recycle();
							if (DBG) {
								Log.i(DBG_TAG,"ThumbBitmap("+thumb.hashCode()+")["+w+"x"+h+"] scaled to ["+maxSize.x+"x"+maxSize.y+"]");
							}
							bm = b;
						}

						// After any scaling the data is re-encoded as JPEG so the file on disk
						// holds the smaller image rather than the downloaded bytes.
						if (rescales) {
							// compress image to spare sd card space
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							bm.compress(Bitmap.CompressFormat.JPEG, 100,
									baos);
							data = baos.toByteArray();
							baos = null;
							System.gc();							
						}
					} catch (Exception e) {
						if (DBG) {
							Log.e(DBG_TAG,
									"ThumbTask("+ thumb.hashCode()+ ").doInBackground > OP_DOWNLOAD DECODE_ERROR",
									e);
						}
						// decode error
						resultCode = -3;
						post(this);
						return;
					}

					// generate or get file for new thumb
					File f = genFile(thumb.getUrl());
										
					if (thumb.writeToFile(f, data, bm, tag)) {
						addRamUsage(thumb.memUsed());
						updateUsage(thumb);
						resultCode = 0;
						post(this);
					}
				}
				break;
			// Update path: the URL is fetched again and written over the thumb's existing file
			// under the new tag.
			case 2:
				if (DBG) {
					Log.i(DBG_TAG,"ThumbTask("+ thumb.hashCode()+ ").doInBackground > OP_UPDATE");
				}
				
				tmp = download();
				if (tmp == null) {
					resultCode = resultCode;
					post(this);
				}else {
					Bitmap bm;
					try {
						bm = BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
					} catch (Exception e) {
						if (DBG) {
							Log.e(DBG_TAG, "DECODE_ERROR", e);
						}
						// decode error
						resultCode = -3;
						post(this);
						return;
					}
					
					if (thumb.writeToFile(thumb.getFile(),tmp, bm, tag)) {
						updateUsage(thumb);
						addRamUsage(thumb.memUsed());
						// Asking for one byte makes ensureFreeRam2 recount RAM from the list and
						// release bitmaps only if the budget is already used up.
						ensureFreeRam2(1);
						resultCode=0;
						post(this);
					}					
				}
				break;
			}
		}
		
		/**
		 * Separates the worker run from the main-thread callback run; an exception in the worker
		 * run is reported to the listener as an unexpected error (-100).
		 */
		boolean firstRun = true;
		
		@Override
		public final void run() {
			if (firstRun) {
				firstRun = false;
				try {					
					runTask();
				} catch (Throwable t) {
					if (DBG) {
						Log.e(DBG_TAG, "ThumbTask("+ thumb.hashCode()+  ").doInBackground Error", t);
					}
					resultCode = -100;
					post(this);
				}
			}else {
				if (resultCode < 0) {
					if (DBG) {
						Log.e(DBG_TAG,"ThumbTask("+ thumb.hashCode()	+ ") >> fireError( "+ resultCode	+ " ) for url="+ thumb.getUrl()	+ "; tag="+ tag);
					}
					if (listener.get()!=null) listener.get().thumbError(thumb, resultCode);
				} else {
					if (DBG && thumb.getBitmap() == null) {
						Log.e(DBG_TAG,"ThumbTask("+ thumb.hashCode()+ ").mListener.thumbAvailable( NULL bitmap )");
					}
					if (listener.get()!=null) listener.get().thumbAvailable(thumb);
				}
			}
		}
	}// ThumbTask

	/**
	 * Example: for 1000x500 at 4 bytes per pixel with 716,800 bytes, s = √358,400 ≈ 598.66, giving
	 * 599x299, which needs 716,404 bytes.
	 */
	private static Point getMaxBitmapSize(double w, double h, int bytesPerPixel, int maxMemoryUse) {
		// scales w x h keeping the aspect ratio so that nW * nH * bytesPerPixel is about maxMemoryUse
		double s = Math.sqrt(maxMemoryUse * w / (bytesPerPixel * h));
		int nW = (int) Math.round(s);
		int nH = (int) Math.round((s * h / w));
		
		return new Point(nW, nH);
	}
	
	private static boolean isSDCardAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Used only to tell a lost connection (-1) from a timeout or other I/O failure in download.
	 */
	private synchronized boolean hasNetwork() {
		NetworkInfo in = mConnectivityManager.getActiveNetworkInfo();
		if (in == null || !in.isAvailable() || !in.isConnected()) {
			return false;
		}
		return true;
	}
		
	
	/*
	 * Sets up the cache-dir and gets the amount of disk space in use.  
	 * @return true on success
	 */
	private boolean initializeFS() {
		if (!isSDCardAvailable()) {
			return false;
		}
		
		// Returns false when already set up, so callers treat it as "not newly initialized" rather
		// than as success.
		if (mInitialized) {
			return false;
		}
		
		try {
			if (!mThumbsCacheDir.exists()) {
				if (!mThumbsCacheDir.mkdirs()){
					return false;
				}
			}
			
			mDiskSpaceInUse = 0;
			File[] lF = mThumbsCacheDir.listFiles();
			for (int i = 0; i < lF.length; i++) {
				mDiskSpaceInUse += lF[i].length();
				try{
					// Each file found is wrapped in a Thumb and mapped by its URL; a file whose
					// Thumb cannot be built is subtracted from the disk total and deleted.
					mUnusedFilesInCache.add(lF[i]);
					
					Thumb th = new Thumb(lF[i]);
					mThumbs.put(th.getUrl(), th);
				}catch (Throwable e) {
					if (DBG) {
						Log.e(DBG_TAG, "initFSerror", e);
					}
					mDiskSpaceInUse -= lF[i].length();
					lF[i].delete();
				}
			}
			
			return true;
		} catch (Throwable t) {
			return false;			
		}
	}

	/**
	 * Uses the DEFAULT_ limits, which are public and can be changed before this call.
	 */
	public static void init(Context context, File sdRootDir) {
		init(context, sdRootDir, DEFAULT_MAX_BITMAP_MEM_IN_USE_KB, DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB, DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB ,DEFAULT_MAX_WORKER_THREADS, DEFAULT_MAX_RAM_PER_BITMAP_KB);
	}

	public static void init(
			Context context,
			File sdRootDir, 
			int maxMemUsageKb,
			int maxDiskUsageKb,
			int maxSingleThumbFileSizeKb,
			int maxWorkerThreads,
			int individualMaxRamPerBitmapKb
	) {
		if (context == null) {
			throw new IllegalArgumentException("ThumbsManager.init(...): context MAY NOT be null");
		}
		if (DBG) {
			Log.i(DBG_TAG, "init(...)");
		}
		// A second init replaces the first instance and shuts down its executor.
		if (smInstance != null ){
			if (DBG) {
				Log.i(DBG_TAG, "clear old instance");
			}
			smInstance.shutDown();
			smInstance = null;
			System.gc();
		}
		
		
		if (sdRootDir == null) {
			smForceNoSD = true;
		} else {
			smForceNoSD = false;
		}

		
		OldThumbsManager thumbManager = new OldThumbsManager();
		thumbManager.mContext = context;
		thumbManager.mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		thumbManager.mHandler = new Handler(Looper.getMainLooper());

		// With a null root the directory stays null, so initializeFS returns false and genFile
		// returns null.
		thumbManager.mThumbsCacheDir = (sdRootDir != null) ? new File(sdRootDir, THUMBS_CACHE_DIR) : null;
		thumbManager.mMaxRamB = maxMemUsageKb * 1024;
		thumbManager.mMaxSdUseB = maxDiskUsageKb * 1024;
		thumbManager.mMaxRamPerBitmap = individualMaxRamPerBitmapKb * 1024;
		thumbManager.mMaxSingleThumbFileSize = maxSingleThumbFileSizeKb * 1024;
		
		thumbManager.mNominalSdUseB = (60 * thumbManager.mMaxSdUseB) / 100;

		thumbManager.mInitialized = thumbManager.initializeFS();
		
		// One worker runs tasks strictly in order; more than one allows parallel tasks; zero or
		// fewer throws, after the disk scan has already run.
		if (maxWorkerThreads == 1) {
			thumbManager.mExecutor = Executors.newSingleThreadExecutor();

		} else {
			if (maxWorkerThreads > 1) {
				thumbManager.mExecutor = Executors.newFixedThreadPool(maxWorkerThreads);
			} else {
				throw new IllegalArgumentException("ThumbsManager.init(...): maxWorkerThreads must be >= 1");
			}
		}

		smInstance = thumbManager;
	}

	public static OldThumbsManager get() {
		if (smInstance == null) {
			throw new IllegalStateException("ThumbsManager NOT initialized properly!");
		}

		return smInstance;
	}

	/**
	 * Works on the directory alone and does not touch the current instance's maps or counters.
	 */
	public static boolean purge(File sdRootDir) {
		if (!isSDCardAvailable()) {
			return false;
		}

		return deleteDir(new File(sdRootDir, THUMBS_CACHE_DIR));
	}

	/**
	 * Moves the thumb to the most-recent end and removes its file from the unused set.
	 */
	private synchronized void updateUsage(Thumb th) {
		mThumbs.put(th.getUrl(), th);
		
		mLastUsedThumbs.remove(th);
		mLastUsedThumbs.add(th);
		
		mUnusedFilesInCache.remove(th.getFile());
	}

	/**
	 * Names the file by the hex hash of the URL; if that exists it retries with a random suffix
	 * from 0 to 999 until a free name is found, and returns null if the directory cannot be set up
	 * or creation fails.
	 */
	private synchronized File genFile(String url) {
		try {
			if (!mInitialized) {
				mInitialized = initializeFS();
			}
			if (!mInitialized) {
				return null;
			}

			int h = Thumb.UNSET;
			String name = Integer.toHexString( url.hashCode());
			File f = new File(mThumbsCacheDir, name);
			// if there is a file, find the next slot.

			while (f.exists()) {
				f = new File(mThumbsCacheDir, name + '_' + smRandom.nextInt(1000));
			}

			if (f.createNewFile()) {
				return f;
			}
		} catch (Throwable t) {
		}

		return null;
	}

	/**
	 * Three outcomes: a loaded thumb with the same tag is returned without any callback; an
	 * unknown URL gets a download task; a known URL gets a load task if the tag matches, or an
	 * update task if it differs.
	 */
	public synchronized Thumb getThumb(String url, String tag, ThumbListener l) {
		if (DBG) {
			Log.i(DBG_TAG, "getThumb( url="+url+"; tag="+tag+" >>");
		}
		if (tag == null) {
			tag = "";
		}

		Thumb th = mThumbs.get(url);

		if (th != null) {
			if (th.isSameTag(tag) && th.getBitmap() != null) {
				if (DBG) {
					Log.i(DBG_TAG, ">> got it loaded...");
				}
				updateUsage(th);
				return th;
			}
			
		}else {
			if (DBG) {
				Log.i(DBG_TAG, ">> will download...");
			}
			
			th = new Thumb(url, tag);
			
			ThumbTask task = new ThumbTask(th, l);
			
			th.setFuture(mExecutor.submit(task));
			return th;
		}
		
		
		boolean update = !th.isSameTag(tag);
		if (DBG) {
			Log.i(DBG_TAG, ">> will load, update="+update);
		}
		ThumbTask task = new ThumbTask(th, update, l);
		// The load/update constructor does not set the tag, so it is assigned here.
		task.tag = tag;
		
		th.setFuture(mExecutor.submit(task));
		
		updateUsage(th);
		
		return th;
	}
	
	/**
	 * Recounts RAM from the list, then releases bitmaps from the oldest end until enough is free;
	 * for example, with 15,360,000 bytes allowed and 15,000,000 in use, a request for 716,800
	 * releases thumbs until at least that much is free.
	 */
	final synchronized void ensureFreeRam2(int neededBytes){
		mRamInUse = 0;
		for (int i = 0; i < mLastUsedThumbs.size(); i++) {
			mRamInUse += mLastUsedThumbs.get(i).memUsed();
		}
		
		int i= 0;
		while (i<mLastUsedThumbs.size() && (neededBytes > (mMaxRamB - mRamInUse))) {
			int releasedMem = mLastUsedThumbs.get(i).releaseBitmap();
			mRamInUse -= releasedMem;
			if (DBG && releasedMem >0 ) {
				Log.i(DBG_TAG, "ensureFreeRam("+neededBytes+") >> RELEASED_Thumb("+mLastUsedThumbs.get(i).hashCode()+")_idx_(i="+i+" of "+mLastUsedThumbs.size()+"): "+releasedMem+" >> USED: "+mRamInUse);
			}
			i++;
		}
	}
	
	/**
	 * Adds to the counter without recounting; ensureFreeRam2 replaces it with a fresh total on its
	 * next call.
	 */
	final synchronized void addRamUsage(int ramB){
		mRamInUse += ramB;
	}
	
	/**
	 * Both branches run the Runnable on the main thread; an Activity set through setAct takes
	 * precedence over the handler.
	 */
	protected void post(Runnable r) {
		Activity act = mAct;
		if (act != null) {
			act.runOnUiThread(r);
		}else {
			mHandler.post(r);	
		}
	}
	
	public synchronized void setAct(Activity act){
		mAct = act;
	}
	
	/**
	 * Stops new submissions; tasks already queued still run.
	 */
	public void shutDown(){
		mExecutor.shutdown();
	}
}
