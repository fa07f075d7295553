/*
 * Feeds the page thumbnail strip from the activity's raw page array, which it fetches again on
 * every call, so the count and items follow whatever array the activity returns at that moment.
 * onCreateViewHolder inflates one layout for every view type, and onBindViewHolder hands the page
 * and the activity to the holder, which does all the drawing. Stable ids come from each page's
 * index.
 */
package com.obnomex.pdf.gui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfRawPage;

public class PdfPageThumbAdapter extends RecyclerView.Adapter<PdfPageThumbViewHolder> {

	public static final int PDF_PAGE_THUMB_SINGLE_TYPE = 0;
	public static final int PDF_PAGE_THUMB_DOUBLE_TYPE = 1;

	private PdfReaderActivity mActivity;


	public PdfPageThumbAdapter(PdfReaderActivity activity){
		this.mActivity = activity;
		// With stable ids, RecyclerView can match rows across data changes by getItemId instead of
		// by position.
		setHasStableIds(true);
	}


	public int getPdfPageThumbRecourceId() {
		return R.layout.pdf_page_thumb_item;
	}

	public PdfPageThumbViewHolder createPdfPageThumbViewHolder(View v) {
		return new PdfPageThumbViewHolder(v);
	}

	/**
	 * Returns null for a missing array or an out-of-range position instead of throwing; binding,
	 * getItemViewType and getItemId all depend on that.
	 */
	public PdfRawPage getItem(int position) {

		if ((mActivity.getAllPdfRawPages() != null) && (position >= 0) &&
				(position < mActivity.getAllPdfRawPages().length)) {
			return mActivity.getAllPdfRawPages()[position];
		}
		return null;
	}

	@Override
	@NonNull
	public PdfPageThumbViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		View v = inflater.inflate(getPdfPageThumbRecourceId(), parent, false);

		return createPdfPageThumbViewHolder(v);
	}

	@Override
	public void onBindViewHolder(@NonNull PdfPageThumbViewHolder holder, int position) {

		holder.setPage(getItem(position), mActivity);
	}

	@Override
	public int getItemCount() {

		PdfRawPage[] pages = mActivity.getAllPdfRawPages();
		if (pages != null) {
			return pages.length;
		}
		return 0;
	}


	@Override
	public int getItemViewType(int position) {
		// Both types inflate the same layout, so the type only keeps single and double pages in
		// separate recycled pools; a missing page counts as single.
		PdfRawPage p = getItem(position);
		if (p != null) {
			if (p.isDoublePage()) {
				return PDF_PAGE_THUMB_DOUBLE_TYPE;
			} else {
				return PDF_PAGE_THUMB_SINGLE_TYPE;
			}
		}
		return PDF_PAGE_THUMB_SINGLE_TYPE;
	}

	@Override
	public long getItemId(int position) {
		PdfRawPage p = getItem(position);
		if (p != null) {
			return p.getIdx();
		} else {
			// A missing page yields -1, the value of RecyclerView.NO_ID.
			return -1;
		}
	}



}
