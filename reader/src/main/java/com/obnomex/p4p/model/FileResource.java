/*
 * A downloadable file named by its URL and by a GMT "yyyy-MM-dd HH:mm:ss" modified time. The
 * file's last-modified stamp on disk marks availability: a successful download sets it to the
 * parsed time in whole seconds, and resourceAvailable compares against that value. A resource
 * whose modified time differs from the stamp therefore reads as unavailable, and request() builds
 * a new GET for it. By default the file sits in the base downloads directory under a name derived
 * from the URL hash.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.SimpleGMTDateFormat;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

public class FileResource {

    public final String name;
    public final String url;
    public final String modified;
    public final Date modifiedDate;
    /**
     * SimpleDateFormat is not thread-safe, so every parse of this shared instance is synchronized
     * on it.
     */
    private static final SimpleDateFormat mPrimaryDateSdf = new SimpleGMTDateFormat("yyyy-MM-dd HH:mm:ss");

    protected FileResource(String name, String url, String modified) {
        this.name = name;
        this.url = url;
        this.modified = modified;
        try {
            synchronized (mPrimaryDateSdf) { this.modifiedDate = mPrimaryDateSdf.parse(modified); }
        } catch (Throwable t) {
            // Parse failures leave the constructor as the original exception, unwrapped; a null
            // modified string fails here as well.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Returns null when the URL is null or empty, or when the stamp already matches; callers must
     * check for null before executing.
     */
    public P4PHttp.Request request() {
        File targetFile = getTargetFile();
        if (url != null && url.length() > 0 && !resourceAvailable()) {
            P4PHttp.Request request = App.get().p4pHttp().GET(url)
                    .processResponseWith(
                            getDownloadFileProcessor()
                    )
                    .build();
            return request;
        } else {
            return null;
        }
    }

    protected long getLastModifiedForFile() {
        // Drops milliseconds, for example 1,234,567 becomes 1,234,000, so the stamp that is
        // written and the value compared against it agree at second precision.
        return modifiedDate.getTime() / 1000 * 1000;
    }

    protected P4PHttp.ResponseProcessor getDownloadFileProcessor() {
        return new P4PHttp.DownloadFileProcessor(getTargetFile()) {

            @Override
            public final P4PHttp.Response processResponse(P4PHttp.Response baseResponse) {
                P4PHttp.Response result = super.processResponse(baseResponse);
                if (result != null && result.success()) {
                    // A download counts as done only once the stamp is set; if setting it fails,
                    // the failure callback runs instead.
                    if (FilesUtil.setLastModified(FileResource.this.getTargetFile(), FileResource.this.getLastModifiedForFile())) {
                        FileResource.this.onResourceDownloaded();
                    } else {
                        FileResource.this.onResourceDownloadFailed();
                    }
                } else {
                    if (FileResource.this.getTargetFile().exists()) {
                        FileResource.this.onResourceDownloadFailed();
                        // After a failed download an existing file's stamp is reset to 0, so it no
                        // longer matches and the next request() downloads again.
                        FilesUtil.setLastModified(FileResource.this.getTargetFile(), 0);
                    } else {
                        FileResource.this.onResourceDownloadFailed();
                    }
                }
                return result;
            }

        };
    }

    protected void onResourceDownloaded() {

    }

    protected void onResourceDownloadFailed() {

    }

    public final boolean resourceAvailable() {
        File targetFile = getTargetFile();
        if (targetFile == null) {
            return false;
        }
        boolean targetFileIsFile = targetFile.isFile();
        boolean isDirectory = targetFile.isDirectory();
        // Directories count as well as plain files, which lets unpacked zip resources use the same
        // stamp check.
        if ((targetFileIsFile || isDirectory) && targetFile.exists()) {
            long lastModified = FilesUtil.getLastModified(targetFile);
            return lastModified == getLastModifiedForFile();
        }
        return false;
    }

    public String getContent() {
        if (resourceAvailable()) {
            return TextUtils.loadTextFile(getTargetFile());
        } else {
            return null;
        }
    }

    public File getTargetFile() {
        // The name is the decimal hash and may be negative. Objects.hash of a single value is 31
        // plus that value's hashCode, so a null URL gives "31", and resources with equal URLs
        // share one file.
        return new File(getTargetDirectory(), hashCode() + "");
    }

    public File getTargetDirectory() {
        return App.get().getStoragePolicy().getBaseDownloadsDir();
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.url);
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // method never returns normally, and its RuntimeException return type lets callers write
        // "throw" before the call.
        throw (T) thrown;
    }
}
