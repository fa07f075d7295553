/*
 * Copies, moves or deletes a file or directory tree and reports progress as events. Callers make
 * an operation with a create method, call runStat to build a FileNode tree mirroring the source
 * while counting files, directories and bytes, then call runOp to walk that tree, copying and then
 * deleting the source for a move. The counters and the tree are shared between these steps and the
 * progress getters. cancel, which may run on another thread, sets an atomic flag that every node
 * checks; during a copy it can ask for a revert, which removes what was already written at the
 * destination. Each progress event carries an Object[] that EventData decodes.
 */
package com.obnomex.util;

import com.obnomex.events.EV;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This Class handles copy/move/delete of files from one dir to another preserving
 * dir structure and supports stop/revert of copy
 */

public class FileOp {


    /**
     * Event payload order is [FileOp, STATE, total count, processed count, total size, processed
     * size], the order decode reads back.
     */
    public static final String EV_FILE_COPY_STATUS_UPDATE = "eventFileCopyStatuUpdate";

    // size accounted for each directory
    public static final int EMPTY_DIR_SIZE = 4096;

    public static class EventData {

        public Object[] data;

        public FileOp fileOp;
        public FileOp.STATE state;
        public int totalFiles;
        public int filesCopied;
        public long totalSize;
        public long sizeProcessed;
        public boolean stateChanged;

        public EventData(Object[] data) {

            decode(data);
        }

        /**
         * Returns false if the array is too short or a slot has the wrong type; fields read before
         * the failure keep their new values.
         */
        public boolean decode(Object[] data) {
            try {
                this.data = data;

                fileOp = (FileOp) data[0];
                FileOp.STATE newState = (FileOp.STATE) data[1];
                // Compared with the state from the previous decode, so reusing one EventData
                // across events reveals state transitions; a fresh instance starts with a null
                // state.
                stateChanged = (state != newState);
                state = newState;
                // Slots must hold boxed Integer and Long exactly as reportProgress posts them, or
                // the cast fails and decode returns false.
                totalFiles = (Integer) data[2];
                filesCopied = (Integer) data[3];
                totalSize = (Long) data[4];
                sizeProcessed = (Long) data[5];

                return true;
            } catch (Throwable t) {
                return false;
            }
        }


        @Override
        public String toString() {
            return "EventData{" +
                    "data=" + Arrays.toString(data) +
                    ", fileOp=" + fileOp +
                    ", state=" + state +
                    ", totalFiles=" + totalFiles +
                    ", filesCopied=" + filesCopied +
                    ", totalSize=" + totalSize +
                    ", sizeProcessed=" + sizeProcessed +
                    ", stateChanged=" + stateChanged +
                    '}';
        }
    }


    /**
     * CANCELED_DIRTY means the operation stopped and left partial results at the destination or
     * source.
     */
    public static enum STATE {
        CALCULATING,
        COPY,
        DELETE,
        DONE,
        REVERT,
        CANCELED,
        CANCELED_DIRTY
    }

    public static enum TYPE {
        STAT,         // only gathers information
        COPY,
        MOVE,
        DELETE
    }

    /**
     * One node per source entry; the constructor builds the whole subtree eagerly and adds to the
     * enclosing FileOp's totals as it goes.
     */
    private final class FileNode {
        final FileNode parent;
        final File src;
        final File dst;
        final long size;
        final boolean directory;
        FileNode[] children;
        boolean done;

        protected FileNode(FileNode parent, File src, File dst) throws IOException {
            // A cancel during the scan throws out of the recursive construction, so runStat fails
            // and no tree is kept.
            checkCanceled();
            this.parent = parent;
            this.src = src;
            this.dst = dst;
            this.directory = src.isDirectory();
            if (directory) {
                final File[] files = src.listFiles();
                children = new FileNode[files.length];
                for (int i = 0; i < files.length; i++) {
                    final File sf = files[i];
                    if (sf.isDirectory()) {
                        // Each child's destination is dst joined with the child's name, mirroring
                        // the source layout.
                        final File dstSubDir = new File(dst, sf.getName());
                        FileNode fn = new FileNode(this, sf, dstSubDir);
                        children[i] = fn;
                    } else {
                        final File subDstFile = new File(dst, sf.getName());
                        FileNode fn = new FileNode(this, sf, subDstFile);
                        children[i] = fn;
                    }
                }

                // A directory is counted only after all its children are scanned, so totals grow
                // bottom-up while calculating.
                mTotalDirsCount++;
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);

                // A directory's size is the fixed EMPTY_DIR_SIZE; its contents are counted through
                // the child nodes.
                size = EMPTY_DIR_SIZE;
            } else {
                final long fs = src.length();
                size = fs;
                mTotalFilesSize += fs;
                mTotalFilesCount++;
            }
        }

