/*
 * Shows a long toast on the reader activity saying interactive objects are being detected or
 * loaded, and must run on the UI thread.
 */
package com.obnomex.pdf.interactive.android;

import android.widget.Toast;

import com.obnomex.pdf.PdfReaderActivity;

// display wait message while detection is running
final class WaitToastTask implements Runnable {
	@Override
	public final void run() {
		Toast.makeText(PdfReaderActivity.get(), 
				"WAIT - detecting/loading interactive objects...", 
				Toast.LENGTH_LONG)
					.show();
	}
}
