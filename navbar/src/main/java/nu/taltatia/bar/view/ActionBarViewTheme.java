/*
 * Horizontal bar of back, home and recent buttons, whose icons depend on a themeMode read from the
 * first styled attribute. Each click, on the bar itself or on one of the buttons, goes to a single
 * listener as a NavButton value plus themeMode. Either the whole bar or the buttons can be
 * selected, and every change recomputes the button tints. Selected means dark gray; otherwise
 * light gray when lock theme is on and themeMode is 3 or more, else gray. setReverseBtn rebuilds
 * the buttons from a mirrored or default layout.
 */
package nu.taltatia.bar.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import nu.taltatia.bar.R;

import app.res.IconResolver;
import app.res.ResourceIds;

public class ActionBarViewTheme extends LinearLayout implements View.OnClickListener {
    public enum NavButton { BACK, HOME, RECENT, EMPTY }
    /**
     * While null, clicks are ignored.
     */
    private NavButtonListener listener;
    /**
     * Passed unchanged to IconResolver and to every listener call.
     */
    private int themeMode;
    private ImageView backButton;
    private ImageView homeButton;
    private ImageView recentButton;
    /**
     * False until setIsLockTheme is called.
     */
    private boolean lockTheme;

    public interface NavButtonListener {
        void onNavButtonClick(NavButton type, int themeMode);
    }

    public ActionBarViewTheme(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.rect_background_content);

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, ResourceIds.actionBarViewTheme, defStyle, 0);
        // Index 0 is the first attribute in ResourceIds.actionBarViewTheme; it defaults to 0.
        themeMode = a.getInteger(0, 0);
        // The TypedArray must not be read after recycle.
        a.recycle();

        // Inflating with this bar as root attaches the buttons to it, so the returned view is the
        // bar and the lookups below find them.
        View view = inflate(getContext(), R.layout.action_bar_buttons, ActionBarViewTheme.this);
        IconResolver.applyIcons(view, themeMode);

        // A click on the bar outside the buttons is reported as EMPTY.
        setOnClickListener(this);
        backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(this);
        homeButton = view.findViewById(R.id.home);
        homeButton.setOnClickListener(this);
        recentButton = view.findViewById(R.id.recent);
        recentButton.setOnClickListener(this);
    }

    public void clearSelection() {
        // The bar's own selected state is set first because each button setter reads isSelected()
        // for its tint.
        setSelected(false);
        setBackSelected(false);
        setHomeSelected(false);
        setRecentSelected(false);
    }

    public void selectSelf() {
        // With the bar selected first, all three buttons turn dark gray even though they are
        // unselected.
        setSelected(true);
        setBackSelected(false);
        setHomeSelected(false);
        setRecentSelected(false);
    }

    public void selectButtons() {
        setSelected(false);
        setBackSelected(true);
        setHomeSelected(true);
        setRecentSelected(true);
    }

    public boolean isAnySelected() {
        // True if the bar or any of the three buttons is selected.
        return recentButton.isSelected() || homeButton.isSelected() || backButton.isSelected() || isSelected();
    }

    @Override
    public void onClick(View touchedView) {
        if (listener != null) {
            // Views are matched by identity, and any other view is ignored.
            if (touchedView == this) {
                listener.onNavButtonClick(NavButton.EMPTY, themeMode);
            } else if (touchedView == backButton) {
                listener.onNavButtonClick(NavButton.BACK, themeMode);
            } else if (touchedView == homeButton) {
                listener.onNavButtonClick(NavButton.HOME, themeMode);
            } else if (touchedView == recentButton) {
                listener.onNavButtonClick(NavButton.RECENT, themeMode);
            }
        }
    }

    public void setBackSelected(boolean on) {
        backButton.setSelected(on);
        // Example: unselected, lockTheme true and themeMode 3 gives LTGRAY; with themeMode 2 it
        // gives GRAY.
        backButton.setColorFilter( isSelected() || on ? Color.DKGRAY : lockTheme && themeMode >= 3 ? Color.LTGRAY : Color.GRAY);
    }
    public void setHomeSelected(boolean on) {
        homeButton.setSelected(on);
        homeButton.setColorFilter( isSelected() || on ? Color.DKGRAY : lockTheme && themeMode >= 3 ? Color.LTGRAY : Color.GRAY);
    }

    public void setIsCustom(boolean isCustom) {
        // In custom mode the bar stops taking clicks and focus, and each button gets its own
        // background.
        setClickable(!isCustom);
        setFocusable(!isCustom);
        if (isCustom) {
            backButton.setBackgroundResource(R.drawable.rect_background_content);
            homeButton.setBackgroundResource(R.drawable.rect_background_content);
            recentButton.setBackgroundResource(R.drawable.rect_background_content);
        } else {
            backButton.setBackgroundColor(Color.TRANSPARENT);
            homeButton.setBackgroundColor(Color.TRANSPARENT);
            recentButton.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setIsLockTheme(boolean isTheme) {
        lockTheme = isTheme;
        // Uses each button's current selected state, so the tints change without touching the
        // selection.
        backButton.setColorFilter(isSelected() || backButton.isSelected() ? Color.DKGRAY : isTheme && themeMode >= 3 ? Color.LTGRAY : Color.GRAY);
        homeButton.setColorFilter(isSelected() || homeButton.isSelected() ? Color.DKGRAY : isTheme && themeMode >= 3 ? Color.LTGRAY : Color.GRAY);
        recentButton.setColorFilter(isSelected() || recentButton.isSelected() ? Color.DKGRAY : isTheme && themeMode >= 3 ? Color.LTGRAY : Color.GRAY);
    }

    public void setOnTouchViewListener(NavButtonListener listener) {
        this.listener = listener;
    }
    public void setRecentSelected(boolean on) {
        recentButton.setSelected(on);
        recentButton.setColorFilter( isSelected() || on ? Color.DKGRAY : lockTheme && themeMode >= 3 ? Color.LTGRAY : Color.GRAY);
    }
    public void setReverseBtn(boolean right) {
        // The new buttons are fresh views: selection, tint and custom backgrounds from the old
        // ones do not carry over. The bar's own click listener stays in place.
        removeAllViews();
        View view;
        if (right) {
            // true picks the mirrored layout, false the default one.
            view = inflate(getContext(), R.layout.action_bar_buttons_r, ActionBarViewTheme.this);
        } else {
            view = inflate(getContext(), R.layout.action_bar_buttons, ActionBarViewTheme.this);
        }
        IconResolver.applyIcons(view, themeMode);
        backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(this);
        homeButton = view.findViewById(R.id.home);
        homeButton.setOnClickListener(this);
        recentButton = view.findViewById(R.id.recent);
        recentButton.setOnClickListener(this);
    }

}
