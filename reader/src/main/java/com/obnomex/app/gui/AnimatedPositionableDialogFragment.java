/*
 * Positionable dialog that sets the PopupWindowAnimation window animation and anchors itself to a
 * given view. The setAnchorView overloads fill in default X and Y values and hand them to the
 * inherited sticky-position setters. Those setters center the dialog horizontally on the anchor
 * and place it at the anchor's bottom edge plus popup_anchor_offset_y. After a dismiss, the
 * current fragment of a MainActivity host gets onResume so the screen underneath can refresh. The
 * smartphone check asks the host when it is a P4PBaseActivity or HtmlActivity, and otherwise asks
 * the App singleton.
 */
package com.obnomex.app.gui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.uilib.PositionableDialogFragment;

public class AnimatedPositionableDialogFragment extends PositionableDialogFragment {

	public void dismiss() {
		super.dismiss();
		// Only a MainActivity host is resumed, because getMainActivity casts the result of
		// getP4PBaseActivity and the instanceof check keeps that cast from running for other
		// hosts.
		if (getActivity() instanceof MainActivity) {
			if (getMainActivity() != null) {
				if (getMainActivity().getCurrentFragment() != null)
					getMainActivity().getCurrentFragment().onResume();
			}
		}
	}

	public MainActivity getMainActivity() {
		return (MainActivity) getP4PBaseActivity();
	}

	public boolean isSmartphone() {
		FragmentActivity a = getActivity();
		if (a instanceof P4PBaseActivity)
			return ((P4PBaseActivity) a).isSmartphoneUi();
		else if (a instanceof HtmlActivity)
			return ((HtmlActivity) a).isSmartphoneUi();
		else
			return App.get().isSmartphoneUi();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// set the animation
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The animation style goes into the window attributes of the dialog the superclass has
		// just built.
		dialog.getWindow().getAttributes().windowAnimations = R.style.PopupWindowAnimation;
        return dialog;
    }

	/**
	 * posX and posY become the last argument of each sticky setter. The vertical offset is
	 * popup_anchor_offset_y, truncated to whole pixels by the int cast.
	 */
	public void setAnchorView(View anchorView, int posX, int posY) {
		setPositionXStickyTo(anchorView, Gravity.CENTER,
				0, posX);
		setPositionYStickyTo(anchorView, Gravity.BOTTOM,
				(int)anchorView.getResources().getDimension(R.dimen.popup_anchor_offset_y),
				posY);
	}

	public void setAnchorView(View anchorView, int posY) {
		// popup_anchor_margin_x, truncated to an int, serves as posX.
		setAnchorView(anchorView,
				(int)anchorView.getResources().getDimension(R.dimen.popup_anchor_margin_x),
				posY);
	}

	public void setAnchorView(View anchorView) {
		setAnchorView(anchorView, Integer.MIN_VALUE);
	}

	@Override
	protected int getStyle() {
		return R.style.AnimatedPositionablePopupTheme;
	}

}
