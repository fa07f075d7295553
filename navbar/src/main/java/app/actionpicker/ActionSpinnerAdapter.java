/*
 * Supplies the category spinner with a title row followed by one row per category, for both the
 * closed spinner and its drop-down. The constructor fills the items once. getView and
 * getDropDownView differ only in the layout they inflate, and both hand the row to bind, which
 * sets the label and the icon on a new or recycled row.
 */
package app.actionpicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import java.util.List;

import appsupport.StringIds;
import appsupport.ViewIds;

/**
 * The categories of {@link ActionCatalog#buildCategories} for the category popup of
 * {@link ActionSelectFragment}. Position 0 is a title row that stands over the header; position p
 * is category p - 1, shown with its icon and label.
 */
public class ActionSpinnerAdapter extends ArrayAdapter<CharSequence> {
	private final LayoutInflater inflater;
	private final int layout;
	/**
	 * Not final because setDropDownViewResource replaces it; it starts equal to layout, so the
	 * drop-down looks like the closed spinner until a drop-down resource is set.
	 */
	private int dropDownLayout;

	public ActionSpinnerAdapter(Context context, int layout, boolean inclScreenOff) {
		super(context, layout);
		this.inflater = LayoutInflater.from(context);
		this.layout = layout;
		this.dropDownLayout = layout;
		add(context.getString(StringIds.categoryTitle));
		for (Pair<CharSequence, List<Integer>> category : ActionCatalog.buildCategories(context, inclScreenOff)) {
			add(category.first);
		}
	}

	@Override
	public void setDropDownViewResource(int resource) {
		super.setDropDownViewResource(resource);
		// getDropDownView is overridden and inflates from this copy, so the resource passed here
		// has to be recorded as well.
		this.dropDownLayout = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView != null ? convertView : inflater.inflate(layout, parent, false));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView != null ? convertView : inflater.inflate(dropDownLayout, parent, false));
	}

	private View bind(int position, View view) {
		ImageView icon = view.findViewById(ViewIds.categoryIcon);
		TextView label = view.findViewById(ViewIds.categoryLabel);
		label.setText(getItem(position));
		if (position == 0) {
			// Clearing is needed because a recycled row may still show the icon of a category.
			icon.setImageDrawable(null);
		} else {
			icon.setImageResource(ActionCatalog.getActionIconRes(position - 1));
		}
		return view;
	}
}
