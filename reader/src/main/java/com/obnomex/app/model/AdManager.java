/*
 * Builds, targets and sizes Google Ad Manager banner requests for issues, and offers a debug
 * dialog for its own settings. A lazily created shared AdManager reads debug flags and a custom
 * keyword from private preferences, keeps global targeting lists and starts MobileAds. Callers get
 * a GAdvert from createAdvert, may add per-advert targeting, then call load with a container and a
 * callback. load merges per-advert, issue-derived and global targeting into one request, attaches
 * the view and starts a five-second timeout. AdListener callbacks report through a weakly held
 * callback, and AppEventHandler lets the creative resize, log or hide itself.
 */
package com.obnomex.app.model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.admanager.AppEventListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.ConsentManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@SuppressWarnings("all")
public class AdManager {

	/** Debugging log key */
	public static final String DBG_LOG = "AdManager";

	/** Longest time to wait for an Ad before showing error */
	public static final long        MAX_LOADING_TIME_IN_MS = 5000;

	/**
	 * Preference file holding the debug flags and keyword read in the constructor and written by
	 * the debug dialog.
	 */
	private static final String   SHARED_PREFERENCES_NAME = "AdPrefs";

	private static final String   SHARED_PREFERENCES_DEBUG_MODE_KEY = "debugMode";

	private static final String   SHARED_PREFERENCES_JS_DEBUG_MODE_KEY = "JSdebugMode";

	private static final String   SHARED_PREFERENCES_KEYWORD_KEY = "adKeyword";

	private static final String   SHARED_PREFERENCES_ENABLE_FILE_LOG_KEY = "fileLog";

	/**
	 * Sizes are in dp, width by height; getBestFitAdSize uses index 0 for phones and index 1 for
	 * tablets.
	 */
	public static AdSize[] PREDEF_AD_SIZES_PORT = new AdSize[] {
			new AdSize(310,480),
			new AdSize(750,1024)
	};

	/**
	 * Landscape counterparts, chosen the same way when the screen is at least as wide as it is
	 * tall.
	 */
	public static AdSize[] PREDEF_AD_SIZES_LAND = new AdSize[] {
			new AdSize(480,310),
			new AdSize(1024,750)
	};
	
	private boolean webViewDebugEnabled() {
		return true;
	}

	/**
	 * If v is itself a WebView it is returned alone without looking inside it; otherwise direct
	 * WebView children are added first, then every child ViewGroup is searched recursively.
	 */
	public static List<WebView> findWebViews(View v) {
		ArrayList<WebView> result = new ArrayList<WebView>();
		if ( v instanceof WebView)
			result.add((WebView)v);
		else if ( v instanceof ViewGroup ) {
			ViewGroup p = (ViewGroup)v;
			for (int i=0; i<p.getChildCount(); i++)
				if ((v = p.getChildAt(i)) instanceof WebView)
					result.add((WebView)v);

			for (int i=0; i<p.getChildCount(); i++)
				if ((v = p.getChildAt(i)) instanceof ViewGroup)
					result.addAll(findWebViews(v));
		}
		return result;
	}


	private static void logAdapterStatus(String owner, AdapterStatus adapterStatus) {
		logAdEvent(DBG_LOG, "init | "+owner+": "+adapterStatus.getInitializationState());
	}

	/**
	 * GAdvert holds this only through a weak reference, so the caller must keep its own strong
	 * reference or no notification arrives.
	 */
	public interface GAdvertCallback{
		public void onAdvertLoaded(GAdvert advert);
		public void onAdvertNotAvailable(GAdvert advert);
	}

	/** Single GAdvert instance which is loaded by itself. Use createAdvert()! */
	public class GAdvert extends AdListener {
		protected String 				mAdUnitId=null;

		/**
		 * "FAS" or "FAZ" by the issue's group; stays null without an issue, which suppresses the
		 * issue keyword.
		 */
		protected String                mIssueName;

		/**
		 * Only "html" and "pdf", in any case, yield an issue keyword.
		 */
		protected String 				mIssueType;

		/**
		 * Per-advert values; repeats are kept as added, unlike the global lists.
		 */
		protected Map<String, List<String>>    mTargetingLists = new HashMap<>();

		protected AdSize                       mRequestedAdSize;

		/**
		 * Weak so the advert does not keep a container alive; replaced on every load.
		 */
		protected WeakReference<ViewGroup>     mTargetView;

