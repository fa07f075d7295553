/*
 * Neutral button handler for the ad debug dialog: dismisses the dialog, then has ConsentManager
 * show its debug info over the stored activity.
 */
package com.obnomex.app.model;

import android.app.Activity;
import android.content.DialogInterface;

import com.obnomex.app.tracking.ConsentManager;

final class DebugInfoClickListener implements DialogInterface.OnClickListener {
	final Activity activity;

	DebugInfoClickListener(Activity a) {
		activity =a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		ConsentManager.get().showDebugInfo(activity);
	}
}
