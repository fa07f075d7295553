/*
 * Binds one thumbnail row. setPage shows the bookmark mark, the current-page highlight, the page
 * label and either the single or the double image view. It then asks the activity's tile manager
 * for the thumbnail, passing this holder as the listener. A bitmap that comes back at once is
 * shown directly; one delivered later through onTileAvailable or bitmapLoaded is posted to the
 * main thread. Clicks post the bound page under EV_THUMB_SELECTED.
 */
package com.obnomex.pdf.gui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.p4p.policies.images.BitmapLoadingListener;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfReaderBaseActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.components.PdfBookmarkController;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;

public class PdfPageThumbViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, BitmapLoadingListener, PdfTileListener {

	/**
	 * Event key under which onClick posts the selected PdfRawPage.
	 */
	public static final String EV_THUMB_SELECTED = "evThumbSelected";




	protected PdfRawPage mPage;

	protected TextView mPageNoText;

	protected ImageView mSinglePageThumbImage;
	protected ImageView mDoublePageThumbImage;


	/**
	 * Single slot behind setTag and getTag; the key is ignored, so a later tag replaces an earlier
	 * one whatever its key.
	 */
	protected Object mTag;

	/**
	 * At most one of mCurrentIndicator and mBg is set, depending on whether the current-mark view
	 * is an ImageView or a FrameLayout; the other stays null, which is why setPage null-checks
	 * both.
	 */
	protected View mCurrentIndicator;
	protected View mBookmark;
	protected View mBg;


	public PdfPageThumbViewHolder(View view) {
		super(view);

		mPageNoText = (TextView) view.findViewById(R.id.pdfOThumbPageNoTextView);

		mSinglePageThumbImage = (ImageView) view.findViewById(R.id.pdfOThumbSinglePageImage);

		mDoublePageThumbImage = (ImageView)view.findViewById(R.id.pdfOThumbDoublePageImage);

		mBookmark = view.findViewById(R.id.pdfOThumbBookmark);
		View currMarkView = view.findViewById(R.id.pdfOThumbCurrMarkLayout);
		if (currMarkView instanceof FrameLayout) {
			mBg = currMarkView;
		} else if(currMarkView instanceof ImageView) {
			mCurrentIndicator = currMarkView;
		}


		// Listeners go only on views marked clickable in the layout, so the layout decides which
		// parts take a tap; all of them report to the same onClick.
		if (mSinglePageThumbImage != null && mSinglePageThumbImage.isClickable()) {
			mSinglePageThumbImage.setOnClickListener(this);
		}

		if (mDoublePageThumbImage != null && mDoublePageThumbImage.isClickable()) {
			mDoublePageThumbImage.setOnClickListener(this);
		}

		if (view.isClickable()) {
			view.setOnClickListener(this);
		}
	}




