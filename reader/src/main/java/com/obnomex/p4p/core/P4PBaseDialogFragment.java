/*
 * A base class for dialog fragments that lets a subclass take over the back key by overriding
 * handleBackPressed. The Dialog built in onCreateDialog asks that hook first and falls back to its
 * own back handling only when the hook returns false. The remaining helpers work on the fragment's
 * views and its host: wiring a view to dismiss the dialog, hiding the soft keyboard, asking the
 * P4PBaseActivity host which UI layout is in use, and setting visibility on child views.
 */
package com.obnomex.p4p.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;

public class P4PBaseDialogFragment extends DialogFragment implements BackPressHandler {


	@Override
	public boolean handleBackPressed() {
		// False means the press is not consumed, so the dialog's normal back handling runs; a
		// subclass returns true to keep the dialog open.
		return false;
	}


	public void addDismissBtn(View container, int id) {
		// If the id is not under the container, findViewById yields null and setOnClickListener
		// throws; the catch swallows that, so a missing button is silently skipped.
		try {

			container.findViewById(id)
					.setOnClickListener(mDismissFragmentOnClickHandler);
		} catch (Throwable t) {
			;
		}
	}

	/**
	 * One shared listener, so every view passed to addDismissBtn dismisses this same fragment.
	 */
	private View.OnClickListener mDismissFragmentOnClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dismiss();
		}
	};


	public boolean canHandleUIEvent() {
		// True only while resumed and not being removed, so events arriving after removal has
		// begun are rejected.
		return this.isResumed()
				&& !this.isRemoving();
	}

	public P4PBaseActivity getP4PBaseActivity() {
		// Throws ClassCastException if the host is not a P4PBaseActivity and returns null when
		// detached, which makes isSmartphoneUi and isTabletUi throw NullPointerException.
		return ((P4PBaseActivity) getActivity());
	}

	public void hideKeyboard(View v) {
		// Any failure, such as having no activity or a null view, is caught and the call does
		// nothing.
		try {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		} catch (Throwable t) {
			;
		}
	}

	public boolean isSmartphoneUi() {
		return (this.getP4PBaseActivity()
				.isSmartphoneUi());
	}

	public boolean isTabletUi() {
		return (this.getP4PBaseActivity()
				.isTabletUi());
	}

	/**
	 * A call with a single id resolves to this overload rather than the varargs one, so false here
	 * means either the container or that child was missing.
	 */
	public final boolean viewGONE(final View v, final int id) {
		if (v == null)
			return false;
		final View vid = v.findViewById(id);
		if (vid == null)
			return false;
		vid.setVisibility(View.GONE);
		return true;
	}

	public final boolean viewINVISIBLE(final View v, final int id) {
		if (v == null)
			return false;
		final View vid = v.findViewById(id);
		if (vid == null)
			return false;
		vid.setVisibility(View.INVISIBLE);
		return true;
	}

	public final boolean viewVISIBLE(final View v, final int id) {
		if (v == null)
			return false;
		final View vid = v.findViewById(id);
		if (vid == null)
			return false;
		vid.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * Ids that are not found are skipped and the result is still true; for example viewGONE(root,
	 * a, b) with only a present hides a and returns true.
	 */
	public final boolean viewGONE(final View v, final int... ids) {
		if (v == null || ids == null || ids.length == 0)
			return false;
		for (int i = 0; i < ids.length; i++) {
			final View vid = v.findViewById(ids[i]);
			if (vid != null)
				vid.setVisibility(View.GONE);
		}
		return true;
	}

	public final boolean viewINVISIBLE(final View v, final int... ids) {
		if (v == null || ids == null || ids.length == 0)
			return false;
		for (int i = 0; i < ids.length; i++) {
			final View vid = v.findViewById(ids[i]);
			if (vid != null)
				vid.setVisibility(View.INVISIBLE);
		}
		return true;
	}

	public final boolean viewVISIBLE(final View v, final int... ids) {
		if (v == null || ids == null || ids.length == 0)
			return false;
		for (int i = 0; i < ids.length; i++) {
			final View vid = v.findViewById(ids[i]);
			if (vid != null)
				vid.setVisibility(View.VISIBLE);
		}
		return true;
	}

	/**
	 * Null views in the array are skipped; false only for a null or empty array.
	 */
	public final boolean viewGONE(final View... vids) {
		if (vids == null || vids.length == 0)
			return false;
		for (int i = 0; i < vids.length; i++) {
			final View vid = vids[i];
			if (vid != null)
				vid.setVisibility(View.GONE);
		}
		return true;
	}

	public final boolean viewINVISIBLE(final View... vids) {
		if (vids == null || vids.length == 0)
			return false;
		for (int i = 0; i < vids.length; i++) {
			final View vid = vids[i];
			if (vid != null)
				vid.setVisibility(View.INVISIBLE);
		}
		return true;
	}

	public final boolean viewVISIBLE(final View... vids) {
		if (vids == null || vids.length == 0)
			return false;
		for (int i = 0; i < vids.length; i++) {
			final View vid = vids[i];
			if (vid != null)
				vid.setVisibility(View.VISIBLE);
		}
		return true;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Uses the fragment's theme and routes each back press through handleBackPressed before
		// Dialog.onBackPressed.
		return new Dialog(getActivity(), getTheme()) {

			@Override
			public void onBackPressed() {
				if (handleBackPressed()) {
					return;
				}
				super.onBackPressed();
			}

		};

	}


}
