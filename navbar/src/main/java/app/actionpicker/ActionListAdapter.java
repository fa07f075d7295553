package app.actionpicker;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import appsupport.ViewIds;

/**
 * The actions of one category for the action list of {@link ActionSelectFragment}. Each row shows
 * the action's icon and label and carries its Integer action code as tag; the row of the
 * currently selected action is shown activated and in bold.
 */
public class ActionListAdapter extends ArrayAdapter<Integer> {
	private final LayoutInflater inflater;
	private final int layout;
	private final int selected;

	public ActionListAdapter(Context context, int layout, List<Integer> codes, int selected) {
		super(context, layout, codes);
		this.inflater = LayoutInflater.from(context);
		this.layout = layout;
		this.selected = selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
		Integer code = getItem(position);
		ImageView icon = view.findViewById(ViewIds.actionIcon);
		TextView label = view.findViewById(ViewIds.actionLabel);
		icon.setImageResource(ActionCatalog.getActionIcon(code));
		label.setText(ActionCatalog.getActionLabel(code));
		label.setTypeface(null, code == selected ? Typeface.BOLD : Typeface.NORMAL);
		view.setActivated(code == selected);
		view.setTag(code);
		return view;
	}
}
