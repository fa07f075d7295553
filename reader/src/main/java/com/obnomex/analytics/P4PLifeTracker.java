/*
 * Collects analytics events as small JSON objects, queues them and posts them in batches to an
 * endpoint named by a remotely loaded config. trackEvent builds an event with timestamp, category,
 * network type and up to eleven string parameters. sendEvent either forwards it to the main
 * process through MultiProcessComm or, in the main process, submits AddEventTask and
 * ProcessQueueTask to a single-thread executor and calls flushEvents. flushEvents runs or
 * schedules sendEventsImpl so that attempts stay at least minRequestIntervalSeconds apart;
 * sendEventsImpl polls a batch, posts it as a form with device data and reports the outcome to the
 * queue. Initializer.init() must run before get() returns an instance, and TrackingManager's
 * switch gates tracking, flushing and sending.
 */
package com.obnomex.analytics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.obnomex.BuildTypeSettings;
import com.obnomex.p4p.core.P4PConsts;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * This class sends raw events to p4plife.
 * 
 */
public class P4PLifeTracker implements TrackingManager.TrackingEntity, MultiProcessComm.Callback{
	public static final String DBG_TAG = P4PLifeTracker.class.getSimpleName();
	
	public static final String LIB_VERSION = "android-1";
	public static final String SYS_CONSTANT = "Android";
	
	/**
	 * Codes written into the n field of each event by getNetworkType; OTHER covers connected
	 * networks that are neither mobile nor Wi-Fi.
	 */
	public static final int TRACKED_NETWORK_TYPE_NONE = 0;
	public static final int TRACKED_NETWORK_TYPE_OTHER = 1;
	public static final int TRACKED_NETWORK_TYPE_MOBILE = 2;
	public static final int TRACKED_NETWORK_TYPE_WIFI = 3;
	
	/**
	 * Action used by sendEvent in secondary processes and matched by processAction in the main
	 * process; the message is the event's JSON text.
	 */
	public static final String ACTION_SEND_EVENT_MULTI_PROCESS = "sendEventMultiprocess";
	
	/**
	 * core events
	 */
	public static final String TRACKED_SESSION_START_EVENT = "session_start";
	public static final String TRACKED_SESSION_END_EVENT = "session_end";
	
	/**
	 * Short JSON keys of each event; the i-th trackEvent parameter goes under
	 * EVENT_FIELDS_PARAMS[i], so a null parameter leaves its slot out rather than shifting later
	 * ones.
	 */
	private static final String EVENT_FIELD_TIMESTAMP = "t";
	private static final String EVENT_FIELD_CATEGORY = "c";
	private static final String EVENT_FIELD_NETWORK = "n";
	private static final String[] EVENT_FIELDS_PARAMS = 
	{
		"p1",
		"p2",
		"p3",
		"p4",
		"p5",
		"p6",
		"p7",
		"p8",
		"p9",
		"p10",
		"p11",
	};
	/**
	 * Eleven, the number of parameter keys; trackEvent throws IllegalArgumentException when given
	 * more.
	 */
	public static final int MAX_PARAM_NUMBER = EVENT_FIELDS_PARAMS.length;
	
	/**
	 * send the min interval in seconds for which we consider the session ended
	 */
	public static final int MIN_INACTIVE_TIME_FOR_SESSION_END = 10;
	
	public static final String HTTP_UA_HEADER = "User-Agent";
	public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";
	/**
	 * Read only when getHttpClient first builds the client, so changing them afterwards has no
	 * effect on the cached client.
	 */
	public static int HTTP_CONNECTION_TIMEOUT_MILLIS = 60 * 1000;
	public static int HTTP_READ_CONNECTION_TIMEOUT_MILLIS = 60 * 1000;
	public static int HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS = 60 * 1000;
	public static final String HTTP_LAST_MODIFIED = "Last-Modified";
	
	public static int MAX_EVENT_QUEUE_SIZE = 1000;
	public static int UP_TO_DATE_MAX_CONFIG_AGE_SECONDS = 60 * 60 * 4;
	public static int VALID_MAX_CONFIG_AGE_SECONDS = 24 * 60 * 60;
	
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	
	/**
	 * Collects settings before init() creates the singleton tracker; every setter returns this and
	 * does nothing once init() has set mDone.
	 */
	public static class Initializer
	{
		protected Application mApp;
		protected File mQueueFile;
		protected File mCfgFile;
		protected boolean mDbgEnabled = false;
		protected boolean mDone = false;
		
