package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.t_2;

import com.google.android.material.internal.s_2;

import color.ThemeColors;
import material.Attrs;
import material.Styleables;
import material.Styles;
import resources.ColorResources;
import theme.ThemeOverlay;

/**
 * Checkbox tinted from theme colors when useMaterialThemeColors is set; an explicit tint attribute
 * is applied in the constructor instead.
 */
public class ThemeColorCheckBox extends t_2 {
	private static final int defStyleRes = Styles.themeColorCheckBox;
	/**
	 * Rows match the colors array by index. Each row states both enabled and checked so that
	 * exactly one row matches any state.
	 */
	private static final int[][] checkStates = {
			{android.R.attr.state_enabled, android.R.attr.state_checked},
			{android.R.attr.state_enabled, -android.R.attr.state_checked},
			{-android.R.attr.state_enabled, android.R.attr.state_checked},
			{-android.R.attr.state_enabled, -android.R.attr.state_checked}
	};

	private ColorStateList themeTintList;
	private boolean useMaterialThemeColors;

	public ThemeColorCheckBox(Context context, AttributeSet attrs) {
		this(context, attrs, Attrs.themeColorCheckBoxStyle);
	}

	public ThemeColorCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
		super(ThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs,
						defStyleAttr);
		// Read attributes through the wrapped context passed to super so the overlay's values
		// apply.
		context = getContext();

		TypedArray attributes = s_2.i(context, attrs, Styleables.ThemeColorCheckBox,
				defStyleAttr, defStyleRes);
		if (attributes.hasValue(Styleables.ThemeColorCheckBox_tint))
			androidx.core.widget.c_2.d(this, ColorResources.getColorStateList(context, attributes,
					Styleables.ThemeColorCheckBox_tint));

		useMaterialThemeColors = attributes.getBoolean(Styleables.ThemeColorCheckBox_useMaterialThemeColors, false);

		attributes.recycle();
	}

	private ColorStateList getMaterialThemeColorsTintList() {
		// Built once and cached, so colors resolved on the first call are kept even if the theme
		// later changes.
		if (themeTintList == null) {
			int materialColorPrimary = ThemeColors.resolve(this, Attrs.colorPrimary);
			int materialColorOnSurface = ThemeColors.resolve(this, Attrs.colorOnSurface);
			int materialColorSurface = ThemeColors.resolve(this, Attrs.colorSurface);
			int[] colors = new int[checkStates.length];
			// Unchecked uses 54% onSurface. Both disabled states use 38% with the same arguments,
			// so disabled checked and unchecked look identical.
			float uncheckedAlpha = 0.54F;
			float disabledAlpha = 0.38F;

			// State: enabled+checked
			colors[0] = ThemeColors.layer(materialColorSurface, materialColorPrimary, 1.0F);

			// State: enabled+unchecked
			colors[1] = ThemeColors.layer(materialColorSurface, materialColorOnSurface, uncheckedAlpha);

			// State: disabled+checked
			colors[2] = ThemeColors.layer(materialColorSurface, materialColorOnSurface, disabledAlpha);

			// State: disabled+unchecked
			colors[3] = ThemeColors.layer(materialColorSurface, materialColorOnSurface, disabledAlpha);

			themeTintList = new ColorStateList(checkStates, colors);
		}
		return themeTintList;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The constructor only records the flag, and the tint is applied here. It is skipped when
		// c_2.b(this) is non-null.
		if (useMaterialThemeColors && androidx.core.widget.c_2.b(this) == null)
			setUseMaterialThemeColors(true);
	}

	public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
		this.useMaterialThemeColors = useMaterialThemeColors;
		if (useMaterialThemeColors) {
			androidx.core.widget.c_2.d(this, getMaterialThemeColorsTintList());
		} else {
			androidx.core.widget.c_2.d(this, null);
		}
	}
}