        private void checkCanceled() throws IOException {
            if (mCanceled.get()) {
                // With top-level-only cancel, a node throws only if its parent is the root node,
                // so a deeper subtree in progress finishes and the cancel takes effect at the next
                // top-level entry.
                if (!mCancelTopLevelOnly || parent == mRoot) {
                    throw new IOException("Canceled");
                }
            }
        }

        ////////////////////////////////////////// COPY /////////////////////////////////////////////////////
        public final void copy() throws IOException {

            checkCanceled();

            if (directory) {
                // An existing destination directory is reused and merged into; done records that
                // this copy reached it, which revert relies on.
                boolean success = dst.exists();
                if (!success) {
                    success = dst.mkdir();
                }
                done = success;
                if (!done) {
                    throw new IOException("Unable to create: " + dst.getAbsolutePath());
                }
                for (int i = 0; i < children.length; i++) {
                    final FileNode n = children[i];
                    n.copy();
                }

                // Counted after its children, so processed counts for a directory arrive after
                // everything inside it.
                mDirsProcessed++;
                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());

            } else {

                final File srcFile = src;
                final File dstFile = dst;

                boolean ok = true;
                InputStream finput = null;
                OutputStream foutput = null;
                try {

                    if (!dstFile.exists()) {
                        dstFile.createNewFile();
                    }

                    // FileOutputStream truncates an existing destination file before writing.
                    foutput = new FileOutputStream(dstFile);
                    finput = new FileInputStream(srcFile);
                    // Each pass fills the 64 KiB buffer fully before writing unless end of file
                    // comes first; for example reads of 30000 and 35536 bytes fill it, bufLen hits
                    // 0, and 65536 bytes are written at once.
                    byte[] buf = new byte[65536];
                    int len = finput.read(buf);

                    // read full buf
                    if (len > 0) {
                        int bufLen = 65536;
                        int rsc = 0;
                        while (len > 0 && bufLen > 0) {
                            rsc += len;
                            bufLen -= len;
                            len = finput.read(buf, rsc, bufLen);
                        }
                        // When a read returns -1, len holds the bytes gathered so far so the last
                        // partial buffer is still written.
                        len = rsc;
                    }

                    while (len > 0) {

                        foutput.write(buf, 0, len);
                        len = finput.read(buf);

                        // read full buf
                        if (len > 0) {
                            int bufLen = 65536;
                            int rsc = 0;
                            while (len > 0 && bufLen > 0) {
                                rsc += len;
                                bufLen -= len;
                                len = finput.read(buf, rsc, bufLen);
                            }
                            len = rsc;
                        }
                    }

                } catch (Throwable t) {
                    ok = false;
                } finally {

                    try {
                        finput.close();
                    } catch (Throwable e) {
                    }

                    try {
                        foutput.flush();
                    } catch (Throwable e) {
                    }

                    try {
                        foutput.close();
                    } catch (Throwable e) {
                    }
                }
                done = ok;
                if (!done) {
                    // Throwing here aborts the whole runOp walk, not just this file.
                    throw new IOException("Unable to copy: " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
                }

                // Progress adds the size measured during the scan, not the bytes actually written.
                mFileSizeProcessed += size;
                mFilesProcessed++;

                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
            }
        }


        ////////////////////////////////////////// REVERT /////////////////////////////////////////////////////

