/*
 * Popup button action for an article whose issue is not yet available: it asks the issue action
 * policy to download the issue, then shows the missing-issue download popup for that article.
 */
package com.obnomex.app.tmgs;

import com.obnomex.app.FAZApp;
import com.obnomex.app.gui.BaseActivityPopupProvider;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseFragment;
import com.obnomex.p4p.core.UIRunnableAction;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.tmgs.TMGSArticle;

final class DownloadIssueAction extends UIRunnableAction {

    final Issue issue;
    final P4PBaseFragment fragment;
    final TMGSArticle article;

    DownloadIssueAction(Issue issue, P4PBaseFragment fragment, TMGSArticle article) {
        this.issue = issue;
        this.fragment = fragment;
        this.article = article;
    }

    @Override
    public final void runAction() {
        App.get().getIssueActionPolicy().downloadIssue(issue, fragment);
        // The popup is skipped when the current activity is not a BaseActivityPopupProvider, but
        // the download has already been requested by then.
        if (FAZApp.get().getCurrentActivity() instanceof BaseActivityPopupProvider) {
            ((BaseActivityPopupProvider)FAZApp.get().getCurrentActivity()).showMissingIssueDownloadPopupFragment(article.getIssue(), article.getArticleId(), 0, true);
        }
    }
}
