/*
 * Binds one issue row. For a FAZ-group issue it shows the regional issue instead and keeps the
 * original as the parent, which the title, open, update-state and deletion-mark logic also use.
 * setup resets and assigns this pair before super.setup runs, and the other overrides read
 * whichever pair the last setup left. The HTML and PDF buttons set the issue type in
 * FAZUserIssuesPolicy, and the update label swaps itself for the update buttons. Other clicks
 * toggle the deletion mark in edit mode and fall through to the default handling otherwise. Cover
 * alpha, the German date and the MB progress text are also formatted here.
 */
package com.obnomex.app.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.app.FAZApp;
import com.obnomex.app.R;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.ui.IssueItemViewHolder;
import com.obnomex.p4p.ui.P4PBaseMyIssuesFragment;
import com.obnomex.util.SimpleGMTDateFormat;

import java.util.Locale;

public class BaseIssueItemViewHolder extends IssueItemViewHolder {

    /**
     * Set only in setup, to the original FAZ issue when a regional issue replaces it; otherwise
     * null.
     */
    private Issue mParentIssue = null;
    private View mHtmlButton, mPdfButton, mUpateLabel, mUpateButtons;

	/**
	 * Reset in setup whenever the bound issue id changes or either issue is null.
	 */
	protected String mImageTagLoaded = null;
    protected String mImageVersionLoaded = null;

    public BaseIssueItemViewHolder(View parentView, P4PBaseMyIssuesFragment fragment) {
		super(parentView, fragment);

		mHtmlButton = parentView.findViewById(R.id.download_html);
		if (mHtmlButton != null) mHtmlButton.setOnClickListener(this);

		mPdfButton = parentView.findViewById(R.id.download_pdf);
		if (mPdfButton != null) mPdfButton.setOnClickListener(this);

        mUpateLabel = parentView.findViewById(R.id.update_btn);
        if (mUpateLabel != null) mUpateLabel.setOnClickListener(this);

        mUpateButtons = parentView.findViewById(R.id.update_buttons);
	}

    /**
     * This is the cover alpha for issues whose dir status is not READY. Overrides may dim them.
     */
    protected float getAlphaForNotDownloaded() {
        return 1.0f;
    }

    private boolean isMarkedToRemove() {
        // A row counts as marked if either of its two issues is marked.
        if (mFragment.getEditMode().isMarked(mIssue))
            return true;
        return mParentIssue != null && mFragment.getEditMode().isMarked(mParentIssue);
    }

    protected int determineState(Issue issue, IssueDir dir) {
        int dirStatus = super.determineState(issue, dir);
        if (mParentIssue != null) {
            int parentStatus = super.determineState(mParentIssue, mParentIssue.getDir());
            // A parent state of STATE_UPDATE_AVAILABLE or STATE_PARTIAL_UPDATE_AVAILABLE forces the
            // row's state to STATE_UPDATE_AVAILABLE.
            if (parentStatus == STATE_UPDATE_AVAILABLE || parentStatus == STATE_PARTIAL_UPDATE_AVAILABLE)
                dirStatus = STATE_UPDATE_AVAILABLE;
        }
        return dirStatus;
    }

	public Issue getIssue() {
		return mIssue;
	}

