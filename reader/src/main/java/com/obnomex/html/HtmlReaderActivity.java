/*
 * Hosts a paged HTML reader for one issue: it resolves the issue and its group from intent extras,
 * or from jumpToDocument, which rewrites those extras, then builds the pager layout. It loads the
 * HTML through a subclass-supplied HtmlInterface on a background task and attaches that
 * interface's main adapter at page 0. Adapters can be pushed over the current one and are restored
 * in stack order by back presses. When either PPD URL template is set, the activity follows PPD
 * page downloads while started, requests the selected page and the next one, and forwards ready
 * notices to the current adapter.
 */
package com.obnomex.html;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmark;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarksManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.uilib.P4PPopupRatingManager;

import java.io.File;
import java.util.Date;
import java.util.Stack;

public abstract class HtmlReaderActivity extends P4PBaseActivity implements PdfPPDService.PPDListener, ViewPager.OnPageChangeListener

{
	public final static boolean DBG=false;
	public final static String DBG_TAG="HtmlReaderActivity";
	
	/**
	 * PPD download URL templates; if either one is non-null, isPPDMode is true and page downloads
	 * are requested.
	 */
	protected String mPPDZipUrlTemplate=null;
	protected String mPPDAkamaiZipUrlTemplate=null;
	protected boolean mSecureDownload=false;
	protected File mHtmlRootDirFile;
	protected String mHtmlRootDirPath;
    protected String mHtmlTitle;
    protected int mGroupId;
    protected long mIssueReleaseDateMillis;
    protected int mIssueId;
    protected Date mIssueReleaseDate;
    protected ViewPager mPager;
    protected Group  mGroup;
	protected Issue mDoc;
	protected HtmlPagerAdapter mAdapter;
    protected PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;
    /**
     * True between onStart and onStop; jumpToDocument reads it to decide whether to start
     * following PPD downloads at once or leave that to onStart.
     */
    private boolean mStarted=false;
    private InputMethodManager mInputMethodManager;	
    protected HtmlInterface mHtmlInterface;
    
    /**
     * Adapters hidden by pushPagerAdapter, each saved with the page it showed; the top entry is
     * the one restored by popPagerAdapter.
     */
    protected Stack<PagerStateHistory> mPagerHistory=new Stack<PagerStateHistory>();
    
    protected CloudBookmark mCloudBookmark;
    
    /**
     * Intent extra keys; jumpToDocument writes them so that onCreate reads the current document's
     * values if the activity is recreated.
     */
    public static final String EXTRA_HTML_TITLE="HTML_TITLE";
    public static final String EXTRA_HTML_GROUP_ID="HTML_GROUP_ID";
    public static final String EXTRA_HTML_RELEASE_DATE="HTML_RELEASE_DATE";
    public static final String EXTRA_HTML_ISSUE_ID="HTML_ISSUE_ID";
    public static final String EXTRA_HTML_INDEX_FILE_PATH="HTML_INDEX_FILE_PATH";
	public static final String EXTRA_CLOUD_BOOKMARK_JSON = "HTML_CLOUD_BOOKMARK_JSON";
	public static final String EXTRA_BOOKMARKS_PREFFIX = "HTML_BOOKMARKS_PREFFIX";
	public static final String EXTRA_HTML_START_PAGE_IDX="HTML_START_PAGE_IDX";
	public static final String EXTRA_HTML_PREVIEW_MAX_PAGES="HTML_PREVIEW_MAX_PAGES";
	public static final int PREVIEW_MODE_ALL_PAGES=0;
	


	//Helper structure
	protected class PagerStateHistory
	{
		HtmlPagerAdapter adapter;
		int pageIndex;
		/**
		 * Snapshot taken before the pager's adapter is swapped; the pager's adapter must be an
		 * HtmlPagerAdapter or the cast fails.
		 */
		public PagerStateHistory(ViewPager pager)
		{
			adapter=(HtmlPagerAdapter)pager.getAdapter();
			pageIndex=pager.getCurrentItem();
		}
	}


    /****************************
     *
     * 	PUBLIC USAGE METHODS
     *
     ****************************/

    public int getIssueId()
    {
    	return mIssueId;
    }

    public int getGroupId()
    {
    	return mGroupId;
    }
    
