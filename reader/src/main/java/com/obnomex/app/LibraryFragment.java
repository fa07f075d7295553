/*
 * Shows the user's issues in a grid, filtered by a selected group-type tab and an optional set of
 * year-month dates. reloadGroupFilters builds one GroupFilter per group type from the policy's
 * main groups, adds an "all" entry, and binds the filters to the tab holders. Tapping a tab or
 * receiving a date-change event updates mCurrentGroup or mSelectedDates and calls reloadIssues,
 * which passes the model's processed issues to loadData. loadData hands loadDataInternal to the
 * CoroutineRunner and passes the filtered result to the parent's loadData. The selected tab and
 * dates are saved into savedState when the view is destroyed, read back in onCreateView, and
 * applied by the next reloadGroupFilters in setupOnResume.
 */
package com.obnomex.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.gui.BaseIssueFragment;
import com.obnomex.app.gui.BaseIssueItemViewHolder;
import com.obnomex.app.gui.SpacesItemDecoration;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.settings.SettingsIssueDownloadFragment;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.events.EV;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.policies.storage.IssueDir;
import com.obnomex.p4p.policies.userissues.UserIssuesModel;
import com.obnomex.p4p.ui.EditMode;
import com.obnomex.p4p.ui.GridAdapter;
import com.obnomex.p4p.ui.IssueItemViewHolder;
import com.obnomex.p4p.ui.P4PBaseMyIssuesFragment;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LibraryFragment extends BaseIssueFragment implements View.OnClickListener {

	/**
	 * Argument holding a Serializable GroupType. reloadGroupFilters uses it to preselect that tab
	 * and removes it only once a matching filter exists, so the preselection applies a single
	 * time.
	 */
	public static final String ARG_SHOW_GROUP_TYPE = "argShowGroupType";
	/**
	 * Keys inside the nested "state" bundle: the group type ordinal as an int, and the selected
	 * dates as epoch-millisecond longs.
	 */
	public static final String SAVED_CURRENT_FILTER = "currentFilter";
	public static final String SAVED_CURRENT_DATES = "currentDates";

	/**
	 * Provide a simple Calendar object for comparing only year and month components of dates
	 */
	private static Calendar yearMonthCalendar = DateUtils.getCalendar();

	/**
	 * Sorted filter list whose index i is bound to the i-th tab holder; null while the app state
	 * or its pdf places are missing.
	 */
	protected List<GroupFilter> mAllGroups;

	/**
	 * Selected tab; GroupFilter.equals compares only group type ordinals, so a rebuilt filter of
	 * the same type counts as the same selection.
	 */
	protected GroupFilter mCurrentGroup;
	/**
	 * Issues that pass the group and filetype checks but skip the date check; the date popup gets
	 * this list so its choices are not narrowed by the current date selection.
	 */
	protected List<Issue> mAllItems = new ArrayList<>();
	/**
	 * Only the year and month of each date are compared; an empty list means no date restriction.
	 */
	protected List<Date> mSelectedDates = new ArrayList<>();

	/**
	 * Read from saved state in onCreateView, then consumed and set back to null by
	 * reloadGroupFilters.
	 */
	private FAZUserIssuesPolicy.GroupType mRestoredGroupType = null;
	private long[] mRestoredDates = null;
	/**
	 * Bundle captured in onDestroyView so that onSaveInstanceState and the next onCreateView can
	 * still use the filters while no view exists.
	 */
	private Bundle savedState = null;

	private View mSettingsButton;
	private Button mDateButton;
	private View mEditButton, mEditDoneButton, mEditCancelButton;
	private List<GroupFilterHolder> mGroupsFilterHolders;
	private ReloadAccumulator mLoader;

	private final CoroutineRunner runner = new CoroutineRunner(LibraryFragment.class.toString());

	public LibraryFragment() {
		super();
	}

	/**
	 * Check if a given issue can be shown according to currently selected date range and groups
	 *
	 * @return true if it can be shown
	 */
	private boolean checkIfIssueCanBeDisplayed(Issue issue, boolean isAll) {

		// Issues without a group are never shown.
		if (issue == null || issue.getGroup() == null) {
			return false;
		}

		//handle group
		if (mCurrentGroup != null && mCurrentGroup.groupType != FAZUserIssuesPolicy.GroupType.AllGroups) {
			// When contains fails, membership falls back to comparing group ids, so a Group object
			// with a matching id still passes.
			if (!mCurrentGroup.groups.contains(issue.getGroup())) {
				boolean doublegroup = false;
				for (Group g : mCurrentGroup.groups) {
					if (issue.getGroup().getGroupId() == g.getGroupId()) {
						doublegroup = true;
						break;
					}
				}
				if (!doublegroup) {

					return false;
				}
			}
		}

		// With isAll false the date check is skipped; loadDataInternal uses this to build
		// mAllItems.
		if (isAll) {
			//handle date
			if (mSelectedDates != null && mSelectedDates.size() > 0) {
				// Only YEAR and MONTH are compared, so an issue from any day of a month matches a
				// selected date anywhere in that same month and year.
				yearMonthCalendar.setTime(issue.getReleaseDateFull());
				int year = yearMonthCalendar.get(Calendar.YEAR);
				int month = yearMonthCalendar.get(Calendar.MONTH);
				boolean sameDate = false;
				for (Date date : mSelectedDates) {
					yearMonthCalendar.setTime(date);
					int selectedYear = yearMonthCalendar.get(Calendar.YEAR);
					int selectedMonth = yearMonthCalendar.get(Calendar.MONTH);
					if (selectedYear == year && selectedMonth == month) {
						sameDate = true;
						break;
					}
				}
				if (!sameDate) {
					return false;
				}
			}
		}
		String issueType = issue.getFiletype();
		// Filetype that the policy assigns to the issue's group type; compared with the issue's
		// own filetype below.
		String correctType = ((FAZUserIssuesPolicy) FAZApp.get().getUserIssuesPolicy()).getIssueType(FAZUserIssuesPolicy.GroupType.fromGroup(issue.getGroup()));

		// An issue whose filetype differs from the type the policy assigns to its group, and whose
		// dir status is NOT_PRESENT, is hidden when a variant of the assigned type exists. It stays
		// visible only if a regional issue exists with a status other than NOT_PRESENT.
		if (!correctType.equals(issueType) && (issue.getDir().getStatus() == IssueDir.NOT_PRESENT)) {
			Issue correctIssue = FAZUserIssuesPolicy.getIssueWithType(correctType, issue);
			if (correctIssue != null) {
				Issue regional = FAZUserIssuesPolicy.getRegionalIssue(issue);
				if (regional == null || regional.getDir().getStatus() == IssueDir.NOT_PRESENT) {
					return false;
				}
			}
		}


		return true;
	}

	@Override
	protected GridAdapter createAdapter() {
		return new LibraryGridAdapter(this);
	}

	@Override
	protected EditMode createEditMode() {
		return new EditMode(false);
	}

	@Override
	protected void loadData(List<?> items) {
		// The result callback passes the filtered list to the parent implementation; the null it
		// returns is not used here.
		runner.run(() -> loadDataInternal(items), result -> {
			loadDataOnParent((List<?>) result);
			return null;
		});
	}

	private void loadDataOnParent(List<?> items) {
		super.loadData(items);
	}

	/**
	 * Each Issue is first replaced by its parent issue, so variants fold into one entry, and the
	 * contains checks drop repeats. Items that are not Issues are dropped. Two lists are built in
	 * one pass: group- and type-filtered for mAllItems, and fully filtered for the result.
	 */
	protected List<?> loadDataInternal(List<?> items) {
		List<Issue> unfilteredItems = new ArrayList<>();
		List<Issue> resultItems = new ArrayList<>();

		if (items != null && !items.isEmpty()) {
			for (Object obj : items) {
				if (obj instanceof Issue) {
					Issue issue = FAZUserIssuesPolicy.getParentIssueOfSelf((Issue)obj);
					if (!unfilteredItems.contains(issue) && checkIfIssueCanBeDisplayed(issue, false)) {
						unfilteredItems.add(issue);
					}
				    if (!resultItems.contains(issue) && checkIfIssueCanBeDisplayed(issue, true)) {
					    resultItems.add(issue);
				    }
				}
			}
		}

		// mAllItems is refilled in place rather than reassigned.
		mAllItems.clear();
		mAllItems.addAll(unfilteredItems);
		return resultItems;
	}

	@Override
	public boolean handleBackPressed() {
		// Edit mode gets the first chance to consume the back press; only if it declines does the
		// parent handle it.
		if (getEditMode().handleBackPressed()) {
			return true;
		}

		return super.handleBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == mSettingsButton) {
			SettingsIssueDownloadFragment f = new SettingsIssueDownloadFragment();
			getNavigationFragment().pushFragment(f, this, true);

		} else if (v == mEditButton) {
			// The edit popup gets the release time of the last READY issue in adapter order as
			// "argLastIssueDate"; the key is left out when no such issue exists.
			LibraryEditModeFragment f = new LibraryEditModeFragment();
			Bundle args = new Bundle();
			Issue lastIssue = getAdapter().getLastDownloadedIssue();
			if (lastIssue != null) {
				args.putLong("argLastIssueDate", lastIssue.getReleaseDateFull().getTime());
			}
			f.setArguments(args);
			f.setPositionXStickyTo(mEditButton, Gravity.END, getResources().getDimensionPixelOffset(R.dimen.padding_popup_right), getResources().getDimensionPixelSize(R.dimen.min_width_popup_left_menu));
			f.setPositionYStickyTo(mEditButton, Gravity.BOTTOM, getResources().getDimensionPixelOffset(R.dimen.padding_popup_right), Integer.MIN_VALUE);
			f.show(getActivity().getSupportFragmentManager(), "LibraryEditModePopup");
			FAZTrackingManager.get().trackArchiveClick("edit");
		} else if (v == mEditDoneButton) {
			getEditMode().done();
			FAZTrackingManager.get().trackArchiveClick("edit-done");
		} else if (v == mEditCancelButton) {
			getEditMode().cancel();
			FAZTrackingManager.get().trackArchiveClick("edit-cancel");
		} else if (v == mDateButton) {
			LibraryDateFilterFragment f = new LibraryDateFilterFragment();
			// The popup is given the group-filtered items and the current selection; its returned
			// count plus one is used as the row count for sizing.
			int rows = f.setIssues(mAllItems, mSelectedDates) + 1;
			Resources r = getResources();
			// windowWidth holds a vertical size: rows times item height plus top and bottom
			// padding. It is then capped by library_date_filter_max_height and by the room below
			// the button. For example, 5 rows of 48 px plus 16 + 16 gives 272, which a 240 maximum
			// cuts to 240.
			int windowWidth = rows * r.getDimensionPixelSize(R.dimen.library_date_filter_item_height) + r.getDimensionPixelSize(R.dimen.library_date_filter_padding_top) + r.getDimensionPixelSize(R.dimen.library_date_filter_padding_bottom);
			int anchorViewMinWidthSize = r.getDimensionPixelSize(R.dimen.library_date_filter_max_height);

			// defines view layout parameters for dialog window
			int[] location = new int[2];
			mDateButton.getLocationInWindow(location);
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int screenHeight = displaymetrics.heightPixels;
			// Button top in the window plus twice padding_popup_right; newViewHeight is the screen
			// height left below that and the button. Example: screen 1920, top 300, padding 10
			// gives 320, and a 100 px button leaves 1500.
			int positionButton = location[1] + (int) getResources().getDimension(R.dimen.padding_popup_right) * 2;
			int newViewHeight = screenHeight - (positionButton + mDateButton.getMeasuredHeight());
			if (windowWidth > anchorViewMinWidthSize) {
				windowWidth = anchorViewMinWidthSize;
			}
			if (windowWidth > newViewHeight) {
				windowWidth = newViewHeight;
			}
			f.setAnchorView(mDateButton, windowWidth);
			f.show(getActivity().getSupportFragmentManager(), "LibraryDatePopup");
			FAZTrackingManager.get().trackArchiveClick("zeitraum");
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_library_main, container, false);

		// mRecyclerView and mAdapter are the parent's fields; the adapter must already exist when
		// the view is created.
		mRecyclerView = (RecyclerView) v.findViewById(R.id.issues_grid);

		int horizontalSpaceWidth = getResources().getDimensionPixelSize(R.dimen.space_between_horizontal_col);
		int verticalSpaceHeight = getResources().getDimensionPixelSize(R.dimen.space_between_vertival_rows);

		mRecyclerView.addItemDecoration(new SpacesItemDecoration(horizontalSpaceWidth, verticalSpaceHeight));
		mRecyclerView.setAdapter(mAdapter);

		mDateButton = (Button) v.findViewById(R.id.mydownloads_btn_date);
		mDateButton.setOnClickListener(this);
		mEditButton = v.findViewById(R.id.mydownloads_btn_edit);
		mEditButton.setOnClickListener(this);
		mEditCancelButton = v.findViewById(R.id.mydownloads_btn_edit_cancel);
		mEditCancelButton.setOnClickListener(this);
		mEditDoneButton = v.findViewById(R.id.mydownloads_btn_edit_done);
		mEditDoneButton.setOnClickListener(this);
		mSettingsButton = v.findViewById(R.id.mydownloads_btn_settings);
		mSettingsButton.setOnClickListener(this);

		// One holder per child of the category container, in child order; holder i later shows
		// mAllGroups at index i, or hides itself when there is none.
		LinearLayout categoriesContainer = (LinearLayout) v.findViewById(R.id.mydownloads_categories_container);
		mGroupsFilterHolders = new ArrayList<>();
		for (int i = 0; i < categoriesContainer.getChildCount(); i++) {
			View child = categoriesContainer.getChildAt(i);
			GroupFilterHolder holder = new GroupFilterHolder(child);
			mGroupsFilterHolders.add(holder);
		}

		// State kept in memory from onDestroyView takes precedence; the system bundle is read only
		// when there is none.
		if (savedInstanceState != null && savedState == null) {
			savedState = savedInstanceState.getBundle("state");
		}
		if (savedState != null) {
			// -1 means no filter was saved. The int is an index into GroupType.values(), so
			// reordering that enum changes which tab is restored.
			int restoredGroupType = savedState.getInt(SAVED_CURRENT_FILTER, -1);
			if (restoredGroupType > -1) {
				mRestoredGroupType = FAZUserIssuesPolicy.GroupType.values()[restoredGroupType];
			}
			mRestoredDates = savedState.getLongArray(SAVED_CURRENT_DATES);

			// The keys are removed so the same bundle cannot restore them a second time.
			savedState.remove(SAVED_CURRENT_FILTER);
			savedState.remove(SAVED_CURRENT_DATES);
		}
		// Cleared so that onSaveInstanceState builds a fresh snapshot while this view exists.
		savedState = null;

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Filters are captured here because onSaveInstanceState may run later, after the view is
		// gone.
		savedState = saveState();

		runner.cleanUp();
	}

	@Override
	public void onResume() {
		super.onResume();
		FAZTrackingManager.get().trackView("Meine Ausgaben");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the bundle captured at view destruction if there is one; otherwise takes a snapshot
		// now.
		outState.putBundle("state", savedState == null ? saveState() : savedState);
	}

	@Override
	protected void setupOnResume() {
		// These events reach uiEvent; only after they are registered is a new ReloadAccumulator
		// created.
		EV.register("evAppInitDone", this);
		EV.register("evChangeLibaryDates", this);
		EV.register("evChangeEditMode", this);
		mLoader = new ReloadAccumulator();
		// Filters are rebuilt before the parent's setup runs, so mCurrentGroup is already set at
		// that point.
		reloadGroupFilters();
		super.setupOnResume();
	}

	@Override
	public boolean uiEvent(String evt, Object data) {
		// Events are refused with false whenever canHandleUIEvent says no.
		if (!canHandleUIEvent()) {
			return false;
		}

		if (evt.equals("evAppInitDone")) { // basic categories created and translated
			reloadGroupFilters();
			return true;

		} else if (evt.equals("evChangeLibaryDates")) { // dates for filter changed
			// A null payload clears the date selection; otherwise the payload is cast unchecked to
			// List<Date>. The button label and the issues are then refreshed.
			mSelectedDates.clear();
			if (data != null) {
				mSelectedDates.addAll((List<Date>)data);
			}
			notifyDatesChanged();
			reloadIssues();
			return true;

		} else if (evt.equals("evChangeEditMode") && data instanceof LibraryEditModeFragment.EditMode2) { // edit mode action selected
			onEditModeSelected((LibraryEditModeFragment.EditMode2)data);
			return true;

		} else if (evt.equals("evEditModeStateChanged") && getEditMode() == data) {
			updateEditMode();
			getAdapter().notifyDataSetChanged();
			return true;
		}

		return super.uiEvent(evt, data);
	}

	private LibraryGridAdapter getAdapter() {
		return (LibraryGridAdapter)mAdapter;
	}

	private void notifyDatesChanged() {
		// The label only tells "multi" apart from "all"; it does not list the chosen dates.
		if (mSelectedDates.size() > 0) {
			mDateButton.setText(R.string.btn_period_multi);
		} else {
			mDateButton.setText(R.string.btn_period_all);
		}
	}

	private void notifyGroupsFilterChanged() {
		// Holders beyond the end of mAllGroups get null and hide; filters beyond the number of
		// holders get no tab.
		for (int i = 0; i < mGroupsFilterHolders.size(); i++) {
			GroupFilterHolder h = mGroupsFilterHolders.get(i);
			h.setGroup(mAllGroups != null && i < mAllGroups.size() ? mAllGroups.get(i) : null);
		}
	}

	private void onEditModeSelected(LibraryEditModeFragment.EditMode2 editMode) {
		// Ignores a null mode.
		if (editMode == null) {
			return ;
		}
		Date cutoffDate = null;
		ArrayList<Issue> removeIssues = new ArrayList<>();

		// ordinal 1 marks every downloaded issue, ordinals 2 to 5 mark issues older than a cutoff date
		int ordinal = editMode.ordinal();
		if (ordinal == 1) {
			for (Issue issue : (ArrayList<Issue>) getAdapter().getIssues()) {
				// Only issues with dir status READY are marked, together with their regional issue
				// when it also has status READY. The contains checks prevent marking twice.
				if (issue.getDir().getStatus() == IssueDir.READY && !removeIssues.contains(issue)) {
					removeIssues.add(issue);
				}
				Issue regional = FAZUserIssuesPolicy.getRegionalIssue(issue);
				if (regional != null && regional.getDir().getStatus() == IssueDir.READY && !removeIssues.contains(regional)) {
					removeIssues.add(regional);
				}
			}
		} else if (ordinal >= 2 && ordinal <= 5) {
			// Ordinals 2 to 5 take their cutoff from the mode; any other ordinal marks nothing but
			// still starts edit mode below.
			cutoffDate = editMode.getCutoffDate();
		}

		if (cutoffDate != null) {
			for (Issue issue : (ArrayList<Issue>) getAdapter().getIssues()) {
				// Only issues released strictly before the cutoff are marked; an issue at the
				// cutoff instant is kept.
				if (issue.getReleaseDateFull().before(cutoffDate)) {
					if (issue.getDir().getStatus() == IssueDir.READY && !removeIssues.contains(issue)) {
						removeIssues.add(issue);
					}
					Issue regional = FAZUserIssuesPolicy.getRegionalIssue(issue);
					if (regional != null && regional.getDir().getStatus() == IssueDir.READY && !removeIssues.contains(regional)) {
						removeIssues.add(regional);
					}
				}
			}
		}

		// Edit mode is started over all adapter items, and only then are the collected issues
		// marked.
		getEditMode().startEdit(getAdapter().getItems());
		for (Issue issue : removeIssues) {
			getEditMode().markToBeRemoved(issue);
		}
	}

	private void reloadGroupFilters() {
		//reset filters
		if (App.get().getState() == null || App.get().getState().getPdfPlaces() == null) {
			mAllGroups = null;
			mCurrentGroup = null;
			notifyGroupsFilterChanged();
			mSelectedDates.clear();
			notifyDatesChanged();
			return;
		}

		List<GroupFilter> filters = new ArrayList<>();
		// Main groups of the same type share one filter, named after the first of them; addGroup
		// adds each group with its subgroups. Two main groups of type X therefore give one filter
		// holding both groups and their subgroups.
		for (Group mainGroup : FAZUserIssuesPolicy.getMainGroups()) {
			FAZUserIssuesPolicy.GroupType groupType = FAZUserIssuesPolicy.GroupType.fromGroup(mainGroup);
			GroupFilter filter = null;
			for (GroupFilter f : filters) {
				if (f.groupType.ordinal() == groupType.ordinal()) {
					filter = f;
					break;
				}
			}
			if (filter == null) {
				filter = new GroupFilter(groupType, FAZUserIssuesPolicy.displayGroupName(mainGroup));
				filters.add(filter);
			}
			filter.addGroup(mainGroup);
		}
		// The "all" entry is added only when at least one real filter exists; the stable sort by
		// ordinal then decides its final place.
		if (filters.size() > 0) {
			filters.add(0, new GroupFilter(FAZUserIssuesPolicy.GroupType.AllGroups, getString(R.string.group_all)));
		}

		Collections.sort(filters, new GroupTypeComparator());
		mAllGroups = filters;

		//on first opening switch to frags specific filter
		if (getArguments() != null && getArguments().getSerializable(ARG_SHOW_GROUP_TYPE) != null) {
			FAZUserIssuesPolicy.GroupType argGroupType = (FAZUserIssuesPolicy.GroupType) getArguments().getSerializable(ARG_SHOW_GROUP_TYPE);
			boolean found = false;
			for (GroupFilter f : mAllGroups) {
				if (f.groupType == argGroupType) {
					mCurrentGroup = f;
					mSelectedDates.clear();
					notifyDatesChanged();
					found = true;
					break;
				}
			}
			if (!found) {
				notifyGroupsFilterChanged();
				return;
			}
			mRestoredGroupType = null;
			mRestoredDates = null;
			getArguments().remove(ARG_SHOW_GROUP_TYPE);

		} else if (mCurrentGroup == null) {
			// restore group selection for backstack frags
			if (mRestoredGroupType != null) {
				for (GroupFilter f : mAllGroups) {
					if (f.groupType == mRestoredGroupType) {
						mCurrentGroup = f;
						mSelectedDates.clear();
						if (mRestoredDates != null && mRestoredDates.length > 0) {
							for (long date : mRestoredDates) {
								mSelectedDates.add(new Date(date));
							}
						}
						notifyDatesChanged();
						break;
					}
				}
				mRestoredGroupType = null;
				mRestoredDates = null;

			} else if (mAllGroups.size() > 0) {
				// Otherwise the first filter in sorted order is selected.
				mCurrentGroup = mAllGroups.get(0);
				mSelectedDates.clear();
				notifyDatesChanged();

			} else {
				mCurrentGroup = null;
				mSelectedDates.clear();
				notifyDatesChanged();
			}
		}

		notifyGroupsFilterChanged();
	}

	private void reloadIssues() {
		UserIssuesModel userIssuesModel = App.get().getUserIssuesPolicy().getUserIssuesModel();
		// Without a model an empty list is loaded, which empties the grid.
		if (userIssuesModel == null) {
			loadData(new ArrayList<>());
		} else {
			List<Issue> issues = userIssuesModel.getProcessedIssues();
			loadData(issues);
		}
	}

	private Bundle saveState() {
		Bundle stateData = new Bundle();

		// The filter key is omitted when nothing is selected, so onCreateView reads its -1
		// default.
		if (mCurrentGroup != null && mCurrentGroup.groupType != null) {
			stateData.putInt(SAVED_CURRENT_FILTER, mCurrentGroup.groupType.ordinal());
		}

		// Dates are stored as epoch milliseconds; the array is written even when it is empty.
		long[] restoredDates = new long[mSelectedDates.size()];
		for (int i=0 ; i < mSelectedDates.size() ; i++) {
			restoredDates[i] = mSelectedDates.get(i).getTime();
		}
		stateData.putSerializable(SAVED_CURRENT_DATES, restoredDates);

		return stateData;
	}

	private void setCurrentGroupFilter(GroupFilter group) {
		// Tapping the already selected tab does nothing, since equality is by group type.
		// Switching tabs clears the date selection before reloading.
		if (mCurrentGroup == null || !mCurrentGroup.equals(group)) {
			mCurrentGroup = group;
			notifyGroupsFilterChanged();
			mSelectedDates.clear();
			notifyDatesChanged();
			reloadIssues();
		}
	}

	private void updateEditMode() {
		// In edit mode, the settings and date buttons are hidden only when the resource flags say
		// hardware buttons are used. Done is enabled only once at least one item is marked.
		if (getEditMode().isOn()) {
			if( getResources().getBoolean(R.bool.use_hardware_settings_btn) ) {
				mSettingsButton.setVisibility(View.INVISIBLE);
			} else {
				mSettingsButton.setVisibility(View.VISIBLE);
			}
			if( getResources().getBoolean(R.bool.use_hardware_calendar_btn) ) {
				mDateButton.setVisibility(View.INVISIBLE);
			} else {
				mDateButton.setVisibility(View.VISIBLE);
			}
			mEditButton.setVisibility(View.INVISIBLE);
			mEditCancelButton.setVisibility(View.VISIBLE);
			mEditDoneButton.setVisibility(View.VISIBLE);
			if (getEditMode().getMarkedItemCount() > 0) {
				mEditDoneButton.setEnabled(true);
			} else {
				mEditDoneButton.setEnabled(false);
			}

		} else {
			mSettingsButton.setVisibility(View.VISIBLE);
			mDateButton.setVisibility(View.VISIBLE);
			mEditButton.setVisibility(View.VISIBLE);
			mEditCancelButton.setVisibility(View.INVISIBLE);
			mEditDoneButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Equality uses only the group type ordinal, not the name or the groups.
	 */
	final class GroupFilter {

		/**
		 * Left package-visible because GroupTypeComparator reads it.
		 */
		FAZUserIssuesPolicy.GroupType groupType;
		private String name;
		private ArrayList<Group> groups;

		GroupFilter(FAZUserIssuesPolicy.GroupType groupType, String name) {
			this.groupType = groupType;
			this.name = name;
			this.groups = new ArrayList<>();
		}

		/**
		 * A group already present is skipped along with its subgroups; subgroups are appended
		 * without their own duplicate check.
		 */
		final void addGroup(Group group) {
			if (!groups.contains(group)) {
				groups.add(group);
				if (group.getSubGroups() != null) {
					groups.addAll(group.getSubGroups());
				}
			}
		}

		@Override
		public final boolean equals(@Nullable Object obj) {
			return obj instanceof GroupFilter && (((GroupFilter) obj).groupType.ordinal() == this.groupType.ordinal());
		}
	}

	protected class LibraryGridAdapter extends GridAdapter {

		LibraryGridAdapter(P4PBaseMyIssuesFragment f) {
			super(f, R.layout.item_mydownloads, R.layout.item_mysubscriptions, 0);
		}

		/**
		 * Builds a new list holding only the Issue items, in adapter order.
		 */
		final ArrayList getIssues() {
			ArrayList result = new ArrayList();
			for (Object obj : mItems) {
				if (obj instanceof Issue) {
					result.add(obj);
				}
			}
			return result;
		}

		/**
		 * Returns the adapter's live item list, not a copy.
		 */
		final List<Object> getItems() {
			return mItems;
		}

		final Issue getLastDownloadedIssue() {
			// Scans from the end and returns the last issue with dir status READY, or null when none
			// exists.
			for (int i = mItems.size() - 1; i >= 0; i--) {
				Object item = mItems.get(i);
				if (item instanceof Issue) {
					Issue issue = (Issue)item;
					if (issue.getDir() != null && issue.getDir().getStatus() == IssueDir.READY) {
						return issue;
					}
				}
			}
			return null;
		}

		@Override
		public int getItemViewType(int pos) {
			// The returned view type is a layout resource id, which onCreateViewHolder inflates
			// directly; items that are not Issues get 0.
			Object obj = mItems.get(pos);
			if (obj instanceof Issue) {
				Group group = ((Issue)obj).getGroup();
				if (FAZUserIssuesPolicy.isFAZ(group) || FAZUserIssuesPolicy.isFAS(group)) {
					return mIssueItemViewLayout;
				} else {
					return mStackItemViewLayout;
				}
			}
			return 0;
		}

		@NonNull
		@Override
		public IssueItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        //inflate your layout and pass it to view holder
			View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
			return new LibraryIssueItemViewHolder(v, mFragment);
		}
	}

	public class LibraryIssueItemViewHolder extends BaseIssueItemViewHolder {

		LibraryIssueItemViewHolder(View itemView, P4PBaseMyIssuesFragment f) {
			super(itemView, f);
		}

		@Override
		protected float getAlphaForNotDownloaded() {
			// The base holder uses this alpha of 0.5 for issues that are not downloaded.
			return 0.5f;
		}
	}

	/**
	 * holder with tab-filter label for group-type
	 */
	private final class GroupFilterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private GroupFilter group;
		private TextView titleView;

		GroupFilterHolder(View v) {
			super(v);
			titleView = (TextView) v.findViewById(R.id.myarchive_category_title);
			v.setOnClickListener(this);
		}

		/**
		 * A null filter clears the text and hides the tab with GONE; the selected filter's title
		 * is marked activated.
		 */
		final void setGroup(GroupFilter group) {
			this.group = group;
			if (group != null) {
				if (group.equals(mCurrentGroup)) {
					titleView.setActivated(true);
				} else {
					titleView.setActivated(false);
				}
				titleView.setText(this.group.name);
				itemView.setVisibility(View.VISIBLE);

			} else {
				titleView.setText(null);
				titleView.setActivated(false);
				itemView.setVisibility(View.GONE);
			}
		}

		@Override
		public final void onClick(View v) {
			// Delegates to setCurrentGroupFilter, which ignores a tap on the tab that is already
			// selected.
			setCurrentGroupFilter(group);
		}
	}

	private final class ReloadAccumulator extends EventAccumulator {

		public ReloadAccumulator() {
			// Watches three event names with a 2000 ms value; every delivered batch triggers
			// exactly one reloadIssues, whichever events it holds.
			super(2000L, new String[] { "evAppInitDone", "evDocAccessUpdated", "ISSUES_TYPE_CHANGED" } );
		}

		@Override
		public void onAccumulatedEvents(List<AccumulatedEvent> events) {
			reloadIssues();
		}
	}
}
