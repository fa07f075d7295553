package com.obnomex.util;

import com.obnomex.p4p.core.App;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * File helpers: modification dates that are also the cache dates of downloads, xor- and
 * AES-encrypted file streams, zip unpacking and directory removal.
 */
public class FilesUtil {

    /**
     * Accepts "*.json" files (e.g. the word index of an issue).
     */
    public static final FilenameFilter JSON_FILENAME_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(".json");
        }
    };

    /**
     * @return true when the file exists and now carries the given date
     */
    public static boolean setLastModified(File f, long time) {
        if (f == null || !f.exists())
            return false;
        return f.setLastModified(time);
    }

    /**
     * @return the file's date, 0 when it does not exist
     */
    public static long getLastModified(File f) {
        if (f == null || !f.exists())
            return 0;
        return f.lastModified();
    }

    /**
     * @return the size of a file, or of all files below a directory
     */
    public static long getFileSize(File f) {
        if (f == null || !f.exists())
            return 0;
        if (!f.isDirectory())
            return f.length();
        long size = 0;
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                size += getFileSize(c);
        return size;
    }

    /**
     * Reads until the buffer is full or the stream ends.
     *
     * @return the bytes read, -1 when the stream ended before any byte
     */
    public static int readStreamToFillBuffer(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int len = in.read(buffer, total, buffer.length - total);
            if (len < 0)
                break;
            total += len;
        }
        return total == 0 && buffer.length > 0 ? -1 : total;
    }

    /*
     * Xor streams: each byte is xor-ed with the key byte at its position (the key repeats).
     */
    public static InputStream openXorFileInputStream(File f, byte[] key) throws java.io.FileNotFoundException {
        return new XorInputStream(new FileInputStream(f), key);
    }

    public static OutputStream openXorFileOutputStream(File f, byte[] key) throws IOException {
        return new XorOutputStream(new BufferedOutputStream(new FileOutputStream(f)), key);
    }

    /*
     * AES streams with the password padded to a key as CryptoUtil does for strings.
     */
    public static InputStream openCryptedFileInputStream(File f, String password) throws IOException {
        return new CipherInputStream(new FileInputStream(f), cipher(Cipher.DECRYPT_MODE, password));
    }

    public static OutputStream openCryptedFileOutputStream(File f, String password) throws IOException {
        return new CipherOutputStream(new BufferedOutputStream(new FileOutputStream(f)), cipher(Cipher.ENCRYPT_MODE, password));
    }

    private static Cipher cipher(int mode, String password) throws IOException {
        try {
            SecretKeySpec key = new SecretKeySpec(CryptoUtil.genPaddedPass(password.getBytes("UTF-8")), CryptoUtil.AES);
            Cipher c = Cipher.getInstance(CryptoUtil.AES);
            c.init(mode, key);
            return c;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Unpacks all entries of the zip into the directory. Entries that would land outside it
     * ("../") are refused.
     *
     * @param mkdirs create the directory first
     * @return true when all was unpacked
     */
    public static boolean zipFileUnpack(File zip, File dir, boolean mkdirs) {
        if (mkdirs)
            dir.mkdirs();
        ZipInputStream zis = null;
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            zis = new ZipInputStream(new FileInputStream(zip));
            byte[] buffer = new byte[16384];
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                File target = new File(dir, ze.getName());
                if (!target.getCanonicalPath().startsWith(dirPath))
                    throw new IOException("zip entry outside of the target dir: " + ze.getName());
                if (ze.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    int len;
                    while ((len = zis.read(buffer)) > 0)
                        out.write(buffer, 0, len);
                } finally {
                    out.close();
                }
            }
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            try { zis.close(); } catch (Throwable t) {}
        }
    }

    /**
     * Deletes all below the directory, and the directory itself when deleteSelf is set.
     */
    public static void purgeDir(File dir, boolean deleteSelf) {
        if (dir == null || !dir.exists())
            return;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                if (c.isDirectory())
                    purgeDir(c, true);
                else
                    c.delete();
            }
        }
        if (deleteSelf)
            dir.delete();
    }

    /**
     * Deletes the directory with all below it.
     *
     * @return the bytes of the files deleted
     */
    public static long deleteDirSize(File dir) {
        if (dir == null || !dir.exists())
            return 0;
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                if (c.isDirectory()) {
                    size += deleteDirSize(c);
                } else {
                    long len = c.length();
                    if (c.delete())
                        size += len;
                }
            }
        }
        dir.delete();
        return size;
    }

    /**
     * Downloads the url into the file, on the calling thread.
     *
     * @param p4pRequest send it as a P4P request (the app's Digest credentials and standard params)
     * @return true when the server answered with success (2xx) and the file was written
     */
    public static boolean downloadFileSync(String url, File target, boolean p4pRequest) {
        try {
            com.obnomex.p4p.core.P4PHttp http = App.get().p4pHttp();
            com.obnomex.p4p.core.P4PHttp.Response r = (p4pRequest ? http.p4pGET(url) : http.GET(url))
                    .saveResponseAsFile(target)
                    .build()
                    .execSync();
            return r.success() && r.code() / 100 == 2 && target.exists();
        } catch (Throwable t) {
            return false;
        }
    }

    private static final class XorInputStream extends FilterInputStream {
        private final byte[] mKey;
        private long mPos;

        XorInputStream(InputStream in, byte[] key) {
            super(in);
            mKey = key;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b < 0)
                return b;
            return (b ^ mKey[(int) (mPos++ % mKey.length)]) & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            for (int i = 0; i < n; i++)
                b[off + i] ^= mKey[(int) (mPos++ % mKey.length)];
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long s = super.skip(n);
            mPos += s;
            return s;
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }

    private static final class XorOutputStream extends FilterOutputStream {
        private final byte[] mKey;
        private long mPos;

        XorOutputStream(OutputStream out, byte[] key) {
            super(out);
            mKey = key;
        }

        @Override
        public void write(int b) throws IOException {
            out.write((b ^ mKey[(int) (mPos++ % mKey.length)]) & 0xff);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            byte[] x = new byte[len];
            for (int i = 0; i < len; i++)
                x[i] = (byte) (b[off + i] ^ mKey[(int) (mPos++ % mKey.length)]);
            out.write(x, 0, len);
        }
    }
}
