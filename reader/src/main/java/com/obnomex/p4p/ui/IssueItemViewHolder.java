package com.obnomex.p4p.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueStack;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.storage.IssueDirEvent;
import com.obnomex.p4p.policies.storage.download.zip.ZipDir;
import com.obnomex.p4plib.R;
import com.obnomex.util.SimpleGMTDateFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * One issue cell: cover, title, date and the button that fits the issue's state (open, download,
 * buy, cancel with progress, update). Views the layout lacks are skipped. The cell follows its
 * issue's download through the issue dir events.
 */
public class IssueItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, EvReceiver {

    /** States from {@link #determineState}; 0..4 are the dir statuses of an issue the user may read. */
    public static final int STATE_STORAGE_UNAVAILABLE = IssueDir.STORAGE_UNAVAILABLE;
    public static final int STATE_NOT_DOWNLOADED = IssueDir.NOT_PRESENT;
    public static final int STATE_DOWNLOADING = IssueDir.DOWNLOADING;
    public static final int STATE_DOWNLOAD_QUEUED = IssueDir.DOWNLOAD_QUEUED;
    public static final int STATE_READY = IssueDir.READY;
    public static final int STATE_PARTIAL = IssueDir.PARTIAL;
    /** Partly downloaded (page by page) while the server lists a newer file version. */
    public static final int STATE_PARTIAL_UPDATE_AVAILABLE = 5;
    /** Not on the device and no access: the issue is to be bought. */
    public static final int STATE_NO_ACCESS = 6;
    /** Downloaded while the server lists a newer file version. */
    public static final int STATE_UPDATE_AVAILABLE = 7;

    protected final P4PBaseMyIssuesFragment mFragment;
    protected Issue mIssue;
    protected IssueStack mIssueStack;
    protected Bookmark mBookmark;
    protected int mState = STATE_NOT_DOWNLOADED;

    protected ImageView mCover;
    protected List<TextView> mTitleText;
    protected List<TextView> mDateText;
    protected List<TextView> mProgressText;
    protected ProgressBar mProgressBar;
    protected View mOpenButton, mDownloadButton, mBuyButton, mCancelButton;
    protected View mUpdateMark, mUpdateDownloadButton, mUpdateOpenButton, mDeleteMark;

    public IssueItemViewHolder(View itemView, P4PBaseMyIssuesFragment fragment) {
        super(itemView);
        mFragment = fragment;

        mCover = itemView.findViewById(R.id.issue_cover);
        mTitleText = collect(itemView, R.id.issue_title);
        mDateText = collect(itemView, R.id.issue_date);
        mProgressText = collect(itemView, R.id.issue_progress_text);
        mProgressBar = itemView.findViewById(R.id.issue_progress);

        mOpenButton = clickable(itemView, R.id.issue_btn_open);
        mDownloadButton = clickable(itemView, R.id.issue_btn_download);
        mBuyButton = clickable(itemView, R.id.issue_btn_buy);
        mCancelButton = clickable(itemView, R.id.issue_btn_cancel);
        mUpdateMark = itemView.findViewById(R.id.issue_update_mark);
        mUpdateDownloadButton = clickable(itemView, R.id.issue_btn_update_download);
        mUpdateOpenButton = clickable(itemView, R.id.issue_btn_update_open);
        mDeleteMark = itemView.findViewById(R.id.issue_delete_mark);
        if (mCover != null)
            mCover.setOnClickListener(this);
    }

    private static List<TextView> collect(View root, int id) {
        TextView v = root.findViewById(id);
        if (v == null)
            return null;
        List<TextView> list = new ArrayList<>(1);
        list.add(v);
        return list;
    }

    private View clickable(View root, int id) {
        View v = root.findViewById(id);
        if (v != null)
            v.setOnClickListener(this);
        return v;
    }

    public EditMode getEditMode() {
        return mFragment != null ? mFragment.getEditMode() : null;
    }

    /*
     * Binding
     */

    public void setup(IssueStack stack) {
        mIssueStack = stack;
        mBookmark = null;
        setup(stack != null ? stack.getCoverIssue() : null);
    }

    public void setup(Bookmark bookmark) {
        mBookmark = bookmark;
        mIssueStack = null;
        setup(bookmark != null ? bookmark.getIssue() : null);
    }

