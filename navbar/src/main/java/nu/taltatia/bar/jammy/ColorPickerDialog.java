/*
 * Lets the user compose an ARGB colour from four sliders that start at the channels of the colour
 * passed to newInstance. Each user drag rebuilds the colour from the slider values, repaints the
 * preview and reports it through onDialogColorChanged. OK hands the slider colour to
 * onDialogColorSelected. Cancel hands back the start colour. setColorPreference must run before
 * the dialog is shown, or every report is skipped.
 */
package nu.taltatia.bar.jammy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import nu.taltatia.bar.R;

/**
 * Colour picker: a preview and four sliders (alpha, red, green, blue; the alpha one has the id
 * alpha_seekbar). Slider changes are passed live to the owning ColorPreference; OK confirms the
 * colour, Cancel passes the start colour back.
 */
public class ColorPickerDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

	private static final String ARG_COLOR = "color";

	/**
	 * Null until setColorPreference runs, so every callback checks it before use.
	 */
	private ColorPreference preference;
	private int startColor;
	private View preview;
	private SeekBar alphaBar, redBar, greenBar, blueBar;

	public static ColorPickerDialog newInstance(int color) {
		ColorPickerDialog dialog = new ColorPickerDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_COLOR, color);
		dialog.setArguments(args);
		return dialog;
	}

	void setColorPreference(ColorPreference preference) {
		this.preference = preference;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The start colour comes from the arguments set in newInstance, and requireArguments
		// throws if the dialog was built without them.
		startColor = requireArguments().getInt(ARG_COLOR);
		View view = requireActivity().getLayoutInflater().inflate(R.layout.jammy_color_picker, null);
		preview = view.findViewById(R.id.jammy_color_preview);
		alphaBar = view.findViewById(R.id.alpha_seekbar);
		redBar = view.findViewById(R.id.jammy_red_seekbar);
		greenBar = view.findViewById(R.id.jammy_green_seekbar);
		blueBar = view.findViewById(R.id.jammy_blue_seekbar);
		// Progress is set before the listeners are attached, so these initial values are not
		// reported as changes.
		alphaBar.setProgress(Color.alpha(startColor));
		redBar.setProgress(Color.red(startColor));
		greenBar.setProgress(Color.green(startColor));
		blueBar.setProgress(Color.blue(startColor));
		preview.setBackgroundColor(startColor);
		alphaBar.setOnSeekBarChangeListener(this);
		redBar.setOnSeekBarChangeListener(this);
		greenBar.setOnSeekBarChangeListener(this);
		blueBar.setOnSeekBarChangeListener(this);
		return new AlertDialog.Builder(requireActivity())
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (preference != null) preference.onDialogColorSelected(currentColor());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (preference != null) preference.onDialogColorChanged(ColorPickerDialog.this, startColor);
					}
				})
				.create();
	}

	public int currentColor() {
		// Packs the four slider values into one int; for example, progress 128, 255, 0, 0 gives
		// 0x80FF0000.
		return Color.argb(alphaBar.getProgress(), redBar.getProgress(), greenBar.getProgress(), blueBar.getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes made in code are ignored, so only user drags reach the preview and the
		// preference.
		if (!fromUser) return;
		int color = currentColor();
		preview.setBackgroundColor(color);
		if (preference != null) preference.onDialogColorChanged(this, color);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A cancel by back press or outside touch restores the start colour, just as the Cancel
		// button does.
		if (preference != null) preference.onDialogColorChanged(this, startColor);
	}

	@Override public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override public void onStopTrackingTouch(SeekBar seekBar) {}
}
