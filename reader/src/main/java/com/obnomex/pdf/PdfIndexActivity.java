/*
 * Shows a grid of page thumbnails and hands the chosen page back to the caller as the activity
 * result. onCreate sets up the span lookup and the adapter, registers for "evThumbSelected" and
 * presets RESULT_CANCELED, so leaving without a pick reports a cancel. uiEvent then stores the
 * page number and finishes. In PPD mode, a broadcast receiver is registered in onStart and
 * unregistered in onStop, and its ppdPagePdfReady callback redraws the grid as pages arrive.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.gui.GridAutofitLayoutManager;
import com.obnomex.pdf.gui.PdfPageThumbAdapter;

public class PdfIndexActivity extends PdfReaderBaseActivity implements
		AdapterView.OnItemClickListener, PdfPPDService.PPDListener, EvReceiver{

	public final static String TAG = PdfIndexActivity.class
			.getSimpleName();
	
	protected RecyclerView mRecyclerView;
	protected PdfPageThumbAdapter mAdapter;
	protected PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pdf_index_activity);
		mRecyclerView = (RecyclerView) findViewById(R.id.pdfIndexRecyclerView);
		
		// The span lookup is installed only when the layout XML declares a
		// GridAutofitLayoutManager; any other manager keeps its default spans.
		if (mRecyclerView.getLayoutManager() instanceof GridAutofitLayoutManager) {
			//setup the span size lookup
			GridAutofitLayoutManager l = (GridAutofitLayoutManager) mRecyclerView.getLayoutManager();
			l.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					// mAdapter is assigned further down, but spans are only asked for once the
					// adapter is attached below, so it is set by then.
					int type = mAdapter.getItemViewType(position);
					switch (type) {
					// page thumbnail
					case 0:
						return 1;

					// cover spans two columns
					case 1:
						return 2;
						
					default:
						break;
					}
					
					return 0;
				}
			});
		}
		
		mAdapter = new PdfPageThumbAdapter(PdfReaderActivity.get()) {
			@Override
			public int getPdfPageThumbRecourceId() {
				return PdfIndexActivity.this.getPdfPageThumbRecourceId();
			}
			};
		mRecyclerView.setAdapter(mAdapter);
		
		EV.register("evThumbSelected", this);
		
		// Cancel is the default result until a thumbnail is chosen, so the close button and back
		// navigation both report RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}
	
	public int getPdfPageThumbRecourceId() {
		return R.layout.pdf_page_thumb_item;
	}
	
	public void layoutCloseIndex(View v) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		if (isPPDMode()) {
			
			mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReciever(
					this, getPdfDir(), this);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		if (mPPDBroadcastReceiver != null) {
			unregisterReceiver(mPPDBroadcastReceiver);
		}
	}

	@Override
	public void ppdPagePdfReady(int pageIdx, int pageCount,
			boolean[] pageReadyList) {
		
		// The ready callback can arrive off the main thread, and RecyclerView adapters must be
		// notified on the UI thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Guards against a callback that arrives before the adapter exists.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		
	}

	@Override
	public boolean uiEvent(String ev, Object obj) {
		// Events that arrive while the activity is not resumed are refused, so a stale selection
		// cannot close it.
		if (!isResumedAux()) return false;
		
		if (ev.equals("evThumbSelected") && obj instanceof PdfRawPage) {
			
			// The result is the page index plus one, e.g. index 0 gives 1, so the first page never
			// collides with RESULT_CANCELED, which is 0.
			int result = ((PdfRawPage) obj).getIdx() + 1;
			
			setResult(result);
			finish();
		}
		
		return true;
	}

}
