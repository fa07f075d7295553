/*
 * Contract for an issue's download directory. It defines integer status codes and download-problem
 * labels, starts and stops the download, and answers queries about progress, size on disk,
 * contents, preview mode and the owning issue.
 */
package com.obnomex.p4p.policies.storage;

import com.obnomex.p4p.model.Issue;

import java.io.File;

public interface IssueDir {

    /**
     * Integer status codes; STORAGE_UNAVAILABLE is the only negative one, and NOT_PRESENT is zero.
     */
    static final int STORAGE_UNAVAILABLE = -1;
	static final int NOT_PRESENT = 0;
	
	static final int DOWNLOADING = 1;
	static final int DOWNLOAD_QUEUED = 2;
	
	static final int READY = 3;

    static final int PARTIAL = 4;


    /**
     * Text labels for the three kinds of download problem: a failed download, a failed unzip and a
     * zip that could not be opened.
     */
    public static final String DOWNLOAD_PROBLEM_DOWNLOAD_FAILURE = "DOWNLOAD FAILED";
    public static final String DOWNLOAD_PROBLEM_UNZIP = "UNZIP FILE";
    public static final String DOWNLOAD_PROBLEM_OPEN_ZIP = "OPEN ZIP FILE";


	public int getIssueId();	


	public boolean startDownload();


	public void stopDownload();

	
	public File getIssueCacheDir();

    public int getStatus();

    public int getDownloadProgress(int curentProgress);

    public String getUpdateEvent();

    public long getSizeOnDisk();

    public long purge();

    public boolean isPreview();

    /**
     * File that represents the dir.
     */
    public File getDirFile();

    public File[] listFiles();

    public Issue getIssue();
}