		protected String mApplicationId = null;
		protected String mApplicationBundle = null;
		protected String mApplicationVersion = null;
		protected String mConfigUrl;
		protected String mDevice = null;
		protected String mCustomUserAgent;
		protected AppInstanceDataProvider mDataProvider;
		protected String mHardwareStr = null;
		protected boolean mProductionMode;
		
		protected boolean mIsMainProcess = true;

		/**
		 * Initializes TrackingManager if that has not happened yet, because the tracker
		 * constructor registers with it; production and staging use different queue and config
		 * file names in the app's files directory, so the two modes keep separate files.
		 */
		protected Initializer(Application app, AppInstanceDataProvider dataProvider, boolean productionMode)
		{
			mApp = app;
			
			if (TrackingManager.get() == null)
				TrackingManager.init(mApp);
			
			mDataProvider = dataProvider;
			
			mQueueFile = new File(mApp.getFilesDir(), productionMode ? "p4plife.anq" : "p4plife-sta.anq");
			mCfgFile = new File(mApp.getFilesDir(), productionMode ? "p4plife.anc" : "p4plife-sta.anc");

			mCustomUserAgent = null;
			mProductionMode = productionMode;
		}
		
		public Initializer setDbgEnabled(boolean enabled)
		{
			if (mDone)
				return this;
			
			mDbgEnabled = enabled;
			
			return this;
		}
		
		/**
		 * Change the application id used to initialize config url.
		 * It is extracted from context, and should be default behaviour... but the extra flexibility can help for fixing errors...
		 */
		public Initializer setApplicationId(String applicationId)
		{
			if (mDone)
				return this;
			
			// Setting null restores the default, because init() substitutes the package name for a
			// null id.
			mApplicationId = applicationId;
			
			return this;
		}
		
		/**
		 * Change the application id used in sending data.
		 * It is extracted from context, and should be default behaviour... but the extra flexibility can help for fixing errors...
		 */
		public Initializer setApplicationBundle(String applicationBundle)
		{
			if (mDone)
				return this;
			
			mApplicationBundle = applicationBundle;
			
			return this;
		}
		
		public Initializer setCustomUserAgent(String value)
		{
			if (mDone)
				return this;
			
			mCustomUserAgent = value;
			
			return this;
		}
		
		/**
		 * Marks this process as secondary: sendEvent then forwards events to the main process, and
		 * processAction drops forwarded events here.
		 */
		public Initializer setNotInMainProcess()
		{
			if (mDone)
				return this;
			
			mIsMainProcess = false;
			
			return this;
		}
		
		public String getDeviceType()
		{
			// Computed on the first call and cached in mHardwareStr for later calls.
			if (mHardwareStr == null)
			{
				String device_man = android.os.Build.MANUFACTURER;
				String device_name = android.os.Build.MODEL;
				int[] size = getDisplaySizeDp();
				String dev_size = "" + size[0] + "x" + size[1];
				String dev_dpdi = Integer.toString(size[2]);
				// Format is manufacturer;model;WxH;dpi, e.g. a 1080x2340 pixel screen at density
				// 2.75 and 440 dpi gives ...;393x851;440.
				mHardwareStr = device_man + ";" + device_name + ";" + dev_size + ";" + dev_dpdi;
			}
			
			return mHardwareStr;
		}		
		
		/**
		 * Returns {short side in dp, long side in dp, densityDpi}; if the lookup throws, entries
		 * not yet set stay 0.
		 */
		public int[] getDisplaySizeDp()
		{
			int[] ret = new int[3];
			
			try {
				WindowManager wm = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				// getRealMetrics overwrites the values from getMetrics with the full display size,
				// including areas taken by system bars.
				display.getRealMetrics(metrics);

				// Pixels are divided by the app resources' density to convert them to dp.
				float logicalDensity = mApp.getResources()
						.getDisplayMetrics().density;

				int height = Math.round(metrics.heightPixels / logicalDensity);
				int width = Math.round(metrics.widthPixels / logicalDensity);

				// Ordering the two sides makes the result independent of the current orientation.
				if (width > height)
				{

					ret[0] = height;
					ret[1] = width;
				}
				else
				{
					ret[0] = width;
					ret[1] = height;
				}
				
			
				ret[2] = metrics.densityDpi;
			}
			catch (Throwable ignored){
			}
			
			return ret;
		}
		
