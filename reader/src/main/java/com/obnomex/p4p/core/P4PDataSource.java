package com.obnomex.p4p.core;

import androidx.annotation.NonNull;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.util.FilesUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;

/**
 * A class to manage cached data and background loading and updating on any target
 */
public class P4PDataSource<T extends P4PDataSource.DataSourceObject> implements EvReceiver {

	public static final String TAG = "P4PLib2";

	/**
	 * Loading state of a data source
	 */
	public static enum STATUS {
        UNKNOWN,
        LOADING,
        LOADED_SERVER,
        LOADED_CACHE,
        FAILED_SERVER,
		FAILED_CACHE,
	}

    // status
    protected volatile STATUS mStatus = STATUS.UNKNOWN;

    /**
     * to identify the datasource
     */
    protected String mKey;

	// data
	protected T mData;
	protected File mOptimizedCacheFile;	// optimized cache file
	protected File mF0;
	protected File mF1;
	protected File mCurrDataCacheFile;
	protected File mNewDataCacheFile;
	protected Date mCacheLastModified;
    protected Class mObjectClass;

    protected Date mCurrLastModified;
	protected P4PHttp.RequestBuilder mCurrLoadRequestBuilder;
	protected P4PHttp.Request mCurrLoadRequest;

    // number of load trials
    public int getCacheLoadTrials() {
        return mCacheLoadTrials;
    }

    protected int mCacheLoadTrials = 0;

    public int getServerLoadTrials() {
        return mServerLoadTrials;
    }

    protected int mServerLoadTrials = 0;

	public P4PDataSource(String key, P4PHttp.RequestBuilder reqBuilder, Date currLastModified) {

        mKey = key;

		this.mCurrLoadRequestBuilder = reqBuilder;
		// Keeps whole seconds so it can equal the time stamped on the cache file, e.g.
		// 1500000000750 becomes 1500000000000.
		this.mCurrLastModified = new Date((currLastModified.getTime() / 1000) * 1000); // drop milliseconds
		// create the cache files
		final File baseCacheDir = App.get().getStoragePolicy().getBaseCacheDir();
		// File names come from the key: key "news" gives news-opt-0, news-0 and news-1.
		this.mOptimizedCacheFile = new File(baseCacheDir, key + "-opt-" + 0);
		this.mF0 = new File(baseCacheDir, key + "-" + 0);
		this.mF1 = new File(baseCacheDir, key + "-" + 1);

		setupFilesAndDates();

	}

	public P4PDataSource(String key, String url, Date currentDate) {
		this(key, App.get().p4pHttp().p4pGET(url), currentDate);
	}

	/**
	 * compare two sources based on their object class
	 *
	 * @param sources list of sources
	 * @param objClass the class to look for
	 * @param <C> object class
	 * @return data source matching this class
	 */
	public static <C> P4PDataSource getByClass( List<P4PDataSource> sources, Class<C>  objClass ) {


		for ( int i = 0 ; i < sources.size(); i++ ) {

			P4PDataSource source = sources.get( i );

			// Only an exact class match counts, and the first one wins.
			if (source.mObjectClass != null && source.mObjectClass.equals(objClass)) {
				return source;
			}
		}

		return null;
	}

	// Wenn Fehler, das "lastModified" Datum auf 0 setzen!
	private void newDataLoaded(boolean success) {

		// On success the download gets the server date and setupFilesAndDates makes it current. On
		// failure it is stamped 0 so a partly written file is never chosen.
		if (success) {
			FilesUtil.setLastModified(mNewDataCacheFile, mCurrLastModified.getTime());
			setupFilesAndDates();
			mStatus = STATUS.LOADED_SERVER;
		} else {
			FilesUtil.setLastModified(mNewDataCacheFile, 0);
			mStatus = STATUS.FAILED_SERVER;
		}

	}

	private InputStream openCurrentDataCacheInputStream() throws FileNotFoundException, UnsupportedEncodingException {

		if (mCurrDataCacheFile == null || !mCurrDataCacheFile.exists()) {
			return (null);
		}

		return FilesUtil.openXorFileInputStream(mCurrDataCacheFile, App.get().getAppConsts().CACHE_PASSWORD().getBytes("US-ASCII"));

	}

	private OutputStream openNewDataCacheOutputStream() throws IOException {
		if (mNewDataCacheFile == null) {
			return (null);
		}
		if (!mNewDataCacheFile.exists()) {
			mNewDataCacheFile.createNewFile();
		}
		return FilesUtil.openXorFileOutputStream(mNewDataCacheFile, App.get().getAppConsts().CACHE_PASSWORD().getBytes("US-ASCII"));
	}

