/*
 * Shows a web view dialog with one of three sources. A keyword in the URL argument picks bundled
 * HTML (help, privacy, terms or imprint). Any other URL is loaded remotely, and if there is no
 * URL, raw HTML content is shown. onCreateView reads the arguments, wires the views and picks the
 * load path, and the WebViewClient field drives the progress view and back button and routes
 * clicked links. mCurrentlyLoadedUrl is set by loadUrl and by link clicks, survives recreation
 * through the saved state, and is compared in uiEvent to reload when an in-app message's HTML is
 * updated.
 */
package com.obnomex.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.app.gui.BaseDialogFragment;
import com.obnomex.app.model.AdManager;
import com.obnomex.app.tracking.ConsentManager;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.ui.P4PWebViewClient;
import com.sourcepoint.cmplibrary.util.AuthIdUtils;

/**
 * The fragment itself is the click listener for the close, back, title and privacy buttons, the
 * privacy switch listener, and the event receiver registered in onResume.
 */
public class WebViewDialogFragment extends BaseDialogFragment implements View.OnClickListener, EvReceiver, CompoundButton.OnCheckedChangeListener {
	
	public static final String TAG = "WebViewDialogFragment";
	// Privacy Consent
	private View mPrivacyLayout;
	private View mPrivacyLegacyLayout;
	private View mPrivacyConsentLayout;
	private SwitchCompat mPrivacySwitch;
	private View mPrivacyButton;
	
	public static final String ARG_URL = "argUrl";
	public static final String ARG_CONTENT = "argContent";
	/**
	 * These four constants are not bundle keys but values of ARG_URL that select a bundled HTML
	 * page instead of a remote load.
	 */
	public static final String ARG_URL_HELP = "popupHelp";
	public static final String ARG_URL_DATA_PRIVACY = "popupDataPrivacy";
	public static final String ARG_URL_GENERAL_TERMS = "popupGeneralTerms";
	public static final String ARG_URL_IMPRESSUM = "popupImpressum";
	public static final String ARG_SCREEN_NAME = "argScreenName";
	public static final String ARG_TRACKING_SCREEN_NAME = "argTrackingScreenName";
	public static final String ARG_WOCHE_LOGO = "argWocheLogo";

	protected View mCloseBtn;
	protected WebView mWebView;
	protected View mProgress;
	protected TextView mPopupTitleTextView;
	protected View mLogo;
	protected View mLogoWoche;
	protected String mUrl, mContent;
	protected View mBackBtn;

	/**
	 * Only loadUrl and shouldOverrideUrlLoading set this, so pages shown through loadData leave it
	 * unchanged.
	 */
	protected String mCurrentlyLoadedUrl = null;

	private void loadData(String msg) {
		// The asset base URL lets relative links and images in the HTML resolve against the app's
		// assets; the history URL is null.
		mWebView.loadDataWithBaseURL("file:///android_asset/", msg, "text/html", "UTF-8", null);
	}

