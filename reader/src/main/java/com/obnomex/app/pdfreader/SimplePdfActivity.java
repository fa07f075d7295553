/*
 * A reduced PDF reader that opens a PDF given by URL. downloadAndOpenPdf picks a cache folder
 * named from the URL, trims the cache to the three newest entries whenever it creates a folder,
 * and starts this activity with the file path and URL. firePdfLoadingStart then runs
 * DownloadingPdfLoadTask, which downloads the missing file through a ".dl" temp file before the
 * inherited loading step. Download progress events from the EV bus drive the progress bar; the
 * overlay hooks do nothing, and the close button finishes the activity.
 */
package com.obnomex.app.pdfreader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.app.R;
import com.obnomex.events.EV;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class SimplePdfActivity extends PdfReaderActivity implements View.OnClickListener
{
	public final static String EXTRA_PDF_URL = "PDF_URL";
	protected String mUrl;
	protected ProgressBar mProgress;
	protected View mMainView;
	protected View mCloseBtn;

	public static boolean downloadAndOpenPdf(Activity a, String url, final File cacheRoot)
	{
		try
		{
			final Uri uri = Uri.parse(url);
			// The file keeps the URL's last path segment as its name, so the query string does not
			// affect it.
			final String baseName = uri.getLastPathSegment();
			// The folder is the URL's hashCode in base 36, so a hash of 100 gives "2s" and the
			// same URL always maps to the same folder; a negative hash keeps its minus sign.
			final String outPathName = Integer.toString(url.hashCode(), Character.MAX_RADIX);
			File pdfParentDir = new File(cacheRoot, outPathName);
			if (!pdfParentDir.exists())
			{
				// Trimming runs only after a new folder is made, and that folder is the newest, so
				// it survives; an existing folder is touched instead so it counts as recently
				// used.
				if (pdfParentDir.mkdirs())
					simpleCacheDirClearToMaxNewestItems(cacheRoot, 3);
				else
					return false;
			} else
				pdfParentDir.setLastModified(System.currentTimeMillis());

			File pdfFile = new File(pdfParentDir, baseName);

			// The extras turn off server and local text search, media and sending pages by email
			// for this plain viewer.
			Intent ii = new Intent(a, SimplePdfActivity.class);
			ii.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
			ii.putExtra(EXTRA_PDF_URL, url);
			ii.putExtra("SERVER_TEXT_SEARCH_ENABLED", false);
			ii.putExtra("LOCAL_TEXT_SEARCH_ENABLED", false);
			ii.putExtra("pdfPortrait50zoom", true);
			ii.putExtra("pdfPortrait50zoom", true);
			ii.putExtra("pdfLandscape50zoom", false);
			ii.putExtra("PDF_HAS_MEDIA", false);
			ii.putExtra("PDF_SEND_PAGE_BY_EMAIL", false);
			a.startActivity(ii);
			return true;
		} catch (Throwable t)
		{
			Log.e(TAG, "downloadAndOpenPdf", t);
		}
		return false;
	}

	/**
	 * Sorts entries oldest first and deletes all but the newest max; with five entries and max 3,
	 * indices 0 and 1 go. If pdfCache is not a readable directory, listFiles gives null, the error
	 * is caught, and null is returned.
	 */
	public static File[] simpleCacheDirClearToMaxNewestItems(final File pdfCache, final int max)
	{
		try
		{
			//hint: leave the youngest items there
			File[] cachedItems = pdfCache.listFiles();
			if (cachedItems.length > max)
			{
				Arrays.sort(cachedItems, LAST_MODIFIED_COMPARATOR);
				for (int i = 0; i < cachedItems.length - max; i++)
				{
					File file = cachedItems[i];
					if (file.isDirectory())
						FilesUtil.purgeDir(file, true);
					else
						file.delete();
				}
			}
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
		return pdfCache.listFiles();
	}

	private static Comparator<File> LAST_MODIFIED_COMPARATOR = new Comparator<File>()
	{
		@Override
		public final int compare(File i, File j)
		{
			// Returns the sign of the difference rather than casting the long to int, which could
			// overflow.
			long el = (i.lastModified() - j.lastModified());
			return el < 0 ? -1 : el > 0 ? +1 : 0;
		}
	};

	final class DownloadingPdfLoadTask extends PdfReaderActivity.PdfLoadTask
	{

		@Override
		protected final Boolean doInBackground(File... files)
		{
			final File pdfFile = files[0];

			// A file at the final path counts as complete, because downloads land in the ".dl"
			// temp file and are renamed only after they succeed.
			if (!pdfFile.exists())
			{
				// With no file and no URL, loading fails.
				if (mUrl == null)
					return false;

				final File targetTmp = new File(pdfFile.getParentFile(), pdfFile.getName() + ".dl");
				if (!FilesUtil.downloadFileSync(mUrl, targetTmp, false))
				{
					targetTmp.delete();
					return false;
				}

				targetTmp.renameTo(pdfFile);
			}
			// The inherited task does the actual PDF loading on the downloaded file.
			return super.doInBackground(files);
		}

	}

	@Override
	public void notifyOverlayDataSetChanged()
	{
		//Overlay not needed
	}

	@Override
	public boolean isOverlayShown()
	{
		return false;
	}

	@Override
	public void showOverlay(boolean animate)
	{
		//Overlay not needed
	}

	@Override
	public void hideOverlay(boolean animate)
	{
		//Overlay not needed
	}

	@Override
	public void refreshOverlayState()
	{
		//Overlay not needed
	}

	@Override
	protected void initOverlay()
	{
		//Overlay not needed
	}

	@Override
	protected boolean firePdfLoadingStart()
	{
		try
		{
			// mUrl must be set before the task starts, since the background download reads it.
			mUrl = getIntent().getStringExtra(EXTRA_PDF_URL);
			File pdfFileToOpen = new File(getPdfFilePath());
			mPdfLoadingTask = new DownloadingPdfLoadTask();
			mPdfLoadingTask.execute(pdfFileToOpen);
			return true;
		} catch (Throwable t)
		{
		}
		// Any failure reading the path or starting the task ends here.
		return false;
	}

	@Override
	public void onClick(View view)
	{
		if (view == mCloseBtn)
		{
			finish();
		}
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

		// Insets are requested again for the pager once the resume finishes.
		ViewCompat.requestApplyInsets(mPager);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Registers for download progress, which uiEvent handles.
		EV.register("ev_downloadFileSync_update", this);

		ViewCompat.requestApplyInsets(mMainView);
	}

	@Override
	protected void setupLayoutOnCreate()
	{
		setContentView(R.layout.activity_simple_pdf);

		mMainView = findViewById(R.id.mainViewLayout);
		if (mMainView != null)
		{
			// The listener gives each child the full insets.
			mMainView.setOnApplyWindowInsetsListener(new WindowInsetsListener());
		}
		mPager = (ViewPager)findViewById(R.id.pager);
		mCloseBtn = findViewById(R.id.closeBtn);
		mCloseBtn.setOnClickListener(this);

		mProgress = (ProgressBar)findViewById(R.id.progress);
		mProgress.setVisibility(View.INVISIBLE);

		final View decor = getWindow().getDecorView();

		// The content is laid out behind the system bars, so inset handling decides the padding.
		decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	@Override
	public boolean uiEvent(final String eventName, final Object data)
	{
		if (eventName.equals("ev_downloadFileSync_update"))
		{
			// The data is [url, Long max, Long current], and only events for this activity's URL
			// are used; with max 2000000 and current 500000 the bar shows 25%, and when current
			// reaches max it is hidden.
			Object[] da = (Object[])data;
			String url = (String)da[0];

			if (mUrl.equals(url))
			{
				long max = ((Long)da[1]).longValue();
				long current = ((Long)da[2]).longValue();

				mProgress.setMax((int)max);
				mProgress.setProgress((int)current);

				if (current < max)
				{
					if (mProgress.getVisibility() != View.VISIBLE)
						mProgress.setVisibility(View.VISIBLE);
				} else
				{
					mProgress.setVisibility(View.INVISIBLE);
				}
			}
		}

		return super.uiEvent(eventName, data);
	}

}