	public void setPage(PdfRawPage p, PdfReaderActivity activity) {

		// mPage is stored before anything else so that the task posted by onTileAvailable, which
		// compares against mPage, drops a tile meant for the page this row showed before.
		mPage = p;

		// A null page blanks the row and hides both images so a recycled row shows nothing stale.
		if (p == null) {
			mBookmark.setVisibility(View.INVISIBLE);
			if(mBg!=null) {
				mBg.setBackgroundColor(Color.TRANSPARENT);
			}
			if(mCurrentIndicator!=null) {
				mCurrentIndicator.setVisibility(View.INVISIBLE);
			}
			mPageNoText.setText(null);
			mDoublePageThumbImage.setVisibility(View.GONE);
			mSinglePageThumbImage.setVisibility(View.GONE);
			return;
		}

		PdfBookmarkController bmc = activity.getBookmarkController();
		if (bmc != null && bmc.hasBookmark(mPage)) {
			mBookmark.setVisibility(View.VISIBLE);
		} else {
			mBookmark.setVisibility(View.INVISIBLE);
		}


		// The current position holds one raw index in single view or two for a spread; the row is
		// highlighted when its index matches any of them, e.g. current {6, 7} highlights the rows
		// of pages 6 and 7.
		boolean showAsCurrent = false;
		if(((PdfReaderBaseActivity)activity).getCurrRawPageIdx()!=null
				&& ((PdfReaderBaseActivity)activity).getCurrRawPageIdx().length == 1
				&& ((PdfReaderBaseActivity)activity).getCurrRawPageIdx()[0] == p.getIdx()) {
			showAsCurrent = true;
		} else if(((PdfReaderBaseActivity)activity).getCurrRawPageIdx()!=null
				&& ((PdfReaderBaseActivity)activity).getCurrRawPageIdx().length == 2
				&& (((PdfReaderBaseActivity)activity).getCurrRawPageIdx()[0] == p.getIdx()
				|| ((PdfReaderBaseActivity)activity).getCurrRawPageIdx()[1] == p.getIdx())) {
			showAsCurrent = true;
		}

		if (showAsCurrent) {
			if(mBg!=null) {
				mBg.setBackgroundColor(((AppCompatActivity) activity).getResources().getColor(R.color.pdf_page_thumb_curr_mark));
			}
			if(mCurrentIndicator!=null) {
				mCurrentIndicator.setVisibility(View.VISIBLE);
			}
		} else {
			if(mBg!=null) {
				mBg.setBackgroundColor(Color.TRANSPARENT);
			}
			if(mCurrentIndicator!=null) {
				mCurrentIndicator.setVisibility(View.INVISIBLE);
			}
		}

		mPageNoText.setText(activity.formatThumbPageIdxText(mPage.getLogicalPageNumber()));


		// Anything thrown while requesting the tile is printed and swallowed, leaving the row
		// without an image.
		try {
			if(mPage.isSinglePage()) {
				mDoublePageThumbImage.setVisibility(View.GONE);
				mSinglePageThumbImage.setVisibility(View.VISIBLE);
				// When no bitmap comes back at once, the image is cleared so a recycled row does
				// not keep the previous page's picture until onTileAvailable delivers the new one.
				PdfTileManager.Tile tile = activity.getTileManager().requestThumbTile(mPage.getIdx(), this);
				if (tile != null && tile.getBitmap() != null) {
					mSinglePageThumbImage.setImageBitmap(tile.getBitmap());
				} else {
					mSinglePageThumbImage.setImageBitmap(null);
				}
			} else {
				mDoublePageThumbImage.setVisibility(View.VISIBLE);
				PdfTileManager.Tile tile = activity.getTileManager().requestThumbTile(mPage.getIdx(), this);
				if (tile != null && tile.getBitmap() != null) {
					mDoublePageThumbImage.setImageBitmap(tile.getBitmap());
				} else {
					mDoublePageThumbImage.setImageBitmap(null);
				}
				// INVISIBLE rather than GONE keeps the single image's space in the layout while
				// the double image shows.
				mSinglePageThumbImage.setVisibility(View.INVISIBLE);

			}
		} catch (Throwable th) {
			th.printStackTrace();
		}


	}



	// ######### click handler #########



	@Override
	public void onClick(View v) {
		// Rows bound to no page post nothing.
		if (mPage != null) {
			EV.post(EV_THUMB_SELECTED, mPage);
		}
	}



	// ####################################################################################
	// ##################################### THUMBS #######################################

	@Override
	public void setTag(String key, Object tag) {
		mTag = tag;
	}

	@Override
	public Object getTag(String key) {
		return mTag;
	}

	@Override
	public boolean bitmapLoaded(String s, final Bitmap bitmap) {


		// The target view follows mPage at delivery time, and the bitmap is set later on the main
		// thread; true is returned as soon as the task is posted.
		if (mPage.isSinglePage()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mSinglePageThumbImage.setImageBitmap(bitmap);
					mSinglePageThumbImage.postInvalidate();
				}
			});
		} else {

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mDoublePageThumbImage.setImageBitmap(bitmap);
					mDoublePageThumbImage.postInvalidate();
				}
			});
		}

		return true;
	}

	@Override
	public boolean bitmapLoadFailed(String key) {
		// Returns false and leaves both images as they are.
		return false;
	}

	@Override
	public void onTileAvailable(final PdfTileManager.Tile tile, boolean fromCache) {

		// This first check drops tiles for other pages on the calling thread; the posted task
		// checks again because the holder can be rebound to another page, or to none, before it
		// runs.
		if (mPage.getIdx() == tile.getRawPageIdx() && tile.getBitmap() != null) {
			if (mPage.isSinglePage()) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (mPage == null || mPage.getIdx() != tile.getRawPageIdx()) {
							return;
						}
						mSinglePageThumbImage.setImageBitmap(tile.getBitmap());
						mSinglePageThumbImage.postInvalidate();
					}
				});
			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (mPage == null || mPage.getIdx() != tile.getRawPageIdx()) {
							return;
						}
						mDoublePageThumbImage.setImageBitmap(tile.getBitmap());
						mDoublePageThumbImage.postInvalidate();
					}
				});
			}

		}

	}
}
