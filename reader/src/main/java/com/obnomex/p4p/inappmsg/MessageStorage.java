package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.core.App;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-app messages received so far, kept by id in the file InappMessageModel.MODEL_FILENAME
 * under the storage policy's base data dir. A message is pending (to be shown) until it is
 * confirmed; a confirmed message whose "resend" flag is set is pending again once its
 * "resendAfterHours" have passed since the confirmation. No message is pending within the idle
 * time after the last confirmation, so two messages are never shown back to back.
 */
public class MessageStorage {
    private static final int FILE_FORMAT_VERSION = 1;

    private final int mIdleSecs;
    private final LinkedHashMap<Integer, InappMessage> mMessages = new LinkedHashMap<>();
    /** when each message was first seen confirmed (ms) */
    private final Map<Integer, Long> mConfirmedAt = new HashMap<>();
    private long mLastConfirmedAt = 0;

    public MessageStorage(int idleSecsBetweenMessages) {
        mIdleSecs = idleSecsBetweenMessages;
        load();
    }

    private File getFile() {
        return new File(App.get().getStoragePolicy().getBaseDataDir(), InappMessageModel.MODEL_FILENAME);
    }

    /**
     * Layout: version, count, then per message the form InappMessage(DataInput) reads (id, JSON
     * text, format, type, confirmed, sync) followed by the confirmation time. An unreadable file
     * leaves the messages read so far.
     */
    private synchronized void load() {
        File f = getFile();
        if (!f.exists())
            return;
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readInt();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                InappMessage m = new InappMessage(in);
                long confirmedAt = in.readLong();
                mMessages.put(m.getId(), m);
                if (confirmedAt > 0) {
                    mConfirmedAt.put(m.getId(), confirmedAt);
                    mLastConfirmedAt = Math.max(mLastConfirmedAt, confirmedAt);
                }
            }
        } catch (Throwable t) {
            App.log(InappMessageModel.DBG_TAG, "MessageStorage load failed", t);
        }
    }

    private void noteConfirmation(InappMessage m) {
        if (m.isConfirmed() && !mConfirmedAt.containsKey(m.getId())) {
            long now = App.get().currTimeMillis();
            mConfirmedAt.put(m.getId(), now);
            mLastConfirmedAt = now;
        }
    }

    /**
     * Notes that the user confirms the message now. One confirmed before (a resend shown again)
     * gets its time anew, so its resend delay and the idle time count from now.
     */
    public synchronized void noteConfirmedNow(InappMessage m) {
        mConfirmedAt.remove(m.getId());
        noteConfirmation(m);
    }

    public synchronized boolean save() {
        File f = getFile();
        try {
            f.getParentFile().mkdirs();
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
                out.writeInt(FILE_FORMAT_VERSION);
                out.writeInt(mMessages.size());
                for (InappMessage m : mMessages.values()) {
                    noteConfirmation(m);
                    out.writeInt(m.getId());
                    out.writeUTF(m.toJSONObject().toString());
                    out.writeUTF(m.getFormat());
                    out.writeUTF(m.getType());
                    out.writeBoolean(m.isConfirmed());
                    out.writeBoolean(m.isSync());
                    Long at = mConfirmedAt.get(m.getId());
                    out.writeLong(at == null ? 0 : at);
                }
            }
            return true;
        } catch (Throwable t) {
            App.log(InappMessageModel.DBG_TAG, "MessageStorage save failed", t);
            return false;
        }
    }

    public synchronized boolean contains(InappMessage msg) {
        return mMessages.containsKey(msg.getId());
    }

    public synchronized void add(InappMessage msg) {
        mMessages.put(msg.getId(), msg);
        noteConfirmation(msg);
    }

    /**
     * Replaces the stored message with a newer copy from the server; the local confirmed and
     * synced state is kept.
     */
    public synchronized void update(InappMessage msg) {
        InappMessage old = mMessages.get(msg.getId());
        if (old != null) {
            if (old.isConfirmed())
                msg.markConfirmed();
            if (old.isSync())
                msg.markSynced();
        }
        mMessages.put(msg.getId(), msg);
        noteConfirmation(msg);
    }

    public synchronized List<InappMessage> getAll() {
        return new ArrayList<>(mMessages.values());
    }

    public synchronized ArrayList<InappMessage> getPending() {
        ArrayList<InappMessage> list = new ArrayList<>();
        for (InappMessage m : mMessages.values())
            noteConfirmation(m);
        long now = App.get().currTimeMillis();
        if (mLastConfirmedAt > 0 && now - mLastConfirmedAt < mIdleSecs * 1000L)
            return list;
        for (InappMessage m : mMessages.values()) {
            if (!m.isConfirmed()) {
                list.add(m);
            } else if (m.resend() && m.getResendAfterHours() >= 0) {
                Long at = mConfirmedAt.get(m.getId());
                if (at == null || now - at >= m.getResendAfterHours() * 3600000L)
                    list.add(m);
            }
        }
        return list;
    }

    /**
     * @return the confirmed messages whose confirmation has not reached the server
     */
    public synchronized ArrayList<InappMessage> getUnsynced() {
        ArrayList<InappMessage> list = new ArrayList<>();
        for (InappMessage m : mMessages.values()) {
            if (m.isConfirmed() && !m.isSync())
                list.add(m);
        }
        return list;
    }
}
