/*
 * Pulls one rendered bitmap from a PdfService server thread over its local socket. The caller
 * creates it with the id from requestRender and the socket id, then calls waitForData once to
 * connect, send the id, skip ACK frames and read width and height. Next it sizes a bitmap from
 * getBitmapWidth and getBitmapHeight and calls readBitmap to fill it, and finally calls close.
 * Pixel chunks are read with the same rows-per-chunk rule the server writes with; the second
 * constructor only records a cached tile file.
 */
package com.obnomex.pdf.service;

import android.graphics.Bitmap;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class PdfServiceBitmapInputStream {
	private static final String TAG = "P4PLib2";
	protected File mBitmapCacheFile;
	protected String mSocketId;
	protected LocalSocketAddress mSocketAddr;
	protected LocalSocket mSocket;
	protected int mRequestId;

	protected DataInputStream mDIS;
	protected DataOutputStream mDOS;
	protected int mBitmapWidth;
	protected int mBitmapHeight;
	protected Bitmap mBitmap;

	/**
	 * Only creates the socket; connecting waits for waitForData because the server may not have
	 * bound its socket yet.
	 */
	public PdfServiceBitmapInputStream (int requestId, String socketId) {
		mRequestId = requestId;
		mSocketId = socketId;
		mSocketAddr = new LocalSocketAddress(socketId);
		mSocket = new LocalSocket(LocalSocket.SOCKET_STREAM);
	}

	private int readNLinesToBuffer (int heightPos, int nrLines, ByteBuffer byteBuffer) throws IOException {
		// heightPos is passed the row byte count, so this reads exactly nrLines rows; IOException
		// and read timeouts go to the caller.
		int remainingBitmapBytes = nrLines*heightPos;
		// A read returning 0 just loops again, and rows are counted whole: for 25 rows of 4000
		// bytes, a stream that ends after 99999 bytes counts as 24 rows and throws.
		int readBitmapBytes = 0;
		int readBytes = 0;
		byteBuffer.clear();
		while (remainingBitmapBytes>0) {
			readBytes = mDIS.read(byteBuffer.array(), readBitmapBytes, remainingBitmapBytes);
			if (readBytes>0) {
				remainingBitmapBytes -= readBytes;
				readBitmapBytes += readBytes;
			} else if (readBytes<0) {
				// end of stream: the integrity check below fails
				break;
			}
		}
		byteBuffer.limit(readBitmapBytes);
		byteBuffer.position(0);
		final int readNLines = readBitmapBytes / heightPos;

		if (readNLines == nrLines) {
			return(nrLines);
		} else {
			throw new IOException("Integrity errors while reading Bitmap through stream");
		}
	}



	public Bitmap.Config getBitmapConfig () {
		return(Bitmap.Config.ARGB_8888);
	}

	/**
	 * loading the bitmap via the given socket
	 */
	public void readBitmap (Bitmap intoBitmap) throws IOException {

		// Needs waitForData first for the size, and intoBitmap must be at least that large. Each
		// chunk is written at row mBitmapHeight - rowsRemaining, e.g. rows 0, 25 and 50 for 60
		// rows in 25-row chunks; readNLinesToBuffer either returns the full count or throws, so
		// the loop always advances.
		final int bc = mBitmapWidth * 4;
		final int chunkRowNum = (bc>PdfService.SOCKET_BUFFER_SIZE) ? 1 : PdfService.SOCKET_BUFFER_SIZE/bc;
		final int bSize = bc * chunkRowNum;
		final int ccW = mBitmapWidth*chunkRowNum;


		int rowsRemaining = mBitmapHeight;
		int holeRows = 0;
		int nextRowsChunkSize = 0;
		int[] chunkBuffer128Bit = new int[ccW];

		ByteBuffer byteBuffer =  ByteBuffer.allocate(bSize);

		while (rowsRemaining>0) {
			nextRowsChunkSize = Math.min(rowsRemaining, chunkRowNum);

			//read until filling up chunked rows
			final int readAvailable = readNLinesToBuffer(bc, nextRowsChunkSize, byteBuffer);
			if (readAvailable == nextRowsChunkSize) {
				holeRows = mBitmapHeight - rowsRemaining;
				byteBuffer.asIntBuffer().get(chunkBuffer128Bit, 0, mBitmapWidth*readAvailable);
				intoBitmap.setPixels(chunkBuffer128Bit, 0, mBitmapWidth, 0, holeRows, mBitmapWidth, readAvailable);
				rowsRemaining -= readAvailable;
			}
		}
	}

	/**
	 * call this only once thru i.e., Glide async-call
	 * @throws IOException
	 */
	public void waitForData () throws IOException {
		// Makes 21 connect attempts (the counter runs from 20 down to 0) with a 50 ms pause after
		// each failure, covering the time the server thread needs to bind its socket.
		final int maxTryConnect = 20;
		int tryConnect = maxTryConnect;//about 1 second
		while (tryConnect>=0) {
			tryConnect--;
			try {
				mSocket.connect(mSocketAddr);
			} catch (Throwable t) {
				try { Thread.sleep(50);
				} catch (Throwable t2) {
					//Intentionally empty
				}
			}
			if (mSocket.isConnected()) {
				break;
			}
		}

		mSocket.setSoTimeout(PdfService.SOCKET_IO_TIMEOUT_MILLIS);// read calls block at most this long
		mSocket.setReceiveBufferSize(PdfService.SOCKET_BUFFER_SIZE);
		mDOS = new DataOutputStream(mSocket.getOutputStream());
		mDIS = new DataInputStream(mSocket.getInputStream());

		//send the request id
		mDOS.writeInt(mRequestId);

		//skip ACKs until the bitmap stream starts
		while (true) {
			// The server sends one ACK with the pending count before rendering and another with 0
			// after it, then the start marker; any other value means the stream is out of step.
			final long marker = mDIS.readLong();
			if (marker == PdfService.STREAM_ACK_MARKER) {
				//pendings requests
				mDIS.readInt();
			} else if (marker == PdfService.STREAM_BITMAP_START_MARKER) {
				break;
			} else {
				throw new IOException("Protocol error");
			}
		}

		mBitmapWidth = mDIS.readInt();
		mBitmapHeight = mDIS.readInt();

	}


	public int getBitmapHeight() {
		return mBitmapHeight;
	}

	public int getBitmapWidth() {
		return mBitmapWidth;
	}


	/**
	 * Used for a bitmap already in the disk cache: no socket or address is created, so only
	 * getBitmapCacheFile carries data.
	 */
	public PdfServiceBitmapInputStream (File cacheTileBitmap) {
		super();
		mBitmapCacheFile = cacheTileBitmap;
	}

	public void close() {
		// Errors are swallowed, so close can be called on any path, including after a failed read.
		try {
			mSocket.close();
		} catch (Throwable t) {
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("PdfServiceBitmapInputStream{");
		sb.append("mSocketId='").append(mSocketId).append('\'');
		sb.append(", mRequestId=").append(mRequestId);
		sb.append(", mBitmapWidth=").append(mBitmapWidth);
		sb.append(", mBitmapHeight=").append(mBitmapHeight);
		sb.append(", mBitmap=").append((mBitmap==null)?"null":mBitmap.toString());
		sb.append('}');
		return sb.toString();
	}

	public File getBitmapCacheFile() {
		return mBitmapCacheFile;
	}
}
