/*
 * Decides what happens when the user acts on an issue or a bookmark: buying it, downloading it,
 * cancelling a download, handling an updated issue, and opening it. The short overloads fill in
 * the current activity from App, a start page of -1 and OPENER_RESULT_CODE_DISABLED, then hand off
 * to the seven-argument openIssue. That method records the issue as a user issue and branches on
 * the file type string. For pdf and html it builds a reader opener with preparePdfOpener or
 * prepareHtmlOpener, which choose the preview or full storage dir, pick a start page and attach
 * intent extras; the opener is then started either plainly or for a result. Buying and epub
 * opening are left to subclasses.
 */
package com.obnomex.p4p.policies.issueclick;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.GeneralWorkerRunnableAction;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.UIRunnableAction;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.AvTemplateModel;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.IssueBundle;
import com.obnomex.p4p.policies.bookmarks.Bookmark;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarksManager;
import com.obnomex.p4p.policies.migration.legacyp4p.LegacyConfig;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.storage.StoragePolicy;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReader;

import java.io.File;

/**
 * Class managing what happens when user clicks on an issue
 * <p/>
 * Policies:
 * Buy
 * Download (/ update)
 * Cancel download
 * Open (/ preview in)
 * Open bookmark
 */
public abstract class IssueActionPolicy {

    /*
     * Request code meaning "open without waiting for a result"
     */
    public static final int OPENER_RESULT_CODE_DISABLED = -1;


    /*
     * Open issue
     */

    public final boolean openIssue(@NonNull P4PBaseActivity a, @NonNull Issue issue, @NonNull Object actionVariation) {
        // A start page of -1 tells the prepare methods to resume from the last-read page; preview
        // is off and there are no buy options.
        return openIssue(a, issue, -1, false, actionVariation, null);
    }

    public final boolean openIssue(Issue issue, Object actionVariation) {
        // When no activity is in front, this returns false and opens nothing.
        if (App.get().getCurrentActivity() != null) {
            return openIssue(App.get().getCurrentActivity(), issue, actionVariation);
        } else {
            return false;
        }
    }



    /*
     * Bookmark
     */
    public final boolean openBookmark(@NonNull Bookmark bm, @NonNull Object actionVariation) {
        // Uses whichever activity App reports as current and keeps the disabled result code.
        return openBookmark(App.get().getCurrentActivity(), bm, actionVariation);
    }
    public boolean openBookmark(@NonNull P4PBaseActivity a, @NonNull Bookmark bm, @NonNull Object actionVariation) {
        return openBookmark(a, bm, actionVariation, OPENER_RESULT_CODE_DISABLED);
    }
    public boolean openBookmark(@NonNull P4PBaseActivity a, @NonNull Bookmark bm,
                                      @NonNull Object actionVariation, int openerCommonReturn) {
        // A bookmark with no issue cannot be opened and gives false.
        if (bm.getIssue() == null) return false;

        // Only pdf bookmarks are handled; any other file type throws IllegalArgumentException
        // instead of returning false.
        if (bm.getIssue().getFiletype().equals("pdf")) {
            // The bookmark's raw page index is passed with startRawPage true, so the reader treats
            // it as a raw page and not a logical one; preview is off.
            PdfReader.Opener opener = preparePdfOpener(a, bm.getIssue(),
                    bm.getRawPageIdx(), true, false);
            if (opener == null) return false;

            // Any request code other than -1 starts the reader for a result, so the activity is
            // called back with that code.
            if (openerCommonReturn != OPENER_RESULT_CODE_DISABLED) {
                return opener.openForResult(a, openerCommonReturn);
            } else {
                return opener.open();
            }
        } else {
            throw new IllegalArgumentException("Type: " + bm.getIssue().getFiletype() + " not supported yet");
        }

    }


    /*
     * Buy
     */
    public final boolean buyIssue(@NonNull P4PBaseActivity a, @NonNull Issue i, @NonNull Object actionVariation) {
        // Passes no preselected subscription and no buy options to the abstract buyIssue.
        return buyIssue(a, i, null, actionVariation, null);
    }

    public final boolean buyIssue(@NonNull Issue i, @NonNull Object actionVariation) {
        return buyIssue(App.get().getCurrentActivity(), i, actionVariation);
    }

    public final boolean buyBundle(@NonNull IssueBundle b, @NonNull Object actionVariation, @Nullable Object buyOptions) {
        return buyBundle(App.get().getCurrentActivity(), b, actionVariation, buyOptions);
    }


    /*
     * Download
     */

    public boolean downloadIssue(@NonNull Issue i, @NonNull Object actionVariation) {
        //---Default implementation
        App.get().getUserIssuesPolicy().addUserIssues(true, i);
        // Registers the issue with flag true (openIssue passes false), then returns whatever
        // startDownload reports.
        return i.getDir().startDownload();
    }


