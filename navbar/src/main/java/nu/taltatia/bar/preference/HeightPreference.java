/*
 * Shows a seek bar for a height percentage kept under "sbHeight" in the "app" shared preferences,
 * not through the Preference's own persistence. The value is read at construction and again in
 * onSetInitialValue, then turned into a bar position on bind. Each progress change maps back to a
 * percentage, which is shown in the label and announced to accessibility. The shared preferences
 * are written only when a touch on the bar ends.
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

public class HeightPreference extends Preference {

	private SeekBar seekBar;
	private TextView valueLabel;
	private SharedPreferences preferences;
	/**
	 * Holds the percentage, not the seek bar progress, and is 100 until the stored value is read.
	 */
	private int height = 100;


	public HeightPreference(Context context, AttributeSet set) {
		super(context, set);
		loadHeight();
	}

	public HeightPreference(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
		loadHeight();
	}

	/**
	 * Called from both constructors; setPersistent(false) keeps the framework from storing its own
	 * copy, so "sbHeight" is the only store.
	 */
	private void loadHeight() {
		preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
		height = preferences.getInt("sbHeight", 100);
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
					// Maps progress to a percentage starting at 10: progress 0 gives 10, and
					// progress 3 gives ceil(5.7) + 10 = 16.
					int realValue = (int) Math.ceil(progress * 1.9) + 10;
					String progressText = realValue + "%";
					valueLabel.setText(progressText);
					seekBar.setContentDescription("sbHeight," + realValue);
					seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
					// Only the field changes while dragging; nothing is saved until
					// onStopTrackingTouch.
					height = realValue;
				}

				@Override public void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
					if (preferences == null) {
						preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
					}
					preferences.edit().putInt("sbHeight", height).apply();
				}
			});

		// Inverse of the mapping above, truncated: height 100 gives (int)(90 / 1.9) = 47, which
		// maps back to ceil(89.3) + 10 = 100. When this changes the bar's progress,
		// onProgressChanged runs and fills the label.
		seekBar.setProgress((int)((height - 10) / 1.9));
		// progress 0 does not trigger onProgressChanged, so set the label here
		if (height == 10) {
			String progressText = height + "%";
			valueLabel.setText(progressText);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInteger(index, 100);
	}

	@Override
	protected void onSetInitialValue(Object defaultValue) {
		if (preferences == null) {
			preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
		}
		// Reads the shared store instead of defaultValue, so the XML default from
		// onGetDefaultValue does not set the height.
		height = preferences.getInt("sbHeight", 100);
	}
}