		protected WeakReference<GAdvertCallback> mGAdvertCallback;

		protected AdManagerAdView 	    mAdView;

		protected boolean				mIsAttached = false;

        /**
         * Above zero, load sends no request and reports not available after this many ms.
         */
        protected int mTestNotAvailTimeoutMillis = 0;

        /**
         * Kept so a later onAdLoaded can remove the previous listener before adding a new one.
         */
        protected ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

        protected GAdvert(String adUnitID, Issue issue) {
            this.mAdUnitId = adUnitID;
                if(issue!=null){
                    if (FAZUserIssuesPolicy.isFAS(issue.getGroup())) {
                        mIssueName = "FAS";
                    } else {
                        mIssueName = "FAZ";
                    }
                    mIssueType = issue.getFiletype();
                }
        }

        public void setTestModeNotAvail(int timeoutMillis) {
	        mTestNotAvailTimeoutMillis = timeoutMillis;
        }

        /**
         * Builds the extra "kw" value joined with underscores; a PDF issue outside the FAS group
         * on a phone gives FAZ_epaper_app_android_phone. Returns null when name or type is missing
         * or the type is neither html nor pdf, and load then adds nothing.
         */
        private String createLevel1Placeholder(){
            ArrayList<String> placeholderList = new ArrayList<String>();
            //Zeitung
            if(mIssueName==null){
                return null;
            }
            //Ausgabe
            if(mIssueType==null){
                return null;
            }
            placeholderList.add(mIssueName);

            if(mIssueType.equalsIgnoreCase("html")){
                placeholderList.add("multimedia");
            } else if(mIssueType.equalsIgnoreCase("pdf")){
                placeholderList.add("epaper");
            } else {
                return null;
            }

            //Plattform
            placeholderList.add("app");
            placeholderList.add("android");

            //Screen size
            if(App.get().isTabletUi()){
                placeholderList.add("tablet");
            } else {
                placeholderList.add("phone");
            }

            return TextUtils.join("_", placeholderList);
        }

        protected final AdManager getAdManager() {
			return AdManager.this;
		}

		/**
		 * Creates the list on first use; repeats are not filtered here.
		 */
		public void addCustomTargeting(String key, String ...values) {
			List<String> valueList = mTargetingLists.get(key);
			if ( valueList==null){
				valueList = new ArrayList<String>();
				mTargetingLists.put(key, valueList);
			}
			for ( int i=0; i<values.length; i++) {
				valueList.add(values[i]);
			}
		}

		/**
		 * Removes the view without destroying it, so a later load can reattach the same view.
		 */
		public void detach(ViewGroup root) {
			root.removeView(mAdView);
			mIsAttached = false;
		}

		public String getAdUnitId() { return mAdUnitId; }

		/** Returns the AdView as a view for attaching to a parent ViewGroup or null if none was loaded */
		public View getAdView() { return mAdView; };

