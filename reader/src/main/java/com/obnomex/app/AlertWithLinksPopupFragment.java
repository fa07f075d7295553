/*
 * Builds the popup's view from its arguments. The title is shown only when one is given, the
 * subtitle is parsed as HTML so its anchors become tappable links, and the one button dismisses
 * the dialog.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.app.databinding.FragmentAlertWithLinkPopupBinding;
import com.obnomex.app.gui.BaseDialogFragment;

/**
 * A message popup whose text carries links (HTML anchors, opened on tap), shown through
 * BaseActivity.showAlertPopupWithLinksFragment with argTitle and argSubtitle.
 */
public class AlertWithLinksPopupFragment extends BaseDialogFragment {

    public static final String ARG_TITLE = "argTitle";
    public static final String ARG_SUBTITLE = "argSubtitle";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentAlertWithLinkPopupBinding binding = FragmentAlertWithLinkPopupBinding.inflate(inflater, container, false);
        // A missing arguments bundle is treated as empty, so each getString below returns null
        // instead of failing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        String title = args.getString(ARG_TITLE);
        binding.loginConfirmationHeaderText.setText(title);
        binding.loginConfirmationHeaderText.setVisibility(title != null ? View.VISIBLE : View.GONE);
        String subtitle = args.getString(ARG_SUBTITLE);
        // A null subtitle leaves the text empty; otherwise the markup becomes styled text with
        // link spans.
        binding.loginConfirmationText.setText(subtitle != null ? Html.fromHtml(subtitle) : null);
        // Without this movement method the links would still be drawn but taps would not open
        // them.
        binding.loginConfirmationText.setMovementMethod(LinkMovementMethod.getInstance());

        // The button text is fixed, since this popup reads no button argument.
        binding.closeRedBtn.setText(R.string.ok);
        binding.closeRedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return binding.getRoot();
    }
}
