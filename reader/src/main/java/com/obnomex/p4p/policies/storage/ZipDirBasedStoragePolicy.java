/*
 * Storage policy backed by ZipDlManager. Each issue, preview or custom zip is mapped to a ZipDir
 * that the manager returns for a dir name, one or more URLs, a file version and a size. The
 * manager is initialised with the base downloads dir at construction, and again whenever the
 * forced-storage flag changes, because that flag can move the downloads dir.
 */
package com.obnomex.p4p.policies.storage;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.download.zip.ZipDir;
import com.obnomex.p4p.policies.storage.download.zip.ZipDlManager;

public class ZipDirBasedStoragePolicy extends  StoragePolicy {

    public ZipDirBasedStoragePolicy() {
        ZipDlManager.init(App.get().getApplicationContext(), getBaseDownloadsDir());
    }


    @Override
    public void forceUsingExternalStorage( final boolean value) {
        super.forceUsingExternalStorage(value);
        // Runs after super has stored the new flag, so getBaseDownloadsDir already reflects the
        // new choice.
        ZipDlManager.init(App.get().getApplicationContext(), getBaseDownloadsDir());
    }


    @Override
    public void stopAllDownloads() {
        ZipDlManager.get().stopAllTasks();
    }


    @Override
    public IssueDir getIssueDirForDoc(final Issue issue) {
        final boolean secureDownload = App.get().getDownloadPolicy().isSecureDownload();
        // The group flag checked depends on whether the issue is HTML. Page-by-page mode needs
        // both that group flag and the issue's own flag.
        final boolean pageByPageGlbInd = issue.isTypeHtml() ? issue.getGroup().getProperties().getFlagPageByPageHtmlDownload() : issue.getGroup().getProperties().getFlagPageByPageDownload();
        final ZipDir dir;
        if(issue.getFlagPageByPage() && pageByPageGlbInd) {
            // Page-by-page mode fetches the page 1 zip and passes size 0.
            final String akamaiPageZipUrl = issue.getPdfAkamaiZipUrlForPage(1);
            if(akamaiPageZipUrl != null) {
                // When an Akamai URL exists, both URLs are passed with the Akamai one first.
                dir = ZipDlManager.get().getZipDir(issue.getDirName(), new String[]{akamaiPageZipUrl, issue.getPdfZipUrlForPage(1)}, issue.getFileVersion(), 0);
            } else
                dir = ZipDlManager.get().getZipDir(issue.getDirName(), issue.getPdfZipUrlForPage(1), issue.getFileVersion(), 0);
        } else {
            final String akamaiZipUrl = issue.getPdfZipAkamiUrl();
            if(akamaiZipUrl == null)
                dir = ZipDlManager.get().getZipDir(issue.getDirName(), issue.getPdfZipUrl(), issue.getFileVersion(), issue.getPdfSize());
            else
                dir = ZipDlManager.get().getZipDir(issue.getDirName(), new String[]{akamaiZipUrl, issue.getPdfZipUrl()}, issue.getFileVersion(), issue.getPdfSize());
        }

        // The secure flag is only pushed when it is true, so a false setting leaves the ZipDir's
        // own default.
        if(dir != null && secureDownload) {
            dir.setSecureDownload(secureDownload);
        }

        return dir;
    }

    @Override
    public IssueDir getIssuePreviewDirForDoc(final Issue issue) {
        final ZipDir dir;

        // Previews always pass size 0 and use the preview dir name, which keeps them apart from
        // the full issue dir.
        final String akamaiZipUrl = issue.getPdfPreviewZipAkamaiUrl();
        if(akamaiZipUrl == null)
            dir = ZipDlManager.get().getZipDir(issue.getPreviewDirName(), issue.getPdfPreviewZipUrl(), issue.getFileVersion(), 0);
        else
            dir = ZipDlManager.get().getZipDir(issue.getPreviewDirName(), new String[]{akamaiZipUrl, issue.getPdfPreviewZipUrl()}, issue.getFileVersion(), 0);

        return dir;
    }

    @Override
    public IssueDir getCustomZipDir(String dirName, String zipUrl, String fileVersion, long pdfSize) {
        final IssueDir dir = ZipDlManager.get().getZipDir(dirName, zipUrl, fileVersion, 0);
        return dir;
    }

}
