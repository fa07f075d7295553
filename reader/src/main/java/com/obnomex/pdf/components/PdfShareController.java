/*
 * Shares PDF pages as rendered JPEG attachments and single bitmaps through ShareUtil. sharePage
 * creates one target file per page in the shared cache folder, shows blocking progress, and asks
 * the tile manager to render each page to its file. SendPageRequest counts the finished files and,
 * once all are ready, posts itself to the UI thread, where it hides the progress and opens a
 * chooser with the intent from createShareIntent. A cancelled dialog sets a flag that stops the
 * launch, and the files are marked with deleteOnExit.
 */
package com.obnomex.pdf.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.core.App;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.pdf.PdfTileFileListener;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.util.ShareUtil;

import java.io.File;
import java.util.ArrayList;

public class PdfShareController 
{
	/**
	 * One instance serves every render callback of a single share, plus the final run on the UI
	 * thread; remaining and cancelled are the state they share.
	 */
	public class SendPageRequest implements PdfTileFileListener, Runnable, DialogInterface.OnCancelListener
	{
		File[] files;
		boolean cancelled = false;
		int remaining;
		
		public SendPageRequest(File[] files)
		{
			this.files = files;
			this.remaining = this.files.length;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) 
		{
			this.cancelled = true;
		}
		
		@Override
		public void onPdfTileFileReady(File targetFile, int pdfIndex, int tiles) 
		{
			// After a cancel, each arriving file is marked for deletion and not counted, so run is
			// never posted.
			if (this.cancelled)
			{
				targetFile.deleteOnExit();
				return;
			}
			// With two files, the first callback takes remaining from 2 to 1 and the second from 1
			// to 0; only the second posts run.
			if (--this.remaining == 0)
			{
				((Activity)mPdfActivity).runOnUiThread(this);
			}
		}

		@Override
		public void run() 
		{
			// Progress is hidden before the cancel check, so a late run after a cancel also
			// dismisses it.
			mPdfActivity.hideBlockingProgress();

			try 
			{
				if (!this.cancelled)
				{
					
					Intent intent = createShareIntent(this.files);
					
					try 
					{
						((PdfReaderBaseActivity)mPdfActivity).startActivity(
								Intent.createChooser(intent, 
										mPdfActivity.getString(R.string.share_mail_choose_app)));
					} 
					catch (ActivityNotFoundException ex) 
					{
						AlertDialog.Builder dialog = new AlertDialog.Builder(mPdfActivity);
						dialog.setMessage(R.string.NoEmail);
						dialog.setPositiveButton(R.string.OK, null);
						Dialog avoidDialogLeak = dialog.create();
						if(!((Activity)mPdfActivity).isFinishing())
						{
							avoidDialogLeak.show();
						}
					}
				}
				// Runs whether or not the share was launched. deleteOnExit removes the files only
				// when the VM terminates, so they stay readable after the chooser opens.
				for (int i = 0; i < this.files.length; i++) 
				{
					this.files[i].deleteOnExit();
				}
			} 
			catch (Throwable e) 
			{
				e.printStackTrace();
				AlertDialog.Builder dialog = new AlertDialog.Builder(mPdfActivity);
				dialog.setMessage(R.string.error_occured);
				dialog.setPositiveButton(R.string.OK, null);
				if(!((Activity)mPdfActivity).isFinishing())
				{
					dialog.create().show();
				}
			}
		}
	}
	
	private PdfReaderActivity mPdfActivity;
	protected int mSharePageImgWidth;
	protected int mSharePageImgDoubleWidth;
	protected int mSharePageImgHeight;
	
	public PdfShareController(PdfReaderActivity mPdfActivity) 
	{
		this.mPdfActivity = mPdfActivity;
		
		this.mSharePageImgWidth = mPdfActivity.getResources().getInteger(R.integer.pdfSharePageImgWidthPx);
		this.mSharePageImgDoubleWidth = mPdfActivity.getResources().getInteger(R.integer.pdfSharePageImgDoubleWidthPx);
		this.mSharePageImgHeight = mPdfActivity.getResources().getInteger(R.integer.pdfSharePageImgHeightPx);
	}
	
	/**
	 * More than one file gives ACTION_SEND_MULTIPLE with a list of content URIs, one file gives
	 * ACTION_SEND with a single URI, and zero files give no stream. The URIs come from
	 * FileProvider under the authority made from the package name plus ".fileprovider".
	 */
	protected Intent createShareIntent(File[] atts) 
	{
		Intent intent = new  
				Intent(atts.length > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		intent.setType("text/html");
		
		String subject = this.getSubject();
		String body = this.getBody();
	  
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		  
	    if (body != null)
	    {
	  	  // The body is added only when getBody returns non-null; it returns null here, so only an
	  	  // override adds text.
	  	  intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
	    }
	    
	    if(atts.length > 1)
	    {
	    	ArrayList<Uri> files = new ArrayList<Uri>();
	    	for(int i=0; i<atts.length; i++) 
	    	{
	    		files.add(FileProvider.getUriForFile(mPdfActivity.getApplicationContext(),
						mPdfActivity.getPackageName() + ".fileprovider", atts[i]));
	    	}
	    	intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
	    }
	    else if(atts.length > 0)
	    {
	    	intent.putExtra(Intent.EXTRA_STREAM,
					FileProvider.getUriForFile(mPdfActivity.getApplicationContext(),
							mPdfActivity.getPackageName() + ".fileprovider", atts[0]));
	    }

		return intent;
	}
	
	protected String getSubject()
	{
		// Fills the subject format resource with the app name.
		return String.format(this.mPdfActivity.getString(R.string.pdf_share_page_email_subject), this.mPdfActivity.getString(R.string.app_name));
	}

	protected String getBody() 
	{
		return null;
	}
	
	public void shareBitmap(Bitmap bmp, String format)
	{
		ShareUtil.shareImage(PdfReaderActivity.get(), bmp, format, R.string.pdf_share_choose_app);
	}

	/**
	 * Each element of size is used as a raw page index. Returns false when the array or the
	 * activity is null; otherwise returns true at once, while the files arrive asynchronously
	 * through req.
	 */
	public boolean sharePage(int[] size)
	{
		if(size != null && this.mPdfActivity != null)
		{
			File sharedFolder = App.get().getStoragePolicy().getSharedFilesCacheDir();
			File[] files = new File[size.length];

			for(int i=0; i<size.length; i++)
			{
				files[i] = new File(sharedFolder, String.format(this.mPdfActivity.getString(R.string.pdf_share_document_name), size[i]+""));
			}

			SendPageRequest req = new SendPageRequest(files);

			// req is handed to the blocking progress, and its onCancel is what sets the cancelled
			// flag.
			this.mPdfActivity.showBlockingProgress(R.string.pdf_generating_page_to_share, req);

			for(int i=0; i<size.length; i++)
			{
				PdfRawPage page = PdfReaderActivity.get().getAllPdfRawPages()[size[i]];
				// Single pages render at the single width and other pages at the double width, all
				// at the same height, as JPEG at quality 85, with req notified as each file is
				// ready.
				this.mPdfActivity.getTileManager().requestRenderToFile(size[i], page.isSinglePage() ? this.mSharePageImgWidth : this.mSharePageImgDoubleWidth, this.mSharePageImgHeight, files[i], Bitmap.CompressFormat.JPEG, 85, req);
			}
			return true;
		}
		return false;
	}
}
