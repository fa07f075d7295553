/*
 * Holds one cached thumbnail: its source URL and tag, its in-memory bitmap, and the cache file
 * that persists it. A Thumb is either created empty for a URL and later filled through setupBitmap
 * or writeToFile, or rebuilt from an existing cache file whose header is read back and checked
 * against the file name. The file layout is URL, tag, width, height, payload length, then encoded
 * image bytes, and loadBitmap reads that same layout. A pending load Future is shared with cancel
 * and setupBitmap, so a cancelled load never installs its bitmap.
 */
package com.obnomex.util.thumbs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Future;

public class Thumb {

	private static final boolean DBG = ThumbsManager.DBG;

	private static final String DBG_TAG = "Thumbs";
	private File mFile;
	private Bitmap mBitmap;
	private int mWidth;
	private int mHeight;
	/**
	 * Estimated RAM cost at 4 bytes per pixel, kept after the bitmap is released so the caller can
	 * subtract it.
	 */
	private int mSizeBytes;
	/**
	 * Cached URL hash, compared before the full string match in equals.
	 */
	private int mHashCode;
	private String mUrl;

	final int getSizeBytes() {
		return mSizeBytes;
	}

	private Future<?> mFuture;

	@Override
	public boolean equals(Object other) {

		// Wrong type, null argument or null URL all fall through to false instead of throwing.
		try {
			Thumb otherThumb = (Thumb) other;
			if (otherThumb.mHashCode != mHashCode) {
				return false;
			}
			return mUrl.equals(otherThumb.mUrl);
		} catch (Throwable thr) {
		}

		return false;

	}

	final synchronized boolean setupBitmap(Bitmap bmp) {
		// A load whose Future was cancelled is discarded; the false result tells writeToFile not
		// to persist it.
		if (mFuture != null) {
			if (mFuture.isCancelled()) {
				return false;
			}
		}
		mFuture = null;
		mBitmap = bmp;
		if (DBG) {
			Log.i(DBG_TAG,
					"Thumb(" + hashCode() + ").setup:" +
							(mBitmap == null ? "null"
									: "Bmp[" + mBitmap.getWidth()
											+ "x" + mBitmap.getHeight() + "]"));
		}
		mWidth = mBitmap.getWidth();
		mHeight = mBitmap.getHeight();
		mSizeBytes = mWidth * mHeight * 4;
		return true;
	}

	public static final int UNSET = 0;
	private String mTag;

	public synchronized void cancel() {
		if (mFuture != null) {
			mFuture.cancel(false);
		}
	}

	final synchronized void setFuture(Future<?> future) {
		mFuture = future;
	}

	final String getUrl() {
		return mUrl;
	}

	public void retryLoading() {

	}

	Thumb(String url, String tag) {
		mUrl = url;
		mHashCode = mUrl.hashCode();
		this.mTag = tag;
	}