        public final void revert() throws IOException {
            checkCanceled();

            // Removes only what this copy reached and still exists at the destination. Any other
            // entry still counts as processed. A directory that cannot be deleted, for example a
            // non-empty one, stays done and is not counted.
            if (directory) {
                boolean success = done && dst.exists();
                done = success;
                if (!success) {
                    mDirsProcessed++;
                } else {

                    for (int i = 0; i < children.length; i++) {
                        final FileNode n = children[i];
                        n.revert();
                    }

                    success = false;
                    try {
                        success = dst.delete();
                    } catch (Throwable t) {
                        success = false;
                    }

                    if (success) {
                        done = false;
                        mDirsProcessed++;
                    }
                    reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
                }

            } else {


                boolean success = done && dst.exists();
                done = success;
                if (!success) {
                    mFilesProcessed++;
                } else {
                    // Length is read before deleting, since it cannot be read afterwards, and is
                    // credited only if the delete succeeds.
                    final long f_size = dst.length();

                    success = false;
                    try {
                        success = dst.delete();
                    } catch (Throwable t) {
                        success = false;
                    }

                    if (success) {
                        done = false;
                        mFilesProcessed++;
                        mFileSizeProcessed += f_size;
                    }

                    reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
                }
            }
        }

        ////////////////////////////////////////// DELETE /////////////////////////////////////////////////////

        public final void delete() throws IOException {

            checkCanceled();

            boolean success;
            if (directory) {
                // A source already gone is skipped without counting or reporting.
                success = src.exists();
                if (!success) {
                    return;
                }

                // Children go first so the directory is empty when its own delete runs.
                for (int i = 0; i < children.length; i++) {
                    final FileNode n = children[i];
                    n.delete();
                }

                success = false;
                try {
                    success = src.delete();
                } catch (Throwable t) {
                    success = false;
                }

                // A failed delete is not counted and throws nothing; the walk goes on with the
                // next entry.
                if (success) {
                    mDirsProcessed++;
                }

                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());

            } else {

                success = src.exists();
                if (!success) {
                    return;
                }

                final long f_size = src.length();

                success = false;
                try {
                    success = src.delete();
                } catch (Throwable t) {
                    success = false;
                }

                if (success) {
                    mFilesProcessed++;
                    mFileSizeProcessed += f_size;
                }

                reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());

            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates an operation that only gathers information about the source.
     *
     * @param src source file or directory
     * @return the operation, or null if the source does not exist
     */
    public static FileOp createStat(File src) {
        // Returns null for a missing source, like the other create methods, so callers must check
        // before runStat.
        if (!src.exists()) {
            return null;
        }

        return new FileOp(src, null, TYPE.STAT);
    }


    public static FileOp createMove(File src, File dst) {
        if (!src.exists()) {
            return null;
        }

        return new FileOp(src, dst, TYPE.MOVE);
    }

    public static FileOp createCopy(File src, File dst) {
        if (!src.exists()) {
            return null;
        }

        return new FileOp(src, dst, TYPE.COPY);
    }

    public static FileOp createDelete(File src) {
        if (!src.exists()) {
            return null;
        }

        return new FileOp(src, null, TYPE.DELETE);
    }

    protected int mTotalFilesCount = 0;
    protected int mTotalDirsCount = 0;
    protected int mFilesProcessed = 0;
    protected int mDirsProcessed = 0;

    protected long mTotalFilesSize = 0;
    protected long mFileSizeProcessed = 0;

    /**
     * Atomic because cancel runs on another thread while the node walk reads the flag.
     */
    protected AtomicBoolean mCanceled = new AtomicBoolean(false);
    protected boolean mCancelTopLevelOnly = false;
    protected File mRootSrc;
    protected File mRootDst;
    protected FileNode mRoot;

    protected TYPE mType;
    protected STATE mState;

    protected FileOp(File src, File dst, TYPE type) {
        mRootSrc = src;
        mRootDst = dst;
        mType = type;
    }

    private void resetProgress() {
        mFilesProcessed = 0;
        mDirsProcessed = 0;
        mFileSizeProcessed = 0;
    }

    /**
     * Before runStat has set a state only the flag is raised, so the scan fails at its first
     * check; afterwards the state decides whether a revert follows, and terminal states return
     * false with nothing changed.
     */
    public synchronized boolean cancel(boolean revert) {
        if (mState == null) {
            mCanceled.set(true);
            return true;
        }
        switch (mState) {
            case CALCULATING:   // nothing to revert
                mState = STATE.CANCELED;
                break;
            case COPY:
                if (revert)
                    mState = STATE.REVERT;
                else
                    mState = STATE.CANCELED_DIRTY;
                break;
            case DELETE:
                mState = STATE.CANCELED_DIRTY;
                break;
            case DONE:
            case CANCELED:
            case REVERT:
            case CANCELED_DIRTY:
                return false; // no status change, op is done, error, canceled, reverted, etc
        }

        mCanceled.set(true);
        // Counters restart so the next reports reflect the revert or stop rather than the
        // interrupted pass.
        resetProgress();
        return true;
    }

