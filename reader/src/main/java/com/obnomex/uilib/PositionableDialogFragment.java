package com.obnomex.uilib;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.obnomex.p4p.core.P4PBaseDialogFragment;

/**
 * A dialog placed at a given window position, or stuck to an edge or the centre of an anchor view.
 * On smartphones it is placed like any dialog unless a position is set explicitly. Positions are
 * applied whenever the dialog starts, so they can be set before show().
 */
public class PositionableDialogFragment extends P4PBaseDialogFragment {

	/** An unset position, offset or edge margin. */
	private static final int UNSET = Integer.MIN_VALUE;

	private int mGravity = Gravity.TOP | Gravity.LEFT;
	private int mPosX = UNSET, mPosY = UNSET;
	private int mWidth = UNSET;

	private View mAnchorX, mAnchorY;
	private int mAnchorGravityX, mAnchorGravityY;
	private int mOffsetX, mOffsetY;
	private int mEdgeMarginX = UNSET, mEdgeMarginY = UNSET;

	/**
	 * The style the dialog is created with; 0 keeps the theme's dialog style.
	 */
	protected int getStyle() {
		return 0;
	}

	/**
	 * Whether the dialog uses the smartphone layout: placed by the system instead of at the anchor.
	 */
	public boolean isSmartphone() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getStyle() != 0) {
			setStyle(STYLE_NO_TITLE, getStyle());
		} else {
			setStyle(STYLE_NO_TITLE, 0);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		applyPosition();
	}

	public void setGravity(int gravity) {
		mGravity = gravity;
	}

	/**
	 * x position in the window; the view is kept for the call's signature (the window it lies in).
	 */
	public void setPositionX(int x, View inView) {
		mAnchorX = null;
		mPosX = x;
	}

	public void setPositionY(int y, View inView) {
		mAnchorY = null;
		mPosY = y;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	/**
	 * Sticks the dialog horizontally to the anchor: Gravity.LEFT/RIGHT align it with that edge of
	 * the anchor, CENTER centres it on the anchor. offset moves it by pixels; edgeMargin (or
	 * Integer.MIN_VALUE for none) keeps it that far from the window edges.
	 */
	public void setPositionXStickyTo(View anchor, int gravity, int offset, int edgeMargin) {
		mAnchorX = anchor;
		mAnchorGravityX = gravity;
		mOffsetX = offset;
		mEdgeMarginX = edgeMargin;
	}

	/**
	 * Sticks the dialog vertically to the anchor: Gravity.TOP puts it above the anchor, BOTTOM below,
	 * CENTER centres it on the anchor. offset and edgeMargin as for x.
	 */
	public void setPositionYStickyTo(View anchor, int gravity, int offset, int edgeMargin) {
		mAnchorY = anchor;
		mAnchorGravityY = gravity;
		mOffsetY = offset;
		mEdgeMarginY = edgeMargin;
	}

	private void applyPosition() {
		Dialog dialog = getDialog();
		if (dialog == null || dialog.getWindow() == null)
			return;
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		if (mWidth != UNSET)
			lp.width = mWidth;
		boolean explicit = mPosX != UNSET || mPosY != UNSET;
		if (isSmartphone() && !explicit) {
			window.setAttributes(lp);
			return;
		}

		View decor = window.getDecorView();
		decor.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int dialogW = lp.width > 0 ? lp.width : decor.getMeasuredWidth();
		int dialogH = decor.getMeasuredHeight();

		lp.gravity = mGravity;
		if (mAnchorX != null) {
			Rect a = visibleRect(mAnchorX);
			int x;
			int h = mAnchorGravityX & Gravity.HORIZONTAL_GRAVITY_MASK;
			if (h == Gravity.LEFT)
				x = a.left;
			else if (h == Gravity.RIGHT)
				x = a.right - dialogW;
			else
				x = a.centerX() - dialogW / 2;
			x += mOffsetX;
			if (mEdgeMarginX != UNSET) {
				int windowW = mAnchorX.getRootView().getWidth();
				x = Math.max(mEdgeMarginX, Math.min(x, windowW - dialogW - mEdgeMarginX));
			}
			lp.x = x;
		} else if (mPosX != UNSET) {
			lp.x = mPosX;
		}
		if (mAnchorY != null) {
			Rect a = visibleRect(mAnchorY);
			int y;
			int v = mAnchorGravityY & Gravity.VERTICAL_GRAVITY_MASK;
			if (v == Gravity.TOP)
				y = a.top - dialogH;
			else if (v == Gravity.BOTTOM)
				y = a.bottom;
			else
				y = a.centerY() - dialogH / 2;
			y += mOffsetY;
			if (mEdgeMarginY != UNSET) {
				int windowH = mAnchorY.getRootView().getHeight();
				y = Math.max(mEdgeMarginY, Math.min(y, windowH - dialogH - mEdgeMarginY));
			}
			lp.y = y;
		} else if (mPosY != UNSET) {
			lp.y = mPosY;
		}
		window.setAttributes(lp);
	}

	private static Rect visibleRect(View v) {
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		return new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
	}
}
