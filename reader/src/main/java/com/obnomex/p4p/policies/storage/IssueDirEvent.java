/*
 * Pairs an IssueDir with what happened to it, and listeners test the kind through the is...
 * helpers. equals is overridden to match an Issue, an IssueDir or an Integer issue id rather than
 * another event, so an event can be compared directly with the thing it concerns.
 */
package com.obnomex.p4p.policies.storage;

import com.obnomex.p4p.model.Issue;

public class IssueDirEvent {
    public static enum TYPE {
        DOWNLOAD_STARTED,
        DOWNLOAD_PAUSED,
        READY,
        DOWNLOAD_PROGRESS,
        DOWNLOAD_ERROR,
        DOWNLOAD_ERROR_INVALID_ZIP,
        DOWNLOAD_ERROR_UNZIP,
        SIZE_ON_DISK_CALCULATED,
        REMOVED
    };


    protected IssueDir mDir;
    protected TYPE mType;


	public IssueDirEvent(final IssueDir dir, final TYPE type) {
		mDir = dir;
        mType = type;
    }


    /**
     * Matching an Issue or an Integer compares only the issue id, so events for the preview dir
     * and the full dir both match. Matching an IssueDir also requires the same preview flag. Any
     * other object, including another IssueDirEvent, gives false.
     */
    @Override
    public boolean equals(final Object other) {
        if(other instanceof Issue) {
            final Issue issue = (Issue) other;
            return issue.getId() == mDir.getIssueId();
        } else if(other instanceof IssueDir) {
            final IssueDir dir = (IssueDir) other;
            return dir.getIssueId() == mDir.getIssueId() && dir.isPreview() == mDir.isPreview();
        } else if(other instanceof Integer) {
            final Integer id = (Integer) other;
            // The Integer is unboxed before comparison, so equal ids match even when they are
            // different Integer objects.
            return id == mDir.getIssueId();
        }
        return false;
    }

    public IssueDir getDir() {
        return mDir;
    }


    public TYPE getType() {
        return mType;
    }


    public boolean isStarted() {
        return mType == TYPE.DOWNLOAD_STARTED;
    }

	public boolean isPaused() {
		return mType == TYPE.DOWNLOAD_PAUSED;
	}
	
	public boolean isReady() {
		return mType == TYPE.READY;
	}


    public boolean isDownloadProgress() {
        return mType == TYPE.DOWNLOAD_PROGRESS;
    }

    /**
     * All three download error kinds count as an error, so callers need not test the zip and unzip
     * variants separately.
     */
    public boolean isError() {
        return mType == TYPE.DOWNLOAD_ERROR || mType == TYPE.DOWNLOAD_ERROR_INVALID_ZIP || mType == TYPE.DOWNLOAD_ERROR_UNZIP;
    }


    public boolean isSizeOnDiskCalculated() {
        return mType == TYPE.SIZE_ON_DISK_CALCULATED;
    }


    public boolean isRemoved() {
        return mType == TYPE.REMOVED;
    }
}
