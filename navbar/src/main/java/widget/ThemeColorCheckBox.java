/*
 * Check box that reads Material attributes itself. The constructor applies a buttonTint from XML
 * and records useMaterialThemeColors. onAttachedToWindow then applies a four-state tint built from
 * the theme's primary, on-surface and surface colors. The tint list is built once and cached, so
 * later theme changes are not picked up.
 */
package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class ThemeColorCheckBox extends AppCompatCheckBox {
	/**
	 * Fallback style used both for the theme overlay and for the attribute lookup.
	 */
	private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
	/**
	 * Order matters because ColorStateList picks the first row that matches the view's state. Each
	 * row lines up with the entry at the same index in the colors array.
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
		this(context, attrs, R.attr.checkboxStyle);
	}

	public ThemeColorCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
		super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs,
						defStyleAttr);
		// Reassigned so that the attributes below are read through the overlay-wrapped context
		// passed to super, not the raw one.
		context = getContext();

		TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(context, attrs, R.styleable.MaterialCheckBox,
				defStyleAttr, defStyleRes);
		if (attributes.hasValue(R.styleable.MaterialCheckBox_buttonTint))
			CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context, attributes,
					R.styleable.MaterialCheckBox_buttonTint));

		useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);

		attributes.recycle();
	}

	private ColorStateList getMaterialThemeColorsTintList() {
		if (themeTintList == null) {
			// Resolved from the view's own context, so the overlay applied in the constructor
			// takes effect.
			int materialColorPrimary = MaterialColors.getColor(this, R.attr.colorPrimary);
			int materialColorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
			int materialColorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
			int[] colors = new int[checkStates.length];
			// These are overlay opacities for layer. For example, 0.54 blends on-surface at 54%
			// over surface, and 0.38 gives 38%. The checked state uses alpha 1.0, which yields the
			// primary color itself.
			float uncheckedAlpha = 0.54F;
			float disabledAlpha = 0.38F;

			// State: enabled+checked
			colors[0] = MaterialColors.layer(materialColorSurface, materialColorPrimary, 1.0F);

			// State: enabled+unchecked
			colors[1] = MaterialColors.layer(materialColorSurface, materialColorOnSurface, uncheckedAlpha);

			// State: disabled+checked
			colors[2] = MaterialColors.layer(materialColorSurface, materialColorOnSurface, disabledAlpha);

			// State: disabled+unchecked
			colors[3] = MaterialColors.layer(materialColorSurface, materialColorOnSurface, disabledAlpha);

			// Built only on the first call, and reused after that.
			themeTintList = new ColorStateList(checkStates, colors);
		}
		return themeTintList;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The constructor only records the flag, and the tint is applied here. It is skipped when
		// getButtonTintList is non-null.
		if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null)
			setUseMaterialThemeColors(true);
	}

	public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
		this.useMaterialThemeColors = useMaterialThemeColors;
		if (useMaterialThemeColors) {
			CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
		} else {
			// Turning the flag off removes any tint, including one set from buttonTint in XML.
			CompoundButtonCompat.setButtonTintList(this, null);
		}
	}
}
