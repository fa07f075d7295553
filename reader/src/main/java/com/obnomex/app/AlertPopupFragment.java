package com.obnomex.app;

import android.os.Bundle;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.app.databinding.FragmentAlertPopupBinding;
import com.obnomex.app.gui.BaseDialogFragment;

/**
 * A message popup (title, text, one button that closes it), shown through
 * BaseActivity.showAlertPopupFragment with the arguments argTitle, argSubtitle and argButton;
 * an absent title is hidden, an absent button text falls back to OK.
 */
public class AlertPopupFragment extends BaseDialogFragment {

    public static final String ARG_TITLE = "argTitle";
    public static final String ARG_SUBTITLE = "argSubtitle";
    public static final String ARG_BUTTON = "argButton";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentAlertPopupBinding binding = FragmentAlertPopupBinding.inflate(inflater, container, false);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        String title = args.getString(ARG_TITLE);
        binding.loginConfirmationHeaderText.setText(title);
        binding.loginConfirmationHeaderText.setVisibility(title != null ? View.VISIBLE : View.GONE);
        binding.loginConfirmationText.setText(args.getString(ARG_SUBTITLE));

        String button = args.getString(ARG_BUTTON);
        binding.closeRedBtn.setText(button != null ? button : getString(R.string.ok));
        binding.closeRedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return binding.getRoot();
    }
}