    public boolean cancelDownloadIssue(@NonNull Issue i, @NonNull Object actionVariation) {
        //---Default implementation
        int status = i.getDir().getStatus();
        // DOWNLOADING and DOWNLOAD_QUEUED: download still active
        if (status == IssueDir.DOWNLOADING || status == IssueDir.DOWNLOAD_QUEUED) {
            // A download is stopped only while its status is DOWNLOADING or DOWNLOAD_QUEUED; any
            // other status returns false, so the caller knows nothing was cancelled.
            i.getDir().stopDownload();
            return true;
        } else {
            return false;
        }
    }

    /*
     * Updates
     */
    public void updatedIssueClick(@NonNull final Issue issue, @NonNull final Object actionVariation) {
        // Runs as a worker action: the issue dir is purged before downloadIssue, so the new
        // download does not land on top of the old files.
        GeneralWorkerRunnableAction updateIssueAct = new GeneralWorkerRunnableAction() {
            @Override
            public final void runAction() {
                issue.getDir().purge();
                downloadIssue(issue, actionVariation);
            }
        };
        // Runs as a UI action and opens the copy already on disk through openIssue(Issue, Object),
        // which needs a current activity.
        UIRunnableAction readOldAct = new UIRunnableAction() {
            @Override
            public final void runAction() {
                openIssue(issue, actionVariation);
            }
        };
        // A popup with three buttons; the neutral cancel button has a null action, so it only
        // closes the popup.
        App.get().popups().newMsg(null)
                .setTitle(R.string.issueUpdatePopupTitle)
                .setPositiveBtn(R.string.issueUpdatePopupUpdateAction, updateIssueAct)
                .setNegativeBtn(R.string.issueUpdatePopupReadOldAction, readOldAct)
                .setNeutralBtn(R.string.issueUpdatePopupCancelAction, null)
                .show();
    }

    /*
     * UTILS =================================================================================================
     */
    public boolean openIssue(@NonNull P4PBaseActivity a, @NonNull Issue issue, int pdfStartPageIdx,
                                  boolean preview, @NonNull Object actionVariation, @Nullable Object buyOptions) {
        // Forwards with the disabled result code, so the reader is started without waiting for a
        // result.
        return openIssue(a, issue, pdfStartPageIdx, preview, actionVariation, buyOptions, OPENER_RESULT_CODE_DISABLED);
    }

    public boolean openIssue(@NonNull P4PBaseActivity a, @NonNull Issue issue, int pdfStartPageIdx,
                                  boolean preview, @NonNull Object actionVariation, @Nullable Object buyOptions,
                                  int openerCommonReturn) {
        // The issue is recorded before its type is checked, so even an unsupported type that later
        // throws has already been added.
        App.get().getUserIssuesPolicy().addUserIssues(false, issue);

        // The match is by exact string: "pdf", "html" and "epub"; any other value, including other
        // letter cases, throws.
        if (issue.getFiletype().equals("pdf")) {
            PdfReader.Opener opener = preparePdfOpener(a, issue, pdfStartPageIdx, preview);
            if (opener == null) return false;

            if (openerCommonReturn != OPENER_RESULT_CODE_DISABLED) {
                return opener.openForResult(a, openerCommonReturn);
            } else {
                return opener.open();
            }
        } else if (issue.getFiletype().equals("html")) {
            // The same start index is used as the html start page; -1 again means resume.
            HtmlReader.Opener opener = prepareHtmlOpener(a, issue, pdfStartPageIdx, preview);
            if (opener == null) return false;

            if (openerCommonReturn != OPENER_RESULT_CODE_DISABLED) {
                return opener.openForResult(a, openerCommonReturn);
            } else {
                return opener.open();
            }
        } else if (issue.getFiletype().equals("epub")) {
            // Epub is handed to openEpub, which throws in this base class unless a subclass
            // overrides it.
            return openEpub(a, issue, pdfStartPageIdx);
        } else {
            throw new IllegalArgumentException("Type: " + issue.getFiletype() + " not supported yet");
        }
    }

	/*
	 * Opener generator
	 */
    public PdfReader.Opener preparePdfOpener(@NonNull P4PBaseActivity a, @NonNull Issue dl, int startPageIdx, boolean preview) {
        // startRawPage is false here, so a non-negative startPageIdx is read as a logical page.
        return preparePdfOpener(a, dl, startPageIdx, false, preview);
    }

