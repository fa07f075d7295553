package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4plib.R;

import java.io.File;
import java.util.Date;

/**
 * Base of the PDF reader's activities (the reader, its article view, HTML5 box and page index):
 * the document properties the reader is opened with (PdfReader.Opener puts them in the intent:
 * the PDF file or page-by-page issue directory, issue and group, page-by-page download templates,
 * preview mode, ...), the pages currently shown, and small UI helpers (keyboard, blocking progress,
 * the preview-mode dialog).
 */
public abstract class PdfReaderBaseActivity extends P4PBaseActivity {

    public static final String EXTRA_PDF_FILE_PATH = "PDF_FILE_PATH";
    public static final String EXTRA_PDF_ISSUE_ID = "PDF_ISSUE_ID";
    public static final String EXTRA_PDF_GROUP_ID = "PDF_GROUP_ID";
    public static final String EXTRA_PDF_RELEASE_DATE = "PDF_RELEASE_DATE";
    public static final String EXTRA_PDF_LANDSCAPE_50_ZOOM = "pdfLandscape50zoom";
    public static final String EXTRA_PDF_HAS_MEDIA = "PDF_HAS_MEDIA";
    public static final String EXTRA_PDF_PREVIEW_MAX_PAGES = "PDF_PREVIEW_MAX_PAGES";
    public static final String EXTRA_PPD_URL_TEMPLATE = "ppdUrlTemplate";
    public static final String EXTRA_PPD_AKAMAI_URL_TEMPLATE = "ppdAkamaiUrlTemplate";
    public static final String EXTRA_PPD_SECURE_DOWNLOAD = "ppdSecureDownload";

    /** No preview: the whole issue is owned. */
    public static final int NO_PREVIEW = -1;

    protected String mPdfFilePath;
    protected int mIssueId = -1;
    protected int mGroupId = -1;
    protected long mPdfReleaseDateMillis = -1;
    protected boolean mPdfLandscape50Zoom = false;
    protected boolean mPdfHasMedia = false;
    protected int mPdfPreviewMaxPages = NO_PREVIEW;
    protected String mPPDZipUrlTemplate;
    protected String mPPDAkamaiZipUrlTemplate;
    protected boolean mSecureDownload = false;

    /** The raw pages, logical page indices and logical page numbers now shown. */
    protected int[] mCurrRawPagesIdx;
    protected int[] mCurrLogicalPagesIdx;
    protected int[] mCurrLogicalPagesNo;

    private InputMethodManager mInputMethodManager;
    private ProgressDialog mBlockingProgress;
    private boolean mResumedAux = false;

    //**********************************
    // Properties
    //**********************************

    /**
     * Reads the document properties from the intent (the one started with, or a new one).
     */
    protected void readPropertiesFromIntent(Intent intent) {
        mPdfFilePath = intent.getStringExtra(EXTRA_PDF_FILE_PATH);
        mIssueId = intent.getIntExtra(EXTRA_PDF_ISSUE_ID, -1);
        mGroupId = intent.getIntExtra(EXTRA_PDF_GROUP_ID, -1);
        mPdfReleaseDateMillis = intent.getLongExtra(EXTRA_PDF_RELEASE_DATE, -1);
        mPdfLandscape50Zoom = intent.getBooleanExtra(EXTRA_PDF_LANDSCAPE_50_ZOOM, false);
        mPdfHasMedia = intent.getBooleanExtra(EXTRA_PDF_HAS_MEDIA, false);
        mPdfPreviewMaxPages = intent.getIntExtra(EXTRA_PDF_PREVIEW_MAX_PAGES, NO_PREVIEW);
        mPPDZipUrlTemplate = intent.getStringExtra(EXTRA_PPD_URL_TEMPLATE);
        mPPDAkamaiZipUrlTemplate = intent.getStringExtra(EXTRA_PPD_AKAMAI_URL_TEMPLATE);
        mSecureDownload = intent.getBooleanExtra(EXTRA_PPD_SECURE_DOWNLOAD, false);
    }

    /**
     * Writes the document properties to an intent, under the keys readPropertiesFromIntent reads,
     * so another reader activity opens the same document.
     */
    protected void writePropertiesToIntent(Intent intent) {
        intent.putExtra(EXTRA_PDF_FILE_PATH, mPdfFilePath);
        intent.putExtra(EXTRA_PDF_ISSUE_ID, mIssueId);
        intent.putExtra(EXTRA_PDF_GROUP_ID, mGroupId);
        intent.putExtra(EXTRA_PDF_RELEASE_DATE, mPdfReleaseDateMillis);
        intent.putExtra(EXTRA_PDF_LANDSCAPE_50_ZOOM, mPdfLandscape50Zoom);
        intent.putExtra(EXTRA_PDF_HAS_MEDIA, mPdfHasMedia);
        intent.putExtra(EXTRA_PDF_PREVIEW_MAX_PAGES, mPdfPreviewMaxPages);
        if (mPPDZipUrlTemplate != null) {
            intent.putExtra(EXTRA_PPD_URL_TEMPLATE, mPPDZipUrlTemplate);
        }
        if (mPPDAkamaiZipUrlTemplate != null) {
            intent.putExtra(EXTRA_PPD_AKAMAI_URL_TEMPLATE, mPPDAkamaiZipUrlTemplate);
        }
        intent.putExtra(EXTRA_PPD_SECURE_DOWNLOAD, mSecureDownload);
    }

