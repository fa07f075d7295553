/*
 * Popup operations a dialog can request from its host activity. BaseActivity implements them, and
 * BaseDialogFragment.getPopupProvider returns the host when it implements this interface.
 */
package com.obnomex.app.gui;

import com.obnomex.p4p.model.Issue;

public interface BaseActivityPopupProvider {
    void showInappWebView(String url, final String screenName, final String trackingScreenName, final boolean stylePopup);
    void showAlertPopupFragment(String title, String subtitle);
    void showAlertPopupWithLinksFragment(String title, String subtitle);
    void showLoginFragment(boolean fromBuy);
    void showMissingIssueDownloadPopupFragment(Issue issue, String articleId, int pageId, boolean autoOpen);
}