		/**
		 * With a view left from an earlier load, only reattaches it to the new root and sends no
		 * new request. Otherwise builds the view, targeting and request, adds the view to the
		 * root, then either loads or runs the test-mode path.
		 */
		public void load(ViewGroup targetViewRoot, GAdvertCallback callback) {
			logAdEvent(DBG_LOG, "load() "+mAdUnitId);
			mTargetView = new WeakReference<ViewGroup>(targetViewRoot);
			mGAdvertCallback = new WeakReference<GAdvertCallback>(callback);
			mIsAttached = true;
			if ( mAdView != null) {
				logAdEvent(DBG_LOG, "load() already have adview "+mAdView.getAdUnitId());
				targetViewRoot.addView(mAdView);
			}
			else {

				Context ctx= targetViewRoot.getContext();

				mAdView = new AdManagerAdView(ctx);
				mAdView.setBackgroundColor(Color.BLACK);
				mAdView.setTag(this);
				mAdView.setAdListener(this);
				mAdView.setVisibility(View.VISIBLE);
				// Impressions count only when recordAdImpression is called.
				mAdView.setManualImpressionsEnabled(true);
				mAdView.setAdUnitId(mAdUnitId);

				// Here the screen size, not the container, picks a predefined phone or tablet
				// size; onAdLoaded later replaces it with the container's exact size.
				mRequestedAdSize = getBestFitAdSize(targetViewRoot, false);
				mAdView.setAdSizes(mRequestedAdSize);
				mAdView.setManualImpressionsEnabled(true);

				AdManagerAdRequest.Builder adRequestBuilder = new AdManagerAdRequest.Builder();

				// Without consent for targeted ads, asks for non-personalized ads through the
				// AdMob extras and also signals it through custom targeting.
				if(isTrackingDisabled()) {
					Bundle bundle = new Bundle();
					bundle.putString("npa", "1");
					adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);

					adRequestBuilder.addCustomTargeting("gdpr", "dnt");
					adRequestBuilder.addCustomTargeting("npa", "1");
				}

				// Union of per-advert and global keys; "kw" is among them whenever the required
				// params are present, since they add it.
				HashSet<String> requiredKeys = new HashSet<String>();
				requiredKeys.addAll(mTargetingLists.keySet());
				requiredKeys.addAll(mGlobalTargetingLists.keySet());

				// Per key, values are gathered in order: per-advert values, the issue keyword for
				// "kw", then global values not yet present. Per-advert kw [x] with global kw
				// [iqadtileFull, nospa, enozqi, digtransform, x] gives [x, issue keyword,
				// iqadtileFull, nospa, enozqi, digtransform].
				ArrayList<String> checked = new ArrayList<>();

				for(String key : requiredKeys) {

					checked.clear();

					List<String> valueList = mTargetingLists.get(key);
					if (valueList!=null)
						checked.addAll(valueList);

					if(key.equalsIgnoreCase("kw")){
						// add kw dynamic values
						String dynamicValue = createLevel1Placeholder();
						if(dynamicValue!=null){
							checked.add(dynamicValue);
						}
					}

					valueList = mGlobalTargetingLists.get(key);
					if ( valueList != null) {
						for (int i=0; i<valueList.size(); i++) {
							String value = valueList.get(i);
							if ( !checked.contains(value))
								checked.add(value);
						}
					}
					adRequestBuilder.addCustomTargeting(key, checked);
				}

				AdManagerAdRequest adRequest = adRequestBuilder.build();
				targetViewRoot.addView(mAdView);

				// Test mode starts no timeout; a plain background thread sleeps, then calls
				// onAdvertNotAvailable on that thread, not the main thread.
				if(mTestNotAvailTimeoutMillis>0){

					new Thread(){
						@Override
						public void run() {
							try {
								Thread.sleep(mTestNotAvailTimeoutMillis);
							} catch (Throwable tt) {}

							if (mGAdvertCallback != null) {
								GAdvertCallback cb = mGAdvertCallback.get();
								if (cb != null)
									cb.onAdvertNotAvailable(GAdvert.this);
							}
						}
					}.start();

				}
				else{
					// The app event listener is set right after loadAd, and the timeout starts
					// after that.
					mAdView.loadAd(adRequest);
					mAdView.setAppEventListener(new AppEventHandler(mAdView));
					startTimeoutTask();
				}

			}
		}

		@Override
		public void onAdFailedToLoad(LoadAdError loadAdError) {
			// Only four codes are logged; other codes are silent, but every failure still reaches
			// the callback below.
			switch(loadAdError.getCode()) {
			case AdManagerAdRequest.ERROR_CODE_INTERNAL_ERROR:
				logAdEvent(DBG_LOG, "onAdFailedToLoad( ERROR_CODE_INTERNAL_ERROR )");
			break;
			case AdManagerAdRequest.ERROR_CODE_INVALID_REQUEST:
				logAdEvent(DBG_LOG, "onAdFailedToLoad( ERROR_CODE_INVALID_REQUEST )");
			break;
			case AdManagerAdRequest.ERROR_CODE_NETWORK_ERROR:
				logAdEvent(DBG_LOG, "onAdFailedToLoad( ERROR_CODE_NETWORK_ERROR )");
			break;
			case AdManagerAdRequest.ERROR_CODE_NO_FILL:
				logAdEvent(DBG_LOG, "onAdFailedToLoad( ERROR_CODE_NO_FILL )");
				break;
			}

			// Nothing is reported when the weakly held callback has already been collected.
			if (mGAdvertCallback != null) {
				GAdvertCallback cb = mGAdvertCallback.get();
				if (cb != null)
					cb.onAdvertNotAvailable(GAdvert.this);
			}
		}