    /**
     * Binds the issue. A null issue empties the texts and hides every button.
     */
    public void setup(Issue issue) {
        mIssue = issue;
        if (issue == null) {
            mState = STATE_NOT_DOWNLOADED;
            setTexts(mTitleText, null);
            setTexts(mDateText, null);
            setTexts(mProgressText, null);
            setVisible(View.GONE, mOpenButton, mDownloadButton, mBuyButton, mCancelButton, mProgressBar, mUpdateMark);
            if (mCover != null)
                mCover.setImageDrawable(null);
            return;
        }
        // The dir posts its changes under the issue's update event; registering twice is harmless.
        EV.register(issue.getIssueDirUpdateEvent(), this);

        if (mTitleText != null)
            for (TextView t : mTitleText)
                setupTitle(t);
        if (mDateText != null)
            for (TextView t : mDateText)
                setupDate(t);
        if (mCover != null)
            setupCover(mCover);
        updateState();
    }

    /**
     * Re-reads the issue's state and shows the buttons for it.
     */
    protected void updateState() {
        if (mIssue == null)
            return;
        IssueDir dir = mIssue.getDir();
        mState = determineState(mIssue, dir);

        boolean downloading = mState == STATE_DOWNLOADING || mState == STATE_DOWNLOAD_QUEUED;
        boolean readable = mState == STATE_READY || mState == STATE_PARTIAL
                || mState == STATE_UPDATE_AVAILABLE || mState == STATE_PARTIAL_UPDATE_AVAILABLE;

        setVisible(readable ? View.VISIBLE : View.GONE, mOpenButton);
        setVisible(mState == STATE_NOT_DOWNLOADED ? View.VISIBLE : View.GONE, mDownloadButton);
        setVisible(downloading ? View.VISIBLE : View.GONE, mCancelButton, mProgressBar);
        if (mBuyButton != null) {
            mBuyButton.setVisibility(mState == STATE_NO_ACCESS ? View.VISIBLE : View.GONE);
            if (mState == STATE_NO_ACCESS)
                setupBuyButton(mBuyButton);
        }

        int progress = downloading && dir != null ? dir.getDownloadProgress(0) : 0;
        if (mProgressBar != null)
            mProgressBar.setProgress(progress);
        if (mProgressText != null)
            for (TextView t : mProgressText) {
                if (downloading)
                    setupProgressText(t, progress);
                else
                    t.setText(null);
            }

        if (mUpdateMark != null)
            setupUpdateMark(mUpdateMark);
        if (mDeleteMark != null)
            setupDeleteMark(mDeleteMark);
    }

    /**
     * The state of the issue: the dir status when the user may read it (or has it on the device),
     * {@link #STATE_NO_ACCESS} otherwise, and the update states when a newer file version is listed.
     */
    protected int determineState(Issue issue, IssueDir dir) {
        int status = dir != null ? dir.getStatus() : STATE_STORAGE_UNAVAILABLE;
        if (status == IssueDir.READY) {
            return issue.getUpdatedIssue() != null ? STATE_UPDATE_AVAILABLE : STATE_READY;
        }
        // a zip download that was stopped is partial too, but only page by page issues can be read in part
        if (status == IssueDir.PARTIAL && issue.getFlagPageByPage()) {
            return hasNewerVersion(issue, dir) ? STATE_PARTIAL_UPDATE_AVAILABLE : STATE_PARTIAL;
        }
        if (status == IssueDir.DOWNLOADING || status == IssueDir.DOWNLOAD_QUEUED || status == IssueDir.STORAGE_UNAVAILABLE)
            return status;
        return issue.hasAccess() ? STATE_NOT_DOWNLOADED : STATE_NO_ACCESS;
    }

    private static boolean hasNewerVersion(Issue issue, IssueDir dir) {
        if (!(dir instanceof ZipDir) || App.get().getState() == null || App.get().getState().getPdfPlaces() == null)
            return false;
        Issue current = App.get().getState().getPdfPlaces().findDocumentById(issue.getId());
        String downloaded = ((ZipDir) dir).getVersion();
        return current != null && downloaded != null && !downloaded.equals(current.getFileVersion());
    }