    public String getHtmlTitle()
    {
    	return mHtmlTitle;
    }    
    
    public Date getIssueReleaseDate()
    {
    	return mIssueReleaseDate;
    }
    
	public HtmlPagerAdapter getCurrentHtmlPagerAdapter()
	{
		return (HtmlPagerAdapter)mPager.getAdapter();
	}
	
	public void showKeyboard(View focusView)
	{
		mInputMethodManager.showSoftInput(focusView, 0);
	}

	public void hideKeyboard(View focusView)
	{
		mInputMethodManager.hideSoftInputFromWindow(focusView.getApplicationWindowToken(), 0);
	}

	public boolean jumpToDocument(Issue issue)
	{
		// The PPD templates stay null, so PPD mode is off, unless the app uses page-by-page HTML
		// and both the issue flag and the group property allow it.
		int groupId=issue.getGroupId();
		int docId=issue.getId();
		String htmlRootDirPath=App.get().getStoragePolicy().getIssueDirForDoc(issue).getDirFile().getAbsolutePath();
		String ppdPdfPagesUrlTemplate=null;
		String ppdPdfPagesAkamaiUrlTemplate=null;
		
		if(App.get().getAppConsts().USES_PAGE_BY_PAGE_HTML())
		{
			if(issue.getFlagPageByPage() && issue.getGroup().getProperties().getFlagPageByPageHtmlDownload())
			{
				ppdPdfPagesUrlTemplate=issue.getPdfZipPPDUrlTemplate();
				ppdPdfPagesAkamaiUrlTemplate=issue.getPdfAkamaiZipPPDUrlTemplate();
			}
		}	
		String docName=issue.getName();
		return jumpToDocument(groupId, docId, htmlRootDirPath, 
				ppdPdfPagesAkamaiUrlTemplate, ppdPdfPagesUrlTemplate,
				App.get().getDownloadPolicy().isSecureDownload(), docName);
	}
	
	public boolean jumpToDocument(int groupId, int docId, String htmlRootDirPath, 
										String ppdPdfPagesUrlTemplate, String docName)
	{
		// Passes null as the second template, so only ppdPdfPagesUrlTemplate can enable PPD mode.
		return jumpToDocument(groupId, docId, htmlRootDirPath, null, ppdPdfPagesUrlTemplate, App.get().getDownloadPolicy().isSecureDownload(), docName);
	}
	
