package com.obnomex.util;

import android.content.Context;
import android.provider.Settings;

import com.obnomex.p4p.core.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * An encrypted file of numbered sets (id -> bytes). Subclasses fill the sets with setBin and
 * write them with save; load reads and decrypts the whole file again. With hardware encryption
 * on (the default) the key is bound to this device (ANDROID_ID), so the file only opens here.
 */
public class CryptedStorage {
    private static final int FORMAT_VERSION = 1;

    private final File mFile;
    private final byte[] mKey;
    private boolean mHardwareEnc = true;
    private final HashMap<Integer, byte[]> mSets = new HashMap<Integer, byte[]>();

    public CryptedStorage(String filePath, byte[] key) {
        mFile = new File(filePath);
        mKey = key;
    }

    /**
     * A store kept by name in the app's private files dir.
     */
    public CryptedStorage(Context context, String name, byte[] key) {
        this(new File(context.getFilesDir(), name).getAbsolutePath(), key);
    }

    public void setHardwareEnc(boolean hardwareEnc) {
        mHardwareEnc = hardwareEnc;
    }

    private byte[] cipherKey() throws Exception {
        byte[] key = mKey;
        if (mHardwareEnc) {
            String androidId = Settings.Secure.getString(App.get().getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] dev = String.valueOf(androidId).getBytes(CryptoUtil.UTF8);
            byte[] mixed = new byte[key.length + dev.length];
            System.arraycopy(key, 0, mixed, 0, key.length);
            System.arraycopy(dev, 0, mixed, key.length, dev.length);
            key = java.security.MessageDigest.getInstance("SHA-256").digest(mixed);
        }
        return CryptoUtil.genPaddedPass(key);
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(CryptoUtil.AES);
        cipher.init(mode, new SecretKeySpec(cipherKey(), CryptoUtil.AES));
        return cipher;
    }

    /**
     * Replaces the sets in memory with the file's. False when the file is missing or does not
     * decrypt with this key (the sets are then left empty).
     */
    public synchronized boolean load() {
        mSets.clear();
        if (mKey == null || !mFile.isFile()) return false;
        try {
            byte[] enc = new byte[(int) mFile.length()];
            DataInputStream fin = new DataInputStream(new FileInputStream(mFile));
            try {
                fin.readFully(enc);
            } finally {
                fin.close();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(cipher(Cipher.DECRYPT_MODE).doFinal(enc)));
            if (in.readInt() != FORMAT_VERSION) return false;
            int count = in.readInt();
            HashMap<Integer, byte[]> sets = new HashMap<Integer, byte[]>();
            for (int i = 0; i < count; i++) {
                int id = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                sets.put(id, data);
            }
            mSets.putAll(sets);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Takes over all sets of another, already loaded store (a legacy one) and writes them under
     * this store's file and key. False for no store.
     */
    public synchronized boolean loadFrom(CryptedStorage other) {
        if (other == null) return false;
        mSets.clear();
        synchronized (other) {
            mSets.putAll(other.mSets);
        }
        save();
        return true;
    }

    public synchronized boolean save() {
        if (mKey == null) return false;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeInt(FORMAT_VERSION);
            out.writeInt(mSets.size());
            for (Map.Entry<Integer, byte[]> e : mSets.entrySet()) {
                out.writeInt(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
            out.flush();
            byte[] enc = cipher(Cipher.ENCRYPT_MODE).doFinal(bos.toByteArray());

            File parent = mFile.getParentFile();
            if (parent != null) parent.mkdirs();
            FileOutputStream fos = new FileOutputStream(mFile);
            try {
                fos.write(enc);
            } finally {
                fos.close();
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public synchronized byte[] getBin(int id) {
        return mSets.get(id);
    }

    public synchronized void setBin(int id, byte[] data) {
        mSets.put(id, data);
    }

    public synchronized boolean isSetBin(int id) {
        return mSets.containsKey(id);
    }

    public synchronized void unsetBin(int id) {
        mSets.remove(id);
    }

    /**
     * A set holding UTF-8 text; def when the set is absent.
     */
    public synchronized String getString(int id, String def) {
        byte[] data = mSets.get(id);
        if (data == null) return def;
        try {
            return new String(data, CryptoUtil.UTF8);
        } catch (Throwable t) {
            return def;
        }
    }
}
