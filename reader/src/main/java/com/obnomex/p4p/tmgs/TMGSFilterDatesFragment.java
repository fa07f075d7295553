/*
 * Shows a popup for choosing a search date range, either from preset options or from two date
 * pickers, and writes the choice into the shared filter builder `mNewFilterBuilder`. `onCreate`
 * reads the range bounds, preset options and optional range limit from the arguments, and
 * `onCreateView` builds one button per preset. Tapping a start or end button opens that day's
 * picker, creating it on first use. Picker changes keep start not after end, apply the range
 * limit, and reselect whichever preset matches the new range exactly. Picking a preset copies its
 * dates into the builder and closes the popup.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4plib.R;
import com.obnomex.uilib.SwitchExcl;
import com.obnomex.util.DateUtils;
import com.obnomex.util.SimpleGMTDateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TMGSFilterDatesFragment extends TMGSBaseFilterFragment implements View.OnClickListener, SwitchExcl.Callback, DatePicker.OnDateChangedListener {
    public static final String FRAGMENT_TAG = "TMGSFilterOptionsFragment";

    public static final String ARG_MIN_SEARCH_DATE_LONG = "MIN_SEARCH_DATE_LONG";
    public static final String ARG_MAX_SEARCH_DATE_LONG = "MAX_SEARCH_DATE_LONG";
    public static final String ARG_PREDEF_OPTIONS_STR = "PREDEF_OPTIONS_STR";
    public static final String ARG_SELECTED_DATES_RANGE_LIMIT = "SELECTED_DATES_RANGE_LIMIT";

    protected ViewGroup mOptionsContainer;
    protected View mStartDateBtn;
    protected View mEndDateBtn;
    protected ViewGroup mDateFromCalendarContainer;
    protected ViewGroup mDateToCalendarContainer;
    protected TextView mStartDateText;
    protected TextView mEndDateText;
    protected DatePicker mStartDateDatePicker;
    protected DatePicker mEndDateDatePicker;
    /**
     * Outer bounds of selectable dates, read from the arguments in `onCreate`; they also serve as
     * the default range that `getSelectedPredefDateOptionIdx` compares against.
     */
    protected Date mMinSearchDate;
    protected Date mMaxSearchDate;
    protected List<TMGSDateOption> mPredefOptions;
    protected SwitchExcl mPredefOptSwitch;
    /**
     * Date pattern whose literal asterisks mark the part to embolden; `setDateFormatted` turns
     * them into HTML bold tags.
     */
    protected SimpleDateFormat mSdf;

    /**
     * Optional cap on the selected range's length; null means the range is not limited.
     */
    protected TMGSDateRangeLimit mDateRangeLimit;

    public TMGSFilterDatesFragment() {
        super();
    }

    /**
     * The replacement order matters: `**` must become `</b>` before single `*` become `<b>`,
     * otherwise `**` would turn into two opening tags. For example, "Friday, *3. May** …" becomes
     * "Friday, <b>3. May</b> …".
     */
    private void setDateFormatted(TextView tv, Date date) {
        String formattedDate = mSdf.format(date);
        formattedDate = formattedDate.replace("**", "</b>");
        formattedDate = formattedDate.replace("*", "<b>");
        tv.setText(Html.fromHtml(formattedDate), TextView.BufferType.SPANNABLE);
    }

    /**
     * Returns the index of the preset to highlight, or -1 if none applies. If the filter is
     * default, or the builder's dates equal the full bounds, the `ALL_VALID_DATES` preset is
     * chosen. Otherwise the index goes to the preset whose start and end both equal the builder's
     * dates.
     */
    protected int getSelectedPredefDateOptionIdx(boolean nonDefaultFilterSetup) {
        Date startDate = mNewFilterBuilder.getStartDate();
        Date endDate = mNewFilterBuilder.getEndDate();
        boolean nonDefaultDatesSetup = !startDate.equals(mMinSearchDate) || !endDate.equals(mMaxSearchDate);

        if (!nonDefaultFilterSetup || !nonDefaultDatesSetup) {
            for (int i = 0; i < mPredefOptions.size(); i++) {
                TMGSDateOption predefOption = mPredefOptions.get(i);
                if (predefOption.mType == TMGSDateOption.TYPE.ALL_VALID_DATES) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < mPredefOptions.size(); i++) {
                TMGSDateOption predefOption = mPredefOptions.get(i);
                Date predefStartDate = predefOption.getStartDate();
                Date predefendDate = predefOption.getEndDate();

                if (predefStartDate.equals(startDate) && predefendDate.equals(endDate)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void onClick(View view) {
        // Each button toggles its own calendar container, and opening one closes the other so at
        // most one picker is visible.
        if (view == mStartDateBtn) {
            if (mDateFromCalendarContainer.getVisibility() == View.VISIBLE) {
                mDateFromCalendarContainer.setVisibility(View.GONE);
            } else {
                mDateFromCalendarContainer.setVisibility(View.VISIBLE);
                mDateToCalendarContainer.setVisibility(View.GONE);
            }
            // The picker is built lazily on first open and added to its container once; later
            // clicks reuse it.
            if (mStartDateDatePicker == null) {
                int dpStyle = R.style.p4p_tmgs_date_picker_style;
                mStartDateDatePicker = new DatePicker(getContext(), null, 0, dpStyle);
                mStartDateDatePicker.setCalendarViewShown(false);
                Calendar cal = DateUtils.getCalendar();
                Date startDate = mNewFilterBuilder.getStartDate();
                startDate = DateUtils.normalizeToDayStart(startDate);
                cal.setTime(startDate);
                mStartDateDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
                mDateFromCalendarContainer.addView(mStartDateDatePicker);
            }

            // make sure the date is valid
            setupDates(mStartDateDatePicker, mStartDateText, mNewFilterBuilder.getStartDate(), mMinSearchDate, mMaxSearchDate);
            // Clears the preset highlight because the user is now editing dates by hand;
            // `onSwitchExclOptionSelected` ignores negative indices.
            mPredefOptSwitch.setSelection(-1, false);

        } else if (view == mEndDateBtn) {
            if (mDateToCalendarContainer.getVisibility() == View.VISIBLE) {
                mDateToCalendarContainer.setVisibility(View.GONE);
            } else {
                mDateToCalendarContainer.setVisibility(View.VISIBLE);
                mDateFromCalendarContainer.setVisibility(View.GONE);
            }
            if (mEndDateDatePicker == null) {
                int dpStyle = R.style.p4p_tmgs_date_picker_style;
                mEndDateDatePicker = new DatePicker(getContext(), null, dpStyle, dpStyle);
                mEndDateDatePicker.setCalendarViewShown(false);
                Calendar cal = DateUtils.getCalendar();
                Date startDate = mNewFilterBuilder.getStartDate();
                startDate = DateUtils.normalizeToDayStart(startDate);
                cal.setTime(startDate);
                mEndDateDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), this);
                mDateToCalendarContainer.addView(mEndDateDatePicker);
            }

            // make sure the date is valid
            setupDates(mEndDateDatePicker, mEndDateText, mNewFilterBuilder.getEndDate(), mMinSearchDate, mMaxSearchDate);
            mPredefOptSwitch.setSelection(-1, false);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pattern output looks like "Friday, *3. May** …" before `setDateFormatted` converts the
        // asterisks to bold tags.
        mSdf = new SimpleGMTDateFormat("EEEE, *d. MMMM** yyyy", Locale.getDefault());
        // `getArguments()` must be non-null here; a missing key yields 0, so the bound becomes the
        // epoch.
        mMinSearchDate = new Date(getArguments().getLong(ARG_MIN_SEARCH_DATE_LONG));
        mMaxSearchDate = new Date(getArguments().getLong(ARG_MAX_SEARCH_DATE_LONG));
        String predefOpsStr = getArguments().getString(ARG_PREDEF_OPTIONS_STR);
        // Presets are parsed against the search bounds, which the parser receives alongside the
        // options string.
        mPredefOptions = TMGSDateOption.parseOptions(predefOpsStr, mMinSearchDate, mMaxSearchDate);

        String dateRangeLimitStr = getArguments().getString(ARG_SELECTED_DATES_RANGE_LIMIT);
        // The parse result may be null, which `onDateChanged` treats as "no limit".
        mDateRangeLimit = TMGSDateRangeLimit.parseParam(dateRangeLimitStr);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.p4p_tmgs_filter_dates_popup, container, false);
        mStartDateBtn = baseView.findViewById(R.id.tmgs_zeitraum_date_from_btn);
        mStartDateBtn.setOnClickListener(this);
        mEndDateBtn = baseView.findViewById(R.id.tmgs_zeitraum_date_to_btn);
        mEndDateBtn.setOnClickListener(this);
        mStartDateText = baseView.findViewById(R.id.tmgs_zeitraum_date_from_text);
        mEndDateText = baseView.findViewById(R.id.tmgs_zeitraum_date_to_text);
        mDateFromCalendarContainer = baseView.findViewById(R.id.tmgs_zeitraum_calendar_from_container);
        mDateToCalendarContainer = baseView.findViewById(R.id.tmgs_zeitraum_calendar_to_container);

        mOptionsContainer = baseView.findViewById(R.id.tmgs_zeitraum_opts_container);
        mOptionsContainer.removeAllViews();
        // Buttons are kept in this array in the same order as `mPredefOptions`, so a `SwitchExcl`
        // index maps directly to a preset.
        View[] optBtns = new View[mPredefOptions.size()];

        for (int i = 0; i < optBtns.length; i++) {
            View optionBtn = inflater.inflate(R.layout.p4p_tmgs_option_btn, mOptionsContainer, false);
            optBtns[i] = optionBtn;
            mOptionsContainer.addView(optionBtn);
            // The cast requires the option button layout's root view to be a `TextView`.
            TextView optTv = (TextView) optionBtn;
            optTv.setText(mPredefOptions.get(i).getOptionText(getContext()));
        }

        // Uses the committed filter to decide whether the default preset should be highlighted;
        // the result may be -1, meaning no button starts selected.
        boolean nonDefaultFilterSetup = mCurrFilter.isNonDefaultDateSetup();
        int optionIdx = getSelectedPredefDateOptionIdx(nonDefaultFilterSetup);
        mPredefOptSwitch = new SwitchExcl(optionIdx, optBtns);
        mPredefOptSwitch.setListener(this);

        return baseView;
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // After setting the start, if it lies after the end, the end is pulled forward to the
        // start. Otherwise the range limit may move the end while the start is kept. The other
        // picker is updated only if it has been created.
        if (datePicker == mStartDateDatePicker) {
            mNewFilterBuilder.setStartDate(year, month, dayOfMonth);
            Date startDate = mNewFilterBuilder.getStartDate();
            if (startDate.after(mNewFilterBuilder.getEndDate())) {
                mNewFilterBuilder.setEndDate(startDate);
                if (mEndDateDatePicker != null) {
                    Calendar cal = DateUtils.getCalendar();
                    cal.setTime(startDate);
                    mEndDateDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                }
            } else {
                if (mDateRangeLimit != null) {
                    mNewFilterBuilder.limitDateRangeKeepingStartDate(mDateRangeLimit);
                    if (mEndDateDatePicker != null) {
                        Calendar cal = DateUtils.getCalendar();
                        cal.setTime(mNewFilterBuilder.getEndDate());
                        mEndDateDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    }
                }
            }

        } else if (datePicker == mEndDateDatePicker) {
            mNewFilterBuilder.setEndDate(year, month, dayOfMonth);
            Date endDate = mNewFilterBuilder.getEndDate();
            if (endDate.before(mNewFilterBuilder.getStartDate())) {
                mNewFilterBuilder.setStartDate(endDate);
                if (mStartDateDatePicker != null) {
                    Calendar cal = DateUtils.getCalendar();
                    cal.setTime(endDate);
                    mStartDateDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                }
            } else {
                if (mDateRangeLimit != null) {
                    mNewFilterBuilder.limitDateRangeKeepingEndDate(mDateRangeLimit);
                    if (mStartDateDatePicker != null) {
                        Calendar cal = DateUtils.getCalendar();
                        cal.setTime(mNewFilterBuilder.getStartDate());
                        mStartDateDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    }
                }
            }
        }

        // Both texts are refreshed because either date may have been adjusted above.
        setDateFormatted(mStartDateText, mNewFilterBuilder.getStartDate());
        setDateFormatted(mEndDateText, mNewFilterBuilder.getEndDate());

        // Passing true skips the default shortcut, so a preset is highlighted only if its dates
        // match exactly, otherwise the highlight is cleared with -1.
        int optionIdx = getSelectedPredefDateOptionIdx(true);
        mPredefOptSwitch.setSelection(optionIdx, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the displays from the committed filter rather than the builder; on the first
        // resume both pickers are still null, so only the texts are set.
        setupDates(mStartDateDatePicker, mStartDateText, mCurrFilter.getStartDate(), mMinSearchDate, mMaxSearchDate);
        setupDates(mEndDateDatePicker, mEndDateText, mCurrFilter.getEndDate(), mMinSearchDate, mMaxSearchDate);
    }

    @Override
    public boolean onSwitchExclOptionSelected(SwitchExcl switchExcl, int idx, int viewId) {
        // A negative index means the selection was cleared, as `onClick` does, so no dates change.
        if (idx < 0) return true;
        mDateToCalendarContainer.setVisibility(View.GONE);
        mDateFromCalendarContainer.setVisibility(View.GONE);

        TMGSDateOption dateOption = mPredefOptions.get(idx);

        Date startDate = dateOption.getStartDate();
        Date endDate = dateOption.getEndDate();

        setDateFormatted(mStartDateText, startDate);
        setDateFormatted(mEndDateText, endDate);

        // Pickers are synced only if they exist; an uncreated picker is initialized from the
        // builder when it is first opened.
        if (mStartDateDatePicker != null) {
            Calendar cal = DateUtils.getCalendar();
            cal.setTime(startDate);
            mStartDateDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
        if (mEndDateDatePicker != null) {
            Calendar cal = DateUtils.getCalendar();
            cal.setTime(endDate);
            mEndDateDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }

        // The builder is updated after the views, and the popup then closes immediately.
        mNewFilterBuilder.setStartDate(startDate);
        mNewFilterBuilder.setEndDate(endDate);

        this.dismiss();
        return true;
    }

    /**
     * `dp` and `tv` may each be null and are then skipped. The picker is moved to the day of
     * `date`, then bounded by the calendar days of `minDate` and `maxDate`. Those day values are
     * copied into a second calendar, which keeps that calendar's own time of day. The text shows
     * the unnormalized `date`.
     */
    protected void setupDates(DatePicker dp, TextView tv, Date date, Date minDate, Date maxDate) {
        if (dp != null) {
            Calendar cal = DateUtils.getCalendar();
            Date normalized = DateUtils.normalizeToDayStart(date);
            cal.setTime(normalized);
            dp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

            Calendar mindateCal = DateUtils.getCalendar(true);
            cal.setTime(minDate);
            mindateCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dp.setMinDate(mindateCal.getTime().getTime());
            cal.setTime(maxDate);
            mindateCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dp.setMaxDate(mindateCal.getTime().getTime());
        }
        if (tv != null) {
            setDateFormatted(tv, date);
        }
    }
}