	private InputStream openOptimizedCacheInputStream() throws FileNotFoundException, UnsupportedEncodingException {
		if (mOptimizedCacheFile == null || !mOptimizedCacheFile.exists()) {
			return (null);
		}
		return FilesUtil.openXorFileInputStream(mOptimizedCacheFile, App.get().getAppConsts().CACHE_PASSWORD().getBytes("US-ASCII"));
	}

	private OutputStream openOptimizedCacheOutputStream() throws IOException {
		if (mOptimizedCacheFile == null) {
			return (null);
		}
		if (!mOptimizedCacheFile.exists()) {
			mOptimizedCacheFile.createNewFile();
		}
		return FilesUtil.openXorFileOutputStream(mOptimizedCacheFile, App.get().getAppConsts().CACHE_PASSWORD().getBytes("US-ASCII"));
	}

	/**
	 * The two raw files work as a double buffer. The one with the newer last-modified time is
	 * current, and the other receives the next download. A file stamped 0 never wins.
	 */
	private void setupFilesAndDates() {

		long file0LastModifiedTime = 0;
		long file1LastModifiedTime = 0;
		if (mF0.exists()) {
			file0LastModifiedTime = FilesUtil.getLastModified(mF0);
		}
		if (mF1.exists()) {
			file1LastModifiedTime = FilesUtil.getLastModified(mF1);
		}
		// A tie after a download promotes the file just written. The old one is zeroed so the next
		// comparison prefers the fresh file. In the constructor mNewDataCacheFile is null, so a
		// tie such as both files missing makes mF1 current.
		if (file0LastModifiedTime == file1LastModifiedTime && mNewDataCacheFile != null) {
			mCacheLastModified = new Date(file0LastModifiedTime);
			mCurrDataCacheFile = mNewDataCacheFile;
			mNewDataCacheFile = (mCurrDataCacheFile == mF0) ? (mF1) : (mF0);
			FilesUtil.setLastModified(mNewDataCacheFile, 0); // reset the date of the file for new data
		} else if (file0LastModifiedTime > file1LastModifiedTime) {
			mCacheLastModified = new Date(file0LastModifiedTime);
			mCurrDataCacheFile = mF0;
			mNewDataCacheFile = mF1;
		} else {
			mCacheLastModified = new Date(file1LastModifiedTime);
			mCurrDataCacheFile = mF1;
			mNewDataCacheFile = mF0;
		}

	}

