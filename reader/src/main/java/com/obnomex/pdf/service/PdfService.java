/*
 * Runs a bound Android service that opens PDFs and renders page regions to ARGB bitmaps, which
 * clients collect over local sockets. A binder call to setup opens a document and starts one
 * PdfServerThread listening on a socket named after the pdf id. A call to requestRender queues a
 * PdfRequest on that thread and returns its id. The client then connects to the socket and writes
 * the id; the thread renders that request and streams the pixels back, framed by the ACK and
 * bitmap-start markers. Server threads live in an LRU cache capped at MAX_PDFS_OPENED, where a
 * removed or evicted entry is shut down, and request bitmaps come from and return to a shared
 * Glide bitmap pool sized in onCreate.
 */
package com.obnomex.pdf.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.LruCache;
import android.util.SparseArray;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfTileDiskCache;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PPDPagesMap;
import com.obnomex.pdf.engine.PdfLib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class PdfService extends Service {
	private static final String TAG = "P4PLib2";

	/**
	 * Capacity of mThreads: setting up a fourth distinct socket id evicts the least recently used
	 * server thread, which entryRemoved then shuts down.
	 */
	public static int MAX_PDFS_OPENED = 3;
	/**
	 * Passed to PDFCore when a single multipage file is opened; directories of one-page PDFs don't
	 * use it.
	 */
	public static int MAX_MEM_PER_NATIVE_PDF_MB = 64;

	/**
	 * Each reply frame starts with one of these 8-byte markers; the client reads a long and
	 * compares it with them to tell an ACK (followed by an int) from the start of bitmap data
	 * (followed by width, height and pixels).
	 */
	public static final long STREAM_ACK_MARKER         = -9223372036854775708L;
	public static final long STREAM_BITMAP_START_MARKER = -9223372036854775707L;
	/**
	 * Shared by server and client: it sizes the socket buffers and caps the bytes per pixel chunk,
	 * so both sides compute the same rows per chunk.
	 */
	public static final int SOCKET_BUFFER_SIZE = 1024*100;
	/**
	 * Read timeout set on both ends; a client that sends nothing for this long makes the server's
	 * readInt fail, and that connection is dropped without a reply.
	 */
	public static final int SOCKET_IO_TIMEOUT_MILLIS = 2000;

	public static final int STATUS_READY = 0;
	public static final int STATUS_ERROR = -1;

	/**
	 * Created in onCreate and set to null in onDestroy; every request bitmap passes through
	 * obtainBitmap and releaseBitmap.
	 */
	protected BitmapPool mBitmapPool;
	protected long mBitmapPoolSize;
	protected int mMemoryClass;

	protected int mPdfSinglePageThumbMinPixelWidth;
	/**
	 * Last id handed out by genRequestId; it is read and written only under the service lock.
	 */
	protected int mPrevRequestId;

	/**
	 * Server threads keyed by socket id; callers lock it so that a lookup and the following put or
	 * remove happen together.
	 */
	protected PdfServerThreadCache mThreads = new PdfServerThreadCache(MAX_PDFS_OPENED);

	private String getTAG () {
		String claz = getClass().getSimpleName();
		return(claz);
	}

	/**
	 * Binder entry points, each forwarding to a protected handle method; calls arrive on binder
	 * threads, so the handlers lock mThreads or the service.
	 */
	private final IPdfServiceInterface.Stub mBinder = new IPdfServiceInterface.Stub() {

		@Override
		public boolean release(String _socketId) {
			return(handleRelease(_socketId));
		}

		@Override
		public String setup(String pdfFileOrDir, int pdfId, String dpcsXml, boolean singlePdfPerPage) throws RemoteException {
			return(handleSetup(pdfFileOrDir, pdfId, dpcsXml, singlePdfPerPage));
		}

		@Override
		public int status() {
			return(handleStatus());
		}

		@Override
		public int requestRender(String socketId, int pageIdx, boolean selectPage, int renderWidth, int renderHeight, int renderL, int renderT, int renderR, int renderB, int renderPageTimeout) {
			return(handleRequestRender(socketId, pageIdx, selectPage, renderWidth, renderHeight, renderL, renderT, renderR, renderB, renderPageTimeout));
		}

		@Override
		public int requestRenderAllThumbsToCache(String document, int renderWidth, int renderHeight, int i) {
			return (handleRequestRenderAllThumbsToCache(document, renderWidth, renderHeight, i));
		}

		@Override
		public void killOnUnbind(boolean flag) {
			handleKillOnUnbind(flag);
		}

		@Override
		public String getPagesMap (String _socketId) {
			return(handleGetPagesMap(_socketId));
		}

	};

	/**
	 * Builds a strictly increasing id from the low 28 bits of the wall clock, counting up past the
	 * previous id when the clock value is not above it; for example, previous 5000 and clock value
	 * 4990 give 5001. Because the method is synchronized, concurrent binder calls can't get the
	 * same id.
	 */
	protected synchronized int genRequestId () {
		int _nextRequestId = (int)(System.currentTimeMillis()&0x0FFFFFFF);
		while (_nextRequestId<=mPrevRequestId) {
			_nextRequestId++;
		}
		mPrevRequestId = _nextRequestId;
		return(_nextRequestId);
	}

	/**
	 * The name joins the runtime class's simple name, the pdf id and the mode, e.g. pdfId 7 in
	 * multipage mode gives /PdfService/7/multipagePdf, so the same pdf opened in both modes gets
	 * two separate servers.
	 */
	protected String genSocketId (int pdfId, boolean singlePdfPerPage) {
		String _localSocketAddrPath = "/"+getClass().getSimpleName()+"/"+pdfId+
									  ((singlePdfPerPage==true) ? "/singlePdfPerPage" : "/multipagePdf");
		return(_localSocketAddrPath);
	}


	protected void handleKillOnUnbind(boolean flag) {
	}



	/**
	 * One render job: the page index, the full rendered page size and the clip rectangle
	 * left/top/right/bottom in rendered-page pixels; the bitmap it fills is right-left by
	 * bottom-top.
	 */
	protected class PdfRequest implements Runnable {
		public final int requestId;
		public final int rawPageIdx;
		public final int renderedPageWidth;
		public final int renderedPageHeight;
		public final int left;
		public final int top;
		public final int right;
		public final int bottom;
		public final int renderPageTimeout;
		public final boolean selectPageHint;
		public final boolean mThumbGenRequest;
		private Bitmap mBitmap;

		public PdfRequest(int requestId, int rawPageIdx, boolean selectPageHint, int renderedPageWidth, int renderedPageHeight, int left, int top, int right, int bottom, int renderPageTimeout) {
			super();

			this.requestId = requestId;
			this.rawPageIdx = rawPageIdx;

			// Portrait pages are compared by their width and landscape ones by double the width,
			// matching the doubled thumb width used below. With a thumb width of 200, a 150x200
			// request at 0,0 qualifies (150 <= 200) and becomes 200x266, while a 300x200 one does
			// not (600 > 200).
			int minSinglePageDimens = (renderedPageWidth<renderedPageHeight) ? renderedPageWidth : (renderedPageWidth<<1);
			if ( (left==0&&top==0) && (mPdfSinglePageThumbMinPixelWidth>=minSinglePageDimens) ) {
				// a full page that is not larger than a thumb is rendered as a thumb

				mThumbGenRequest = true;

				// thumbs are rendered at the configured minimum thumb width
				this.left = 0;
				this.top = 0;
				final int _w = (renderedPageWidth<renderedPageHeight) ? mPdfSinglePageThumbMinPixelWidth : mPdfSinglePageThumbMinPixelWidth<<1;
				// Keeps the aspect ratio with integer division; the caller's right and bottom are
				// replaced, so the clip is always the whole thumb, and a zero width reaching this
				// branch throws ArithmeticException.
				final int _h = renderedPageHeight*_w/renderedPageWidth;
				this.renderedPageWidth = _w;
				this.renderedPageHeight = _h;
				this.right = _w;
				this.bottom = _h;

			} else {
				mThumbGenRequest = false;
				this.renderedPageWidth = renderedPageWidth;
				this.renderedPageHeight = renderedPageHeight;
				this.left = left;
				this.top = top;
				this.right = right;
				this.bottom = bottom;
			}

			this.renderPageTimeout = renderPageTimeout;
			this.selectPageHint = selectPageHint;
		}


		/**
		 * Lazily takes a pooled bitmap the size of the clip, and takes a new one if the previous
		 * was recycled; the render call and the stream writer both call this and get the same
		 * instance.
		 */
		public Bitmap getBitmap () {
			if ( (mBitmap==null) || (mBitmap.isRecycled()) ) {
				final int w = right - left;
				final int h = bottom - top;
				mBitmap = obtainBitmap( w, h);
			}
			return(mBitmap);
		}

		/**
		 * Returns the bitmap to the pool after its pixels are sent, so the pool may hand it to a
		 * later request.
		 */
		public void cleanup () {
			releaseBitmap(mBitmap);
			mBitmap = null;
		}

		public boolean isThumbGenRequest() {
			return(mThumbGenRequest);
		}

		/**
		 * Compares every final field except mThumbGenRequest, and ignores mBitmap; hashCode uses
		 * the same fields.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			PdfRequest that = (PdfRequest) o;

			if (requestId != that.requestId) return false;
			if (rawPageIdx != that.rawPageIdx) return false;
			if (renderedPageWidth != that.renderedPageWidth) return false;
			if (renderedPageHeight != that.renderedPageHeight) return false;
			if (left != that.left) return false;
			if (top != that.top) return false;
			if (right != that.right) return false;
			if (bottom != that.bottom) return false;
			if (renderPageTimeout != that.renderPageTimeout) return false;
			return selectPageHint == that.selectPageHint;

		}

		@Override
		public int hashCode() {
			return Objects.hash(requestId, rawPageIdx, renderedPageWidth, renderedPageHeight, left, top, right, bottom, renderPageTimeout, selectPageHint);
		}

		@Override
		public void run() {
			try {
				// fake rendering: a red frame with a horizontal center line
				Bitmap _b = obtainBitmap(300, 400);
				Thread.sleep(1000);
				final int w = _b.getWidth();
				final int h = _b.getHeight();
				// A single array of 2*h red pixels serves every stroke: horizontal strokes read
				// w*2 entries and vertical ones 2*h, which fits because h >= w for 300x400.
				int s = h*2;
				int[] _copyMatrix = new int[s];
				Arrays.fill(_copyMatrix, Color.RED);
				_b.setPixels(_copyMatrix, 0, w, 0, 0, w, 2);
				_b.setPixels(_copyMatrix, 0, w, 0, (h-2), w, 2);
				_b.setPixels(_copyMatrix, 0, w, 0, (h/2-1), w, 2);
				_b.setPixels(_copyMatrix, 0, 2, 0, 0, 2, h);
				_b.setPixels(_copyMatrix, 0, 2, (w-2), 0, 2, h);
				mBitmap = _b;
			} catch (Throwable t) {
				//ignore
			}
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("PdfRequest{");
			sb.append("requestId=").append(requestId);
			sb.append(", rawPageIdx=").append(rawPageIdx);
			sb.append(", renderedPageWidth=").append(renderedPageWidth);
			sb.append(", renderedPageHeight=").append(renderedPageHeight);
			sb.append(", left=").append(left);
			sb.append(", top=").append(top);
			sb.append(", right=").append(right);
			sb.append(", bottom=").append(bottom);
			sb.append(", renderPageTimeout=").append(renderPageTimeout);
			sb.append(", selectPageHint=").append(selectPageHint);
			sb.append(", mBitmap=").append(mBitmap);
			sb.append('}');
			return sb.toString();
		}
	}


	/**
	 * cache LRU of available pdf-servers sockets and shutdown LRU-evicted services
	 */
	protected class PdfServerThreadCache extends LruCache<String, PdfServerThread> {

		public PdfServerThreadCache(int maxSize) {
			super(maxSize);
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, PdfServerThread oldValue, PdfServerThread newValue) {
			oldValue.shutdown();
		}


	}

	/**
	 * a server for one opened PDF that renders queued requests
	 * a client connects to the local socket, sends a request id and receives the rendered Bitmap
	 */
	protected class PdfServerThread extends Thread {
		protected String mSocketId;
		protected String mPdfPath;
		protected LocalServerSocket mLss;
		protected int mPdfId;
		/**
		 * Cleared by shutdown; both the accept loop and the render block check it.
		 */
		protected AtomicBoolean mIsActive = new AtomicBoolean(true);
		protected AtomicBoolean mBusy = new AtomicBoolean(false);
		/**
		 * Time the thread last went idle, or Long.MAX_VALUE while busy and before setBusy(false)
		 * is first called.
		 */
		protected AtomicLong mIdleStart = new AtomicLong(Long.MAX_VALUE);
		/**
		 * Pending requests keyed by request id and guarded by the thread's monitor; each client
		 * takes its own entry by id, so requests are served in the order clients connect, not the
		 * order they were queued.
		 */
		protected SparseArray<PdfRequest> mRequestQueue = new SparseArray<PdfRequest>();
		protected PdfRequest mCurrRequest;
		protected PdfLib mPdfLib;
		protected JSONObject mPagesMapJson;
		protected boolean mSinglePdfPerPage;

		protected PdfServerThread(String socketId, String pdfPath, int pdfId, String dpcsXml, boolean singlePdfPerPage) {
			this.setPriority(Thread.MAX_PRIORITY);
			mSocketId = socketId;
			mPdfPath = pdfPath;
			mPdfId = pdfId;
			mSinglePdfPerPage = singlePdfPerPage;
		}

		/**
		 * client needs to connect as LocalSocket, send the request id and receive Bitmap data
		 */
		@Override
		public void run() {
			try {
				// The socket is bound here on the new thread, so setup can return before it
				// exists; the client's connect retries cover that gap.
				mLss = new LocalServerSocket(mSocketId);
				while (mIsActive.get()) {
					// Blocks until a client connects; an exception here ends the loop and leads to
					// shutdown and cleanup below.
					LocalSocket ls = mLss.accept();
					PdfRequest pr = null;
					try {

						ls.getSendBufferSize();
						ls.setSendBufferSize(SOCKET_BUFFER_SIZE);
						ls.setSoTimeout(SOCKET_IO_TIMEOUT_MILLIS);

						DataInputStream inputStream = new DataInputStream(ls.getInputStream());
						DataOutputStream outputStream = new DataOutputStream(ls.getOutputStream());

						// The only message from the client is the int id that requestRender
						// returned.
						final int requestId = inputStream.readInt();
						final int pendingRequests;

						// The request is taken out under the same monitor as enqueueRequest, so
						// each id is served at most once.
						synchronized (PdfServerThread.this) {
							pr = mRequestQueue.get(requestId);
							mRequestQueue.remove(requestId);
							pendingRequests = mRequestQueue.size();
						}

						if (pr != null) {
							// ACK with the number of pending requests
							outputStream.writeLong(STREAM_ACK_MARKER); // writeInt == 4byte; writeLong -> 8 byte
							// Sent before rendering so the client learns the request was accepted
							// while the page renders; the client reads the count and discards it.
							outputStream.writeInt(pendingRequests);

							// Rendering holds mPdfLib, so it can't overlap shutdown's closeFile;
							// because mIsActive is checked inside the lock, a thread shut down in
							// the meantime throws instead of rendering a closed file.
							synchronized (mPdfLib) {
								if (!mIsActive.get()) {
									throw new IOException("PDF closed");
								}
								if (pr.selectPageHint) {
									mPdfLib.selectPageHint(pr.rawPageIdx);
								}
								mPdfLib.render(pr.rawPageIdx,
											   pr.getBitmap(),
											   pr.renderedPageWidth,
											   pr.renderedPageHeight,
											   pr.left,
											   pr.top,
											   pr.right-pr.left,
											   pr.bottom-pr.top);
							}

							// [ACK MARKER, 0, BITMAP START MARKER, WIDTH, HEIGHT, PIXELS]
							outputStream.writeLong(STREAM_ACK_MARKER); // writeInt == 4byte; writeLong -> 8 byte
							outputStream.writeInt(0);
							outputStream.writeLong(STREAM_BITMAP_START_MARKER); // writeInt == 4byte; writeLong -> 8 byte
							writeBitmapToStream(outputStream, pr.getBitmap());
							outputStream.flush();

							// Thumb renders are also stored once per page in the tile cache for
							// the PDF's directory; if saving fails, that page's tile is deleted.
							if (pr.isThumbGenRequest()) {
								PdfTileDiskCache _diskCache = PdfTileDiskCache.getInstance(mPdfLib.getPdfDir());
								try {
									if (! _diskCache.hasTile(pr.rawPageIdx) ) {
										_diskCache.saveTile(pr.rawPageIdx, pr.getBitmap());
									}
								} catch (Throwable t) {
									_diskCache.deleteTile(pr.rawPageIdx);
								}
							}

						} else {
							// An unknown or already served id gets no reply, so the client's first
							// readLong fails.
							ls.close();
						}

					} catch (Throwable e) {
						// the request is dropped; the socket is closed below
					} finally {
						// Runs for every connection, whatever happened above: the bitmap goes back
						// to the pool and the socket is closed, even if the else branch already
						// closed it.
						if (pr != null) {
							pr.cleanup();
						}
						ls.close();
					}
				}
			} catch (Throwable e) {
			}
			// Reached when mIsActive is cleared or binding or accepting fails; shutdown closes the
			// PDF, then cleanup drops the cache entry.
			shutdown();
			cleanup();
		}

		private void cleanup () {
			synchronized (mThreads) {
				// Removes the entry only if it still maps to this thread, so a newer server set up
				// under the same socket id stays in the cache.
				if (mThreads.snapshot().get(mSocketId) == PdfServerThread.this) {
					mThreads.remove(mSocketId);
				}
			}
		}

		/**
		 *
		 * @param request
		 * @return number of requests before queuing of this request
		 */
		public synchronized int enqueueRequest (PdfRequest request) {
			// Counts the queued requests plus one when mCurrRequest is set, e.g. 2 queued and none
			// current gives 2; an id that is already queued is replaced.
			final int n = mRequestQueue.size();
			mRequestQueue.put(request.requestId, request);
			final int w = n+((mCurrRequest==null)?0:1);
			notify();
			return(w);
		}

		public synchronized long getIdleTimeMillis () {
			// Zero while busy, otherwise the time since setBusy(false); before the first
			// setBusy(false), mIdleStart is Long.MAX_VALUE, so the difference is negative.
			final long t;
			if (mBusy.get()) {
				//busy means: idle time for this thread is ZERO
				t = 0;
			} else {
				t = System.currentTimeMillis()-mIdleStart.get();
			}
			return(t);
		}

		/**
		 * opens either a directory of single-page PDFs or one multipage PDF
		 */
		public boolean openPdf () {
			// Chooses PPDCore for a directory of one-page files and PDFCore for a single file; a
			// missing path throws and, like any failure here, yields false, and mPagesMapJson is
			// built only after load succeeds.
			boolean success = true;
			try {
				if (mSinglePdfPerPage) {
					File pdfDir = new File(mPdfPath);
					if (pdfDir.isDirectory() && pdfDir.exists()) {
						mPdfLib = new PPDCore(pdfDir);
					} else {
						throw new IllegalStateException("Not found: " + pdfDir);
					}
				} else {
					File pdfFile = new File(mPdfPath);
					if (pdfFile.isFile() && pdfFile.exists()) {
						mPdfLib = new PDFCore(mPdfPath, MAX_MEM_PER_NATIVE_PDF_MB);
					} else {
						throw new IllegalStateException("Not found: " + pdfFile);
					}
				}
				success = mPdfLib.load();
				if (success) {
					mPagesMapJson = PPDPagesMap.genPagesMap(mPdfLib.getAllPages());
				}
			} catch (Throwable t) {
				success = false;
			}
			return success;
		}

		public synchronized void setBusy(boolean b) {
			// Going busy parks mIdleStart at Long.MAX_VALUE; going idle stamps the current time,
			// from which getIdleTimeMillis measures.
			this.mBusy.set(b);
			if (b) {
				mIdleStart.set(Long.MAX_VALUE);
			} else {
				mIdleStart.set(System.currentTimeMillis());
			}
		}

		protected void shutdown () {
			// Clearing mIsActive first stops the accept loop and makes a pending render throw;
			// closing under mPdfLib waits for a render in progress, and requests still queued are
			// dropped with the queue.
			mIsActive.set(false);
			if (mLss != null) {
				try {
					mLss.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			mRequestQueue = null;
			synchronized (mPdfLib) {
				mPdfLib.closeFile(false);
			}
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder("PdfServerThread{");
			sb.append("mIsActive=").append(mIsActive);
			sb.append(", mSocketId='").append(mSocketId).append('\'');
			sb.append(", mBusy=").append(mBusy);
			sb.append(", mRequestQueue=").append(mRequestQueue);
			sb.append(", mCurrRequest=").append(mCurrRequest);
			sb.append('}');
			return sb.toString();
		}

	}


	// opens the PDF and starts its server thread; returns the socket id or null
	protected String handleSetup(String pdfFileOrDir, final int pdfId, String dpcsXml, boolean singlePdfPerPage) throws RemoteException {
		try {
			final String _localSocketAddrPath = genSocketId(pdfId, singlePdfPerPage);
			synchronized (mThreads) {
				// An existing server for this id is reused and marked most recently used by get,
				// and the path argument is then not looked at.
				PdfServerThread ps = mThreads.get(_localSocketAddrPath);
				if (ps==null) {//otherwise reuse the previously opened instance
					String resolvedPdfPath;
					if (singlePdfPerPage) {
						resolvedPdfPath = pdfFileOrDir;
					} else {
						// In multipage mode the argument is a directory and the file is
						// <pdfId>.pdf inside it, e.g. /docs with id 7 gives /docs/7.pdf.
						resolvedPdfPath = new File(pdfFileOrDir, pdfId+".pdf").getAbsolutePath();
					}
					ps = new PdfServerThread(_localSocketAddrPath, resolvedPdfPath, pdfId, dpcsXml, singlePdfPerPage);
					final boolean success = ps.openPdf();
					if (success) {
						// Stored before start so that the thread's cleanup finds its own entry; if
						// this put evicts the oldest server, that server is shut down.
						mThreads.put(_localSocketAddrPath, ps);
						ps.start();
					} else {
						return(null);
					}
				}
			}
			return(_localSocketAddrPath);
		} catch (Throwable t) {
			// Any failure reaches the binder caller as a RemoteException that carries only the
			// message.
			throw new RemoteException(t.getMessage());
		}
	}

	protected boolean handleRelease(String socketId) {
		PdfServerThread ps = null;
		// Removing the entry runs shutdown through entryRemoved, and the thread's loop then ends;
		// false means no server had this id.
		synchronized (mThreads) {
			ps = mThreads.remove(socketId);
			if (ps != null) {
				ps.shutdown();
				return(true);
			}
		}
		return(false);
	}


	protected int handleRequestRenderAllThumbsToCache(String socketId, int pageidx, int width, int height) {
		return(0);
	}



	protected int handleRequestRender (String socketId, int rawPageIdx, boolean selectPageHint, int renderedPageWidth, int renderedPageHeight, int left, int top, int right, int bottom, int renderPageTimeout) {
		final PdfServerThread lss;
		// The returned id is what the client must send over the socket to collect the bitmap; an
		// unknown socket id gives STATUS_ERROR, and the PdfRequest constructor may turn a
		// full-page request into a thumb.
		synchronized (mThreads) {
			lss = mThreads.get(socketId);
		}
		if (lss!=null) {
			final int requestId = genRequestId();
			final PdfRequest pr = new PdfRequest(requestId, rawPageIdx, selectPageHint, renderedPageWidth, renderedPageHeight, left, top, right, bottom, renderPageTimeout);
			lss.enqueueRequest(pr);
			return(requestId);
		} else {
			return(STATUS_ERROR);
		}
	}

	protected int handleStatus() {
		return(0);
	}

	protected String handleGetPagesMap (String socketId) {
		// Returns the JSON pages map built in openPdf, or null for an unknown socket id.
		final PdfServerThread lss;
		synchronized (mThreads) {
			lss = mThreads.get(socketId);
		}
		if (lss!=null) {
			return(lss.mPagesMapJson.toString());
		} else {
			return(null);
		}
	}




	protected synchronized Bitmap obtainBitmap (int width, int height) {
		// Both pool methods lock the service rather than the pool; the bitmap is ARGB_8888, so
		// each pixel travels as one int.
		Bitmap b = mBitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
		return(b);
	}

	/**
	 *
	 * WARNING: something can still use the Bitmap
	 * i.e., delivering Bitmaps thru Sockets
	 */
	protected synchronized void releaseBitmap (Bitmap b) {
		// Null is ignored, so cleanup can run on requests that never got a bitmap.
		if (b == null) {
			return;
		}
		mBitmapPool.put(b);
	}


	/**
	 * writes width, height and the ARGB pixel rows in chunks of at most SOCKET_BUFFER_SIZE bytes
	 */
	protected static void writeBitmapToStream(DataOutputStream dataOutputStream, Bitmap bitmap) throws IOException {
		final int w = bitmap.getWidth();
		final int h = bitmap.getHeight();

		dataOutputStream.writeInt(w);
		dataOutputStream.writeInt(h);

		final int MAX_ROW_WRITE_NUM = 10;//TUNE
		// Rows per chunk are sized to fill SOCKET_BUFFER_SIZE: width 1000 gives 4000 bytes a row
		// and 102400/4000 = 25 rows (100000 bytes), while a row wider than the buffer, e.g. 30000
		// pixels, is sent one per chunk. The reader derives the same count from the width.
		final int bc = w * 4;
		final int chunkRowNum = (bc>SOCKET_BUFFER_SIZE) ? 1 : SOCKET_BUFFER_SIZE/bc;
		final int bSize = bc * chunkRowNum;
		final int ccW = w*chunkRowNum;

		int[] chunkBuffer128Bit = new int[ccW];
		// Ints put through the IntBuffer view land in the byte array in the ByteBuffer's default
		// big-endian order, which the reader's view decodes the same way.
		ByteBuffer byteBuffer =  ByteBuffer.allocate(bSize);
		IntBuffer intBuffer = byteBuffer.asIntBuffer();

		int writeExceptions = MAX_ROW_WRITE_NUM;
		int rowsRemaining = h;
		int rowsWritten = 0;
		int nextRowsChunkSize = 0;
		while (rowsRemaining>0) {
			nextRowsChunkSize = Math.min(rowsRemaining, chunkRowNum);
			// Copies the next rows; the last chunk may be shorter, e.g. height 60 with 25-row
			// chunks sends 25, 25 and 10 rows.
			bitmap.getPixels(chunkBuffer128Bit, 0, bitmap.getWidth(), 0, rowsWritten, w, nextRowsChunkSize);

			byteBuffer.clear();
			intBuffer.clear();
			intBuffer.put(chunkBuffer128Bit, 0, w*nextRowsChunkSize);

			try {
				dataOutputStream.write(byteBuffer.array(), 0, bc*nextRowsChunkSize);
				rowsRemaining -= nextRowsChunkSize;
				rowsWritten += nextRowsChunkSize;
			} catch (Throwable t) {
				// A failed chunk may have been partly sent, so it is not resent and the failure throws.
				writeExceptions = -1;
				if (writeExceptions>=0) {
					try { Thread.sleep(20); } catch (InterruptedException e) { e.printStackTrace(); }
				} else {
					throw new IOException("writeBitmapToStream -> writeExceptions max exceeded", t);
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		mMemoryClass = am.getMemoryClass();
		// memoryClass is in MB, and shifting by 17 gives one eighth of it in bytes: 192 gives
		// 25165824 bytes (24 MiB), while 512 would give 64 MiB and is capped at 32 MiB.
		mBitmapPoolSize = Math.min((long)mMemoryClass<<17, 32*1024*1024);
		mBitmapPool = new LruBitmapPool(mBitmapPoolSize);

		// Thumb width that PdfRequest compares each full-page request against.
		mPdfSinglePageThumbMinPixelWidth = getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
	}

	@Override
	public void onDestroy() {
		synchronized (mThreads) {
			// evictAll calls entryRemoved for every server, which shuts each one down.
			mThreads.evictAll();
		}
		mBitmapPool.clearMemory();
		mBitmapPool = null;
		super.onDestroy();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		synchronized (mBitmapPool) {
			// Forwards the system trim level to the pool, which shrinks or empties its cached
			// bitmaps.
			mBitmapPool.trimMemory(level);
		}
	}
}
