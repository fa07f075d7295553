/*
 * Shows a seek bar for a vertical offset stored as the raw progress under "sbYPos" in the "app"
 * shared preferences, with progress 50 as the centre. The row is hidden unless a "hasSoftKey" flag
 * in the "test" shared preferences is true. Each progress change updates a signed label, announces
 * the value through the system accessibility manager and writes the store at once, rather than
 * waiting for the touch to end.
 */
package nu.taltatia.bar.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import nu.taltatia.bar.R;

public class YPositionPreference extends Preference {

	private SeekBar seekBar;
	private TextView valueLabel;
	private SharedPreferences preferences;
	/**
	 * Raw progress, where 50 means no offset; it is stored unchanged.
	 */
	private int yPosition = 50;

	public YPositionPreference(Context context, AttributeSet set) {
		super(context, set);
		loadYPosition();
	}

	private void loadYPosition() {
		// A missing flag counts as false and hides the row, though the value is still loaded.
		if (!getContext().getSharedPreferences("test", Context.MODE_PRIVATE).getBoolean("hasSoftKey", false)) {
			setVisible(false);
		}
		if (preferences == null) {
			preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
		}
		yPosition = preferences.getInt("sbYPos", 50);
		setPersistent(false);
	}

	/**
	 * Builds an announcement event itself and hands it to the AccessibilityManager, but only when
	 * accessibility is enabled; with it off, or with no manager, nothing is sent.
	 */
	private void announceAccessibility(String message) {
		AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (manager != null) {
			if (manager.isEnabled()) {
				AccessibilityEvent event = AccessibilityEvent.obtain();
				event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
				event.setContentDescription(message);
				event.setClassName(getClass().getName());
				event.setPackageName(getContext().getPackageName());
				manager.sendAccessibilityEvent(event);
			}
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);

		valueLabel = (TextView) holder.findViewById(R.id.valueLabel);
		seekBar = (SeekBar) holder.findViewById(R.id.seekBar);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Centres the range on zero: progress 80 shows "+30%", 50 shows "0%" and 20
					// shows "-30%". Only positive values get a "+", because the number already
					// carries the minus.
					int realValue = progress - 50;
					String progressText = String.valueOf(realValue) + "%";
					if (realValue > 0) {
						progressText = "+" + progressText;
					}
					valueLabel.setText(progressText);
					yPosition = progress;
					// The announcement carries the raw progress, not the signed label.
					announceAccessibility("sbYPos," + yPosition);
					if (preferences == null) {
						preferences = getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
					}
					// Saved on every change, including the one that setProgress triggers during
					// bind.
					preferences.edit().putInt("sbYPos", yPosition).apply();
				}

				@Override public void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {	}
			});

		// The stored progress is applied directly with no mapping, and the listener fills the
		// label when this changes the bar.
		seekBar.setProgress(yPosition);
		// progress 0 does not trigger onProgressChanged, so set the label here
		if (yPosition == 0) valueLabel.setText("-50%");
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
		// defaultValue is ignored; the stored value is used, or 50 if none exists.
		yPosition = preferences.getInt("sbYPos", 50);
	}
}
