/*
 * Writes a compact summary of the chosen values into a custom summary view each time the row is
 * bound. Each selected value is read as an index into the entry list, and the summary is built
 * from those entries.
 */
package nu.taltatia.bar.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceViewHolder;

import java.util.Set;

import nu.taltatia.bar.R;

public class WidgetMultiSelectListPreference extends MultiSelectListPreference {

	/**
	 * Null until the first bind, so buildSummary does nothing before then.
	 */
	private TextView summaryView = null;

	public WidgetMultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void buildSummary() {
		if (summaryView != null) {
			Set<String> selections = getValues();
			StringBuilder builder = new StringBuilder();
			// An empty selection shows "Disabled" whether or not entries exist.
			if (selections.size() == 0) {
				builder.append("Disabled");
			} else {
				CharSequence[] entries = getEntries();
				if (entries != null) {
					for (String selected: selections) {
						try {
							// Values that are not numbers, or not below the entry count, add
							// nothing.
							int selection = Integer.parseInt(selected);
							if (selection < entries.length) {
								// A single selection shows the whole entry. With several, each
								// adds its first letter and a slash, so entries "Aa" and "Bb" give
								// "A/B/", which is trimmed below to "A/B". The order follows the
								// set's iteration.
								if (selections.size() == 1) {
									builder.append(entries[selection]);
								} else {
									if (entries[selection].length() > 0) {
										builder.append(entries[selection].charAt(0));
									}
									builder.append('/');
								}
							}
						} catch (NumberFormatException err) {}
					}
					// Drops the trailing slash left by the last selection.
					if (selections.size() > 1) {
						if (builder.length() > 0) {
							builder.deleteCharAt(builder.length() - 1);
						}
					}
				}
			}
			String summaryText = builder.toString();
			// Strips these words from a full single entry, so an entry ending in " mode" is shown
			// without it.
			summaryText = summaryText.replace(" orientation", "");
			summaryText = summaryText.replace(" mode", "");
			summaryView.setText(summaryText);
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		summaryView = (TextView) holder.findViewById(R.id.summary);
		buildSummary();
	}

}
