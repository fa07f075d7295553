package nu.taltatia.bar.jammy;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import nu.taltatia.bar.R;

/**
 * Row showing a colour swatch; a click opens a ColorPickerDialog. While the dialog is open every
 * colour change goes to the ColorChangeListener (so a change can be previewed live); the colour
 * confirmed with OK goes through callChangeListener to the OnPreferenceChangeListener. The colour
 * itself is stored by the listeners, not by this preference.
 */
public class ColorPreference extends Preference {

	public interface ColorChangeListener {
		void onColorChanged(ColorPickerDialog dialog, int newValue);
	}

	private int color = 0xFF000000;
	private ColorChangeListener colorChangeListener;

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setWidgetLayoutResource(R.layout.jammy_color_swatch);
		setPersistent(false);
	}

	public void setColor(int color) {
		this.color = color;
		notifyChanged();
	}

	public int getColor() {
		return color;
	}

	public void setOnColorChangeListener(ColorChangeListener listener) {
		this.colorChangeListener = listener;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		View swatch = holder.findViewById(R.id.jammy_color_swatch);
		if (swatch != null) {
			swatch.setBackgroundColor(color);
		}
	}

	@Override
	protected void onClick() {
		FragmentActivity activity = findActivity(getContext());
		if (activity == null) return;
		ColorPickerDialog dialog = ColorPickerDialog.newInstance(color);
		dialog.setColorPreference(this);
		dialog.show(activity.getSupportFragmentManager(), "jammy_color_" + getKey());
	}

	/** Called by the dialog for each change of its sliders (and with the start colour on cancel). */
	void onDialogColorChanged(ColorPickerDialog dialog, int newValue) {
		if (colorChangeListener != null) {
			colorChangeListener.onColorChanged(dialog, newValue);
		}
	}

	/** Called by the dialog when OK is pressed. */
	void onDialogColorSelected(int newValue) {
		if (callChangeListener(newValue)) {
			setColor(newValue);
		}
	}

	private static FragmentActivity findActivity(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof FragmentActivity) return (FragmentActivity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
