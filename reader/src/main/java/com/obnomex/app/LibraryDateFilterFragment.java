/*
 * Shows a dialog list of issue months as filter toggles, led by an 'all issues' row, and posts the
 * chosen months as an event. setIssues reduces the issues to distinct month starts sorted newest
 * first and seeds the selection. DateFilterAdapter reads mAllDates and mSelectedDates to decide
 * which rows look activated. Each DateViewHolder click edits mSelectedDates directly, posts
 * EV_CHANGE_LIBRARY_DATES and redraws all rows. setIssues must have run before the list is laid
 * out, because getItemCount reads mAllDates.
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
import com.obnomex.events.EV;
import com.obnomex.p4p.model.Issue;
import com.obnomex.util.DateUtils;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LibraryDateFilterFragment extends AnimatedPositionableDialogFragment {

    // Input-Pipeline
    public static final String ARG_SELECTED_DATES = "selectedDates";

    // Output-Pipeline
    public static final String EV_CHANGE_LIBRARY_DATES = "evChangeLibaryDates";

    private RecyclerView mDateFilterRecyclerView;
    /**
     * Distinct month-start dates, newest first; adapter row i+1 shows entry i.
     */
    private List<Date> mAllDates;
    /**
     * Currently chosen months; after setIssues and after each click it is empty only when
     * mAllDates is empty.
     */
    private List<Date> mSelectedDates;

    private DateFilterAdapter mAdapter;

    /**
     * Static scratch calendar shared by all instances; setIssues overwrites its time for each
     * issue just to read month and year.
     */
    private static Calendar yearMonthCalendar = DateUtils.getCalendar();
    /**
     * Formats a row label as full German month name plus four-digit year, e.g. a March 2021 date
     * becomes "März 2021".
     */
    private static SimpleDateFormat mSdf = new SimpleGMTDateFormat("MMMM yyyy", Locale.GERMAN);


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor / Lifecycle methods
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_library_date_filter,
                container, false);

        mDateFilterRecyclerView = rootView.findViewById(R.id.dateFilterRecyclerView);

        mAdapter = new DateFilterAdapter();
        mDateFilterRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // public methods
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public int setIssues(List<Issue> issues, List<Date> allDates) {
        // Collects one entry per calendar month; null or empty issues leave it empty, so the
        // adapter shows only the 'all' row.
        List<Date> newAllDates = new ArrayList<>();

        if (issues != null && issues.size() > 0) {

            Calendar monthStartCalendar = DateUtils.getCalendar();

            for (Issue issue : issues) {
                yearMonthCalendar.setTime(issue.getReleaseDateFull());
                // clear() also resets the day, so after setting month and year the result is the
                // first of that month, e.g. a release at 17 March 2021 14:30 becomes 1 March 2021
                // 00:00.
                monthStartCalendar.clear(); // resets all fields, time becomes 00:00
                monthStartCalendar.set(Calendar.MONTH, yearMonthCalendar.get(Calendar.MONTH));
                monthStartCalendar.set(Calendar.YEAR, yearMonthCalendar.get(Calendar.YEAR));
                Date monthStartDate = monthStartCalendar.getTime();

                // Date.equals compares milliseconds and every month start is built the same way,
                // so a second issue from the same month is skipped.
                if (!newAllDates.contains(monthStartDate))
                    newAllDates.add(monthStartDate);
            }

            // Liste sortieren, neueste zuerst
            Collections.sort(newAllDates, new DateComparator());
        }

        mAllDates = newAllDates;
        // The selection is rebuilt on every call, dropping earlier clicks.
        mSelectedDates = new ArrayList<>();

        // Bereits gesetzte Liste übernehmen
        if (allDates != null && allDates.size() > 0) {
            // The allDates argument is taken as the previous selection as given; its entries are
            // not checked against the months just computed.
            mSelectedDates.addAll(allDates);
        }
        // Ansonsten gibt es keine Auswahl, also alles selektieren
        else {
            mSelectedDates.addAll(mAllDates);
        }

        // Returns the number of distinct months, not counting the 'all' row.
        return mAllDates.size();
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Inner classes
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private final class DateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView dateLabel;

        private Date itemDate;

        public DateViewHolder(View itemView) {
            super(itemView);

            dateLabel = itemView.findViewById(R.id.dateLabelTextView);

            dateLabel.setOnClickListener(this);
        }

        /**
         * Binds one row, where a null date stands for the 'all issues' row; the text is only
         * rewritten when the date changes, but activated and enabled state are refreshed on every
         * bind.
         */
        public final void bind(Date date, boolean isSelected) {
            // Anzeige des Datums nur neu setzen, wenn es
            //  sich wirklich ändert!
            if (date == null || !date.equals(itemDate)) {
                itemDate = date;

                if (date != null)
                    dateLabel.setText(mSdf.format(itemDate));
                else
                    dateLabel.setText(getString(R.string.lbl_all_issues));
            }

            // The activated state is what onClick later reads as 'currently selected'.
            dateLabel.setActivated(isSelected);

            // The selected 'all' row is disabled so it cannot be tapped to deselect; month rows
            // always stay enabled.
            if (itemDate == null && isSelected)
                dateLabel.setEnabled(false);
            else
                dateLabel.setEnabled(true);
        }

        @Override
        public final void onClick(View v) {
            // Branches on the row's activated state rather than on mSelectedDates, so a tap
            // toggles what the row currently shows.
            if (v == dateLabel) {

                // Selektieren
                if (!dateLabel.isActivated()) {
                    // Einzelne Ausgabe
                    if (itemDate != null) {
                        // When every month is selected all rows are activated, so a tap on a month
                        // goes to the deselect branch, not here; e.g. with three months all
                        // selected, tapping March leaves the other two selected.
                        if (!mSelectedDates.contains(itemDate)) {
                            mSelectedDates.add(itemDate);
                        }
                    }
                    // Alle Ausgaben
                    else {
                        // Tapping the inactive 'all' row replaces any partial selection with every
                        // month.
                        mSelectedDates.clear();
                        mSelectedDates.addAll(mAllDates);
                    }
                }

                // Deselektieren; "Alle Ausgaben" kann nicht deselektiert werden
                else {

                    // Einzelne Ausgabe
                    if (itemDate != null) {
                        if (mSelectedDates.contains(itemDate)) {
                            mSelectedDates.remove(itemDate);
                        }

                        // Wenn keine Auswahl mehr da ist, alle Ausgaben selektieren
                        if (mSelectedDates.size() == 0) {
                            // Deselecting the last remaining month falls back to a full selection
                            // instead of an empty filter.
                            mSelectedDates.addAll(mAllDates);
                        }
                    }
                }

                // Bei vollständiger Auswahl wird eine leere Liste gesendet
                List<Date> dataTransmitList = new ArrayList<>();

                // Compares sizes only, which means 'everything selected' as long as mSelectedDates
                // holds no duplicates and nothing outside mAllDates.
                if (mSelectedDates.size() != mAllDates.size())
                    dataTransmitList.addAll(mSelectedDates);

                // Listeners get a new list, so later clicks do not alter what was already posted.
                EV.post(EV_CHANGE_LIBRARY_DATES, dataTransmitList);

                // Every row is rebound because one click can change the activated state of the
                // 'all' row and of all month rows.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private final class DateFilterAdapter extends RecyclerView.Adapter<DateViewHolder> {

        public DateFilterAdapter() {
            super();

            // Stable ids come from getItemId, so rows keep their identity across
            // notifyDataSetChanged.
            setHasStableIds(true);
        }

        @Override
        public final int getItemCount() {
            // + 1, weil wir einen nullten Listeneintrag für "Alle Ausgaben" brauchen
            return mAllDates.size() + 1;
        }

        @Override
        public final long getItemId(int position) {
            // Position 0 is the 'all' row and gets NO_ID; month rows are shifted by one and use
            // their month-start millis, which are distinct after deduplication.
            Date date = position == 0 ? null : mAllDates.get(position - 1);

            if (date != null)
                return date.getTime();
            else
                return RecyclerView.NO_ID;
        }

        @Override
        public final int getItemViewType(int position) {
            // A single view type, using the layout id as its value.
            return R.layout.view_filter_date_item;
        }

        @Override
        public final void onBindViewHolder(@NonNull DateViewHolder holder, int position) {
            DateViewHolder dateHolder = holder;

            Date date = position == 0 ? null : mAllDates.get(position - 1);

            boolean isSelected = true;

            // Normales Datum einer einzelnen Ausgabe
            if (date != null) {
                // A month row appears selected when it is listed, or when the selection is empty
                // or full.
                isSelected = mSelectedDates.contains(date) ||
                // Wenn gar keine Auswahl gesetzt, alles als selektiert darstellen
                    mSelectedDates.size() == 0 ||
                // Wenn alles ausgewählt, dann gibt es defacto keine Auswahl
                    (mSelectedDates.size() == mAllDates.size());
            }
            // Button "Alle Ausgaben"
            else {
                isSelected = mSelectedDates.size() == 0 ||
                // Wenn alles ausgewählt, dann ist auch der Button "Alle Ausgaben" selektiert
                    (mSelectedDates.size() == mAllDates.size());
            }

            dateHolder.bind(date, isSelected);
        }

        @NonNull
        @Override
        public final DateViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                       int viewType) {
            // Inflates with the host activity, so the fragment must be attached when rows are
            // created.
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            View view = layoutInflater.inflate(R.layout.view_filter_date_item, parent, false);

            return new DateViewHolder(view);
        }

    }
}