    /**
     * Whether the cover is loaded in its big size.
     */
    protected boolean loadBigCover() {
        return false;
    }

    protected void setupCover(ImageView cover) {
        String url = mIssue.getCoverUrl(loadBigCover());
        Activity a = mFragment != null ? mFragment.getActivity() : null;
        if (url == null) {
            cover.setImageDrawable(null);
            return;
        }
        // The cover version keys the image cache, so a new cover of the same issue is loaded again.
        if (a != null)
            App.get().getImagesPolicy().loadImage(a, url, mIssue.getCoverVersion(), cover);
        else
            App.get().getImagesPolicy().loadImage(url, mIssue.getCoverVersion(), cover);
    }

    protected void setupTitle(TextView title) {
        title.setText(mIssue.getName());
    }

    protected void setupDate(TextView date) {
        date.setText(new SimpleGMTDateFormat("dd.MM.yyyy").format(mIssue.getReleaseDateFull()));
    }

    /**
     * progress is the download's percentage.
     */
    protected void setupProgressText(TextView text, int progress) {
        text.setText(progress + "%");
    }

    /**
     * Called when the buy button is shown; apps set its text here.
     */
    protected void setupBuyButton(View button) {
    }

    protected void setupUpdateMark(View mark) {
        mark.setVisibility(mState == STATE_UPDATE_AVAILABLE || mState == STATE_PARTIAL_UPDATE_AVAILABLE ? View.VISIBLE : View.INVISIBLE);
    }

    protected void setupDeleteMark(View mark) {
        boolean show = getEditMode() != null && getEditMode().isOn() && mState == STATE_READY;
        mark.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show)
            mark.setActivated(getEditMode().isMarked(mIssue));
    }

    private static void setTexts(List<TextView> list, CharSequence text) {
        if (list != null)
            for (TextView t : list)
                t.setText(text);
    }

    private static void setVisible(int visibility, View... views) {
        for (View v : views)
            if (v != null)
                v.setVisibility(visibility);
    }

    /*
     * Clicks
     */

    @Override
    public void onClick(View v) {
        if (mIssue == null)
            return;
        if (v == mOpenButton || v == mUpdateOpenButton) {
            onOpenBtnClick(v);
        } else if (v == mDownloadButton) {
            App.get().getIssueActionPolicy().downloadIssue(mIssue, this);
        } else if (v == mBuyButton) {
            App.get().getIssueActionPolicy().buyIssue(mIssue, this);
        } else if (v == mCancelButton) {
            App.get().getIssueActionPolicy().cancelDownloadIssue(mIssue, this);
        } else if (v == mUpdateDownloadButton) {
            // The stored copy is purged and the listed version downloaded.
            final Issue issue = mIssue;
            issue.getDir().purge();
            App.get().getIssueActionPolicy().downloadIssue(issue, this);
        } else {
            // The cover does what the visible button does.
            switch (mState) {
                case STATE_READY:
                case STATE_PARTIAL:
                    onOpenBtnClick(v);
                    break;
                case STATE_UPDATE_AVAILABLE:
                case STATE_PARTIAL_UPDATE_AVAILABLE:
                    App.get().getIssueActionPolicy().updatedIssueClick(mIssue, this);
                    break;
                case STATE_NOT_DOWNLOADED:
                    App.get().getIssueActionPolicy().downloadIssue(mIssue, this);
                    break;
                case STATE_NO_ACCESS:
                    App.get().getIssueActionPolicy().buyIssue(mIssue, this);
                    break;
                default:
                    break;
            }
        }
        updateState();
    }

    protected void onOpenBtnClick(View btn) {
        App.get().getIssueActionPolicy().openIssue(mIssue, this);
    }

    /*
     * Issue dir events
     */

    @Override
    public boolean uiEvent(String pEvName, Object pData) {
        if (mFragment == null || mFragment.isRemoving() || mFragment.isDetached())
            return false;
        if (mIssue != null && pData instanceof IssueDirEvent) {
            IssueDir dir = ((IssueDirEvent) pData).getDir();
            if (dir != null && dir.getIssueId() == mIssue.getId())
                updateState();
        }
        return true;
    }
}
