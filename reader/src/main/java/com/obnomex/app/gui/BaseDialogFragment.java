/*
 * Dialog base that picks a popup or full-screen theme from its arguments, stretches its window
 * over the screen on each resume, and closes on outside touches or on clicks on a clickable root
 * view. The style is chosen in onCreate because setStyle has to run before the dialog is created;
 * onResume then changes the live window. After a dismiss, a MainActivity host's current fragment
 * is resumed. On tablet UI a cancel also leads to a dismiss.
 */
package com.obnomex.app.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.app.MainActivity;
import com.obnomex.app.R;
import com.obnomex.app.htmlreader.HtmlActivity;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.P4PBaseDialogFragment;

public class BaseDialogFragment extends P4PBaseDialogFragment
{
    public static final String ARG_STYLE_POPUP = "argStylePopup";

    public void dismiss()
    {
        super.dismiss();
        // The current fragment's onResume is called directly so the screen under the dialog can
        // refresh; other hosts are left alone.
        if (getActivity() instanceof MainActivity) {
            MainActivity a = null;
            a = (MainActivity) getActivity();
            if (a != null) {
                if (a.getCurrentFragment() != null)
                    a.getCurrentFragment().onResume();
            }
        }
    }

    public boolean handleBackPressed() { return false; }

    public BaseActivityPopupProvider getPopupProvider()
    {
        if (getActivity() instanceof BaseActivityPopupProvider) {
            return (BaseActivityPopupProvider) getActivity();
        }
        return null;
    }

    protected boolean isPopupStyle()
    {
        // Missing arguments and a missing key both mean popup style.
        if (getArguments() != null)
            return getArguments().getBoolean(ARG_STYLE_POPUP, true);
        return true;
    }

    public boolean isTabletUi()
    {
        FragmentActivity a = getActivity();
        // A P4PBaseActivity host answers through getP4PBaseActivity and an HtmlActivity host
        // answers itself; any other host falls back to the App singleton.
        if (a instanceof P4PBaseActivity)
            return getP4PBaseActivity().isTabletUi();
        else if (a instanceof HtmlActivity)
            return ((HtmlActivity) a).isTabletUi();
        else
            return App.get().isTabletUi();
    }

    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // A cancel is followed by an explicit dismiss only on tablet UI, and that dismiss also
        // runs the MainActivity resume above.
        if (isTabletUi()) {
            dismiss();
        }
    }

    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, isPopupStyle() ? R.style.AppTheme_PopupDialog : R.style.AppTheme_FullScreenDialog);
    }

    public void onResume()
    {
        super.onResume();

        Dialog dialog = getDialog();

        if (dialog != null) {

            dialog.setCanceledOnTouchOutside(true);

            final Window window = dialog.getWindow();
            final WindowManager.LayoutParams attributes = window.getAttributes();
            // FILL gravity together with MATCH_PARENT width and height makes the window cover the
            // screen, and setAttributes applies the changed attributes.
            window.setGravity(Gravity.FILL);
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;

            window.setAttributes(attributes);
        }

        if (getView() != null) {
            // Only a clickable root view gets the dismiss listener, so clicking it closes the
            // dialog.
            if (getView().isClickable()) {
                getView().setOnClickListener(dismissListener);
            }
        }
    }

    private View.OnClickListener dismissListener = new View.OnClickListener() {

        public final void onClick(@NonNull View aView)
        {
            BaseDialogFragment.this.dismiss();
        }
    };
}
