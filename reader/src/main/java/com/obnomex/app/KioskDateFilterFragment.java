/*
 * Shows the distinct release dates of a set of issues in a list dialog and reports a tapped date
 * through an event. setIssues must run before the view is created, because onCreateView hands the
 * stored issues and current date to a new GroupFilterAdapter. onResume then scrolls once to the
 * current date. A tap posts EV_CHANGE_SELECTED_DATE_FOR_GROUP with the stored groups, group type
 * and chosen date, marks that date in the adapter, and dismisses the dialog.
 */
package com.obnomex.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.gui.AnimatedPositionableDialogFragment;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.SimpleGMTDateFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Dialog fragment listing the release dates of the given issues for selection.
 */
public class KioskDateFilterFragment extends AnimatedPositionableDialogFragment {

	private RecyclerView mDateFilterRecyclerView;
	/**
	 * The payload posted with this event is an Object array of the groups list, the group type and
	 * the date, in that order.
	 */
	public static final String EV_CHANGE_SELECTED_DATE_FOR_GROUP = "evChangeDateForGroup";

	private List<Group> mGroups;
	private List<Issue> mIssues;
	private Date mCurrentIssueDate;
	/**
	 * Stays -1 until onResume has found and scrolled to the current date.
	 */
	private int mCurrentItemIdx = -1;

	private FAZUserIssuesPolicy.GroupType mGroupType;


	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.overlay_recyclerview, container, false);
		mDateFilterRecyclerView = root.findViewById(R.id.group_filter_recyclerview);
		GroupFilterAdapter dateFilterAdapter = new GroupFilterAdapter();
		/* Set the adapter data */
		mDateFilterRecyclerView.setAdapter(dateFilterAdapter);

		/* Update the dates as well */
		if (mIssues != null) {
			dateFilterAdapter.updateDates(mCurrentIssueDate, mIssues);
		}

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();

		// mCurrentItemIdx makes this scroll happen only once, so later resumes keep the user's
		// position. The position is looked up in the adapter's list of shown dates.
		if(mIssues != null && mCurrentIssueDate != null && mCurrentItemIdx < 0)
		{
			// The adapter holds deduplicated, trimmed dates; if the current date was trimmed off,
			// no index is found and the search repeats on every resume.
			List<Date> dates = ((GroupFilterAdapter) mDateFilterRecyclerView.getAdapter()).mDates;
			for(int i=0; dates != null && i<dates.size(); i++)
			{
				if(dates.get(i).equals(mCurrentIssueDate))
				{
					mCurrentItemIdx = i;
					mDateFilterRecyclerView.scrollToPosition(i);
				}
			}
		}
	}
	/**
	 * Sets the issues whose dates are offered, the currently selected date and the
	 * groups and group type that are posted along with a selected date.
	 */
	public void setIssues(List<Issue> issues, Date currentIssueDate, List<Group> groups, FAZUserIssuesPolicy.GroupType groupType) {
		this.mIssues = issues;
		this.mCurrentIssueDate = currentIssueDate;
		this.mGroups = groups;
		this.mGroupType = groupType;
	}

	////////////////////////////
	// Date ViewHolder
	////////////////////////////
	public class GroupFilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private TextView mIssueDateTextView;
		private GroupFilterAdapter mAdapter;
		private Date mDate;

		GroupFilterViewHolder(View itemView, GroupFilterAdapter adapter) {
			super(itemView);
			this.mAdapter = adapter;
			itemView.setOnClickListener(this);
			mIssueDateTextView = itemView.findViewById(R.id.textviewIssueDate);
		}

		final void bind(Date date, boolean isActivated) {

			this.mDate = date;
			// Formats the date as a German weekday name followed by day, month and year separated
			// by dots.
			SimpleGMTDateFormat simpleDF= new SimpleGMTDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN);
			mIssueDateTextView.setText(simpleDF.format(mDate));
			// The activated state tells the item's layout to mark the currently selected date.
			mIssueDateTextView.setActivated(isActivated);
		}

		@Override
		public void onClick(View v) {
			// mGroups and mGroupType belong to the enclosing fragment and were stored by
			// setIssues.
			EV.post(EV_CHANGE_SELECTED_DATE_FOR_GROUP, new Object[]{mGroups, mGroupType, mDate});

			mAdapter.setCurrentIssueDate(mDate);
			dismiss();
		}
	}

	public class GroupFilterAdapter extends RecyclerView.Adapter<GroupFilterViewHolder> {

		private List<Date> mDates;
		private Date mCurrentIssueDate;

		GroupFilterAdapter() {
			// Ids are the dates' millisecond values from getItemId, which the deduplication in
			// updateDates keeps distinct.
			setHasStableIds(true);
		}

		final void setCurrentIssueDate(Date selectedIssueDate) {
			mCurrentIssueDate = selectedIssueDate;
			notifyDataSetChanged();
		}

		final void updateDates(Date currentIssueDate, List<Issue> issueArrayList) {

			final List<Date> dates = new ArrayList<>();

			// contains relies on Date.equals, so issues released at the same instant collapse into
			// one entry; insertion order does not matter because the list is sorted next.
			for (Issue issue : issueArrayList) {
				if (!dates.contains(issue.getReleaseDateFull())) {
					dates.add(issue.getReleaseDateFull());
				}
			}

			/* Sort the dates */
			Collections.sort(dates, new DateComparator());

			/* By default, at most 7 dates are shown */
			final int maxIssuesInDateFilter = App.get().getState().getP4PAppData().getParameters().optInt("homeScreenIssues", 7);
			// Trimming keeps the first maxIssuesInDateFilter dates in the comparator's order; for
			// example, 10 distinct dates with the default of 7 show the first 7.
			mDates = dates.size() > maxIssuesInDateFilter ? dates.subList(0, maxIssuesInDateFilter) : dates;
			mCurrentIssueDate = currentIssueDate;

			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return mDates == null ? 0 : mDates.size();
		}

		@Override
		public long getItemId(int position) {
			// Using the timestamp keeps a date's id the same across updates.
			return mDates != null ? mDates.get(position).getTime() : -1;
		}

		@Override
		public void onBindViewHolder(@NonNull GroupFilterViewHolder holder, int position) {
			if (mDates != null) {
				holder.bind(mDates.get(position), mCurrentIssueDate.equals(mDates.get(position)));
			}
		}

		@Override
		public int getItemViewType(int position) {
			return R.layout.item_issue_date_group;
		}

		@NonNull
		@Override
		public GroupFilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// getItemViewType always yields item_issue_date_group whatever it is passed, so this
			// inflates that layout for every row.
			final View dateFilterView = LayoutInflater.from(getActivity()).inflate(getItemViewType(viewType), parent, false);
			return new GroupFilterViewHolder(dateFilterView, this);
		}
	}
}
