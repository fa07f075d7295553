package com.obnomex.app.model;

import android.content.DialogInterface;

/** Dummy listener that does nothing. */
final class NoOpClickListener implements DialogInterface.OnClickListener {
	/**
	 * Lets the Cancel button close the dialog without saving anything.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
