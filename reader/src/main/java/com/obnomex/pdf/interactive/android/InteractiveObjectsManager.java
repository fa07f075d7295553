/*
 * Keeps the interactive objects found on PDF pages in one shared manager instance. Each page's
 * objects are read from a per-page JSON file or, failing that, detected in a grayscale copy of the
 * rendered page image. They are then cached by raw page index and announced with
 * EV_INTERACTIVE_PAGE_LOADED. All loading and state saving runs on one single-thread executor, so
 * tasks finish in the order they are queued. Per-object user state lives in separate files under a
 * shared state directory and is restored right after a page's objects are built. Edit focus is
 * tracked here and copied into the renderer, and leaving a crossword or exiting queues state
 * saves.
 */
package com.obnomex.pdf.interactive.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectFactory;
import com.obnomex.pdf.interactive.InteractiveObjectIO;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.v1.CrosswordDetectorImplV1;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InteractiveObjectsManager implements PdfTileListener {

	public static final String TAG = "Interactive";
	public static final String EV_INTERACTIVE_PAGE_LOADED = "interactiveObjsLoadedForPage";
	public static final String INTERACTIVE_OBJECTS_DATA_DIR_NAME = "interactiveObjects";
	public static final String INTERACTIVE_OBJECTS_FILE_NAME = "interactiveObjects.json";
	public static final String INTERACTIVE_OBJECTS_STATE_DATA_DIR_NAME = "interactiveObjectsState";
	
	protected InteractiveObjectsRenderer mRenderer;
	
	protected File mPdfDir;
	protected int mIssueId;
	protected File mIODataDir;
	protected File mIOStateDataDir;
	protected InteractiveObjectFactory mIOFactory;	
	/**
	 * Maps raw page index to its loaded page. Reads in getInteractivePage and writes in the load
	 * task lock on this array itself.
	 */
	protected SparseArray<InteractivePage> mCache;
	/**
	 * Keyed by one-based page number and holding the same list instances as the cached pages. The
	 * whole map is written as the aggregate objects file each time a page is freshly detected.
	 */
	protected HashMap<Integer, List<InteractiveObject>> mCacheForSave;
	protected ExecutorService mExecutor = null;
	
	protected boolean mDbgEnabled = false;
	protected DbgRenderer mDbgRenderer;
	protected HashMap<InteractiveObject.TYPE, Boolean> mHighlightObjectsByType = new HashMap<InteractiveObject.TYPE, Boolean>(); 

	// there should be only editing cell active at one time -> one only editing crossword
	protected Crossword.Cell mCurrEditedCell;
	protected Crossword.WORD_DIRECTION mCurrEditDirectionChangeArrow;
	
	
	//// singleton stuff
	private static InteractiveObjectsManager mSingleton = null;
	
	/**
	 * Builds the instance lazily and casts PdfReaderActivity.get() to PdfReaderBaseActivity, so
	 * that reader activity must exist by the first call. Paths are fixed at creation. The objects
	 * data dir sits inside the PDF dir and is created with mkdir, so its parent must exist. The
	 * state dir sits under the app's base data dir and is only created when a state file is first
	 * needed. After saveOnExit drops the instance, the next call builds a new one with a new
	 * executor.
	 */
	public static InteractiveObjectsManager get() {
		if(mSingleton == null) {
			mSingleton = new InteractiveObjectsManager();
			mSingleton.mExecutor = Executors.newSingleThreadExecutor();
			
			final File pdfDir = ((PdfReaderBaseActivity)PdfReaderActivity.get()).getPdfDir();
			mSingleton.mPdfDir = pdfDir;
			mSingleton.mIssueId = ((PdfReaderBaseActivity)PdfReaderActivity.get()).getIssueId();
			mSingleton.mIODataDir = new File(pdfDir, INTERACTIVE_OBJECTS_DATA_DIR_NAME); 
			mSingleton.mIOStateDataDir = new File(App.get().getStoragePolicy().getBaseDataDir(),
					INTERACTIVE_OBJECTS_STATE_DATA_DIR_NAME); 
			
			if(!mSingleton.mIODataDir.exists()) mSingleton.mIODataDir.mkdir();

			DetectionParams detParams = DetectionParams.defaults();
			mSingleton.mIOFactory = new InteractiveObjectFactory(new CrosswordDetectorImplV1(detParams));
			
			mSingleton.mCache = new SparseArray<InteractiveObjectsManager.InteractivePage>();
			mSingleton.mCacheForSave = new HashMap<Integer, List<InteractiveObject>>();
			
			mSingleton.mDbgRenderer = new DbgRenderer();
			mSingleton.mRenderer = new InteractiveObjectsRenderer(App.get());
		}
		
		return mSingleton;
	}
	
	
	/*
	 * Returns the cached interactive objects of the given pdf page, or null if they
	 * are not loaded yet; in that case loading is started in a background task
	 * and EV_INTERACTIVE_PAGE_LOADED is posted when it completes
	 */
	public InteractivePage getInteractivePage(final int rawPageIdx) {	
		InteractivePage res;
		synchronized (mCache) {
			res = mCache.get(rawPageIdx);
		}
		// A miss queues a load with no image, which can only read the per-page file. If no file
		// exists, the task ends without posting the event, so callers keep getting null until
		// processPageImage supplies a bitmap.
		if(res == null) {
			InteractiveObjectsLoadTask loadTask = new InteractiveObjectsLoadTask(null, rawPageIdx);
			mExecutor.execute(loadTask);
		}
		
		return res;
	}
	

	/**
	 * Ignores pages already cached. Otherwise it shows the wait toast on the UI thread and queues
	 * a load task that carries the image, so it can fall back to detection. Each call made before
	 * the first load finishes queues another task.
	 */
	public void processPageImage(final Bitmap pdfPageImg, final int rawPageIdx) {
		// check if page is in cache
		final InteractivePage inCache = mCache.get(rawPageIdx);
		if(inCache != null) return;
		
		// remaining: object detection or loading from file is needed
		((Activity)PdfReaderActivity.get()).runOnUiThread(new WaitToastTask());

		final InteractiveObjectsLoadTask loadTask = new InteractiveObjectsLoadTask(pdfPageImg, rawPageIdx); 		
		mExecutor.execute(loadTask);
	}

	/**
	 * Names the per-page object file by one-based page number, e.g. raw index 0 maps to 1.json in
	 * the objects data dir.
	 */
	protected File getFileForPage(final int rawPageIdx) {
		return new File(mIODataDir, 
				new StringBuilder("").append(rawPageIdx+1).append(".json").toString()); 
	}

	/**
	 * Joins object hash, issue id and one-based page with dashes, e.g. issue 42 and raw index 4
	 * give <hash>-42-5.json. The object's owner must already be an InteractivePage, which the page
	 * constructor sets. The state dir and its parents are created here on demand.
	 */
	private File getSaveStateFile(final InteractiveObject io) {
		final InteractivePage iPage = (InteractivePage)io.getOwner();
		
		final StringBuilder sb = new StringBuilder(io.getHashString()).append('-').append(iPage.issueId)
				.append('-').append(iPage.rawPageIdx+1).append(".json");
		
		if((!mIOStateDataDir.exists()) || (!mIOStateDataDir.isDirectory()))
			mIOStateDataDir.mkdirs();
		
		return new File(mIOStateDataDir, sb.toString());
	}

	
	public void setDebugEnabled(final boolean enabled) {
		mDbgEnabled = enabled;
	}
	
	public boolean isDebugEnabled() {
		return mDbgEnabled;
	}

	/**
	 * Returns <code>false</code> for types whose highlighting was never set.
	 */
	public boolean isIOTypeHighlighted(final InteractiveObject.TYPE type) {
		return (mHighlightObjectsByType.containsKey(type)) 
				? mHighlightObjectsByType.get(type) : false;
	}
	
	public void setIOTypeHighlighted(final InteractiveObject.TYPE type, final boolean enabled) {
		mHighlightObjectsByType.put(type, enabled);
	}
	
	/**
	 * Moves edit focus to the given cell, and null clears it. When focus leaves a crossword,
	 * either for a cell of another crossword or for null, that crossword's state is queued for
	 * saving. Moving within the same crossword saves nothing. The renderer gets the same cell and
	 * direction so it can draw the marks.
	 */
	public void markEditedCell(final Crossword.Cell cell, final Crossword.WORD_DIRECTION direction) {
		// first check if the current edited cell belongs to another crossword
		// in that case save the crossword state to file
		if(mCurrEditedCell != null) {
			if((cell == null) || (mCurrEditedCell.getParentCrossword() != cell.getParentCrossword())) {
				saveInteractiveObjectState(mCurrEditedCell.getParentCrossword());
			}
		}
		
		mCurrEditedCell = cell;
		mCurrEditDirectionChangeArrow = direction;
		
		mRenderer.markEditedCell(cell, direction);
	}// mark edited cell

	/**
	 * Runs on the shared single-thread executor, after every task queued before it.
	 */
	protected void saveInteractiveObjectState(final InteractiveObject iObj) {
		final InteractiveObjectStateSaveTask task = new InteractiveObjectStateSaveTask(iObj);
		mExecutor.execute(task);
	}
	
	protected void saveInteractivePageState(final InteractivePage iPage) {
		final InteractivePageStateSaveTask task = new InteractivePageStateSaveTask(iPage, false);
		mExecutor.execute(task);
	}
	
	/**
	 * Ends this manager's session by dropping the shared instance and shutting the executor down.
	 * Shutdown lets queued tasks finish but rejects new ones. Returns false when no cell is being
	 * edited. Otherwise it queues a save of every object's state on the page owning the edited
	 * crossword, clears the renderer's edit mark and returns true.
	 */
	public boolean saveOnExit() {
		mSingleton = null;
		if(mCurrEditedCell == null) {
			mExecutor.shutdown();
			return false;
		}
		
		final InteractivePage page = 
				(InteractivePage) mCurrEditedCell.getParentCrossword().getOwner();
		final InteractivePageStateSaveTask task = 
				new InteractivePageStateSaveTask(page, true);
		
		mCurrEditedCell = null;
		mCurrEditDirectionChangeArrow = null;
		
		mRenderer.markEditedCell(mCurrEditedCell, mCurrEditDirectionChangeArrow);
		
		// Queued before shutdown, so it still runs after any pending loads.
		mExecutor.execute(task);
		mExecutor.shutdown();
		return true;
	}
	
	@Override
	public void onTileAvailable(PdfTileManager.Tile tile, boolean rerender) {
	}
	
	
	/**
	 * Builds a [row][column] array of gray levels 0 to 255. Each level is the integer mean of the
	 * red, green and blue bytes, with alpha ignored, read one pixel at a time through getPixel.
	 * E.g. pixel 0xFF336699 gives (153+102+51)/3 = 102.
	 */
	public static int[][] bitmapToGrayscale(final Bitmap pdfPageImg) {
		final int[][] grayscaleImg = 
				new int[pdfPageImg.getHeight()][pdfPageImg.getWidth()];
		for (int y = 0; y < grayscaleImg.length; y++) {
			for (int x = 0; x < grayscaleImg[y].length; x++) {
				final int pixel = pdfPageImg.getPixel(x, y);
				int gray = ((
						(pixel & 0xff) + 
						((pixel >> 8) & 0xff) + 
						((pixel >> 16) & 0xff)) / 3
							);
				gray = gray & 0xFF;
				grayscaleImg[y][x] = gray;
			}
		}
		
		return grayscaleImg;
	}
	
/**
 * Loads or detects one page's objects on the executor thread. A readable per-page file wins. A
 * file that fails to parse is deleted and detection from the bitmap is tried instead, and with no
 * bitmap the task just ends. Any Throwable is logged and not rethrown, so a failure leaves the
 * page uncached and posts no event.
 */
public class InteractiveObjectsLoadTask implements Runnable {
		
		protected Bitmap 	mBitmap;
		protected int 		mRawPageIdx;
		
		public InteractiveObjectsLoadTask(final Bitmap bitmap, final int rawPage) {
			mBitmap = bitmap;
			mRawPageIdx = rawPage;
		}// constructor
		
		
		/**
		 * Builds the page, which makes it owner of every object, because getSaveStateFile reads
		 * that owner. Then it caches the page and, if asked, writes the per-page file plus the
		 * aggregate file of all cached pages. Next it restores each object's state when its state
		 * file is readable. Finally it posts EV_INTERACTIVE_PAGE_LOADED with the page.
		 */
		private void finalizeWithObjects(final List<InteractiveObject> objects, final boolean saveToFile) {
			final InteractivePage iPage = InteractiveObjectsManager.this.new InteractivePage(mIssueId, mRawPageIdx, objects);
			synchronized (mCache) {
				mCache.put(mRawPageIdx, iPage);
				// Stores the same list instance the page holds, keyed one-based to match the file
				// names.
				mCacheForSave.put(iPage.rawPageIdx + 1, iPage.objects);
			}
			
			// True only after fresh detection; objects read from file are not written back.
			if(saveToFile) {
				InteractiveObjectIO.saveObjectsToJsonFile(getFileForPage(mRawPageIdx), objects);
				InteractiveObjectIO.saveInteractiveObjects(new File(mIODataDir, INTERACTIVE_OBJECTS_FILE_NAME), mCacheForSave);
			}
			
			for (int i = 0; i < objects.size(); i++) {
				final InteractiveObject iObj = objects.get(i);
				final File stateFile = getSaveStateFile(iObj);
				if(stateFile.exists() && stateFile.canRead()) {
					iObj.stateFromJson(InteractiveObjectIO.loadJsonFile(stateFile));
				}
			}// state loading for interactive objects
			
			mBitmap = null;
			EV.post(EV_INTERACTIVE_PAGE_LOADED, iPage);
		}// finalize with objects
		
		@Override
		public void run() {
			try {
				
				final File cachedData = getFileForPage(mRawPageIdx);
				if(cachedData.exists()) {
					final List<InteractiveObject> loadedObjects = 
							InteractiveObjectIO.loadObjectsFromFile(cachedData, mIOFactory);
					if(loadedObjects != null) {	
						finalizeWithObjects(loadedObjects, false);
						return;
					}
					else {
						// something was wrong with the data file -> delete it
						cachedData.delete();
					}
				}// file exists check
				
				// this case = last option. The page image should be present for object detection
				if(mBitmap == null) return;

				final int[][] grayscaleImg = bitmapToGrayscale(mBitmap);
				// Dropped before detection so this task no longer holds the bitmap while the gray
				// array is processed.
				mBitmap = null;

				final List<InteractiveObject> detectObjs = mIOFactory.detectObjects(grayscaleImg);
				finalizeWithObjects(detectObjs, true);
			}			
			catch(Throwable ex) {
				Log.e(TAG, "InteractiveObjectsLoadTask.run()", ex);
			}
		}// run
		
	}// class InteractiveObjectsLoadTask
	
	
	/**
	 * Background saving of the state of the given interactive objects.
	 */
	public class InteractiveObjectStateSaveTask implements Runnable {
		
		protected InteractiveObject[] mIObjs;
		
		public InteractiveObjectStateSaveTask(final InteractiveObject ... iObjs) {
			mIObjs = iObjs;
		}
		
		@Override
		public void run() {
			// Writes one state file per object. An exception stops the remaining writes and is
			// only printed.
			try {
				for (int i = 0; i < mIObjs.length; i++) {
					final InteractiveObject iObj = mIObjs[i];
					final File saveFile = getSaveStateFile(iObj);
					InteractiveObjectIO.saveObjectStateToJsonFile(saveFile, iObj);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
	}// class InteractiveObjectStateSaveTask
	
	/**
	 *  Background saving of the state of all interactive objects of a page.
	 */
	public class InteractivePageStateSaveTask implements Runnable {

		protected InteractivePage mIPage;
		protected boolean mIsSaveOnExit;
 		
		public InteractivePageStateSaveTask(final InteractivePage iPage, final boolean isSaveOnExit) {
			mIPage = iPage;
			mIsSaveOnExit = isSaveOnExit;
		}
		
		@Override
		public void run() {
			try {
				// Writes every object on the page in list order. The first exception ends the loop
				// and is only printed.
				for (int i = 0; i < mIPage.objects.size(); i++) {
					final InteractiveObject iObj = mIPage.objects.get(i);
					final File saveFile = getSaveStateFile(iObj);
					InteractiveObjectIO.saveObjectStateToJsonFile(saveFile, iObj);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
	}// class InteractivePageStateSaveTask

	// internal class holding a list of interactive objects for a pdf raw page
	public class InteractivePage {
		
		/**
		 * The same list instance is held in mCacheForSave; each object's owner points back at this
		 * page.
		 */
		public final List<InteractiveObject> objects;
		public final int issueId;
		public final int rawPageIdx;

		/**
		 * Setting owners here lets an object be traced back to its page and issue, which the state
		 * file names depend on.
		 */
		protected InteractivePage(final int issueId, final int rawPageIdx, final List<InteractiveObject> objects) {
			this.issueId = issueId;
			this.rawPageIdx = rawPageIdx;
			this.objects = objects;
			
			for(InteractiveObject io : objects) {
				io.setOwner(this);
			}
		}
		
		/**
		 * Renders the interactive objects for this instance of the pdf page
		 */
		public void draw(final Canvas canvas, final PdfView pdfView, final boolean isLeft, 
				final boolean isPortrait, final boolean isDoublePageSpreadPortrait) {
			// The debug overlay is drawn first, so the normal rendering lands on top of it.
			if(mDbgEnabled) mDbgRenderer.drawObjects(canvas, objects);
			mRenderer.drawObjects(canvas, objects);
		}
		
		/**
		 * Returns the crossword objects containing the given scaled point.
		 */
		public List<InteractiveObject> objectsAtScaledCoords(final float x, final float y) {
			// Returns a new list on each call, empty when no crossword contains the point.
			final ArrayList<InteractiveObject> objects = new ArrayList<InteractiveObject>();
			for (InteractiveObject io : this.objects) {
				if(io.containsScaledCoords(x, y) && (io.getType() == InteractiveObject.TYPE.CROSSWORD)) {
					objects.add(io);
				}
			}
			
			return objects; 
		}// containing objects
		
		public void setupScale(final int displayWidth, final int displayHeight) {
			for (InteractiveObject io : objects) {
				io.setupScale(displayWidth, displayHeight);
			}
		}
		
	}// InteractivePage

} // class InteractiveObjectsManager
