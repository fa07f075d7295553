/*
 * Shows the text of the currently selected list entry in a custom summary view in the preference's
 * layout.
 */
package nu.taltatia.bar.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import nu.taltatia.bar.R;

public class WidgetListPreference extends ListPreference {

	/**
	 * Null until the first bind, so updateSummary does nothing before then.
	 */
	private TextView summaryView = null;

	public WidgetListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		summaryView = (TextView) holder.findViewById(R.id.summary);
		updateSummary();
	}

	/**
	 * Public so the host can refresh the text after the value changes; getEntry gives the label
	 * for the current value.
	 */
	public void updateSummary() {
		if (summaryView != null) {
			summaryView.setText(getEntry());
		}
	}
}