	private void loadUrl(String url) {
		this.mCurrentlyLoadedUrl = url;
		mWebView.loadUrl(url);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the value written in onSaveInstanceState; the plain-URL branch of
			// onCreateView overwrites it again with mUrl.
			mCurrentlyLoadedUrl = savedInstanceState.getString("mCurrentlyLoadedUrl");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Requires arguments to be set; a null or empty tracking name skips the view tracking.
		String screenName = getArguments().getString(ARG_TRACKING_SCREEN_NAME);
		if (screenName != null && screenName.length() > 0) {
			FAZTrackingManager.get().trackView(screenName);
		}

		// Subscribes so that uiEvent receives in-app message content updates while the dialog is
		// shown.
		EV.register("evInappMessageContentUpdated", this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Dialog dialog = getDialog(); 
		if (dialog != null) {
			
			// setup window 
			Window window = dialog.getWindow();
			if (window != null) {
				// Starts from the current flags so that only the light-status-bar bit is changed
				// and the other UI visibility bits are kept.
				int flags = window.getDecorView().getSystemUiVisibility();
				
				// light status bar icons only in night mode
				int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
				// Night mode clears the flag so the status bar icons are drawn light; any other
				// mode sets it for dark icons.
				switch (currentNightMode) {
				    case Configuration.UI_MODE_NIGHT_YES:
				        flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				        break;
				    default:
				        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				        break;
				}
				
				window.getDecorView().setSystemUiVisibility(flags);
			}
		} 
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// Only the legacy switch changes tracking. The switch is checked when tracking is on, so
		// the disabled flag is its inverse.
		if (!ConsentManager.get().isConsentEnabled()) {
			FAZTrackingManager.get().setTrackingDisabled(!isChecked);
			
			if (!isChecked) {   
				mPrivacySwitch.setText(R.string.trackingDisabled);
			} else {
				mPrivacySwitch.setText(R.string.trackingEnabled);
			}
		}
	}

	@SuppressLint("RestrictedApi")
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mUrl = getArguments().getString(ARG_URL);
		mContent = getArguments().getString(ARG_CONTENT);
		String screenName = getArguments().getString(ARG_SCREEN_NAME);
		// isPopupStyle picks the layout; the back button and logo views are null-checked because a
		// layout may lack them.
		View root = inflater.inflate(isPopupStyle() ? R.layout.fragment_popup_web_view : R.layout.fragment_no_popup_web_view, container, false);

		mLogo = root.findViewById(R.id.img_logo);
		mLogoWoche = root.findViewById(R.id.img_logo_woche);

		// Any exception during setup is printed and the partly wired root is still returned, so
		// the dialog opens even if a step fails.
		try {
			mBackBtn = root.findViewById(R.id.back_btn);
			if (mBackBtn != null) {
				mBackBtn.setOnClickListener(this);
			}
			if (mBackBtn != null) mBackBtn.setVisibility(View.GONE);

			mWebView = (WebView) root.findViewById(R.id.webView);
			
			// JavaScript, file access, DOM storage and database are enabled for every source,
			// bundled and remote alike.
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setAllowFileAccess(true);
			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.getSettings().setDatabaseEnabled(true);
			mWebView.setWebViewClient(mWebViewClient);

			mCloseBtn = root.findViewById(R.id.close_btn);
			mCloseBtn.setOnClickListener(this);

			mProgress = root.findViewById(R.id.progress);

			mPopupTitleTextView = (TextView) root.findViewById(R.id.popup_title);

			// Branch order matters: the keyword values are tested first, any other non-null URL is
			// loaded remotely, and mContent is used only when mUrl is null. For example, mUrl
			// "popupHelp" loads the "faq" file through loadData, so mCurrentlyLoadedUrl keeps its
			// earlier value.
			if (mUrl != null && mUrl.equals(ARG_URL_HELP)) {
				
				// setup webview
				loadData(App.get().getState().getP4PAppData().getFileHtml("faq").getContent());
			
				// setup title
				mPopupTitleTextView.setText(R.string.help);
				mPopupTitleTextView.setVisibility(View.VISIBLE);
				// Only the help title is made clickable; its taps feed the debug counter in
				// onClick.
				mPopupTitleTextView.setOnClickListener(this);
				
			} else if (mUrl != null && mUrl.equals(ARG_URL_DATA_PRIVACY)) {
				// setup webview
				loadData(App.get().getState().getP4PAppData().getFileHtml("privacy").getContent());
			
				// setup title
				mPopupTitleTextView.setText(R.string.dataPrivacy);
				mPopupTitleTextView.setVisibility(View.VISIBLE);

				mPrivacyLayout = root.findViewById(R.id.data_privacy_layout);
				mPrivacyLegacyLayout = root.findViewById(R.id.data_privacy_legacy_layout);
				mPrivacySwitch = (SwitchCompat) root.findViewById(R.id.data_privacy_switch);
				// The switch is set from the current tracking state before its listener is
				// attached, so this initial setChecked does not reach onCheckedChanged.
				mPrivacySwitch.setChecked(!FAZTrackingManager.get().isTrackingDisabled());

				if (FAZTrackingManager.get().isTrackingDisabled()) {
					mPrivacySwitch.setText(R.string.trackingDisabled);
				} else {
					mPrivacySwitch.setText(R.string.trackingEnabled);
				}
				mPrivacySwitch.setOnCheckedChangeListener(this);
				mPrivacyConsentLayout = root.findViewById(R.id.data_privacy_consent_layout);
				mPrivacyButton = root.findViewById(R.id.data_privacy_button);
				mPrivacyButton.setOnClickListener(this);

				mPrivacyLayout.setVisibility(View.VISIBLE);

				// With consent management enabled, the button that opens the consent view is
				// shown; otherwise the legacy tracking switch is shown.
				if (ConsentManager.get().isConsentEnabled()) {
					mPrivacyLegacyLayout.setVisibility(View.GONE);
					mPrivacyConsentLayout.setVisibility(View.VISIBLE);
				} else {
					mPrivacyLegacyLayout.setVisibility(View.VISIBLE);
					mPrivacyConsentLayout.setVisibility(View.GONE);
				}
			}
			
			else if (mUrl != null && mUrl.equals(ARG_URL_GENERAL_TERMS)) {
				
				// setup webview
				loadData(App.get().getState().getP4PAppData().getFileHtml("termsOfUse").getContent());
			
				// setup title
				mPopupTitleTextView.setText(R.string.generalTerms);
				mPopupTitleTextView.setVisibility(View.VISIBLE);
				
			}
			else if (mUrl != null && mUrl.equals(ARG_URL_IMPRESSUM)) {
				
				// setup webview
				loadData(App.get().getState().getP4PAppData().getFileHtml(
						 "impressum").getContent());
			
				// setup title
				mPopupTitleTextView.setText(R.string.imprint);
				mPopupTitleTextView.setVisibility(View.VISIBLE);
			}
			else if (mUrl != null) { 
			
				loadUrl(mUrl);
				
				// A null or empty screen name hides the title row instead of showing an empty one.
				if (screenName != null && screenName.length() > 0) {
					mPopupTitleTextView.setText(screenName);
					mPopupTitleTextView.setVisibility(View.VISIBLE);
				} else {
					mPopupTitleTextView.setText(null);
					mPopupTitleTextView.setVisibility(View.GONE);
				}
				
			}
			else if (mContent != null) { 
				
				loadData(mContent);
				
				if (screenName != null && screenName.length() > 0) {
					mPopupTitleTextView.setText(screenName);
					mPopupTitleTextView.setVisibility(View.VISIBLE);
				} else {
					mPopupTitleTextView.setText(null);
					mPopupTitleTextView.setVisibility(View.GONE);
				}
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return root;
	}

	/**
	 * Created as a field initializer, but its callbacks use mProgress and mBackBtn, which
	 * onCreateView assigns.
	 */
	WebViewClient mWebViewClient = new P4PWebViewClient() {
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    try {
			    // For URLs the consent manager marks, a non-empty auth id is passed to the web
			    // view. Errors here are swallowed so the progress and back-button updates below
			    // still run.
			    if (ConsentManager.get().shouldAuthenticateRequest(url)) {
				    String authId = ConsentManager.get().getAuthId();
				    if (authId != null && authId.length() > 0) {
					    AuthIdUtils.setAuthId(authId, view);
				    }
			    }
		    } catch (Throwable ignored) {}

		    super.onPageStarted(view, url, favicon);
		    mProgress.setVisibility(View.VISIBLE);
		    if (mBackBtn != null) {
			    // The back button is visible only while the web view has history to go back to.
			    if (view.canGoBack()) {
				    mBackBtn.setVisibility(View.VISIBLE);
			    } else {
				    mBackBtn.setVisibility(View.GONE);
			    }
		    }
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
	        mProgress.setVisibility(View.INVISIBLE);
		    if (mBackBtn != null) {
			    if (view.canGoBack()) {
				    mBackBtn.setVisibility(View.VISIBLE);
			    } else {
				    mBackBtn.setVisibility(View.GONE);
			    }
		    }
	    }

	    @SuppressWarnings("deprecation")
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    // The superclass handles the link first. The two close schemes then dismiss the dialog
		    // by simulating a tap on the close button, which goes through onClick.
		    if (super.shouldOverrideUrlLoading(view, url)) {
			    return true;
		    } else if (url.equalsIgnoreCase("close://") || url.equalsIgnoreCase("obnomex://close-webview")) {
			    mCloseBtn.performClick();
			    return true;
		    }

		    // A null or false result from the deeplink policy both mean the link was not handled.
		    Boolean deeplinkHandled = FAZApp.get().getDeeplinkPolicy().handleDeeplink(getActivity(), Uri.parse(url));
		    if (deeplinkHandled != null && deeplinkHandled) {
			    return true;
		    }

		    // Recorded before routing, so mailto and popup-style links also update it even though
		    // this web view does not load them.
		    mCurrentlyLoadedUrl = url;

		    // A mailto link opens a mail app through SENDTO; if none is installed, a message popup
		    // is shown. The link is consumed in both cases.
		    if (url.startsWith("mailto:")) {
			    Intent intent = new Intent(Intent.ACTION_SENDTO);
			    intent.setType("message/rfc822");
			    intent.setData(Uri.parse(url));
			    try {
				    startActivity(intent);
			    } catch (ActivityNotFoundException ex) {
				    App.get().popups().newMsg(R.string.reportNoMailApp).setNeutralBtn(R.string.cancel, null).show();
			    }
			    return true;
		    } else if (isPopupStyle()) {
			    getPopupProvider().showInappWebView(url, null, null, false);
			    return true;
		    } else {
			    return false;
		    }
	    }
    };
	    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mLogoWoche != null && mLogo != null) {
	        // Missing arguments or a false flag fall back to the standard logo; the two logos are
	        // never both visible.
	        if (getArguments() != null && getArguments().getBoolean(ARG_WOCHE_LOGO, false)) {
		        mLogoWoche.setVisibility(View.VISIBLE);
		        mLogo.setVisibility(View.INVISIBLE);
	        } else {
		        mLogoWoche.setVisibility(View.INVISIBLE);
		        mLogo.setVisibility(View.VISIBLE);
	        }
        }
    }

	protected int debugOpenCounter = 0;
	protected long debugOpenStartMillis = 0;
	protected Toast debugLastToast = null;

	/**
	 * Opens only on the help page, the only page whose title is clickable.
	 */
	private void performDebugDialog() {
		if (mUrl != null && mUrl.equals(ARG_URL_HELP)) {
			AdManager.sharedManager().showDebugDialog(getActivity());
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mCloseBtn) {
			dismiss();
		} else if (v == mBackBtn) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				mBackBtn.setVisibility(View.GONE);
			}
		} else if (v == mPopupTitleTextView) {
			// The tap window starts at the first tap and resets after more than 5000 ms. Taps five
			// to nine show a toast with 10 minus the count, so the fifth tap shows 5. The tenth
			// tap within the window opens the debug dialog, and later taps in the same window open
			// it again.
			long time = System.currentTimeMillis();
			if (debugOpenStartMillis == 0 || (time - debugOpenStartMillis) > 5000) {
				debugOpenStartMillis = time;
				debugOpenCounter = 1;
				if (debugLastToast != null) {
					debugLastToast.cancel();
					debugLastToast = null;
				}
			} else {
				debugOpenCounter++;
			}

			if (debugOpenCounter >= 10) {
				if (debugLastToast != null) {
					debugLastToast.cancel();
					debugLastToast = null;
				}
				performDebugDialog();
			} else if (debugOpenCounter >= 5) {
				String msg = getString(R.string.debugOnMsg, 10 - debugOpenCounter);
				// One toast is reused and its text updated, so repeated taps do not stack toasts.
				if (debugLastToast == null) {
					debugLastToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
				} else {
					debugLastToast.setText(msg);
				}
				debugLastToast.show();
			}
		} else if (v == mPrivacyButton) {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				// The dialog closes after handing off to the consent view; if the fragment has no
				// activity, nothing happens.
				ConsentManager.get().showConsentView(activity);
				dismiss();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The web view stops loading and is destroyed after the view hierarchy is torn down.
		mWebView.stopLoading();
		mWebView.destroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore which URL was last loaded or followed.
		outState.putString("mCurrentlyLoadedUrl", mCurrentlyLoadedUrl);
	}

	@Override
	public boolean uiEvent(String key, Object msg) {
		// Returns false when the fragment cannot handle UI events right now, leaving the event
		// unhandled.
		if (!canHandleUIEvent())
			return false;

		if (key != null && key.equalsIgnoreCase("evInappMessageContentUpdated") && msg instanceof InappMessage) {
			InappMessage inappMsg = (InappMessage) msg;
			// Reloads only when the URL shown here matches the message's downloaded file URL,
			// ignoring case; other events are still reported as handled.
			if (mCurrentlyLoadedUrl != null && mCurrentlyLoadedUrl.equalsIgnoreCase(inappMsg.getDownloadedHtmlMsgFileUrl())) {
				/* reload content */
				loadUrl(inappMsg.getDownloadedHtmlMsgFileUrl());
			}
		}
		return true;
	}

}