	Thumb(File f) {
		try {
			mFile = f;
			String name = f.getName();
			// Names come from genFile as hex of the URL hash, optionally followed by "_" and a
			// random number, so "1a2b_37" is reduced to "1a2b".
			int furtherHash = name.lastIndexOf('_');
			if (furtherHash > 0) {
				name = name.substring(0, furtherHash);
			}

			mHashCode = UNSET;
			// Parsed as long and narrowed to int by the compound assignment, so an unsigned hex
			// name such as "ffffffff" becomes -1 and matches a negative String hash.
			mHashCode |= Long.parseLong(name, 16);
			FileInputStream fis;
			DataInputStream dis;

			fis = new FileInputStream(mFile);
			dis = new DataInputStream(new BufferedInputStream(fis));
			try {
				mUrl = dis.readUTF();
				mTag = dis.readUTF();
				mWidth = dis.readInt();
				mHeight = dis.readInt();
			} finally {
				dis.close();
			}
			mSizeBytes = mWidth * mHeight * 4;

			// The URL stored in the file must hash to the value in the file name, otherwise the
			// file is rejected.
			if (mUrl.hashCode() != mHashCode) {
				throw new IOException("File " + f.getName() + " corrupted!");
			}
		} catch (Throwable thr) {
			throw sneakyThrow(thr);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	final boolean writeToFile(File f, byte[] bytes, Bitmap bmp, String tag) {
		if (!setupBitmap(bmp)) {
			return false;
		}
		mFile = f;
		mTag = tag;
		// 12 bytes cover the three ints; URL and tag are counted at 2 bytes per char, e.g. a
		// 3000-byte image, 40-char URL and empty tag need 3092.
		int mBytesNeeded = 12 + bytes.length + mUrl.length() * 2 + mTag.length() * 2;

		boolean haveSpace = ThumbsManager.get().reserveSpace(mBytesNeeded);
		if (!haveSpace) {
			// The result only reports whether the bitmap was accepted; when no disk space is
			// granted the thumb stays in memory without a file.
			return true;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(fos));
			dos.writeUTF(mUrl);
			dos.writeUTF(mTag);
			dos.writeInt(mWidth);
			dos.writeInt(mHeight);
			dos.writeInt(bytes.length);
			dos.write(bytes);
			dos.flush();

		} catch (Exception e) {
			return true;
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
		return true;

	}

	final synchronized void loadBitmap() throws IOException {
		if (mBitmap != null) {
			return;
		}

		FileInputStream fis = new FileInputStream(mFile);
		DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));
		byte[] data;
		try {
			// Skip the URL, tag, width and height header to reach the length-prefixed image bytes.
			dis.readUTF();
			dis.readUTF();
			dis.readInt();
			dis.readInt();

			int sz = dis.readInt();
			data = new byte[sz];
			dis.readFully(data);
		} finally {
			dis.close();
		}
		// Decoding may yield null for unreadable data, leaving the thumb without a bitmap.
		mBitmap = BitmapFactory.decodeByteArray(data, 0,
				data.length);
		if (DBG) {
			if (mBitmap == null) {
				Log.e(DBG_TAG, "Thumb.loadBitmap->null - not decoded from file!");
			}
		}
		System.gc();

		if (DBG) {
			Log.i(DBG_TAG, "Thumb(" + hashCode() + ").loadBitmap:"
					+ (mBitmap == null ? "null"
							: "Bmp[" + mBitmap.getWidth() + "x" + mBitmap.getHeight() + "]"));
		}
	}

	public boolean isSameTag(String tag) {
		return mTag.equals(tag);
	}

	public synchronized String getTag() {
		return mTag;
	}

	public final boolean matches(String url) {
		return url.equals(mUrl);
	}

	public synchronized int releaseBitmap() {
		return releaseBitmap(false);
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	public synchronized Bitmap getBitmap() {
		if (mBitmap != null) {
			// Handing out a recycled bitmap would fail later in drawing, so this fails here
			// instead.
			if (mBitmap.isRecycled()) {
				throw new IllegalStateException("getBitmap(RECYCLED)");
			}
		}
		return mBitmap;
	}

	/**
	 * Returns the bytes freed, or 0 when no bitmap was held, so the caller can update its RAM
	 * accounting; recycling is optional for bitmaps still shown elsewhere.
	 */
	public synchronized int releaseBitmap(boolean doRecycle) {
		if (mBitmap != null) {
			if (DBG) {
				Log.i(DBG_TAG,
						("Thumb(" + hashCode() + ").releaseBitmap:") +
								(mBitmap == null ? "null"
										: "Bmp[" + mBitmap.getWidth()
												+ "x" + mBitmap.getHeight() + "]"));
			}
			if (doRecycle) {
				mBitmap.recycle();
			}
			int ret = mSizeBytes;
			if (DBG) {
				if (mSizeBytes == 0) {
					Log.e(DBG_TAG,
							"mSizeBytes == 0 !!!!!!!");
				}
			}
			mBitmap = null;
			return ret;
		}
		return 0;
	}

	public synchronized int memUsed() {
		if (mBitmap == null) {
			return 0;
		}
		// Measured from the live bitmap rather than from the stored size.
		return mBitmap.getWidth() * mBitmap.getHeight() * 4;
	}

	final File getFile() {
		return mFile;
	}

}