    public PdfReader.Opener preparePdfOpener(@NonNull P4PBaseActivity a, @NonNull Issue issue, int startPageIdx, boolean startRawPage, boolean preview) {
        Group group = issue.getGroup();
        // The AV template comes from the parent group or the group itself. If it is not available
        // yet, it is requested asynchronously and opening goes on without waiting; its path is
        // added further down only when a target file exists.
        AvTemplateModel.AvTemplateFileResource avTemplate = group.getParentGroupOrSelf().getAvTemplate();
        if (avTemplate != null && !avTemplate.resourceAvailable()) {
            avTemplate.request().execAsync();
        }

        // A preview with zero review pages gives null, which makes openIssue return false; the
        // template request above has already started by then.
        if (preview && group.getProperties().getPagesReview() == 0) return null;

        StoragePolicy s = App.get().getStoragePolicy();

        IssueDir dir;
        if (preview) {
            dir = s.getIssuePreviewDirForDoc(issue);
        } else {
            dir = s.getIssueDirForDoc(issue);
        }

        boolean secureDownload = App.get().getDownloadPolicy().isSecureDownload();

        PdfReader.Opener opener;
        // Page-by-page mode needs all four conditions. The reader then gets the directory and the
        // URL templates so it can fetch pages itself.
        if (!preview && issue.getFlagPageByPage() && issue.getGroup().getProperties().getFlagPageByPageDownload() && App.get().getAppConsts().USES_PAGE_BY_PAGE_PDF()) {
            //If page by page and not preview -> we give the dir
            opener = PdfReader.opener(a, dir.getDirFile());
            opener.getIntent().putExtra("ppdUrlTemplate", issue.getPdfZipPPDUrlTemplate());
            if(issue.isOnAkamai()) {
                opener.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getPdfAkamaiZipPPDUrlTemplate());
            }
            opener.getIntent().putExtra("ppdSecureDownload", secureDownload);
        } else {
            //If pdf or preview we give the file
            File[] files = dir.listFiles();
            // The full pdf is named after the issue id; for example id 1234 is looked for as
            // "1234.pdf".
            String pdfName = Integer.toString(issue.getId());
            String testName = pdfName + ".pdf";

            //Find file
            opener = null;
            // The first match wins. If "PagesMap.json" is listed before the pdf, the dir is opened
            // in page-by-page style; the order of listFiles is not specified.
            for (int i = 0; i < files.length; i++) {
                File item = files[i];
                if (item.getName().equals(testName)) {
                    opener = PdfReader.opener(a, item);
                    break;
                } else if (item.getName().equals("PagesMap.json")) {
                    opener = PdfReader.opener(a, dir.getDirFile());

                    //like in page by page part
                    opener.getIntent().putExtra("ppdUrlTemplate", issue.getPdfZipPPDUrlTemplate());
                    if (issue.isOnAkamai()) {
                        opener.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getPdfAkamaiZipPPDUrlTemplate());
                    }
                    opener.getIntent().putExtra("ppdSecureDownload", secureDownload);
                    break;
                }

            }