		@Override
		public void onAdLoaded() {
			// When the container is gone or the view was released, nothing is resized, but the
			// callback is still notified below.
			if (mTargetView != null)
			{
				ViewGroup v = mTargetView.get();
				if ( v != null) {
					if (mAdView != null) {
						// Replaces the predefined request size with the container's current size
						// in dp.
						AdSize exactSize =  getBestFitAdSize(v, true);
						mAdView.setAdSizes(exactSize);
						mAdView.setVisibility(View.VISIBLE);
						v.postInvalidate();

						// Removing the old listener keeps repeated loads from stacking listeners
						// on the same view.
						if (mLayoutListener != null)
							mAdView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
						mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								try {
									logAdEvent(DBG_LOG,"AD: "+mAdView.getAdUnitId()+" onGlobalLayout current "+mAdView.getAdSize().toString());
									if  (mAdView != null) {
										AdSize exactSize =  getAdManager().getBestFitAdSize(mAdView, true);
										logAdEvent(DBG_LOG,"AD: "+mAdView.getAdUnitId()+" onGlobalLayout best fit "+exactSize.toString());
										if ( !exactSize.equals(mAdView.getAdSize())) {
											mAdView.setAdSizes(exactSize);
											mAdView.postInvalidate();
										}
									}
								}catch (Throwable tt) {}
							}
						};
						mAdView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
					}
				}
			}

			if (mGAdvertCallback != null) {
				GAdvertCallback cb = mGAdvertCallback.get();
				if (cb != null)
					cb.onAdvertLoaded(GAdvert.this);

			}
		}

		/**
		 * Required because manual impressions are enabled in load; does nothing once released.
		 */
		public void recordAdImpression() {
			if ( mAdView != null)
				mAdView.recordManualImpression();
		}

		/**
		 * Leaves mAdView null, so the next load builds a fresh view and sends a new request.
		 */
		public void releaseAdResources() {
			logAdEvent(DBG_LOG, "releaseAdResources() ");
			if ( mAdView != null) {
				logAdEvent(DBG_LOG, "releaseAdResources() "+mAdView.getAdUnitId());
				if ( mTargetView != null) {
					ViewGroup v = mTargetView.get();
					if ( v != null) {
						v.removeView(mAdView);
					}
				}
				mAdView.destroy();
			}
			mAdView =null;
		}
	
		/**
		 * new Handler() binds to the calling thread's looper, so load must run on a looper thread.
		 * After MAX_LOADING_TIME_IN_MS an ad still loading is paused, destroyed and reported not
		 * available; a finished load is left alone. Errors are logged, not thrown.
		 */
		private void startTimeoutTask() {
			logAdEvent(DBG_LOG, "startTimeoutTask() start");
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						logAdEvent(DBG_LOG, "startTimeoutTask() timeout reached ");
						if (mAdView.isLoading()) {
							logAdEvent(DBG_LOG, "startTimeoutTask() mAdView.isLoading() ");
							mAdView.pause();
							mAdView.destroy();
							if ( mGAdvertCallback != null && mGAdvertCallback.get()!=null)
								mGAdvertCallback.get().onAdvertNotAvailable(GAdvert.this);
							logAdEvent(DBG_LOG, "startTimeoutTask() loading force stop ");
						}
					} catch (Throwable tt) {
						logAdEvent(DBG_LOG, "startTimeoutTask() error", tt);
					}
					logAdEvent(DBG_LOG, "startTimeoutTask() done");
				}

			}, MAX_LOADING_TIME_IN_MS);
		}
	}

    /**
     * Handles app events from the creative for one view: "setsize" resizes it, "log" logs the
     * info, "noad" hides the view; names match in any case.
     */
    private final class AppEventHandler implements AppEventListener {

		private AdManagerAdView adView;

		AppEventHandler(AdManagerAdView aView) {
			adView = aView;
		}

		@Override
		public void onAppEvent(String name, String info) {
			if("setsize".equals(name.toLowerCase())) {
				String text = info;
				// info is "width:height" or "width:height:duration:steps" in dp and ms; "max"
				// means the full screen size in dp. Fewer than two parts are ignored.
				String[] params = text.split(":");
				logAdEvent(DBG_LOG, "AppEvent setsize!\nAdUnitID_"+adView.getAdUnitId()+": "+info);
				if (params.length < 2) {
					return;
				}
				try {
					DisplayMetrics metrics = adView.getResources().getDisplayMetrics();
					// "max" is resolved from the screen here, before pwidth and pheight are
					// replaced by the parent's measured size, which then only drives the margins.
					int pwidth = (int) Math.floor(metrics.widthPixels / metrics.density);
					int pheight = (int) Math.floor(metrics.heightPixels / metrics.density);
					int width = "max".equals(params[0]) ? pwidth : Integer.parseInt(params[0]);
					int height = "max".equals(params[1]) ? pheight: Integer.parseInt(params[1]);
					if ( adView.getParent()!=null && adView.getParent() instanceof ViewGroup) {
						ViewGroup parent = (ViewGroup)adView.getParent();
						if ( parent.getMeasuredWidth() > 0)
							pwidth = (int) Math.floor(parent.getMeasuredWidth() / metrics.density);
						if ( parent.getMeasuredHeight() > 0)
							pheight = (int) Math.floor(parent.getMeasuredHeight() / metrics.density);
					}
					logAdEvent(DBG_LOG, "AppEvent setsize!\nAdUnitID_"+adView.getAdUnitId()+" parent: "+pwidth+":"+pheight);

					// Two parts resize at once and four animate; three or more than four parts set
					// no size but still update margins and layout.
					if (params.length == 2) {
						logAdEvent(DBG_LOG, "AppEvent setsize!\nAdUnitID_"+adView.getAdUnitId()+" width: "+width+" height: "+height);
						adView.setAdSizes( new AdSize( width, height));
					}
					else if (params.length == 4) {
						final int duration = Integer.parseInt(params[2]);
						final int requestedSteps = Integer.parseInt(params[3]);
						// Steps are capped at the duration and zero or negative steps become one.
						// Duration 300 with 10 steps gives a 30 ms delay, and a width going from
						// 300 to 400 grows 10 dp per step; duration 0 gives one step with no
						// delay.
						final int steps = (requestedSteps > 0) ? Math.min(requestedSteps, Math.max(duration, 1)) : 1;
						final long stepDelay = (long) (duration / steps);
						// Starts from the view's current on-screen size in dp, not the last
						// requested size.
						final int startWidth = (int) (adView.getWidth() / metrics.density);
						final int startHeight = (int) (adView.getHeight() / metrics.density);
						final int endWidth = width;
						final int endHeight = height;

						logAdEvent(DBG_LOG, "AppEvent setsize!\nAdUnitID_"+adView.getAdUnitId()+" width: "+endWidth+" height: "+endHeight+" steps: "+steps);
						// animate the size change in equal steps over the given duration
						adView.postDelayed(new Runnable() {
							// Counts from 1, so the first run already moves one step and the last
							// lands exactly on the end size.
							private int step = 1;

							@Override
							public void run() {
								try {
									adView.setAdSizes(new AdSize((int) (startWidth + ((endWidth - startWidth) / (double) steps) * step),
											(int) (startHeight + ((endHeight - startHeight) / (double) steps) * step)));
								} catch (IllegalArgumentException iae) {
									iae.printStackTrace();
									return;
								}
								if (step < steps) {
									step++;
									adView.postDelayed(this, stepDelay);
								}
							}
						},
						stepDelay);
					}

					// Only FrameLayout params get margins. An ad wider than its parent is centred
					// with equal negative side margins: parent 320 dp, ad 400 dp, density 2 gives
					// (320-400)*2/2 = -80 px per side. Otherwise margins reset to zero; height
					// works the same way.
					if (adView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
						FrameLayout.LayoutParams fparams = (FrameLayout.LayoutParams) adView.getLayoutParams();

						if (pwidth > 0 && pwidth < width) {
							fparams.leftMargin = (int) Math.floor(((pwidth - width) * metrics.density) / 2);
							fparams.rightMargin = (int) Math.floor(((pwidth - width) * metrics.density) / 2);
						}
						else {
							fparams.leftMargin = 0;
							fparams.rightMargin = 0;
						}

						if (pheight > 0 && pheight < height) {
							fparams.topMargin = (int) Math.floor(((pheight - height) * metrics.density) / 2);
							fparams.bottomMargin = (int) Math.floor(((pheight - height) * metrics.density) / 2);
						}
						else {
							fparams.topMargin = 0;
							fparams.bottomMargin = 0;
						}
						logAdEvent(DBG_LOG, "AppEvent setsize!\nAdUnitID_"+adView.getAdUnitId()+" layoutParams: "+fparams.leftMargin+":"+fparams.rightMargin+":"+fparams.topMargin+":"+fparams.bottomMargin);
						adView.setLayoutParams(fparams);
					}

					adView.requestLayout();
					adView.invalidate();
				}
				catch (IllegalArgumentException nfe) {
					nfe.printStackTrace();
				}
			}
			else if ("log".equals(name.toLowerCase())) {
				logAdEvent(DBG_LOG, "AppEvent received!\nAdUnitID_"+adView.getAdUnitId()+": "+info);
				Log.v("Admanager", "AdUnitID_"+adView.getAdUnitId()+": "+info);
			} else if ("noad".equals(name.toLowerCase())) {
				logAdEvent(DBG_LOG, "AppEvent noad!\nAdUnitID_"+adView.getAdUnitId()+": "+info);
				// Hiding is posted to the parent's queue so it runs on the UI thread; a view
				// without a parent stays visible.
				if ( adView.getParent()!=null && adView.getParent() instanceof ViewGroup) {
					final ViewGroup g = (ViewGroup) adView.getParent();
					g.post(new Runnable(){
						@Override public void run() { adView.setVisibility(View.GONE); } });
				}
			}			
		}
	}

	/**
	 * Manual keyword from the debug dialog; reloadCustomKW adds it as an extra global "kw" value.
	 */
	private String                  mCurrentKeyword;
	/**
	 * mEnabledFLog sends debug logs to App.logf instead of logcat; both only matter while
	 * mDebugMode is on.
	 */
	private boolean                 mDebugMode, mEnabledFLog;
	private boolean                 mJSDebugMode;

	private static AdManager        sharedManager = null;

	// global Targeting entries
	protected Map<String, List<String>>    mGlobalTargetingLists = new HashMap<String, List<String>>();

	/** Retrieve instance of shared AdManager object. Creates one if needed */
	public static AdManager sharedManager() {
		// Created on first use with the application object, which the constructor needs for
		// preferences.
		if ( sharedManager == null)
			sharedManager = new AdManager(FAZApp.get());
		return sharedManager;
	}

	/**
	 * Preferences are read before reloadCustomKW because it uses the loaded keyword. MobileAds
	 * starts as soon as the shared instance exists, and its callback logs each adapter's state.
	 */
	private AdManager(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		mCurrentKeyword = p.getString(SHARED_PREFERENCES_KEYWORD_KEY, null);
		mEnabledFLog = p.getBoolean(SHARED_PREFERENCES_ENABLE_FILE_LOG_KEY, false);
		mDebugMode = p.getBoolean(SHARED_PREFERENCES_DEBUG_MODE_KEY, false);
		mJSDebugMode = p.getBoolean(SHARED_PREFERENCES_JS_DEBUG_MODE_KEY, false);
		addRequiredCustomTargetingParams();
		reloadCustomKW();

		MobileAds.initialize(FAZApp.get(), initializationStatus -> {
			Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
			statusMap.forEach((adapterClass, status) -> logInit(adapterClass, status));
		});
	}
	
	/**
	 * Skips values already present, so repeated calls such as resets cannot duplicate entries.
	 */
	public void addCustomTargetingGlobal(String key, String ...values){
		List<String> valueList = mGlobalTargetingLists.get(key);
		if ( valueList==null){
			valueList = new ArrayList<>();
			mGlobalTargetingLists.put(key, valueList);
		}
		for ( int i=0; i<values.length; i++) {
			if ( !valueList.contains(values[i]))
				valueList.add(values[i]);
		}
	}

	/**
	 * Keys every request carries; re-run after each reset so they are never lost. Dots in the app
	 * version become underscores; a missing or empty version adds no appver key.
	 */
	public void addRequiredCustomTargetingParams(){
		addCustomTargetingGlobal("tile", "1");
		addCustomTargetingGlobal("iqadtype", "app");
		addCustomTargetingGlobal("kw","iqadtileFull","nospa","enozqi","digtransform");

		String versionName = App.get().getAppVersionFromManifest();
		if(versionName!=null && versionName.length()>0){
			addCustomTargetingGlobal("appver", versionName.replace(".","_"));
		}

		addCustomTargetingGlobal("doc", "swipe");
	}

	public GAdvert createAdvert(String adUnitID, Issue issue) {
		return new GAdvert(adUnitID, issue);
	}

	/**
	 * Reads "adPrefixTablet" or "adPrefixPhone" from app settings, per group when one is given;
	 * any exception or a missing setting gives "".
	 */
	public String getAdPositionPrefix(String group) {
		try{
			String key=isTablet()?"adPrefixTablet":"adPrefixPhone";
			return (group==null)?
					App.get().getState().getP4PAppData().getSettings().getSetting(key, ""):
					App.get().getState().getP4PAppData().getSettings().getSetting(group, key, ""); 
		}
		catch (Throwable tt) {
			return "";
		}
	}

	/** If available returns keywords which are set as 'Custom Targeting' value for GoogleAds */ 
	public String getAdsCustomKeywords() { return mCurrentKeyword; }

	/** Returns AdSize which fits best into a container with given size */
	public AdSize getBestFitAdSize(ViewGroup container, boolean exactSize) {
		// Exact mode returns the container's size as is; otherwise the whole screen picks a
		// predefined size by orientation and isTablet. A 1080x2340 px screen at density 2.625 is
		// 411x891 dp, portrait and not a tablet, so 310x480.
		DisplayMetrics metrics = container.getResources().getDisplayMetrics();
		int width = (exactSize) ? container.getWidth() : metrics.widthPixels;
		int height = (exactSize) ? container.getHeight() : metrics.heightPixels;
		int pwidth = Math.round(width / metrics.density);
		int pheight = Math.round(height / metrics.density);
		
		if ( exactSize) 
			return new AdSize(pwidth, pheight);
		
		if (pwidth < pheight) {
			if (isTablet()) 
				return PREDEF_AD_SIZES_PORT[1];
			else 
				return PREDEF_AD_SIZES_PORT[0];
		}
		else {
			if (isTablet()) 
				return PREDEF_AD_SIZES_LAND[1];
			else 
				return PREDEF_AD_SIZES_LAND[0];
		}
	}

	public boolean isDebugMode() { return mDebugMode; }

	public boolean isJSDebugMode() {return mJSDebugMode;}

	public boolean isTablet() {
		DisplayMetrics metrics = App.get().getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		int pwidth = Math.round(width / metrics.density);
		int pheight = Math.round(height / metrics.density);
		
		// A phone is portrait below 750x1024 dp or landscape below 1024x750 dp, with a square
		// screen counted as portrait; anything else is a tablet. 411x891 dp is a phone, 800x1280
		// dp a tablet.
		return !((pwidth >pheight && pwidth <1024 && pheight<750) || (pwidth <= pheight && pwidth<750 && pheight<1024));
	}

	/**
	 * Logs only in debug mode, preferring the file log over logcat; calling sharedManager means
	 * the first log can create the manager.
	 */
	public static void logAdEvent(String dbgLog, String msg){
		if(AdManager.sharedManager().isDebugMode()){
			if(AdManager.sharedManager().mEnabledFLog) {
				App.logf(dbgLog, msg);
			} else {
				Log.d(dbgLog, msg);
			}
		}
	}

	public static void logAdEvent(String dbgLog, String msg, Throwable tt){
		if(AdManager.sharedManager().isDebugMode()){
			if(AdManager.sharedManager().mEnabledFLog) {
				App.logf(dbgLog, msg, tt);
			} else {
				Log.e(dbgLog, msg, tt);
			}
		}
	}

	public static void logInit(String owner, AdapterStatus adapterStatus) {
		logAdapterStatus(owner, adapterStatus);
	}

	/** Checks if targeted advertising is disabled.
	 * @return true if targeted advertising is disabled
	 */
	public boolean isTrackingDisabled() {
		// With the consent manager active, the stored preference decides, and its absence counts
		// as disabled until the user chooses; otherwise FAZTrackingManager decides.
		if (ConsentManager.get().isConsentEnabled()) {
			SharedPreferences sp = App.get().getDefaultPreferences();
			if (sp.contains("prefGOOGLE_ADSTrackingOn")) {
				return !sp.getBoolean("prefGOOGLE_ADSTrackingOn", false);
			}
			return true;
		} else {
			// return state based on FAZTrackingManager otherwise
			return FAZTrackingManager.get().isTrackingDisabled();
		}
	}
    /**
     * Dropping "kw" and re-adding the required params restores the four fixed values, then the
     * stored keyword is appended, so a previous manual keyword does not linger.
     */
    public void reloadCustomKW(){
        this.resetCustomTargeting("kw");
        String kw = getAdsCustomKeywords();
        if(kw!=null && kw.length()>0){
            addCustomTargetingGlobal("kw", kw);
        }
    }

	/**
	 * Also drops any manual keyword, leaving only the required params.
	 */
	public void resetCustomTargeting() {
		mGlobalTargetingLists.clear();
		addRequiredCustomTargetingParams();
	}

	/**
	 * Stores the inverse as "tracking on" and writes nothing when the stored value already
	 * matches.
	 */
	public void setTrackingDisabled(boolean disabled) {
		SharedPreferences sp = App.get().getDefaultPreferences();
		Editor ed = sp.edit();
		if (!sp.contains("prefGOOGLE_ADSTrackingOn")) {
			ed.putBoolean("prefGOOGLE_ADSTrackingOn", !disabled).apply();
		} else {
			if (disabled == !sp.getBoolean("prefGOOGLE_ADSTrackingOn", true)) {
				return;
			}
			ed.putBoolean("prefGOOGLE_ADSTrackingOn", !disabled).apply();
		}
	}

	/**
	 * Re-adding required params restores that key's fixed values if it has any, such as "kw".
	 */
	public void resetCustomTargeting(String key) {
		mGlobalTargetingLists.remove(key);
		addRequiredCustomTargetingParams();
	}

	/**
	 * Returns silently for a missing or finishing activity.
	 */
	public void showDebugDialog(final Activity a) {
		if ( a == null || a.isFinishing()) return;

		View confDlgView = LayoutInflater.from(a).inflate(R.layout.admanager_debug_layout, null);
		final CheckBox debugCheck = confDlgView.findViewById(R.id.debugMode_check);
		final CheckBox jsDebugCheck = confDlgView.findViewById(R.id.debugJSMode_check);
		final EditText keywordField = confDlgView.findViewById(R.id.admanager_editText);
		final CheckBox fileLogCheck = confDlgView.findViewById(R.id.fileLog_check);

		debugCheck.setChecked(mDebugMode);
		jsDebugCheck.setChecked(mJSDebugMode);
		keywordField.setText(mCurrentKeyword);
		// The file-log box only shows the setting; it cannot be toggled, so OK writes back the
		// same value.
		fileLogCheck.setEnabled(false);
		fileLogCheck.setChecked(mEnabledFLog);


		AlertDialog.Builder b = new AlertDialog.Builder(a);
		b.setTitle(a.getString(R.string.adManager_debug_title));
		b.setView(confDlgView);

		b.setNegativeButton(R.string.Cancel, new NoOpClickListener());
		b.setPositiveButton(R.string.OK, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty field clears the keyword and removes it from preferences.
				mCurrentKeyword = null;
				if ( keywordField.getText() != null && keywordField.getText().length()>0) 
					mCurrentKeyword = keywordField.getText().toString();

				mDebugMode = debugCheck.isChecked();
				mJSDebugMode = jsDebugCheck.isChecked();
				mEnabledFLog = fileLogCheck.isChecked();

				// Save debug settings to shared preferences
				SharedPreferences p = FAZApp.get().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				Editor ed = p.edit();

				ed.putBoolean(SHARED_PREFERENCES_DEBUG_MODE_KEY, mDebugMode);
				ed.putBoolean(SHARED_PREFERENCES_JS_DEBUG_MODE_KEY, mJSDebugMode);
				ed.putBoolean(SHARED_PREFERENCES_ENABLE_FILE_LOG_KEY, mEnabledFLog);

				if ( mCurrentKeyword != null && mCurrentKeyword.length()>0)
					ed.putString(SHARED_PREFERENCES_KEYWORD_KEY, mCurrentKeyword);
				else
					ed.remove(SHARED_PREFERENCES_KEYWORD_KEY);

				// Targeting updates in memory before commit writes the preferences synchronously.
				reloadCustomKW();
				ed.commit();
			}});

		// The neutral button appears only while consent management is active.
		if (ConsentManager.get().isConsentEnabled()) {
			b.setNeutralButton(R.string.consent_manager_debug_info_title, new DebugInfoClickListener(a));
		}

		b.show();
	}
}
