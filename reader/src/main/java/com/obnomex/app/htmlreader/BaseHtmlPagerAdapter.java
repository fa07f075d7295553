/*
 * Base for the HTML reader's page adapter: article pages are shown in WebViews, advert pages as
 * custom views, and app state is pushed into loaded pages by running JavaScript. The inner
 * WebViewClient serves the app stylesheet with the user's font size rule appended and, in JS debug
 * mode, swaps in a debug script; the chrome client injects the external-content script once per
 * load. Events registered in the constructor drive uiEvent, which runs scripts in or reloads the
 * visible views found through findWebView. Advert results arrive through the GAdvertCallback
 * methods, which cache loaded ads per unit id and remove pages whose advert is unavailable.
 */
package com.obnomex.app.htmlreader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.obnomex.app.FAZApp;
import com.obnomex.app.audio.FAZAudioItem;
import com.obnomex.app.htmlreader.model.FAZHtmlInhaltItem;
import com.obnomex.app.model.AdManager;
import com.obnomex.app.tracking.ConsentManager;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.html.HtmlInterface;
import com.obnomex.html.WebViewBasePagerAdapter;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.network.NetworkPolicy;
import com.obnomex.p4p.ui.P4PWebChromeClient;
import com.sourcepoint.cmplibrary.util.AuthIdUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public abstract class BaseHtmlPagerAdapter extends WebViewBasePagerAdapter implements EvReceiver, AdManager.GAdvertCallback  {
	public class BaseWebViewClient extends WebViewClient {
		
		@Override
		public  void onPageStarted (WebView view, String url, Bitmap favicon){
			try {
				// When the consent manager wants this URL authenticated, its auth id is set on the
				// WebView before the page starts; any failure is swallowed so the load still goes
				// on.
				if(ConsentManager.get().shouldAuthenticateRequest(url)) {
					String authId = ConsentManager.get().getAuthId();
					if(authId!=null && authId.length()>0)
					AuthIdUtils.setAuthId(authId, view);
				}
			} catch (Throwable t){
				
			}
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public  void onPageFinished (WebView view, String url){
			super.onPageFinished(view, url);
		}
		
		protected boolean shouldOverrideUrlLoadingImpl(WebView view, String urlString) {
			return false;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Subclasses can claim a URL through shouldOverrideUrlLoadingImpl; the base version
			// returns false, so navigation falls through to the default handling.
			if (shouldOverrideUrlLoadingImpl(view,request.getUrl().toString()))
				return true;
			
			return super.shouldOverrideUrlLoading(view,request);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			if (shouldOverrideUrlLoadingImpl(view,urlString))
				return true;
			
			// The deeplink policy returns a Boolean: only TRUE consumes the navigation, while null
			// or false fall through to the WebView's default handling.
			Boolean dLinkHandled = FAZApp.get().getDeeplinkPolicy().handleDeeplink(getHtmlActivity(), Uri.parse(urlString));
			if (dLinkHandled!=null && dLinkHandled)
				return true;
			
			return super.shouldOverrideUrlLoading(view,urlString);
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
			try {
				// Only a request whose last path segment is the app stylesheet is rewritten; a
				// file: URL is read from disk and any other scheme is fetched directly.
				if (request!=null && request.getUrl()!=null && request.getUrl().getLastPathSegment()!=null &&
						request.getUrl().getLastPathSegment().equalsIgnoreCase("styles-app.min.css")) {
					InputStream styleStream = null;

					if(request.getUrl().getScheme()!=null && request.getUrl().getScheme().equalsIgnoreCase("file")){
						try {
							styleStream = new FileInputStream (request.getUrl().getPath());
						} catch (Throwable t){}
					} else {
						try {
							URL theUrl = new URL(request.getUrl().toString());
							styleStream = theUrl.openStream();
						} catch (Throwable t){
						}
					}

					if (styleStream!=null) {
						// append the font size rule to the app stylesheet
						String addJS = String.format(SET_FONT_SIZE_CSS, mFontSizeLvl);
						// The font rule is streamed after the original stylesheet bytes, so with
						// mFontSizeLvl 18 the response ends with ".edition-view { font-size: 18px
						// !important; }".
						List<InputStream> streams = Arrays.asList(styleStream, new ByteArrayInputStream(addJS.getBytes()));
						InputStream sequence = new SequenceInputStream(Collections.enumeration(streams));
						return new WebResourceResponse(CSS_MIME_TYPE, CSS_ENCODING, sequence);
					}
				}

				// In JS debug mode, requests for either app script name are answered with the
				// debug script fetched from a fixed URL; if that fetch fails, the normal request
				// proceeds.
				if (AdManager.sharedManager().isJSDebugMode() && request!=null && request.getUrl()!=null && request.getUrl().getLastPathSegment()!=null &&
						(request.getUrl().getLastPathSegment().equalsIgnoreCase("scripts-app.dev.js") || request.getUrl().getLastPathSegment().equalsIgnoreCase("scripts-app.min.js"))) {
					InputStream styleStream = null;

					try {
						// The current time as query value makes each URL unique, so a cached copy
						// is not served.
						URL theUrl = new URL("https://staging.example/app-scripts/scripts-app.dev.js?v="+System.currentTimeMillis());
						styleStream = theUrl.openStream();
					} catch (Throwable t){
					}

					if (styleStream!=null) {
						return new WebResourceResponse("text/javascript", "utf-8", styleStream);
					}
				}

			} catch (Throwable t) {
			}
			
			return super.shouldInterceptRequest(view, request);
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view, final String urlString) {
			// String-URL overload with the same stylesheet and debug-script handling as the
			// request overload, parsing the string with Uri first.
			if (urlString!=null) {
				Uri uri = Uri.parse(urlString);
				if (uri!=null && uri.getLastPathSegment()!=null && uri.getLastPathSegment().equalsIgnoreCase("styles-app.min.css")) {
					InputStream styleStream = null;

					if(uri.getScheme()!=null && uri.getScheme().equalsIgnoreCase("file")){
						try {
							styleStream = new FileInputStream (uri.getPath());
						} catch (Throwable t){}
					} else {
						try {
							URL theUrl = new URL(urlString);
							styleStream = theUrl.openStream();
						} catch (Throwable t){

						}
					}
					
					
					if (styleStream!=null) {
						// append the font size rule to the app stylesheet
						String addJS = String.format(SET_FONT_SIZE_CSS, mFontSizeLvl);
						List<InputStream> streams = Arrays.asList(styleStream, new ByteArrayInputStream(addJS.getBytes()));
						InputStream sequence = new SequenceInputStream(Collections.enumeration(streams));
						return new WebResourceResponse(CSS_MIME_TYPE, CSS_ENCODING, sequence);
					}
				}

				if (AdManager.sharedManager().isJSDebugMode() && uri!=null && uri.getLastPathSegment()!=null &&
						(uri.getLastPathSegment().equalsIgnoreCase("scripts-app.dev.js") || uri.getLastPathSegment().equalsIgnoreCase("scripts-app.min.js"))) {
					InputStream styleStream = null;

					try {
						URL theUrl = new URL("https://staging.example/app-scripts/scripts-app.dev.js?v="+System.currentTimeMillis());
						styleStream = theUrl.openStream();
					} catch (Throwable t){
					}

					if (styleStream!=null) {
						return new WebResourceResponse("text/javascript", "utf-8", styleStream);
					}
				}
			}

			return super.shouldInterceptRequest(view, urlString);
		}
	}
	
	public class BaseWebChromeClient extends P4PWebChromeClient {
		
		/**
		 * Set once the external-content script has run for the current load, so further progress
		 * updates don't inject it again.
		 */
		private boolean mExternalContentSet = false;
		
		public BaseWebChromeClient(ActivityCallback activityCallback, WebView webView) {
			super(activityCallback, webView);
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged( view, newProgress );

			// Progress below 80 means a new load began, so the script may run again.
			if (newProgress < 80) {
				mExternalContentSet = false;
			}
			
			// The first progress report at 80 or above after a reset runs the script; an empty
			// script sends nothing but still sets the flag.
			if (newProgress >= 80 && !mExternalContentSet) {
				mExternalContentSet = true;
				
				String externalStateJS = updateExternalStateJS();
				if (externalStateJS!=null && externalStateJS.length()>0) {
					String script = "javascript:"+externalStateJS;
					view.loadUrl(script);
				}
			}
		}
	}
	
	public static final String CSS_MIME_TYPE = "text/css";
	public static final String CSS_ENCODING = "utf-8";
	public static final String SET_FONT_SIZE_CSS = ".edition-view { font-size: %1$dpx !important; }\n";
	
	/**
	 * Templates for calls into the page's EditionApp object; the %1$s and %2$s placeholders are
	 * filled with String.format.
	 */
	public static final String SRV_ICON_ACTIVE_JS = "EditionApp.sharer.setActiveState('%1$s', %2$s);\n";
	public static final String SRV_ICON_TOGGLE_ACTIVE_JS = "EditionApp.sharer.toggleActiveState('%1$s');\n";
	public static final String SRV_ICON_REMOVE_JS = "EditionApp.sharer.removeService('%1$s');\n";
	public static final String AUTHOR_SET_SELECTED_JS = "EditionApp.authorFollower.markAsFollowed(%1$s);\n";
	public static final String AUTHOR_SET_UNSELECTED_JS = "EditionApp.authorFollower.markAsUnfollowed(%1$s);\n";
	public static final String OTHER_ISSUES_JS = "EditionApp.otherEditions.render(%1$s);\n";
	public static final String SET_OFFLINE_JS = "EditionApp.setOnlineFlag(false);\n";
	public static final String SET_ONLINE_JS = "EditionApp.setOnlineFlag(true);\n";

	public static final String SET_IS_SMARTPHONE_JS = "EditionApp.setDeviceType('smartphone');\n";
	public static final String SET_IS_TABLET_JS = "EditionApp.setDeviceType('tablet');\n";
	public static final String ENABLE_RELATED_ARTICLES_JS = "EditionApp.showRelatedArticles();\n";

	public static final String PODCAST_STATE_JS = "EditionApp.podcastPlayer.onPlayerEvent('%1$s');\n";
	public static final String PODCAST_INIT_JS = "try { EditionApp.podcastPlayer.appInit(); } catch (error) {}\n";
	public static final String ENABLE_EXTERNAL_CONTENT_JS = "GDPRUnlock();\n";

	/**
	 * Text size setting, read in setFontSizeLvl and written into the stylesheet response as
	 * pixels.
	 */
	protected int mFontSizeLvl = 0;
	protected BaseWebViewClient mWebViewClient;
	/**
	 * Last known active network; NONE makes the network event send the offline script.
	 */
	protected NetworkPolicy.NETWORK mNetwork;
	protected FAZAudioItem mCurrentAudioItem;
	/**
	 * Last audio script sent to the pages, used by updateAudioState to skip sending the same
	 * script twice in a row.
	 */
	protected String mLastAudioAction;

	/**
	 * Keeps the first loaded advert per ad unit id; leaving the cache releases its resources.
	 */
	protected LruCache<String, AdManager.GAdvert> mLoadedAdsCache = new AdvertCache();
	
	public BaseHtmlPagerAdapter(HtmlInterface htmlInterface, boolean isTwoPages) {
		super( htmlInterface, isTwoPages);
		setFontSizeLvl();
		EV.register( "evNetworkMonitorStatusUpdate", this );
		EV.register( "evTextSizeChanged", this );

		// Snapshots the network once here; afterwards only the network status event refreshes it.
		mNetwork = App.get().getNetworkPolicy().getActiveNetwork();

		EV.register( "evAudioPlayerItemChanged", this );
		EV.register( "evAudioPlayerStateChanged", this );

		EV.register( "ExternalContentChanged", this );
		EV.register( "EV_TOPIC_FOLDERS_UPDATED", this );

		// Picks up an item already playing, so the first audio event can compare against it and
		// send a close for it when the audio changes.
		AudioPlayer player = BaseMediaBrowserService.getPlayer();
		if (player!=null && player.getCurrentItem() instanceof FAZAudioItem) {
			mCurrentAudioItem = (FAZAudioItem) player.getCurrentItem();
		}
	}
	
	public abstract int getRawPageIndex(int pageIndex);
	public abstract boolean needsDownloadPage(int rawPageIdx);
	protected abstract List<? extends FAZHtmlInhaltItem> getItems();
	protected abstract void updateItems(List<? extends FAZHtmlInhaltItem> items);
	protected abstract WebView findWebView(@NonNull VisibleView v);
	
	public HtmlActivity getHtmlActivity() {
		return (HtmlActivity) getHtmlInterface().getHtmlReaderActivity();
	}

	@Override	
	public void destroyCache() {
		super.destroyCache();

		// Emptying the cache releases the resources of every cached advert.
		mLoadedAdsCache.evictAll();
	}
	
	@Override
	public void destroyCustomItem( ViewGroup container, int position, Object object) {
		View view = (View) object;
		if (view == null)
			return;

		// Ad pages carry their GAdvert in the view tag; it is detached from the pager container
		// before the view is reset.
		if (view.getTag() instanceof AdManager.GAdvert) {
			AdManager.GAdvert advert = (AdManager.GAdvert) view.getTag();
			advert.detach(container);
		}

		// Resets layout params, translation and alpha to neutral values as the view leaves the
		// pager.
		view.setLayoutParams(createBlankLayoutParams());
		view.setTranslationX(0f);
		view.setTranslationY(0f);
		view.setTranslationZ(0f);
		view.setAlpha(1.0f);

	}
	
	@Override
	public Object instantiateCustomItem(ViewGroup container, int position) {
		FAZHtmlInhaltItem htmlItem = getItems().get(position);
		AdManager.GAdvert advert = htmlItem.getAdvert();
		
		// Loading reports back through onAdvertLoaded or onAdvertNotAvailable, since this adapter
		// is passed as the callback.
		advert.load(container, this);
		
		return advert.getAdView();
	}

	@Override
	public boolean isCustomItem(View view, int position) {
		// With no view yet, whether a page is custom is decided by the item data; otherwise by a
		// GAdvert in the view tag.
		if (view == null) {
			
			FAZHtmlInhaltItem htmlItem = getItems().get(position);
			return htmlItem.isAdvertPage();
		}
		
		return view.getTag() instanceof AdManager.GAdvert;
	}
	
	@Override
	public void onAdvertLoaded(AdManager.GAdvert advert) {
		if (advert!=null) {
			// A second advert for an already cached unit id is not stored, so the cached one stays
			// and is not released by a replacement.
			if (mLoadedAdsCache.get(advert.getAdUnitId())==null)
				mLoadedAdsCache.put(advert.getAdUnitId(), advert);
		}
	}

	@Override
	public void onAdvertNotAvailable(final AdManager.GAdvert advert) {
		((Activity)getHtmlInterface().getHtmlReaderActivity()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the identical advert is removed from the cache, which also releases its
				// resources; another advert cached under that id stays.
				if (mLoadedAdsCache.get(advert.getAdUnitId()) == advert)
					mLoadedAdsCache.remove(advert.getAdUnitId());

				// Works on a copy of the items: the unavailable advert's item is dropped and each
				// later item's index moves down by one per removed item, e.g. indices 0,1(ad),2,3
				// become 0,1,2.
				List<FAZHtmlInhaltItem> ibs = new ArrayList<>(getItems());
				int currPageIdx = getCurrPageIdx();

				int idxOffset = 0;
				Iterator<FAZHtmlInhaltItem> it = ibs.iterator();
				while (it.hasNext()) {
					FAZHtmlInhaltItem ib = it.next();
					if (ib.getAdvert() == advert) {
						it.remove();
						idxOffset--;
					} else {
						ib.updateIdx(ib.getIdx() + idxOffset);
					}
				}

				// Clamps the current page into the shortened list, e.g. page 3 with four items
				// becomes 2 after one removal; it never goes below 0.
				while (currPageIdx >= ibs.size() && currPageIdx > 0)
					currPageIdx--;

				updateItems(ibs);
				notifyDataSetChanged();

				EV.post("eventUnavailableAdvertRemoved", advert);

				try {
					// mLastSelectedHpaIdx is decremented before the page is reselected; any
					// exception here is swallowed so the removal stands.
					getHtmlActivity().mLastSelectedHpaIdx--;
					getHtmlActivity().onPageSelected(currPageIdx);
				} catch (Exception ex) {
				}
			}
		});
	}
	
	protected void setFontSizeLvl() {
		mFontSizeLvl = FAZApp.get().getSettingTextSize();
	}
	
	@Override
	public boolean uiEvent( String topic, Object data ) {
		// Events are ignored while no pager is attached; each handled topic returns true, any
		// other false.
		if (mPager == null)
			return false;

		if (topic.equals( "evNetworkMonitorStatusUpdate" )) {
			mNetwork = App.get().getNetworkPolicy().getActiveNetwork();
			// Tells every visible page whether it is offline or online by calling its online flag
			// script.
			requestOpForVisibleViews(new ViewOp() {
				@Override
				public void doFor(VisibleView visView, boolean isFirstView) {
					try {
						WebView v = findWebView(visView);
						if (mNetwork == NetworkPolicy.NETWORK.NONE)
							v.loadUrl("javascript:"+SET_OFFLINE_JS);
						else v.loadUrl("javascript:"+SET_ONLINE_JS);
								
					} catch (Throwable t) {}
				}
			});
			
			return true;
		} else if (topic.equals("ExternalContentChanged")) {
			final String js = updateExternalStateJS();
			if (js!=null && js.length()>0)
				requestOpForVisibleViews(new ViewOp() {
					@Override
					public void doFor(VisibleView visView, boolean isFirstView) {
						try {
							WebView v = findWebView(visView);
							v.loadUrl("javascript:"+js);
						} catch (Throwable t) {}
					}
				});
			
			return true;
		} else if (topic.equals( "EV_TOPIC_FOLDERS_UPDATED" )) {
			requestOpForVisibleViews(new ViewOp() {
				@Override
				public void doFor(VisibleView visView, boolean isFirstView) {
					try {
						WebView v = findWebView(visView);
						int pageIdx = visView.getPageIdx();
						FAZHtmlInhaltItem item = getItems().get( pageIdx );
						String js = updateAuthorsJS(item);
						
						if (js!=null && js.length() > 0)
							v.loadUrl("javascript:"+js);
						
					} catch (Throwable t) {}
				}
			});
			
			return true;
		} else if (topic.equals( "evTextSizeChanged" )) {
			setFontSizeLvl();
			requestOpForVisibleViews(new ViewOp() {
				@Override
				public void doFor(VisibleView visView, boolean isFirstView) {
					try {
						WebView v = findWebView(visView);
						v.clearCache(false);

						loadContentToView(visView.getView(), visView.getPageIdx());
						
					} catch (Throwable t) {}
				}
			});
			return true;
		}
		else if (topic.equals("evAudioPlayerItemChanged") || topic.equals("evAudioPlayerStateChanged")) {
			// Only a current item of type FAZAudioItem counts; any other item or no player updates
			// the pages as if no audio were selected.
			AudioPlayer player = BaseMediaBrowserService.getPlayer();
			
			if (player != null && player.getCurrentItem() instanceof FAZAudioItem) {
				updateAudioState((FAZAudioItem) player.getCurrentItem());
			} else updateAudioState(null);
			
			return true;
		}
		
		return false;
	}
	
	protected void updateAudioState(FAZAudioItem newAudioItem) {
		// The script must be built before mCurrentAudioItem is replaced, since updateAudioStateJS
		// compares the new item with the current one.
		final String js = updateAudioStateJS(newAudioItem);
		mCurrentAudioItem = newAudioItem;
		
		if (js!=null && js.length()>0) {
			String lastJS = mLastAudioAction;
			// A script equal to the last one sent is skipped; an empty script clears
			// mLastAudioAction, so the next non-empty script is always sent.
			if (lastJS!=null && lastJS.equals(js))
				return;
			
			final String script = "javascript:"+js;

			if (AdManager.sharedManager().isJSDebugMode()) {
				Log.d("AUDIO_JS", "sent JS " + js);
			}

			requestOpForVisibleViews(new ViewOp() {
				@Override
				public void doFor(VisibleView visView, boolean isFirstView) {
					WebView v = findWebView(visView);
					if (v != null)
						v.loadUrl(script);
				}
			});
			
			mLastAudioAction = js;
		} else mLastAudioAction = null;
	}
	
	/**
	 * Returns the unlock script when external content is allowed, else an empty string, which
	 * callers treat as nothing to send.
	 */
	protected String updateExternalStateJS() {
		if (!ConsentManager.get().getExternalContentDisabled()) {
			return ENABLE_EXTERNAL_CONTENT_JS;
		} else {
			return "";
		}
	}
	
	/**
	 * Builds zero, one or two podcast player calls; switching from item A to a playing item B
	 * yields a close call for A's URL followed by a play call for B's URL. Each call carries a
	 * JSON object of the form {"detail":{"type":...,"url":...}}. Any exception leaves the part
	 * built so far as the result.
	 */
	protected String updateAudioStateJS(FAZAudioItem newAudioItem) {
		String js = "";
		try {
			// A close is sent when the audio is cleared, or when the current item's podcast URL
			// differs from the new one, ignoring case.
			if (newAudioItem == null || (mCurrentAudioItem != null && !newAudioItem.getPodcastInfoUrl().equalsIgnoreCase(mCurrentAudioItem.getPodcastInfoUrl()))) {
				
				// close player if a new audio has been selected or if no audio should be visible (i.e. newAudio = null)
				String oldUrl = mCurrentAudioItem!=null && mCurrentAudioItem.getPodcastInfoUrl()!=null ? mCurrentAudioItem.getPodcastInfoUrl() : null;
				
				if(oldUrl!=null && oldUrl.length()>0) {
					JSONObject detailDict = new JSONObject();
					detailDict.put( "type", "close" );
					detailDict.put( "url", oldUrl );

					JSONObject jsonDict = new JSONObject();
					jsonDict.put( "detail", detailDict );

					js += String.format( PODCAST_STATE_JS, jsonDict.toString() );
				}
			}
			
			if (newAudioItem != null) {
				String newUrl = newAudioItem == null || newAudioItem.getPodcastInfoUrl()==null ? null : newAudioItem.getPodcastInfoUrl();
				
				if (newUrl!=null && newUrl.length()>0 && BaseMediaBrowserService.getPlayer()!=null) {
					boolean isPlaying = BaseMediaBrowserService.getPlayer().isPlaying();

					// Loading takes precedence over playing, and anything else is reported as
					// paused.
					if (BaseMediaBrowserService.getPlayer().isLoading()) {
						JSONObject detailDict = new JSONObject();
						detailDict.put( "type", "loading" );
						detailDict.put( "url", newUrl );

						JSONObject jsonDict = new JSONObject();
						jsonDict.put( "detail", detailDict );

						js += String.format( PODCAST_STATE_JS, jsonDict.toString() );
					} else if (isPlaying) {
						JSONObject detailDict = new JSONObject();
						detailDict.put( "type", "play" );
						detailDict.put( "url", newUrl );

						JSONObject jsonDict = new JSONObject();
						jsonDict.put( "detail", detailDict );

						js += String.format( PODCAST_STATE_JS, jsonDict.toString() );
					} else {
						// With a duration of 185000 and a position of 65000 this gives 120; a
						// duration of 0 or less gives 0, and the key is then left out.
						long remainingTime = BaseMediaBrowserService.getPlayer().getDuration() > 0
								? (BaseMediaBrowserService.getPlayer().getDuration() - BaseMediaBrowserService.getPlayer().getPosition())/1000
								: 0;

						JSONObject detailDict = new JSONObject();
						detailDict.put( "type", "pause" );
						detailDict.put( "url", newUrl );

						if (remainingTime > 0)
							detailDict.put( "remainingTime", remainingTime );

						JSONObject jsonDict = new JSONObject();
						jsonDict.put( "detail", detailDict );

						js += String.format( PODCAST_STATE_JS, jsonDict.toString() );
					}
				}
			}

		} catch (Throwable t) {}

		return js;
	}
	
	/**
	 * Returns no script here, so the folder-update event sends nothing to the pages.
	 */
	protected String updateAuthorsJS(FAZHtmlInhaltItem htmlItem) {
		return "";
	}
}
