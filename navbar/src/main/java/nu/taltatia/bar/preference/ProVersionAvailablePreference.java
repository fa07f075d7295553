/*
 * Shows a row with two tappable text views and passes taps on to a ProVersionListener supplied by
 * the host. The class registers itself as the click handler for both views on each bind, and
 * onClick picks the callback by view id.
 */
package nu.taltatia.bar.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import nu.taltatia.bar.R;

public class ProVersionAvailablePreference extends Preference implements View.OnClickListener {

	/**
	 * Null until setListener is called, and taps made before then are dropped.
	 */
	private ProVersionListener listener;

	/**
	 * Callbacks for the two buttons; onClick decides which view triggers which callback.
	 */
	public interface ProVersionListener {
		public void onFirstClick();
		public void onSecondClick();
	}

    public ProVersionAvailablePreference(Context context) {
		super(context);
    }

    public ProVersionAvailablePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
    }

    public ProVersionAvailablePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    }

	public ProVersionAvailablePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setListener(ProVersionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		TextView upButton = (TextView) holder.findViewById(R.id.upButton);
		upButton.setOnClickListener(this);
		TextView downButton = (TextView) holder.findViewById(R.id.downButton);
		downButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (listener != null && view != null) {
			switch (view.getId()) {
				// upButton triggers onSecondClick and downButton triggers onFirstClick, and any
				// other id is ignored.
				case R.id.upButton: listener.onSecondClick(); break;
				case R.id.downButton: listener.onFirstClick(); break;
			}
		}
	}
}
