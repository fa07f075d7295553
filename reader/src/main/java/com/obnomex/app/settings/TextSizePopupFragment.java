/*
 * Turns the stored article text size into a seek bar position when the view is built, and turns
 * each user move of the bar back into a size that is saved at once; both directions use the same
 * minimum and step.
 */
package com.obnomex.app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.app.FAZApp;
import com.obnomex.app.databinding.FragmentTextsizeBinding;
import com.obnomex.app.gui.AnimatedPositionableDialogFragment;

/**
 * The article text size popup, placed below its anchor (setAnchorView): a slider over the three
 * sizes 16, 24 and 32. Each step is stored at once (FAZBaseApp.setSettingTextSize, which posts
 * evTextSizeChanged to the open article).
 */
public class TextSizePopupFragment extends AnimatedPositionableDialogFragment implements SeekBar.OnSeekBarChangeListener {

    public static final int TEXT_SIZE_MIN = 16;
    public static final int TEXT_SIZE_STEP = 8;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FragmentTextsizeBinding binding = FragmentTextsizeBinding.inflate(inflater, container, false);
        // The position is (size - 16) / 8, so 24 gives 1; integer division rounds a size between
        // steps down, so 20 gives 0.
        binding.settingsTextsizeSeekbar.setProgress((FAZApp.get().getSettingTextSize() - TEXT_SIZE_MIN) / TEXT_SIZE_STEP);
        // The listener is attached after setProgress, so setting the first position is not
        // reported as a change.
        binding.settingsTextsizeSeekbar.setOnSeekBarChangeListener(this);
        return binding.getRoot();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only moves made by the user are saved, so setProgress calls from code never write the
        // setting; position 2 gives 16 + 2 * 8 = 32.
        if (fromUser)
            FAZApp.get().setSettingTextSize(TEXT_SIZE_MIN + progress * TEXT_SIZE_STEP);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