	/**
	 * Jumps to the specified document and reloads the HTML issue.
	 * @return - true on success, false on failure. 
	 */
	public boolean jumpToDocument(int groupId, int docId, String htmlRootDirPath, 
									String ppdPdfPagesAkamaiUrlTemplate, String ppdPdfPagesUrlTemplate, boolean secureDownload, String docName)
	{
		this.mHtmlTitle=docName;
		if(mHtmlTitle==null) mHtmlTitle="";
		// Each value is mirrored into the intent so that a recreated activity's onCreate loads
		// this document rather than the first one.
		getIntent().putExtra(EXTRA_HTML_TITLE, mHtmlTitle);
		
		this.mGroupId=groupId;
		getIntent().putExtra(EXTRA_HTML_GROUP_ID, mGroupId);
		
		this.mIssueId=docId;
		getIntent().putExtra(EXTRA_HTML_ISSUE_ID, mIssueId);
		
		boolean validDoc=false;
		// The document counts as valid only when a group is found for groupId and the issue is
		// found in that group or, failing that, by id in the user issues model.
		if(App.get()!=null && App.get().getState()!=null && App.get().getState().getPdfPlaces()!=null)
		{
			mGroup=App.get().getState().getPdfPlaces().findGroupById(mGroupId);
			
			if(mGroup!=null)
			{
				mDoc=mGroup.getDocumentById(mIssueId);
			}
			
			if(mDoc==null)
			{
				if(App.get().getUserIssuesPolicy()!=null && App.get().getUserIssuesPolicy().getUserIssuesModel()!=null)
				{
					mDoc=App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(mIssueId);
				}
			}
		}

		if(mDoc!=null)
		{
			validDoc=mGroup!=null;
		}

		if(validDoc)
		{
			mIssueReleaseDate=mDoc.getReleaseDateFull();
			// Release date is fetched from the document and written to the intent.
			mIssueReleaseDateMillis=mIssueReleaseDate.getTime();
			getIntent().putExtra(EXTRA_HTML_RELEASE_DATE, mIssueReleaseDateMillis);
			
			
			this.mHtmlRootDirPath=htmlRootDirPath;
			getIntent().putExtra(EXTRA_HTML_INDEX_FILE_PATH, mHtmlRootDirPath);
			mHtmlRootDirFile=new File(mHtmlRootDirPath);
			this.mPPDZipUrlTemplate=ppdPdfPagesUrlTemplate;
			this.mPPDAkamaiZipUrlTemplate=ppdPdfPagesAkamaiUrlTemplate;
			this.mSecureDownload=secureDownload;
			
			getIntent().putExtra("ppdUrlTemplate", mPPDZipUrlTemplate);
			getIntent().putExtra("ppdSecureDownload", mSecureDownload);
			getIntent().putExtra("ppdAkamaiUrlTemplate", mPPDAkamaiZipUrlTemplate);
			
			// Any receiver from the previous document is dropped first; if the activity is not
			// started, onStart registers a new one later.
			unregisterPPDReceiver();
			if(mStarted && isPPDMode())
			{
				followPPDDownloads();
			}
			
			mPager=setupLayoutOnCreate();
			if(mPager==null)
			{
				finish();
				return false;
			}
			// The pager does not save its own state, so the adapter and page always come from the
			// load task.
			mPager.setSaveEnabled(false);
			
			mPager.addOnPageChangeListener(this);
			// Previous adapters are popped and their caches destroyed one by one; a failure in one
			// is swallowed so the rest are still cleared.
			while(!mPagerHistory.isEmpty())
			{
				try
				{
					mPagerHistory.pop().adapter.destroyCache();
				}
				catch(Throwable t)
				{
				}
			}
			// The old interface is released before a new one is built for the new group, document
			// and root path.
			if(mHtmlInterface!=null) mHtmlInterface.release();
			mHtmlInterface=initHtmlInterface(mGroup, mDoc, mHtmlRootDirPath);
			new LoadHtmlTask().execute(new Void[]{(Void)null});
		}

		return validDoc;
	}
    
    
	@Override
	public void finish()
	{
		if(mHtmlInterface!=null)
		{
			mHtmlInterface.release();
			mHtmlInterface=null;			
		}
		super.finish();
	}
	
	public boolean isPPDMode()
	{
		// Example: with the first template null and the second set, this still returns true.
		return mPPDZipUrlTemplate!=null || mPPDAkamaiZipUrlTemplate!=null;
	}

	/****************************
	 * 
	 * 	UTILS & TASKS
	 * 
	 ****************************/
	
	
	