            // If neither the pdf nor a pages map is found, null is returned.
            if (opener == null) return null;
        }

        // Per-group display flags and per-issue media flags are copied onto the opener.
        opener.setIssue(issue);
        opener.setPdfPortrait50Zoom(issue.getGroup().getProperties().getFlagPdfPortrait50Zoom());
        opener.setPdfLandscape50Zoom(issue.getGroup().getProperties().getFlagPdfLandscape50Zoom());
        opener.setPdfHasMedia(issue.getFlagHasMedia());
        opener.setPdfSendPageByEmail(issue.getGroup().getProperties().getFlagSendPageViaEmail());

        // For -1, the cloud bookmarks manager supplies a raw page when it exists; otherwise the
        // local reader supplies a logical page, with 0 as its default. A negative result leaves
        // the reader's default start. Negative indexes other than -1 set no start page at all.
        if (startPageIdx == -1) {
            if(CloudBookmarksManager.get() != null) {
                int bookmarkRawPageIdx = CloudBookmarksManager.get().getLastReadRawPageIdx(issue.getId());
                if (bookmarkRawPageIdx >= 0) {
                    opener.setPdfStartRawPageIdx(bookmarkRawPageIdx);
                }
            } else {
                int bookmarkLogicalPageIdx = PdfReader.get().getLastReadPageIdx(issue.getId(), 0);
                if (bookmarkLogicalPageIdx >= 0) {
                    opener.setPdfStartLogicalPageIdx(bookmarkLogicalPageIdx);
                }
            }
        } else if (startPageIdx >= 0) {
            if (startRawPage) {
                opener.setPdfStartRawPageIdx(startPageIdx);
            } else {
                opener.setPdfStartLogicalPageIdx(startPageIdx);
            }
        }

        // In preview, a positive review count limits the pages; for example pagesReview 5 allows
        // five pages. Because zero already returned null, the full-pdf branch is reached only for
        // negative counts.
        if (preview) {
            int reviewPages = group.getProperties().getPagesReview();
            if (reviewPages > 0) {
                opener.setPdfPreviewModeMaxPages(reviewPages);
            } else {
                opener.setPdfPreviewModeFullPdf();
            }
        }
        // The title shown is the group name and not the issue's name.
        opener.setPdfTitle(group.getName());

        // The group id, the release date as given by getTime() and the issue id go to the reader
        // as extras.
        opener.getIntent().putExtra("PDF_GROUP_ID", issue.getGroupId());
        opener.getIntent().putExtra("PDF_RELEASE_DATE", issue.getReleaseDateFull().getTime());
        opener.getIntent().putExtra("PDF_ISSUE_ID", issue.getId());

        if(avTemplate != null && avTemplate.getTargetFile() != null) {
            opener.getIntent().putExtra("pdfAVCustomTemplatePath", avTemplate.getTargetFile().getAbsolutePath());
        }

        return opener;
    }

    /**
     * Unlike the pdf path, html always opens the storage dir directly and does not search for a
     * file.
     */
    public HtmlReader.Opener prepareHtmlOpener(@NonNull P4PBaseActivity a, Issue issue, int startPageIdx, boolean preview) {
        Group group = issue.getGroup();
        if (preview && group.getProperties().getPagesReview() == 0) return null;

        StoragePolicy s = App.get().getStoragePolicy();

        IssueDir dir;
        if (preview) {
            dir = s.getIssuePreviewDirForDoc(issue);
        } else {
            dir = s.getIssueDirForDoc(issue);
        }

        HtmlReader.Opener opener = HtmlReader.opener(a, dir.getDirFile());
        opener.setIssue(issue);

        // Both legacy flags can be on. The cloud lookup runs second, so a cloud page of 0 or more
        // replaces the local one.
        if (startPageIdx == -1) {
            if(LegacyConfig.USES_LOCAL_LAST_READ_PAGE) {
                int raw_start_pageidx = HtmlReader.get().getLastReadPageIdx(issue.getId(), 0);
                if (raw_start_pageidx >= 0) {
                    opener.setHtmlStartPageIdx(raw_start_pageidx);
                }
            }
            if(LegacyConfig.USES_CLOUD_BOOKMARKS) {
                int cloudBookmark_page = CloudBookmarksManager.get().getLastReadRawPageIdx(issue.getId());
                if(cloudBookmark_page >=0 ) {
                    opener.setHtmlStartPageIdx(cloudBookmark_page);
                }
            }
        } else if (startPageIdx >= 0) {
            opener.setHtmlStartPageIdx(startPageIdx);
        }

        if (preview) {
            int reviewPages = group.getProperties().getPagesReview();
            if (reviewPages > 0) {
                opener.setHtmlPreviewModeMaxPages(reviewPages);
            } else {
                opener.setHtmlPreviewModeFullHtml();
            }
        }

        opener.getIntent().putExtra("HTML_GROUP_ID", issue.getGroupId());
        opener.getIntent().putExtra("HTML_RELEASE_DATE", issue.getReleaseDateFull().getTime());
        opener.getIntent().putExtra("HTML_ISSUE_ID", issue.getId());

        boolean secureDownload = App.get().getDownloadPolicy().isSecureDownload();
        // The same four-condition page-by-page check, using the html flags; the URL templates are
        // the pdf zip ones.
        if (!preview && issue.getFlagPageByPage() && issue.getGroup().getProperties().getFlagPageByPageHtmlDownload() && App.get().getAppConsts().USES_PAGE_BY_PAGE_HTML()) {
            opener.getIntent().putExtra("ppdUrlTemplate", issue.getPdfZipPPDUrlTemplate());
            if (issue.isOnAkamai()) {
                opener.getIntent().putExtra("ppdAkamaiUrlTemplate", issue.getPdfAkamaiZipPPDUrlTemplate());
            }
            opener.getIntent().putExtra("ppdSecureDownload", secureDownload);
        }

        return opener;
    }

    /*
     * TO IMPLEMENT ===================================================================================
     */

    /**
     * Starts buying the given issue; to be implemented by the app.
     *
     * @param buyOptions is for providing extra data from calling Activity.
     */
    public abstract boolean buyIssue(@NonNull P4PBaseActivity a,
                                     @NonNull Issue dl, @Nullable AboProduct preselectedAbo,
                                     @NonNull Object actionVariation, @Nullable Object buyOptions);

    /**
     * Subclasses define how a bundle is bought; the one-activity overload above feeds this method.
     */
    public abstract boolean buyBundle(@NonNull P4PBaseActivity a, @NonNull IssueBundle b,
                                      @NonNull Object actionVariation, @Nullable Object buyOptions);


    /*
     * Opening issue
     */

    public boolean openEpub(@NonNull P4PBaseActivity a, @NonNull Issue i, int pageIndex) {
        // The base class always throws, so an app that serves epub issues must override this
        // method.
        throw new IllegalArgumentException("You should handle epub opening on the app side! Use P4PEpubLib.");
    }

}