		/**
		 * Runs once: fills each unset value with a default, builds the config URL, then creates
		 * the singleton; later calls return at once.
		 */
		public void init()
		{
			if (mDone)
				return;
			
			mDone = true;
			
			if (P4PConsts.get == null)
				P4PConsts.create();
			
			if (mProductionMode)
				mConfigUrl = P4PConsts.get.PROD_P4PLIFE_TRACKING_MAIN_URL;
			else
				mConfigUrl = P4PConsts.get.STA_P4PLIFE_TRACKING_MAIN_URL;
			
			if (mApplicationBundle == null)
				mApplicationBundle = mApp.getPackageName();
			
			if (mApplicationId == null)
				mApplicationId = mApp.getPackageName();		
			
			// The config URL is the mode's base URL followed by the application id and
			// ".config.json", e.g. id a.b gives base + "a.b.config.json".
			mConfigUrl += mApplicationId + ".config.json";

			if (mApplicationVersion == null)
			{
				// Kept if the package lookup throws; otherwise the value reads
				// versionName(versionCode), e.g. 2.1(45).
				mApplicationVersion = "0.0.0(0)";
				
				try
				{
					PackageInfo info = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
					mApplicationVersion = info.versionName + "(" + info.versionCode + ")";
				}
				catch (Throwable ex) { }
			}
			
			if (mDevice == null)
				mDevice = getDeviceType();
			
			// mDone is already true here, so setters called from now on no longer change the
			// parameters.
			P4PLifeTracker.initWithInitializer(this);
		}
	}
	
	/**
	 * Set by initWithInitializer; get() returns null until Initializer.init() has run.
	 */
	protected static P4PLifeTracker mInstance = null;
	
	/**
	 * One worker thread, so queue tasks and sends run one at a time in submission order.
	 */
	protected ScheduledExecutorService mExecutor;
	
	protected SessionTracker mSessionTracker;
	protected EventQueue mEventQueue;
	protected OkHttpClient mHttpClient;
	/**
	 * Seconds since epoch of the last send attempt, accessed through synchronized getter and
	 * setter; it starts at 0, so the first flush does not wait.
	 */
	protected long mLastSendAttemptTimestamptSeconds;
	protected TrackingConfig mConfig;

	protected Initializer mInitParams = null;	
	protected MultiProcessComm mMultiProcessComm;

	/**
	 * Filled by the data provider before each send attempt and serialized into the cp form field;
	 * getCustomParams returns this same map.
	 */
	protected Map<String, Object> mCustomParams = new HashMap<>();
	
	protected P4PLifeTracker()
	{	
	}
	
	/**
	 * Opens a buffered stream to the file that XORs every byte with a rolling 8-byte key;
	 * after each full pass over the key, the key is mixed with the last written byte.
	 */
	static OutputStream openObfuscatedOutputStream(File file) throws IOException
	{
		byte[] keySeed = { 0, 0, 0, 0, 0, 0, 0, 0 };
		
		if (!file.exists())
			file.createNewFile();
		
		file.canWrite();
		
		// FileOutputStream without append mode truncates the file, so each stream rewrites it from
		// the start.
		final FileOutputStream fileOut = new FileOutputStream(file);
		final BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut);
		final byte[] key = new byte[8];
		System.arraycopy(keySeed, 0, key, 0, 8);
		