	final class LoadHtmlTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean success;
			try
			{
				// Runs on a background thread; any Throwable is turned into a false result.
				success = mHtmlInterface.performLoadingHtmlIssue();			
			}
			catch(Throwable t)
			{
				t.printStackTrace();
				success=false;
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			// A finish() before completion nulls mHtmlInterface, so the result is dropped instead
			// of touching a closing activity.
			if(mHtmlInterface==null) return;
			fireHtmlLoadingDone(success);
		}
	}
	
	
	protected void fireHtmlLoadingDone(boolean success)
	{
		if(success)
		{
			// ViewPager does not report its first page through onPageSelected, so the call is made
			// by hand; in PPD mode this requests pages 0 and 1.
			setPagerAdapter(mHtmlInterface.getMainAdapter(), 0);
			try
			{
				//Simulate
				onPageSelected(0);
			}
			catch(Throwable t)
			{
			}
		}

		// Tracking and the subclass hook run on both success and failure.
		trackOpeningIssue();
		
		this.onHtmlLoadingDone(success);
	}
	
	protected abstract HtmlInterface initHtmlInterface(Group group, Issue issue, String htmlPath);
	
	/**
	 * Usually used for activity content view setup
	 */
	protected ViewPager setupLayoutOnCreate()
	{
		// Subclasses may override this; returning null makes the caller finish the activity.
		setContentView(R.layout.html_reader_activity);
		return (ViewPager)findViewById(R.id.htmlViewPager);
	}

	
	protected void onHtmlLoadingDone(boolean success)
	{
	}
	
	/*****************************
	 * 
	 * 	H E L P E R   M E T H O D S
	 * 
	 *****************************/

	protected boolean mOpeningIssueTracked=false;
	protected void trackOpeningIssue()
	{
		// The flag is set only after a tracking call that does not throw, so a failed call is
		// retried on the next load. jumpToDocument never clears it, so only the first document in
		// this instance is tracked.
		if(mOpeningIssueTracked!=false)
		{
			return;
		}
		
		try
		{
			App.get().p4pTracking().trackIssueOpened(getIssueId(), getGroupId(), 0, "html");
			mOpeningIssueTracked=true;
		}
		catch (Throwable t)
		{
		}
	}
	
	
	public void pushPagerAdapter(HtmlPagerAdapter adapter, int pageIndex)
	{
		// The current adapter and page are pushed only when the pager has an adapter; in every
		// case the new adapter is attached at pageIndex.
		PagerStateHistory st=new PagerStateHistory(mPager);
		if(mPager!=null && mPager.getAdapter()!=null)
		{
			if(mPager.getAdapter() instanceof HtmlPagerAdapter)
				((HtmlPagerAdapter)mPager.getAdapter()).dettach(mPager);

			mPagerHistory.push(st);
		}
		
		adapter.attach(mPager, pageIndex);
	}
	
	/**
	 * This will anyway set the adapter as first if there was none...
	 */
	public void setPagerAdapter(HtmlPagerAdapter adapter, int pageIndex)
	{
		// Replaces the adapter without touching the history; the old adapter is detached but its
		// cache is kept.
		if(mPager.getAdapter()!=null && mPager.getAdapter() instanceof HtmlPagerAdapter)
		{
			((HtmlPagerAdapter)mPager.getAdapter()).dettach(mPager);
		}
		adapter.attach(mPager, pageIndex);
	}
	
	public boolean popPagerAdapter()
	{
		// -1 is out of range, so the page saved with the restored adapter is used.
		return popPagerAdapter(-1);
	}
	
	public boolean popPagerAdapter(int pageIndex)
	{		
		if(mPagerHistory!=null && !mPagerHistory.isEmpty())
		{
			HtmlPagerAdapter currentAdapter=null;
			if(mPager.getAdapter() instanceof HtmlPagerAdapter)
			{
				currentAdapter=(HtmlPagerAdapter)mPager.getAdapter();
			}
			// The current adapter is detached before the saved one is attached, and its cache is
			// destroyed only after the switch.
			currentAdapter.dettach(mPager);
			
			PagerStateHistory stPop=mPagerHistory.pop();
			HtmlPagerAdapter adPop=stPop.adapter;
			// Example: pageIndex 5 with a restored adapter of 3 pages falls back to the saved page
			// index.
			if(pageIndex<0 || pageIndex>=adPop.getPageCount()) pageIndex=stPop.pageIndex;
			adPop.attach(mPager, pageIndex);
			
			currentAdapter.destroyCache();
			return true;
		}
		return false;
	}


	/*****************************
	 * 
	 * 	LIFE CYCLE
	 * 
	 *****************************/
    	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mInputMethodManager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        // Missing extras default to -1; the release date then becomes new Date(-1).
        mHtmlTitle=getIntent().getStringExtra(EXTRA_HTML_TITLE);
        if(mHtmlTitle==null) mHtmlTitle="";
        mGroupId=getIntent().getIntExtra(EXTRA_HTML_GROUP_ID, -1);
        mIssueReleaseDateMillis=getIntent().getLongExtra(EXTRA_HTML_RELEASE_DATE, -1);
        mIssueId=getIntent().getIntExtra(EXTRA_HTML_ISSUE_ID, -1);
         
        mHtmlRootDirPath=getIntent().getStringExtra(EXTRA_HTML_INDEX_FILE_PATH);
        mHtmlRootDirFile=new File(mHtmlRootDirPath);
        mPPDZipUrlTemplate=getIntent().getStringExtra("ppdUrlTemplate");
        mPPDAkamaiZipUrlTemplate=getIntent().getStringExtra("ppdAkamaiUrlTemplate");
        mSecureDownload=getIntent().getBooleanExtra("ppdSecureDownload", false);
        
    	mIssueReleaseDate=new Date(mIssueReleaseDateMillis);

		// The cloud bookmark is built from the JSON extra only when the cloud manager is
		// initialized; otherwise it stays null.
		if (CloudManager.isInitialized())
		{
			String jsonString = getIntent().getStringExtra(EXTRA_CLOUD_BOOKMARK_JSON);
			mCloudBookmark = CloudBookmarksManager.getFactory().createCloudBookmarkFromJSON(jsonString);
		}
    	
    	if(App.get()!=null && App.get().getState()!=null && App.get().getState().getPdfPlaces()!=null)
    	{
    		mGroup=App.get().getState().getPdfPlaces().findGroupById(mGroupId);
    		if(mGroup!=null)
    		{
    			mDoc=mGroup.getDocumentById(mIssueId);
    			if(mDoc==null)
    			{
    				// Lookup order: by id in the group, then by release date in the group, then by
    				// id in the user issues model, which also supplies the group.
    				mDoc=mGroup.getDocumentByDate(mIssueReleaseDate);
    			}
    		}
    	}
    	
    	if(mDoc==null)
    	{
			if(App.get().getUserIssuesPolicy()!=null && App.get().getUserIssuesPolicy().getUserIssuesModel()!=null)
			{
				mDoc=App.get().getUserIssuesPolicy().getUserIssuesModel().getIssueById(mIssueId);
    			if(mDoc!=null)
    			{
    				mGroup=mDoc.getGroup();
    			}
			}
    	}
    	
		if(mDoc==null)
    	{
    		finish();
    		return;
    	}

   		mPager=setupLayoutOnCreate();
		if(mPager==null)
		{
			finish();
			return;
		}

		mPager.setSaveEnabled(false);
		
		mPager.addOnPageChangeListener(this);
		// Only loads when no interface exists yet.
		if(mHtmlInterface==null)
		{
			mHtmlInterface=initHtmlInterface(mGroup, mDoc, mHtmlRootDirPath);
			new LoadHtmlTask().execute(new Void[]{(Void)null});
		}
    }
    
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Destroys the caches of the hidden adapters without popping them; the adapter on screen
		// is not included.
		if(mPagerHistory!=null)
		{
			for(int i=0; i<mPagerHistory.size(); i++)
			{
				try
				{
					mPagerHistory.get(i).adapter.destroyCache();
				}
				catch(Throwable t)
				{
				}
			}
		}
	}
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	mStarted=true;
    	
		// The PPD receiver exists only between onStart and onStop.
		if(isPPDMode())
		{
			followPPDDownloads();
		}
    }

    private void followPPDDownloads()
    {
		// The receiver is registered for this issue's root directory before downloads are
		// requested.
		mPPDBroadcastReceiver=PdfPPDService.registerPPDBroadcastReciever(this, mHtmlRootDirFile, this);
		PdfPPDService.requestVerifyAndDownloadPagePdfs(this, mHtmlRootDirFile, mPPDAkamaiZipUrlTemplate, mPPDZipUrlTemplate, mSecureDownload, true);
    }
    
    @Override
    protected void onResume()
    {
		super.onResume();

		if (P4PPopupRatingManager.get()!=null)
		{
			P4PPopupRatingManager.get().onApplicationResume(this);
		}
    }

    @Override
    protected void onPause()
    {
		super.onPause();

		if (P4PPopupRatingManager.get()!=null)
		{
			P4PPopupRatingManager.get().onApplicationPause(this);
		}
    }

    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	mStarted=false;
    	unregisterPPDReceiver();
    }

    private void unregisterPPDReceiver()
    {
    	if(mPPDBroadcastReceiver!=null)
    	{		    	
    		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    		// registered; the exception is swallowed, and the field is then left non-null.
    		try
    		{
    			unregisterReceiver(mPPDBroadcastReceiver);
    			mPPDBroadcastReceiver=null;
    		}
    		catch(RuntimeException re)
    		{
    		}
    	}
    }
	

    /****************************
     *
     * 	PPD
     *
     ****************************/
	
	
	@Override
	public void ppdPagePdfReady(int requestedPage, int startPageIndex, boolean[] arr)
	{
		try
		{
			// HtmlPagerAdapter is used as a PPDListener, so the ready notice goes to whichever
			// adapter is on screen, including a pushed one.
			PdfPPDService.PPDListener a=getCurrentHtmlPagerAdapter();
			if(a!=null) a.ppdPagePdfReady(requestedPage, startPageIndex, arr);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	

    /****************************
     *
     * 	PAGER
     *
     ****************************/
    
    @Override
	public void onPageScrollStateChanged(int state) 
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{
	}
  
	@Override
	public void onPageSelected(int pageIdx) 
	{ 
		HtmlPagerAdapter a=getCurrentHtmlPagerAdapter();
		// The PPD check runs only when an adapter is present.
		if(a!=null)
		if(isPPDMode())
		{
			// Uses the adapter's own current page rather than pageIdx. Example: if it reports 4,
			// pages 4 and 5 are requested.
			int currPageIdx = a.getCurrPageIdx();
			PdfPPDService.requestDownloadCurrentPages(this, mHtmlRootDirFile, mPPDAkamaiZipUrlTemplate, mPPDZipUrlTemplate, mSecureDownload, new int[]{currPageIdx, currPageIdx+1});
		}
	}

	@Override
	public void onBackPressed()
	{
		//front priority is to overlay eg. popups over everything
		if(overlayHandleBackPressed())
		{	
			return;
		}
		else
		{
			if(popPagerAdapter())
			{
				return;
			}
			else
			{
				finish();
				return;
			}
		}
	}

	/**
	 * Override to handle the back press in an overlay.
	 * @return true if handled.
	 */
	public boolean overlayHandleBackPressed()
	{		
		return false;
	}
    
	/****************************
	 * 
	 * 	VIEW Event Handlers
	 * 
	 ****************************/
	
	public void layoutOverlayBack(View view)
	{
		// Takes a View so it can serve as a click handler; it goes through the same back sequence
		// as the device button.
		this.onBackPressed();
	}
	
	
	public void layoutCloseReader(View view)
	{
		this.finish();
	}
	
	/****************************
	 * 
	 * 	DIALOGS
	 * 
	 ****************************/
	
	public AlertDialog showMsgOkDialog(String title, String message, String okButtonText, DialogInterface.OnClickListener okListener)
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		// A null title or message is left out, and a null button text falls back to the platform
		// OK label.
		if(title!=null) builder.setTitle(title);
		if(message!=null) builder.setMessage(message);
		if(okButtonText==null)
		{
			builder.setPositiveButton(android.R.string.ok, okListener);
		}
		else
		{
			builder.setPositiveButton(okButtonText, okListener);
		}
		
		AlertDialog dialog=builder.create();
		dialog.show();
		return dialog;
	}
	
	public AlertDialog showMsgOkDialog(int titleId, int messageId, int okButtonTextId, DialogInterface.OnClickListener okListener)
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		// A 0 resource id means the title or message is left out, or the platform OK label is used
		// for the button.
		if(titleId!=0) builder.setTitle(titleId);
		if(messageId!=0) builder.setMessage(messageId);
		if(okButtonTextId==0)
		{
			builder.setPositiveButton(android.R.string.ok, okListener);
		}
		else
		{
			builder.setPositiveButton(okButtonTextId, okListener);
		}
		
		AlertDialog dialog=builder.create();
		dialog.show();
		return dialog;
	}
	
	public AlertDialog showToastDialog(int titleId, int messageId, final int durationMs)
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		if(titleId!=0) builder.setTitle(titleId);
		if(messageId!=0) builder.setMessage(messageId);

		final AlertDialog dialog=builder.create();
		// There are no buttons, so the dialog closes by timeout, by back or by a touch outside it.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		// dismisses the dialog after durationMs
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface d)
			{
				// Each show starts a thread that sleeps for durationMs and then posts the dismiss
				// to the UI thread, because dialogs must be dismissed there; an interrupted sleep
				// just ends the wait early.
				new Thread()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(durationMs);
						}
						catch (Throwable e)
						{
						}
						
						HtmlReaderActivity.this.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{							
								dialog.dismiss();
							}
						});
					}
				}.start();
			}
		});
						
		dialog.show();
		return dialog;
	}	
}