    @Override
    public void onClick(View v)
    {
        // The group type is derived from getParentGroupOrSelf of the bound issue's group.
        if (v == mHtmlButton) {
            ((FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy()).setIssueType("html", FAZUserIssuesPolicy.GroupType.fromGroup(mIssue.getGroup().getParentGroupOrSelf()));
        } else if (v == mPdfButton) {
            ((FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy()).setIssueType("pdf", FAZUserIssuesPolicy.GroupType.fromGroup(mIssue.getGroup().getParentGroupOrSelf()));
        } else if (v == mUpateLabel) {
        	// INVISIBLE keeps the label's space while the update buttons appear; setupUpdateMark
        	// reverses this.
        	mUpateLabel.setVisibility(View.INVISIBLE);
			mUpateButtons.setVisibility(View.VISIBLE);
		} else {
            // In edit mode, a click on the row toggles the deletion mark instead of running the
            // default action.
            if (getEditMode().isOn()) {
                onDeleteMarkClick(v);
            }else
                super.onClick(v);
        }
    }

    /**
     * Unmarking clears both issues. Marking only takes issues whose dir status is READY, so a row may
     * be marked through only one of them.
     */
    protected void onDeleteMarkClick(View btn) {
        if (isMarkedToRemove()) {
            mFragment.getEditMode().unmarkToBeRemoved(mIssue);
            if (mParentIssue != null) mFragment.getEditMode().unmarkToBeRemoved(mParentIssue);
        } else {
            if (mIssue != null && mIssue.getDir().getStatus() == IssueDir.READY)
                mFragment.getEditMode().markToBeRemoved(mIssue);
            if (mParentIssue != null && mParentIssue.getDir().getStatus() == IssueDir.READY)
                mFragment.getEditMode().markToBeRemoved(mParentIssue);
        }
    }

    protected void onOpenBtnClick(View btn) {
        // The parent opens when its dir status is READY, and if that fails the default open runs on
        // mIssue. Otherwise the default open runs on mIssue.
        if (mParentIssue != null && mParentIssue.getDir().getStatus() == IssueDir.READY) {
            try {
                App.get().getIssueActionPolicy().openIssue(mParentIssue, this);
            } catch (Throwable e) {
                super.onOpenBtnClick(btn);
            }
        } else {
            super.onOpenBtnClick(btn);
        }
    }

    @Override
    public void setup(Issue issue) {
        // Cleared first so a reused holder never keeps the parent from its previous issue.
        mParentIssue = null;
        if (issue != null && FAZUserIssuesPolicy.isFAZ(issue.getGroup())) {
            // When a regional issue exists, it is bound as mIssue and the FAZ issue becomes the
            // parent; without one, the FAZ issue is bound alone.
            Issue reg = FAZUserIssuesPolicy.getRegionalIssue(issue);
            if (reg != null) {
                mParentIssue = issue;
                issue = reg;
            }
        }

        // For example, binding issue 7 after issue 5 clears the loaded image tag and version, so
        // state from the previous issue is not carried over.
        if (mIssue == null || issue == null || issue.getId() != mIssue.getId()) {
            mImageTagLoaded = null;
            mImageVersionLoaded = null;
        }

        super.setup(issue);

        if (mProgressText != null) {
            for (int i = 0; i < mProgressText.size(); i++) {
                // Page-by-page issues hide every progress text view; all other issues show them.
                mProgressText.get(i).setVisibility(mIssue.getFlagPageByPage() ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
	protected void setupProgressText(TextView text, int progress) {
		// Progress is a percentage of the PDF size. For example, progress 50 with a PDF size of
		// 10485760 bytes gives "5,0 von 10,0MB", because Locale.GERMANY uses a comma as the
		// decimal separator.
		text.setText(String.format(Locale.GERMANY, "%.1f von %.1fMB", (((1.0f * progress / 100.0f)*mIssue.getPdfSize())/(1024*1024)), ((float)mIssue.getPdfSize()/(1024.0f*1024.0f))));
	}

	@Override
	protected void setupCover(ImageView cover) {
		super.setupCover(cover);
        if (cover != null) {
            // Only an issue with dir status READY gets full opacity, and the alpha is written only
            // when it differs from the target value.
            boolean uptodate = mIssue != null && mIssue.getDir().getStatus() == IssueDir.READY;
            if (uptodate) {
                if (cover.getAlpha() != 1.0f)
                    cover.setAlpha(1.0f);
            } else {
                if (cover.getAlpha() != getAlphaForNotDownloaded())
                    cover.setAlpha(getAlphaForNotDownloaded());
            }
        }
	}

	@Override
    protected void setupDate(TextView date) {
        // Shows the German weekday name followed by dd.MM.yyyy of the full release date.
        date.setText(new SimpleGMTDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN).format(mIssue.getReleaseDateFull()));
    }

	@Override
	protected void setupTitle(TextView title) {
		// When a regional issue is bound, the title still comes from the parent FAZ issue.
		if (mParentIssue != null)
			title.setText(mParentIssue.getName());
		else
			title.setText(mIssue.getName());
	}

    @Override
    protected void setupUpdateMark(View mark) {
		super.setupUpdateMark(mark);
		// Every update-mark setup shows the label and hides the buttons, undoing an earlier click
		// on the label.
		mUpateLabel.setVisibility(View.VISIBLE);
		mUpateButtons.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void setupDeleteMark(View mark) {
        // The mark shows only in edit mode when at least one of the two issues has dir status READY.
        // Its activated state mirrors the deletion mark.
        boolean isSingleMarked = (mIssue != null && mIssue.getDir().getStatus() == IssueDir.READY);
        boolean isRegionalMarked = (mParentIssue != null && mParentIssue.getDir().getStatus() == IssueDir.READY);
        boolean showMark = isSingleMarked || isRegionalMarked;
        if (getEditMode() == null || !getEditMode().isOn() || !showMark)
            mark.setVisibility(View.INVISIBLE);
        else {
            mark.setVisibility(View.VISIBLE);
            mark.setActivated(isMarkedToRemove());
        }
    }
}