	/**
	 * Dump the state of the DataSource to a file so that it can quickly be loaded from Cache.
	 * 
	 * @param boss executor to run on, or null to run synchronously
	 */
	public void dumpOptimizedCache(ScheduledExecutorService boss) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				OutputStream outStream = null;
				try {
					outStream = openOptimizedCacheOutputStream();
					mData.writeStateToCacheStream(outStream);
				} catch (Throwable t) {
					;
				}
				try {
					outStream.flush();
					outStream.close();
				} catch (Throwable t) {
					;
				}
			}
		};
		if (boss == null) {
			r.run();
		} else {
			boss.execute(r);
		}
	}

	public Date getCachedDate() {
		return (mCacheLastModified);
	}

	/**
	 * Returns the data object.
	 */
	public T getData() {
		return (mData);
	}

	public Class getDataObjectClass() {
		return (mObjectClass);
	}

	public String getKey() {
		return (mKey);
	}

	public STATUS getStatus() {
		return (this.mStatus);
	}

	public boolean isCacheAvailable() {

		if (mCacheLastModified == null || mCacheLastModified.getTime() <= 0) {
			return (false);
		}

		return (true);
	}

	/**
	 * Is the cached data at least as new as the current last-modified date.
	 */
	public boolean isUpToDate() {
		// mCacheLastModified is always set in the constructor, so it is non-null here.
		return mCacheLastModified.getTime() >= mCurrLastModified.getTime();
	}

	/**
	 * Load Data from Cache.
	 * 
	 * @param data object to load into
	 * @param boss executor to run on, or null to run synchronously
	 * @return false if already loading or data is null
	 */
	public boolean loadFromCache(final T data, final Executor boss) {

		// Returns true once a load has started, not when it succeeded.
		if (mStatus == STATUS.LOADING || data == null) {
			return (false);
		}
		mStatus = STATUS.LOADING;
		mObjectClass = data.getClass();

		mCacheLoadTrials++;

		try {
			mData = data;
			mData.mIsLoadedFromCache = true;

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// LOADING is kept until this load ends; any status but LOADED_CACHE reaches the raw-file fallback.
					mStatus = STATUS.LOADING;
					InputStream inStream = null;
					try {
						// The optimized state file is tried first. A missing or empty one, or a
						// reader that throws, falls through to parsing the raw current file. The
						// default reader always throws.
						if ((mOptimizedCacheFile != null) && (mOptimizedCacheFile.length() > 0)) {
							inStream = openOptimizedCacheInputStream();
							try {
								mData.readStateFromCacheStream(mOptimizedCacheFile.length(), inStream);
								mStatus = STATUS.LOADED_CACHE;
								mData.mStatus = mStatus;
							} catch (Throwable t) {
								mStatus = STATUS.FAILED_CACHE;
							}
						}
					} catch (Throwable t) {
						mStatus = STATUS.FAILED_CACHE;
					} finally {
						try {
							inStream.close();
						} catch (Throwable t) {
							;
						}
						inStream = null;
					}
					if (mStatus != STATUS.LOADED_CACHE) {
						try {
							inStream = openCurrentDataCacheInputStream();
							mData.loadStateFromOriginalStream(mCurrDataCacheFile.length(), inStream);
							mStatus = STATUS.LOADED_CACHE;
							mData.mStatus = mStatus;
						} catch (Throwable t) {
							mStatus = STATUS.FAILED_CACHE;
							// An unparsable raw file is stamped 0 so later file selection ranks it
							// lowest.
							FilesUtil.setLastModified(mCurrDataCacheFile, 0);
						} finally {
							try {
								inStream.close();
							} catch (Throwable t) {
								;
							}
						}
					}

					// The event is posted only for executor loads. Synchronous callers read
					// getStatus().
					if (boss != null) {
						EV.post("evP4PDataSourceLoaded", P4PDataSource.this);
					}
				}
			};

			if (boss == null) {
				runnable.run();
			} else {
				boss.execute(runnable);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean loadFromCache(Executor boss) {
		DataSourceObject data;
		try {
			// Needs mObjectClass from an earlier load and a no-argument constructor. Otherwise
			// data is null and loading is refused.
			data = (DataSourceObject) mObjectClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			data = null;
		}
		return (loadFromCache((T) data, boss));
	}

	/**
	 * Load Data from Server. if Data is loaded from Server, it will also be cached.
	 * 
	 * @param data object to load into
	 * @param async whether to load asynchronously
	 * @return false if already loading or data is null
	 */
	public boolean loadFromServer(final T data, boolean async) {
		if (mStatus == STATUS.LOADING || data == null) {
			return (false);
		}
		mStatus = STATUS.LOADING;
		mObjectClass = data.getClass();
        mServerLoadTrials++;

		try {
			// set data
			mData = data;

			// set loadStartTime
			mData.mLoadingFromServerStartTime = System.currentTimeMillis();
			mData.mIsLoadedFromCache = false;
			mData.mKey = mKey;

			// set cacheOwner
			mData.mCacheOwner = new CacheOutputOwner(this);

			// The data object processes the response, so parsing and copying into the new cache
			// file happen in one pass.
			mCurrLoadRequest = mCurrLoadRequestBuilder
					.processResponseWith(mData)
					.build();

			if (async) {
				// setup & start loading
				P4PHttp.Request req = mCurrLoadRequest;
				// Completion arrives in uiEvent with this request as userData.
				EV.register("P4PHttp_asyncReqDone", this);
				req.execAsync();
			}
			else
			{
				// load sync
				P4PHttp.Response r = mCurrLoadRequest.execSync();
				// Do the same as in "P4PDataSource.uiEvent(String tag, Object data)"
				boolean success = r.success();
				newDataLoaded(success); // set "mStatus"
				if (success) {
					mData.mStatus = mStatus;
				} else {
					mData = null;
				}
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public boolean loadFromServer(boolean async) {
		DataSourceObject data;
		try {
			data = (DataSourceObject) mObjectClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
			data = null;
		}
		return (loadFromServer((T) data, async));
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("P4PDataSource{");
		sb.append(" key=").append(mKey)
          .append(" class=").append((mObjectClass == null ? "null" : mObjectClass.getSimpleName()) + "-" + getStatus().name())
          .append("-").append((isUpToDate() ? "-UpToDate" : "Old"))
          .append('}');
		return sb.toString();
	}

	@Override
	public boolean uiEvent(final String eventTag, final Object userData) {

        // Completions of other requests are ignored.
        if (userData != null && userData == mCurrLoadRequest  ) {
            // Do the same as in "P4PDataSource.loadFromServer(data, true)"
            boolean success = mCurrLoadRequest.getLastResponse().success();
            newDataLoaded(success); // set "mStatus"
            if (success) {
                mData.mStatus = mStatus;
            } else {
                mData = null;
            }
            // loading of data done
            EV.post("evP4PDataSourceLoaded", P4PDataSource.this);
            return false;
        }
		return true;
	}

	private static final class CacheOutputOwner extends CacheOwner {
		final P4PDataSource dataSource;

		CacheOutputOwner(P4PDataSource ds) {
			dataSource = ds;
		}
	}


	public abstract static class DataSourceObject implements P4PHttp.ResponseProcessor {

		protected STATUS mStatus;
		protected boolean mIsLoadedFromCache = false;
        protected long mLoadingFromServerStartTime = 0;

        protected String mKey;
        public STATUS getStatus() {
            return mStatus;
        }

        public boolean isLoadedFromCache() {
            return mIsLoadedFromCache;
        }

        OutputStream mNewCacheStream;

		CacheOwner mCacheOwner;

		@Override
		public final P4PHttp.Response processResponse(P4PHttp.Response response) {

			// load data from Response
			P4PHttp.Response reponse = response;
			InputStream inpputStream = null;
			try {

				long contentLength = reponse.mOkResponse.body().contentLength();
				inpputStream = reponse.mOkResponse.body().byteStream();

				// Only loadFromServer sets a cache owner. Then every byte parsed is also written
				// to the new cache file.
				if(mCacheOwner!=null){

					CacheOutputOwner out = (CacheOutputOwner) mCacheOwner;
					mNewCacheStream = out.dataSource.openNewDataCacheOutputStream();

				}

				loadStateFromOriginalStream(contentLength, mNewCacheStream != null ? new CopyingInputStream(inpputStream, mNewCacheStream) : inpputStream);

			} catch (Throwable t) {
				reponse.setProcessingError(t);
			} finally {

				// The body and cache stream are closed whatever the parse outcome. Errors are
				// recorded on the response, not thrown.
				reponse.mOkResponse.body().close();

				if (mNewCacheStream != null) {
					try {
						mNewCacheStream.close();
					} catch (Throwable t) {}
				}

			}


			return reponse;
		}



		public void readStateFromCacheStream(final long streamLength, final InputStream cacheInputStream)
                throws Exception {
            throw new Exception();
		}

		/**
		 * Abstract Method to load data from an Server InputStream
		 * 
		 * @param streamLength length of the stream
		 * @param inputStream stream to read from
		 * @throws IOException
		 * @throws ParseException
		 * @throws JSONException 
		 */
        public abstract void loadStateFromOriginalStream(long streamLength, InputStream inputStream)
				throws IOException, ParseException, JSONException;

		public void writeStateToCacheStream(OutputStream cacheOutputStream) throws IOException {

		}

	}

	// Copies everything read from the input into the output stream
	private static final class CopyingInputStream extends BufferedInputStream {

		protected OutputStream mOutput;

		CopyingInputStream(InputStream input, OutputStream output) {
			super(input, 16384);
			mOutput = output;
		}

		@Override
		public final int read() throws IOException {

			final int b = super.read();
			if (mOutput != null) {
				// At end of input the copy is finished, and nulling it keeps close() from closing
				// it again.
				if (b < 0) {
					mOutput.flush();
					mOutput.close();
					mOutput = null;
				} else {
					mOutput.write(b);
				}
			}
			return b;

		}

		@Override
		public final int read(@NonNull byte[] buffer) throws IOException {

			final int count = super.read(buffer, 0, buffer.length);
			if (mOutput != null) {
				if (count < 0) {
					mOutput.flush();
					mOutput.close();
					mOutput = null;
				} else {
					mOutput.write(buffer, 0, count);
				}
			}
			return count;

		}

		@Override
		public final int read(@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException {

			final int count = super.read(buffer, byteOffset, byteCount);
			if (mOutput != null) {
				if (count < 0) {
					mOutput.flush();
					mOutput.close();
					mOutput = null;
				} else {
					mOutput.write(buffer, byteOffset, count);
				}
			}
			return count;

		}

		@Override
		public final boolean markSupported() {
			// Reset would replay bytes and write them to the copy twice.
			return false;
		}

		@Override
		public final void close() throws IOException {
			// If parsing stops before the end, the copy holds only the bytes read so far.
			super.close();
			if (mOutput != null) {
				mOutput.flush();
				mOutput.close();
			}
		}

	}


}