    public final int getCountProcessed() {
        return (mFilesProcessed + mDirsProcessed);
    }

    public final long getSizeProcessed() {
        // Adds a fixed size per processed directory; for example 10000 file bytes plus 2
        // directories gives 10000 + 2 * 4096 = 18192.
        return (mFileSizeProcessed + (mDirsProcessed * EMPTY_DIR_SIZE));
    }

    public synchronized STATE getState() {
        return mState;
    }

    public final int getTotalCount() {
        return (mTotalFilesCount + mTotalDirsCount);
    }

    public final long getTotalSrcSize() {
        return (mTotalFilesSize + (mTotalDirsCount * EMPTY_DIR_SIZE));
    }

    /**
     * @return Operation type (copy, move, delete, stat)
     */
    public TYPE getType() {
        return mType;
    }

    public synchronized boolean isCanceled() {
        return mCanceled.get();
    }


    long lastReportTime = 0;
    STATE lastReportedState = null;

    protected final void reportProgress(int vTotal, int vCopied, long vSize, long vSizeProcessed) {

        long now = System.currentTimeMillis();
        // Reports with the same state as the last one are dropped within 100 ms of it; a state
        // change always posts at once.
        if (lastReportedState == mState
                && now - lastReportTime <= 100l) {
            return;
        }

        lastReportTime = now;
        lastReportedState = mState;
        EV.post(EV_FILE_COPY_STATUS_UPDATE, new Object[]{this, mState, vTotal, vCopied, vSize, vSizeProcessed});
    }


    /**
     * Needs a prior successful runStat; a STAT operation or a missing tree returns false without
     * touching files.
     */
    public boolean runOp() {

        if (mType == TYPE.STAT) {
            return false;
        }

        // runStat has not been called
        if (mRoot == null) return false;

        boolean done = true;
        try {

            if (mType == TYPE.COPY || mType == TYPE.MOVE) {
                setState(STATE.COPY);
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
                resetProgress();
                mRoot.copy();
            }

            // For a move the source is deleted only after the whole copy finished without
            // throwing.
            if (mType == TYPE.MOVE || mType == TYPE.DELETE) {
                setState(STATE.DELETE);
                resetProgress();
                reportProgress(getTotalCount(), 0, getTotalSrcSize(), 0);
                mRoot.delete();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            done = false;
        }

        synchronized (this) {
            // Checked under the lock so a revert request made by cancel is not overwritten by
            // DONE.
            if (done && mState != STATE.REVERT) {
                mState = STATE.DONE;
            }
        }

        if (getState() == STATE.REVERT) {
            try {
                resetProgress();
                // The flag is cleared so revert's own checks do not throw; cancel returns false in
                // REVERT state, so the revert runs to the end.
                mCanceled.set(false);
                mRoot.revert();
                setState(STATE.CANCELED);
            } catch (Throwable t) {
                // Any failure during revert leaves partial destination content, hence the dirty
                // state.
                setState(STATE.CANCELED_DIRTY);
            }
            return false;
        }

        if (done) {
            reportProgress(getTotalCount(), getCountProcessed(), getTotalSrcSize(), getSizeProcessed());
        }
        return done;
    }

    /**
     * On failure or cancel mRoot stays unset, so a later runOp refuses to run.
     */
    public boolean runStat() {
        try {
            setState(STATE.CALCULATING);
            reportProgress(0, 0, 0, 0);
            mRoot = new FileNode(null, mRootSrc, mRootDst);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Must be set before runStat or runOp to affect how far a cancel lets the walk continue.
     */
    public void setCancelTopLevelOnly(boolean cancelTopLevelOnly) {
        this.mCancelTopLevelOnly = cancelTopLevelOnly;
    }

    protected synchronized void setState(STATE state) {
        this.mState = state;
    }

    @Override
    public String toString() {
        return "FileOp={" +
                "type:" + getType() +
                ",src:" + (mRootSrc != null ? mRootSrc.getAbsolutePath() : "null") +
                ",dsr:" + (mRootDst != null ? mRootDst.getAbsolutePath() : "null") +
                "}";
    }

}
