/*
 * Shows a seek bar for a vibration strength kept under "vibrateInt" in the "app" shared
 * preferences, with the Preference's own persistence turned off. The stored value is the raw seek
 * bar step, not the percentage shown to the user. The level is read at construction and in
 * onSetInitialValue, pushed into the bar on bind, and written back when a touch on the bar ends.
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

public class VibratePreference extends Preference {

	private SeekBar seekBar;
	private TextView valueLabel;
	/**
	 * Holds the raw seek bar step, not the shown percentage; step 4 shows as 100%.
	 */
	private int level = 4;
	private SharedPreferences preferences;

	public VibratePreference(Context context, AttributeSet set) {
		super(context, set);
		loadLevel();
	}

	public VibratePreference(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		loadLevel();
	}

	private void loadLevel() {
		preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
		level = preferences.getInt("vibrateInt", 4);
		setPersistent(false);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		valueLabel = (TextView) holder.findViewById(R.id.valueLabel);
		seekBar = (SeekBar) holder.findViewById(R.id.vibrateSeekBar);

		final SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Each step adds 25 percent, with two cases replaced: step 0 shows 1% instead
					// of 0%, and step 7 shows 200% instead of 175%. Step 2 shows 50%.
					int realValue = progress * 25;
					if(realValue == 0) {
						realValue = 1;
					} else if(realValue == 175) {
						realValue = 200;
					}
					String progressText = realValue + "%";
					valueLabel.setText(progressText);
					// The description carries the raw step, not the percentage in the label.
					seekBar.setContentDescription("vibrateInt," + progress);
					seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
					level = progress;
				}

				@Override public void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
					if (preferences == null) {
						preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
					}
					// Saves the step itself, so a later read feeds straight back into setProgress.
					preferences.edit().putInt("vibrateInt", level).apply();
				}
			};
		seekBar.setOnSeekBarChangeListener(listener);
		// setProgress notifies the listener only when the value changes, so when the bar already
		// sits at level the listener is called directly to fill the label.
		if (seekBar.getProgress() == level) {
			listener.onProgressChanged(seekBar, level, false);
		} else {
			seekBar.setProgress(level);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInteger(index, 4);
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		if (preferences == null) {
			preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
		}
		// defaultValue is ignored, and a missing key yields 4.
		level = preferences.getInt("vibrateInt", 4);
	}
}