		return new OutputStream() {
			
			int keyIndex = 0;
			
			@Override
			public final void write(int value) throws IOException
			{
				// The output byte, not the input byte, feeds the key update below, so a reader has
				// to follow the encoded bytes to track the key.
				int encoded = (value ^ key[keyIndex]) & 0xff;
				bufferedOut.write(encoded);
				
				if (++keyIndex >= key.length)
				{
					keyIndex = 0;
					
					for (int i = 0; i < key.length; i++)
						key[i] = (byte) ((key[i] ^ encoded) & 0xff);
				}
			}
			
			@Override
			public final void close() throws IOException
			{
				bufferedOut.flush();
				bufferedOut.close();
				fileOut.close();
			}
			
			@Override
			public final void flush() throws IOException
			{
				bufferedOut.flush();
			}
		};
	}
	
	public static P4PLifeTracker get()
	{
		return mInstance;
	}
	
	protected static void initWithInitializer(Initializer init)
	{
		mInstance = new P4PLifeTracker(init);
	}
	
	public static Initializer initializer(Application app, AppInstanceDataProvider dataProvider, boolean productionMode)
	{
		return new Initializer(app, dataProvider, productionMode);
	}
	
	/**
	 * Sets up the executor and the helper objects, each given this tracker, then registers with
	 * TrackingManager for switch changes.
	 */
	protected P4PLifeTracker(Initializer init)
	{
		mInitParams = init;
		
		mExecutor = Executors.newSingleThreadScheduledExecutor();
		
		mMultiProcessComm = new MultiProcessComm(this);
		// Adding itself as a callback is what lets processAction receive events forwarded from
		// other processes.
		mMultiProcessComm.mCallbacks.add(this);
		
		mSessionTracker = new SessionTracker(this);
		mEventQueue = new EventQueue(this);
		mConfig = new TrackingConfig(this);
		
		TrackingManager.get().registerTrackingEntity(this);
	}
	
	/**
	 * True only when a marker file named is_p4plife_tester_ plus the package name exists in the
	 * app's external files directory; with no instance yet the lookup throws and false is
	 * returned.
	 */
	public static boolean isOnTesterDevice()
	{
		try
		{
			final File dir = mInstance.mInitParams.mApp.getExternalFilesDir(null);
			final File f = new File(dir, "is_p4plife_tester_" + mInstance.mInitParams.mApp.getPackageName());
			return f.exists();
		}
		catch (Throwable ignored) {}
		return false;
	}
	
	/**
	 * Built on first use and reused for later sends; the timeouts come from the static fields at
	 * that moment.
	 */
	final OkHttpClient getHttpClient()
	{
		if (mHttpClient != null)
			return mHttpClient;

		OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

		builder.connectTimeout(HTTP_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		builder.readTimeout(HTTP_READ_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
		builder.writeTimeout(HTTP_WRITE_CONNECTION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

		BuildTypeSettings.addNetworkInterceptor(builder);

		mHttpClient = builder.build();

		return mHttpClient;
	}
	
	/**
	 * Decides when sendEventsImpl runs: at once on the executor when immediatly is set or the
	 * interval has passed, otherwise after the remaining wait. Example: an interval of 10 s and a
	 * last attempt 4 s ago schedule the send 6 s from now.
	 */
	public void flushEvents(final boolean immediatly)
	{		
		if (TrackingManager.get().trackingIsOFF())
			return;
		
		if (mConfig == null || !mConfig.isValid())
			return;

		boolean canSendData = false;

		if (mConfig.isValid())
		{
			// A missing url key yields no usable endpoint, so nothing is sent.
			String endpoint = mConfig.mData.optString("url");
			canSendData = endpoint != null && endpoint.length() > 0;
		}

	    if (!canSendData)
	    	return;
	    
	    final long secondsSinceLastAttempt = getTimestamp() - getLastSendAttemptTime();
	    // Defaults to 10 seconds when the config lacks the key.
	    final long minRequestIntervalSeconds = mConfig.mData.optLong("minRequestIntervalSeconds", 10);
	    final long waitTimeSecs = minRequestIntervalSeconds - secondsSinceLastAttempt;

	    if (immediatly || waitTimeSecs <= 0)
	    {
	    	mExecutor.execute(new Runnable() {
				
				@Override
				public void run() 
				{
					sendEventsImpl(immediatly);
				}
			});
	    }
	    else
	    {
	    	// Several calls inside one wait window each schedule a run; the first to execute
	    	// records a new attempt time, so sendEventsImpl's own interval check makes the later
	    	// ones return early.
	    	mExecutor.schedule(new Runnable() {
				
				@Override
				public void run() 
				{
					sendEventsImpl(immediatly);
				}
			}, waitTimeSecs, TimeUnit.SECONDS);
	    }
	}
	
	public final Map<String, Object> getCustomParams()
	{
		return mCustomParams;
	}
	
	/**
	 * MCC and MNC are joined without padding, e.g. mcc 310 and mnc 4 give "3104"; an undefined
	 * value is 0.
	 */
	public String getDeviceCarrierInfo()
	{
		Configuration conf = mInitParams.mApp.getResources().getConfiguration();
		return Integer.toString(conf.mcc) + Integer.toString(conf.mnc);
	}
	
	public String getDeviceLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	public String getDeviceLvlNotificationsEnabled()
	{
		NotificationManagerCompat man = NotificationManagerCompat.from(mInitParams.mApp);
		
		/**
		 * Checks if the user has enabled show notifications for the app; this is done in the device's Settings.
		 */
		if (man.areNotificationsEnabled())
				return "1";
		
		return "0";
	}
	
	/**
	 * return in seconds
	 */
	public long getInstallDate()
	{
		try
		{
			PackageInfo info = mInitParams.mApp.getPackageManager().getPackageInfo(mInitParams.mApp.getPackageName(), 0);
			return info.firstInstallTime / 1000;
		}
		catch (Throwable ex)		
		{
			return -1;
		}
	}
	
	protected synchronized long getLastSendAttemptTime()
	{
		return mLastSendAttemptTimestamptSeconds;
	}
	
	/**
	 * Not connected or a failed lookup gives NONE; connected types other than mobile and Wi-Fi,
	 * such as ethernet, give OTHER.
	 */
	public int getNetworkType()
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) mInitParams.mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected())
				return TRACKED_NETWORK_TYPE_NONE;			

			if (info.getType() == ConnectivityManager.TYPE_MOBILE)
				return TRACKED_NETWORK_TYPE_MOBILE;
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
				return TRACKED_NETWORK_TYPE_WIFI;
		}
		catch (Throwable ex)
		{
			log("getNetworkType", ex);
			return TRACKED_NETWORK_TYPE_NONE;
		}
		
		return TRACKED_NETWORK_TYPE_OTHER;
	}
	
	public long getTimestamp()
	{
		return System.currentTimeMillis() / 1000;
	}
	
	/**
	 * Writes only when debugging was enabled on the Initializer, so it stays silent before
	 * initialization.
	 */
	public void log(String msg)
	{
		if (mInitParams == null || !mInitParams.mDbgEnabled)
			return;
		
		Log.i(DBG_TAG, msg);
	}
	
	/**
	 * Tracking Entity interface begin
	 */	
	
	@Override
	public void onTrackingSwitchOFF() 
	{		
		// Clearing runs on the executor, after tasks already queued; errors are swallowed.
		try
		{
			mEventQueue.mTracker.mExecutor.execute(new ClearQueueTask(mEventQueue));
		}
		catch (Throwable ignored) {}
	}

	@Override
	public void onTrackingSwitchON() 
	{
		// Starts a new session under the session tracker's lock: marks it started, records
		// session_start and refreshes the config. TrackingManager sets its flag before notifying,
		// so this event passes trackEvent's off check.
		try
		{
			synchronized (mSessionTracker) 
			{
				mSessionTracker.mSessionStarted = true;
				mSessionTracker.mTracker.trackEvent(TRACKED_SESSION_START_EVENT);
				
				mSessionTracker.mTracker.mConfig.refresh();
			}			
		}
		catch (Throwable ignored) {}	
	}	
	
	
	
	/**
	 * MultiprocessCallback interface Begin
	 */

	@Override
	public boolean processAction(String action, String message) 
	{
		// Returns true for this action whether or not the event was handled here, and false for
		// any other action; only the main process queues and flushes forwarded events.
		if (action.equals(ACTION_SEND_EVENT_MULTI_PROCESS))
		{
			if (mInitParams.mIsMainProcess)
			{
				try
				{
					// Malformed JSON throws here, and the event is dropped silently.
					JSONObject obj = new JSONObject(message);

					mEventQueue.mTracker.mExecutor.execute(new AddEventTask(mEventQueue, obj));
					mEventQueue.mTracker.mExecutor.execute(new ProcessQueueTask(mEventQueue));
					
				    flushEvents(false);
				}
				catch (Throwable ignored) {}
			}
			
			return true;
		}
		
		return false;
	}

	protected void sendEvent(JSONObject obj)
	{
		/**
		 * if main process > add event to queue
		 */
		if (mInitParams.mIsMainProcess)
		{
			if (TrackingManager.get().trackingIsOFF())
				return;
			
			// AddEventTask must be submitted before ProcessQueueTask; the single-thread executor
			// keeps that order.
			mEventQueue.mTracker.mExecutor.execute(new AddEventTask(mEventQueue, obj));
			mEventQueue.mTracker.mExecutor.execute(new ProcessQueueTask(mEventQueue));
			
		    flushEvents(false);
		}
		else
		{
			/**
			 * not main process, send through multiprocess
			 */
			mMultiProcessComm.sendAction(ACTION_SEND_EVENT_MULTI_PROCESS, obj.toString());
		}
	}

	/**
	 * MultiprocessCallback interface End
	 */
	
	
	protected void sendEventsImpl(final boolean immediatly)
	{
		if (TrackingManager.get().trackingIsOFF())
			return;
		
		if (mConfig == null || !mConfig.isValid())
			return;
		
		/*
		 * re-check can send data again..
		 */
		boolean canSendData = false;

		if (mConfig.isValid())
		{
			String endpoint = mConfig.mData.optString("url");
			canSendData = endpoint != null && endpoint.length() > 0;
		}

	    if (!canSendData)
	    	return;
	    
		try
		{
			/**
			 * check minRequestIntervalSecs again
			 */
			final long secondsSinceLastAttempt = getTimestamp() - getLastSendAttemptTime();
		    final long minRequestIntervalSeconds = mConfig.mData.optLong("minRequestIntervalSeconds", 10);
		    final long waitTimeSecs = minRequestIntervalSeconds - secondsSinceLastAttempt;

		    if (!immediatly && waitTimeSecs > 0)
		    {
		    	log("sendEventsImpl needs to wait " + waitTimeSecs + " seconds..");
		    	return;
		    }
		    
		    
			String udid = mInitParams.mDataProvider.getUDID();
			
			// The provider fills mCustomParams on every attempt; entries it added earlier stay in
			// the map unless it removes them.
			mInitParams.mDataProvider.setupP4PLifeTrackingCustomParams(mCustomParams);
			
			log("sendEventsImpl( force=" + immediatly + " ) attempt to send..");
			
			setSendAttemptTime();
			
			// Defaults to 10 events per request.
			int receivedMaxCount = mConfig.mData.optInt("maxEventsPerRequest", 10);
			
			JSONArray eventsToSend = mEventQueue.pollEvents(receivedMaxCount);
			
			if (eventsToSend.length() == 0)
			{
				log(" -> nothing to send..");
				
				mEventQueue.onSendResult(false);
				return;
			}
			
		    OkHttpClient client = getHttpClient();
			Request.Builder builder = new Request.Builder();
			builder.url(mConfig.mData.optString("url"));
			
			if (mInitParams.mCustomUserAgent != null)
			{
				builder.header(HTTP_UA_HEADER, mInitParams.mCustomUserAgent);
			}
			
			FormBody.Builder requestBuilder = new FormBody.Builder();

			requestBuilder.add("udid", udid);
			requestBuilder.add("application_id", mInitParams.mApplicationId);
			requestBuilder.add("pkg", mInitParams.mApplicationBundle);
			requestBuilder.add("libv", LIB_VERSION);
			requestBuilder.add("os", android.os.Build.VERSION.RELEASE);
			requestBuilder.add("sys", SYS_CONSTANT);
			requestBuilder.add("app", mInitParams.mApplicationVersion);
			requestBuilder.add("dev", mInitParams.mDevice);
			requestBuilder.add("lang", getDeviceLanguage());
			requestBuilder.add("car", getDeviceCarrierInfo());
			requestBuilder.add("time", Long.toString(getTimestamp()));
			requestBuilder.add("push", getDeviceLvlNotificationsEnabled());
			
			long installDateSecs = getInstallDate();
			// getInstallDate returns -1 when the package lookup fails, and install_date is then
			// left out.
			if (installDateSecs > -1)
				requestBuilder.add("install_date", Long.toString(installDateSecs));
			
			JSONObject customParams = new JSONObject();
			// Null values are skipped; all others are sent as their toString text.
			for (String key : mCustomParams.keySet())
			{
				Object ob = mCustomParams.get(key);
				if (ob != null)
					customParams.put(key, ob.toString());
			}
			
			// The marker file decides the tester entry and overrides any tester value from the
			// provider: it is set to "1" or removed.
			if (isOnTesterDevice())
				customParams.put("tester", "1");
			else customParams.remove("tester");
			
			// The form carries fixed device fields plus cp, the custom params as JSON, and ev, the
			// polled events as a JSON array.
			requestBuilder.add("cp", customParams.toString());
			requestBuilder.add("ev", eventsToSend.toString());


			RequestBody body = requestBuilder.build();
			
			builder.post(body);
				
			okhttp3.Request request = builder.build();
      		
			// Synchronous call on the executor thread; a network error, a missing body or a reply
			// that is not JSON throws and reaches the catch below, which reports the batch as
			// unsent.
			okhttp3.Response response = client.newCall(request).execute();
			
			response.code();
			
			response.headers().getDate(HTTP_LAST_MODIFIED);
			
			String jsonBody = response.body().string();
			
			JSONObject json = new JSONObject(jsonBody);	

			// A missing status counts as error; only "ok", in any letter case, means success.
			String status = json.optString("status", "error");
			boolean isOk = status.equalsIgnoreCase("ok");
			
			mEventQueue.onSendResult(isOk);
			
			/**
			 * if ok > maybe send more if we have events
			 */
			if (isOk)
			{
			    flushEvents(false);
			}
		}
		catch (Throwable ignored) 
		{
			log("sendEventsImpl", ignored);
			
			/*
			 * mark message as not sent
			 */
			mEventQueue.onSendResult(false);
		}	
	}
	
	protected synchronized void setSendAttemptTime()
	{
		mLastSendAttemptTimestamptSeconds = getTimestamp();
	}
	
	/**
	 * Passes a null array, so the event carries no parameter fields.
	 */
	public final void trackEvent(String event)
	{
		trackEvent(event, (Object[])null);
	}
	
	public void log(String msg, Throwable ex)
	{
		if (mInitParams == null || !mInitParams.mDbgEnabled)
			return;
		
		Log.w(DBG_TAG, msg, ex);
	}
	
	/**
	 * Parameters are stored as strings by position, e.g. trackEvent("open", "home", null, 3) gives
	 * c=open, p1=home, p3=3 and no p2.
	 */
	public void trackEvent(String event, Object... params)
	{
		// TrackingManager exists once an Initializer has been created.
		if (TrackingManager.get().trackingIsOFF())
			return;
		
		if (mInitParams == null)
		{
			log("NOT INITIALIZED -> dropping event: " + event);
			return;
		}
		
		// Thrown before the try block, so the caller sees this error, while later failures are
		// only logged.
		if (params != null &&
			params.length > MAX_PARAM_NUMBER)
		{
			throw new IllegalArgumentException("MAX_PARAM_NUMBER exceeded ( " + params.length + " )"); 
		}
		
		try
		{	
			JSONObject obj = new JSONObject();
			
			obj.put(EVENT_FIELD_TIMESTAMP, Long.toString(getTimestamp()));
			obj.put(EVENT_FIELD_CATEGORY, event);
			obj.put(EVENT_FIELD_NETWORK, Integer.toString(getNetworkType()));
			
			if (params != null)
			{
				for (int i = 0; i < params.length; ++i)
				{
					Object objParam = params[i];
					if (objParam == null)
						continue;
					
					obj.put(EVENT_FIELDS_PARAMS[i], objParam.toString());
				}
			}			
			
			log("trackEvent: " + obj.toString());
			
			sendEvent(obj);
		}
		catch (Throwable ignored)
		{
			log("trackEvent", ignored);
		}	    
	}

}