    /**
     * The PDF file, or the directory of a page-by-page issue.
     */
    public String getPdfFilePath() {
        return mPdfFilePath;
    }

    public File getPdfFile() {
        return mPdfFilePath == null ? null : new File(mPdfFilePath);
    }

    /**
     * The issue directory: the page-by-page directory itself, else the PDF file's directory.
     */
    public File getPdfDir() {
        File f = getPdfFile();
        if (f == null) {
            return null;
        }
        return f.isDirectory() ? f : f.getParentFile();
    }

    public int getIssueId() {
        return mIssueId;
    }

    public int getGroupId() {
        return mGroupId;
    }

    /**
     * The issue's release date, null when the opener gave none.
     */
    public Date getPdfReleaseDate() {
        return mPdfReleaseDateMillis < 0 ? null : new Date(mPdfReleaseDateMillis);
    }

    /**
     * Whether landscape shows single pages at the view's width instead of spreads.
     */
    public boolean getPdfLandscape50Zoom() {
        return mPdfLandscape50Zoom;
    }

    public boolean getPdfHasMedia() {
        return mPdfHasMedia;
    }

    /**
     * A preview (the opener set a preview page limit, 0 for a whole preview PDF).
     */
    public boolean isPdfPreviewMode() {
        return mPdfPreviewMaxPages != NO_PREVIEW;
    }

    public String getPPDZipUrlTemplate() {
        return mPPDZipUrlTemplate;
    }

    public String getPPDAkamaiZipUrlTemplate() {
        return mPPDAkamaiZipUrlTemplate;
    }

    public boolean isSecureDownload() {
        return mSecureDownload;
    }

    /**
     * Page-by-page mode: the pages are downloaded one by one from a URL template.
     */
    public boolean isPPDMode() {
        return mPPDZipUrlTemplate != null || mPPDAkamaiZipUrlTemplate != null;
    }

    public boolean isServerTextSearchEnabled() {
        return getResources().getBoolean(R.bool.pdfServerTextSearchEnabled);
    }

    public boolean isLocalTextSearchEnabled() {
        return getResources().getBoolean(R.bool.pdfLocalTextSearchEnabled);
    }

    /**
     * The article view's HTML template directory.
     */
    public File getArticleViewHtmlTemplateDir() {
        return PdfReader.getArticleViewHtmlTemplateDir();
    }

    //**********************************
    // Current pages
    //**********************************

    public int[] getCurrRawPageIdx() {
        return mCurrRawPagesIdx;
    }

    public int[] getCurrLogicalPageIdx() {
        return mCurrLogicalPagesIdx;
    }

    public int[] getCurrLogicalPageNo() {
        return mCurrLogicalPagesNo;
    }

    //**********************************
    // UI helpers
    //**********************************

    /**
     * Between onResume and onPause.
     */
    public boolean isResumedAux() {
        return mResumedAux;
    }

    public void showKeyboard(View focusView) {
        mInputMethodManager.showSoftInput(focusView, 0);
    }

    public void hideKeyboard(View focusView) {
        mInputMethodManager.hideSoftInputFromWindow(focusView.getApplicationWindowToken(), 0);
    }

    /**
     * Shows a progress dialog that blocks the reader until hideBlockingProgress.
     */
    public void showBlockingProgress(int messageResId) {
        showBlockingProgress(messageResId, null);
    }

    /**
     * Shows a progress dialog that blocks the reader until hideBlockingProgress; cancelling it
     * (back) tells cancelListener, without one it cannot be cancelled.
     */
    public void showBlockingProgress(int messageResId, DialogInterface.OnCancelListener cancelListener) {
        hideBlockingProgress();
        mBlockingProgress = new ProgressDialog(this);
        mBlockingProgress.setMessage(getString(messageResId));
        mBlockingProgress.setIndeterminate(true);
        mBlockingProgress.setCancelable(cancelListener != null);
        mBlockingProgress.setCanceledOnTouchOutside(false);
        mBlockingProgress.setOnCancelListener(cancelListener);
        if (!isFinishing()) {
            mBlockingProgress.show();
        }
    }

    public void hideBlockingProgress() {
        if (mBlockingProgress != null) {
            try {
                mBlockingProgress.dismiss();
            } catch (Throwable t) {
                // the window may be gone with the activity
            }
            mBlockingProgress = null;
        }
    }

    /**
     * Shows a message with one button.
     *
     * @param titleResId 0 for none
     * @param onButton   may be null: the button only closes the dialog
     */
    public void showMsgOkDialog(int titleResId, int messageResId, int buttonResId, DialogInterface.OnClickListener onButton) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        if (titleResId != 0) {
            b.setTitle(titleResId);
        }
        b.setMessage(messageResId);
        b.setPositiveButton(buttonResId, onButton);
        b.create().show();
    }

    /**
     * The dialog telling that only a preview of the issue is shown.
     */
    public Dialog getPreviewModeDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.pdf_preview_mode_title);
        b.setMessage(R.string.pdf_preview_mode_message);
        b.setPositiveButton(R.string.ok, null);
        return b.create();
    }

    //**********************************
    // Life cycle
    //**********************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        readPropertiesFromIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumedAux = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumedAux = false;
    }

    @Override
    protected void onDestroy() {
        hideBlockingProgress();
        super.onDestroy();
    }
}
