/*
 * Shows a seek bar for a width percentage kept under "sbWidth" in the "app" shared preferences,
 * with the default set to 25. The value is loaded at construction and in onSetInitialValue, then
 * converted to a bar position on bind. Progress changes update the label, the accessibility
 * description and the field. The shared store is written only when the user releases the bar.
 */
package nu.taltatia.bar.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import nu.taltatia.bar.R;

public class WidthPreference extends Preference {

	private SeekBar seekBar;
	private TextView valueLabel;
	private SharedPreferences preferences;
	/**
	 * Holds the percentage, not the progress, and is 25 until the stored value is read.
	 */
	private int width = 25;


	public WidthPreference(Context context, AttributeSet set) {
		super(context, set);
		loadWidth();
	}

	public WidthPreference(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		loadWidth();
	}

	/**
	 * Shared by both constructors; setPersistent(false) leaves "sbWidth" in the "app" file as the
	 * only store.
	 */
	private void loadWidth() {
		preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
		width = preferences.getInt("sbWidth", 25);
		setPersistent(false);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		valueLabel = (TextView) holder.findViewById(R.id.valueLabel);
		seekBar = (SeekBar) holder.findViewById(R.id.seekBar);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Maps progress to a percentage from 10 upward: progress 7 gives ceil(13.3) +
					// 10 = 24.
					int realValue = (int)Math.ceil(progress * 1.9) + 10;
					String progressText = String.valueOf(realValue) + "%";
					valueLabel.setText(progressText);
					seekBar.setContentDescription("sbWidth," + realValue);
					seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
					width = realValue;
				}

				@Override public void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
					if (preferences == null) {
						preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
					}
					// Written only when the user lets go, not on each step.
					preferences.edit().putInt("sbWidth", width).apply();
				}
			});

		// The inverse mapping truncates, so a width can come back changed: 25 becomes (int)(15 /
		// 1.9) = 7, which the listener maps to 24. That sets width to 24 and the label to 24%.
		seekBar.setProgress((int)((width - 10) / 1.9));
		// progress 0 does not trigger onProgressChanged, so set the label here
		if (width == 10) {
			String progressText = String.valueOf(width) + "%";
			valueLabel.setText(progressText);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInteger(index, 25);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		if (preferences == null) {
			preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
		}
		// Both arguments are ignored; the value comes from the shared store, and a missing key
		// yields 25.
		width = preferences.getInt("sbWidth", 25);
	}

}
