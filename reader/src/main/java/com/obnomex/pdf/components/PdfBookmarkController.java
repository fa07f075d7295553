/*
 * Connects the reader activity to the cloud bookmarks manager, keying every bookmark by the
 * activity's issue id and raw page index. Pages can be checked, set, or unset in batches, and a
 * cut-out bitmap becomes a bookmark through a background task that shows blocking progress and
 * then a confirmation. The constructor derives the bookmark thumbnail sizes from resources. unload
 * drops the activity reference that every other method reads, so it belongs after the last use.
 */
package com.obnomex.pdf.components;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmark;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarksManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfRawPage;

public class PdfBookmarkController 
{
	//content instance
	private PdfReaderActivity mActivity;
	
	/**
	 * Thumbnail sizes in pixels, taken from dimension resources and possibly enlarged in the
	 * constructor.
	 */
	protected int mPdfPageBookmarkWidth;
	protected int mPdfPageDoubleBookmarkWidth;
	protected int mPdfPageBookmarkbHeight;
	
	public PdfBookmarkController(PdfReaderActivity activity)
	{
		this.mActivity = activity;
		this.mPdfPageBookmarkWidth = activity.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
		this.mPdfPageDoubleBookmarkWidth = activity.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageDoubleWidth);
		this.mPdfPageBookmarkbHeight = activity.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight);
		
		int minSingleImgWidth = activity.getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
		// When the minimum width is larger, the height is scaled to keep the aspect ratio, and the
		// double width becomes twice the new width. For example, width 100, height 140 and minimum
		// 150 give height 140*150/100 = 210, width 150 and double width 300. Multiplying before
		// dividing keeps integer precision.
		if(minSingleImgWidth > this.mPdfPageBookmarkWidth)
		{
			this.mPdfPageBookmarkbHeight = this.mPdfPageBookmarkbHeight * minSingleImgWidth / this.mPdfPageBookmarkWidth;
			this.mPdfPageBookmarkWidth = minSingleImgWidth;
			this.mPdfPageDoubleBookmarkWidth = 2*this.mPdfPageBookmarkWidth;
		}
	}
	
	public boolean hasBookmark(PdfRawPage pdfPage)
	{
		return CloudBookmarksManager.get().hasBookmark(this.mActivity.getIssueId(), pdfPage.getIdx());
	}
	
	
	public void setBookmark(int[] pageIndex)
	{
		for (int i = 0; i < pageIndex.length; i++) 
		{
			CloudBookmarksManager.get().setBookmark(this.mActivity.getIssueId(), this.mActivity.getGroupId(), this.mActivity.getPdfReleaseDate(), pageIndex[i]);
		}
	}
	
	public void unload()
	{
		this.mActivity = null;
	}
	
	/**
	 * The overlay refresh is posted through runOnUiThread, so it runs on the UI thread whichever
	 * thread calls this, and only while the overlay is shown.
	 */
	public void unsetBookmark(int[] pageIndex) 
	{
		for (int i = 0; i < pageIndex.length; i++) 
		{
			CloudBookmarksManager.get().unsetBookmark(this.mActivity.getIssueId(), pageIndex[i]);
		}
		
		((Activity)this.mActivity).runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				if (mActivity.isOverlayShown())
				{
					mActivity.refreshOverlayState();
				}
			}
		});
	}
	
	/**
	 * True only for a non-empty array in which every page is bookmarked, e.g. [3,4] with only page
	 * 3 bookmarked gives false. A null or empty array, or any exception such as an index outside
	 * the raw page array, gives false.
	 */
	public boolean hasBookmark(int[] pdfIndices)
	{
		try
		{
			if (pdfIndices != null && pdfIndices.length >= 1)
			{
				for (int i = 0; i < pdfIndices.length; i++)
				{
					PdfRawPage page = this.mActivity.getAllPdfRawPages()[pdfIndices[i]];
					if(!this.hasBookmark(page))
					{
						return false;
					}
				}
				return true;
			}
		} catch (Throwable t){}
		return false;
	}
	
	
	public void setBookmark(final PdfRawPage pdfPage, Bitmap bitmap)
	{
		new SetBookmarkBitmapTask(bitmap, pdfPage).execute((Void)null);
	}
	
	
	/**
	 * onPreExecute shows blocking progress, doInBackground builds and stores the bookmark off the
	 * UI thread, and onPostExecute hides the progress and confirms only on success.
	 */
	public class SetBookmarkBitmapTask extends AsyncTask<Void, Void, Boolean>
	{
		Bitmap bitmap;
		PdfRawPage page;
		
		public SetBookmarkBitmapTask(Bitmap bitmap, PdfRawPage pdfPage)
		{
			this.bitmap = bitmap;
			int dummy = pdfPage.getLogicalPageIdx()[0];
			this.page = pdfPage;
		}
		
		@Override
		protected void onPreExecute() 
		{
			mActivity.showBlockingProgress(R.string.pdf_bookmark_adding);			
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			CloudBookmark bmk =  CloudBookmarksManager.getFactory().createCloudBookmarkCutOut(
					bitmap,
					mActivity.getIssueId(), 
					mActivity.getGroupId(), 
					mActivity.getPdfReleaseDate(), 
					page.getIdx());
			
			// round-trip through JSON to obtain the bookmark's cloud file target, then store the image data there
			CloudBookmark bmk2 = CloudBookmarksManager.getFactory().createCloudBookmarkFromJSON(bmk.toJSONObject().toString());
			bmk.saveDataToPath(bmk2.getCloudFile().getFile().getAbsolutePath());
			
			// The manager's result becomes the onPostExecute argument.
			return CloudBookmarksManager.get().addBookmark(bmk2);
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			mActivity.hideBlockingProgress();
			// Boolean.TRUE.equals also treats a null result as failure, so no dialog is shown.
			if (Boolean.TRUE.equals(result))
			{
				mActivity.showMsgOkDialog(0, R.string.pdf_bookmark_added, R.string.OK, null);
			}
		}
	}
}
