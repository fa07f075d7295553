/*
 * Shared activity base that opens every modal dialog under the single tag "modal" and routes back
 * presses through that dialog. Each show method packs its non-null inputs into an argument Bundle,
 * then calls show on the support fragment manager with MODAL_POPUP_FRAGMENT_TAG. hidePopups and
 * onBackPressed find those dialogs again by the same tag. A back press goes first to the modal if
 * it is a BackPressHandler, then to the subclass's current fragment, and only then to the default
 * handling. New intents are also forwarded to the tracking manager.
 */
package com.obnomex.app.gui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obnomex.app.AlertPopupFragment;
import com.obnomex.app.AlertWithLinksPopupFragment;
import com.obnomex.app.LoginFragment;
import com.obnomex.app.MissingIssueDownloadPopup;
import com.obnomex.app.WebViewDialogFragment;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BackPressHandler;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.AppsUtil;

import java.util.List;

public abstract class BaseActivity extends P4PBaseActivity implements BaseActivityPopupProvider {

	public static final String MODAL_POPUP_FRAGMENT_TAG = "modal";

	/**
	 * Tags are matched case-insensitively. A tagged BaseDialogFragment is dismissed, while any
	 * other tagged fragment causes one immediate pop of the back stack.
	 */
	public void hidePopups(boolean anim) {
		List<Fragment> list = getSupportFragmentManager().getFragments();
		for (Fragment f : list) {
			if (f.getTag() != null && f.getTag().equalsIgnoreCase(MODAL_POPUP_FRAGMENT_TAG)) {
				if (f instanceof BaseDialogFragment)
					((BaseDialogFragment) f).dismiss();
				else
					getSupportFragmentManager().popBackStackImmediate();
			}
		}
	}

    public abstract P4PBaseFragment getCurrentFragment();

	public abstract void showKiosk();
	
	public abstract void showSettings();

    public abstract boolean goToPreviousFragment();

	public void launchPlusAppOrStore() {
		try {
			// The package name comes from the app parameter androidPlusApp; a missing or empty
			// value ends the call without launching anything.
			String pakName = App.get().getState().getP4PAppData().getParameters().getString("androidPlusApp");

			if (pakName == null || pakName.length() == 0)
				return;

			AppsUtil.AppProps curr = AppsUtil.getAppProps(this.getApplicationContext(), pakName);
			// An installed app is started, otherwise its store page is opened. Any Throwable on
			// the way, including one from the parameter lookup, is swallowed.
			if (curr.isInstalled())
				curr.startApp(this);
			else
				curr.gotoStore(this, false);
		}catch (Throwable t) {}
	}

	@Override
	public void onBackPressed() {
		// findFragmentByTag returns a single fragment, so when several modals are stacked only one
		// of them is asked.
		Fragment currModal = getSupportFragmentManager().findFragmentByTag(MODAL_POPUP_FRAGMENT_TAG);
		if (currModal instanceof BackPressHandler && ((BackPressHandler) currModal).handleBackPressed())
			return;
		P4PBaseFragment pf = getCurrentFragment();
		if (pf != null && pf.handleBackPressed())
			return;
		// Reached only when neither the modal nor the current fragment consumed the press.
		super.onBackPressed();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		FAZTrackingManager.get().onNewIntent(this, intent);
	}

	public void showInappWebViewWithContent(final String content, final String screenName, final boolean stylePopup) {
		// A null content shows nothing. screenName is optional, and stylePopup is always stored
		// under BaseDialogFragment.ARG_STYLE_POPUP.
		if (content == null) return;

		WebViewDialogFragment dialog = new WebViewDialogFragment();

		Bundle arguments = new Bundle();
		arguments.putString("argContent", content);
		arguments.putBoolean(BaseDialogFragment.ARG_STYLE_POPUP, stylePopup);
		if(screenName!=null)
			arguments.putString("argScreenName", screenName);
		dialog.setArguments(arguments);

		dialog.show(getSupportFragmentManager(), MODAL_POPUP_FRAGMENT_TAG);
	}

	@Override
	public void showInappWebView(String url, final String screenName, final String trackingScreenName, final boolean stylePopup) {
		if (url == null)
			return;

		WebViewDialogFragment dialog = new WebViewDialogFragment();

		Bundle arguments = new Bundle();
		arguments.putString("argUrl", url);
		arguments.putBoolean(BaseDialogFragment.ARG_STYLE_POPUP, stylePopup);
		if(screenName!=null)
		    arguments.putString("argScreenName", screenName);
		// A null or empty tracking name falls back to "Webview", so argTrackingScreenName is
		// always present.
		if (trackingScreenName != null && trackingScreenName.length() > 0) {
			arguments.putString("argTrackingScreenName", trackingScreenName);
		}else {
			arguments.putString("argTrackingScreenName", "Webview");
		}
		dialog.setArguments(arguments);

		dialog.show(getSupportFragmentManager(), MODAL_POPUP_FRAGMENT_TAG);
	}

	@Override
	public void showAlertPopupFragment(String title, String subtitle) {
		// Passes a null button, so no argButton key is stored.
		showAlertPopupFragment(title, subtitle, null);
	}

	public void showAlertPopupFragment(String title, String subtitle, String button) {
		Bundle args = new Bundle();
		if(title!=null)
			args.putString("argTitle", title);
		if(subtitle!=null)
			args.putString("argSubtitle", subtitle);
		if(button!=null)
			args.putString("argButton", button);
		AlertPopupFragment alert = new AlertPopupFragment();
		alert.setArguments(args);
		alert.show(getSupportFragmentManager(), MODAL_POPUP_FRAGMENT_TAG);
	}

	@Override
	public void showAlertPopupWithLinksFragment(String title, String subtitle) {
		Bundle args = new Bundle();
		if(title!=null)
			args.putString("argTitle", title);
		if(subtitle!=null)
			args.putString("argSubtitle", subtitle);
		AlertWithLinksPopupFragment alert = new AlertWithLinksPopupFragment();
		alert.setArguments(args);
		alert.show(getSupportFragmentManager(), MODAL_POPUP_FRAGMENT_TAG);
	}

	@Override
	public void showLoginFragment(boolean fromBuy) {
		LoginFragment fragment = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_FROM_BUY_SCREEN", fromBuy);
        fragment.setArguments(bundle);
        fragment.show(getSupportFragmentManager(), MODAL_POPUP_FRAGMENT_TAG);
	}

	@Override
	public void showMissingIssueDownloadPopupFragment(Issue issue, String articleId, int pageId, boolean autoOpen) {
		// Without an issue nothing is shown. articleId is stored only when non-null, while pageId
		// and autoOpen are always stored.
		if (issue == null) return;
		MissingIssueDownloadPopup fragment = new MissingIssueDownloadPopup();
		Bundle args = new Bundle();
		args.putInt("documentId", issue.getId());
		if (articleId != null) args.putString("articleId", articleId);
		args.putInt("pageId", pageId);
		args.putBoolean("autoOpenIssue", autoOpen);
		fragment.setArguments(args);
		fragment.show(getSupportFragmentManager(),  MODAL_POPUP_FRAGMENT_TAG);
	}
}
