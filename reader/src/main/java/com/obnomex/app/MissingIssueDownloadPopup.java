/*
 * Shows a progress dialog for an issue that is being downloaded and optionally opens that issue
 * when the download finishes. onCreateView looks the issue up by the document id in the arguments.
 * onResume dismisses the dialog unless that issue is downloading or queued, and otherwise
 * registers for directory updates. uiEvent moves the progress bar and, once the directory is
 * ready, opens the issue at the requested page and article and dismisses. The cancel button stops
 * the download.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.app.gui.BaseDialogFragment;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.storage.IssueDirEvent;

public class MissingIssueDownloadPopup extends BaseDialogFragment
        implements View.OnClickListener, EvReceiver {

    public static final String EXTRA_ARTICLE_ID = "articleId";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_DOCUMENT_ID = "documentId";
    public static final String EXTRA_AUTO_OPEN_ISSUE = "autoOpenIssue";

    protected Issue mIssue;
    protected String mArticleId;
    protected int mPageId;
    protected boolean mAutoOpenIssue;
    protected View mCancelDownloadBtn;
    protected ProgressBar mProgressBar;

    private void bindViews(View view) {
        mCancelDownloadBtn = view.findViewById(R.id.cancelDownloadBtn);
        mCancelDownloadBtn.setOnClickListener(this);
        mProgressBar = view.findViewById(R.id.downloadProgressBar);
    }

    @Override
    public void onClick(View view) {
        if(view == mCancelDownloadBtn) {
            mIssue.getDir().stopDownload();
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.missing_issue_download_popup, container, false);
        bindViews(view);
        Bundle args = this.getArguments();
        if (args != null) {
            // A missing document id becomes -1; if the lookup returns null, onResume dismisses the
            // dialog.
            int docId = args.getInt(EXTRA_DOCUMENT_ID, -1);
            mIssue = App.get().getState().getPdfPlaces().findDocumentById(docId);

            mArticleId = args.getString(EXTRA_ARTICLE_ID, null);
            mPageId = args.getInt(EXTRA_PAGE_ID, -1);
            // Auto-open defaults to true when the key is absent.
            mAutoOpenIssue = args.getBoolean(EXTRA_AUTO_OPEN_ISSUE,true);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mIssue == null) {
            dismiss();
        } else {
            int status = mIssue.getDir().getStatus();
            // Only DOWNLOADING and DOWNLOAD_QUEUED keep the popup open. Any other status dismisses
            // it before it registers for updates.
            if (!(status == IssueDir.DOWNLOADING || status == IssueDir.DOWNLOAD_QUEUED)) {
                dismiss();
                return;
            }
            EV.register("evIssueDirUpdate", this);
        }
    }


    @Override
    public boolean uiEvent(String evId, Object o) {
        // Ignores events once the fragment is no longer added or is being removed, so no view is
        // touched after dismissal.
        if(!(isAdded() && !isRemoving())){
            return false;
        }

        if (evId.equals("evIssueDirUpdate") && o.equals(mIssue)) {
            IssueDirEvent ide = (IssueDirEvent)o;
            // Passing the bar's own maximum asks for progress in the bar's range.
            mProgressBar.setProgress(ide.getDir().getDownloadProgress(mProgressBar.getMax()));
            if (ide.isReady()) {
                if (mAutoOpenIssue) {
                    // Opens at mPageId (-1 when no page was given) and mArticleId, passing the
                    // preview flag from the directory and this dialog.
                    App.get().getIssueActionPolicy().openIssue(getP4PBaseActivity(), mIssue, mPageId, ide.getDir().isPreview(), MissingIssueDownloadPopup.this, mArticleId);
                }
                dismiss();
            }
        }
        return true;
    }
}
