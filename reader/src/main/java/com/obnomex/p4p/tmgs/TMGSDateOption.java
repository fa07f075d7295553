/*
 * Turns a comma-separated option string into date ranges for the search's date filter and gives
 * each range a label. parseOptions reads each token's count and trailing unit letter. The
 * constructor steps back from maxDate by that amount, so every option ends at maxDate and none
 * starts before minDate.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;

import com.obnomex.p4plib.R;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A predefined date range of the search's date filter. The option set comes from the app
 * parameter GSDateSet, e.g. "0,0d,1d,2d,1w,2w,4w": "0" is all valid dates, "Nd"/"Nw"/"Nm"/"Ny"
 * the last N days/weeks/months/years up to the latest search date ("0d" is that day alone).
 */
public class TMGSDateOption {

    public enum TYPE {
        ALL_VALID_DATES,
        LAST_DAYS,
        LAST_WEEKS,
        LAST_MONTHS,
        LAST_YEARS
    }

    public final TYPE mType;
    public final int mCount;
    protected final Date mStartDate;
    protected final Date mEndDate;

    /**
     * The start is minDate for ALL_VALID_DATES; otherwise it is maxDate moved back count units of
     * the type's calendar field. For example, "2w" steps back 14 days: with maxDate on day 100 of
     * a year the start is day 86, but with minDate on day 90 it becomes day 90.
     */
    protected TMGSDateOption(TYPE type, int count, Date minDate, Date maxDate) {
        mType = type;
        mCount = count;
        mEndDate = maxDate;

        if (type == TYPE.ALL_VALID_DATES) {
            mStartDate = minDate;
        } else {
            Calendar cal = DateUtils.getCalendar();
            cal.setTime(maxDate);
            switch (type) {
                case LAST_WEEKS: cal.add(Calendar.WEEK_OF_YEAR, -count); break;
                case LAST_MONTHS: cal.add(Calendar.MONTH, -count); break;
                case LAST_YEARS: cal.add(Calendar.YEAR, -count); break;
                // LAST_DAYS lands here; ALL_VALID_DATES never reaches this switch.
                default: cal.add(Calendar.DAY_OF_YEAR, -count); break;
            }
            Date start = cal.getTime();
            // a range never starts before the earliest search date
            mStartDate = start.before(minDate) ? minDate : start;
        }
    }

    /**
     * Unreadable entries are skipped.
     */
    public static List<TMGSDateOption> parseOptions(String optionsStr, Date minDate, Date maxDate) {
        List<TMGSDateOption> res = new ArrayList<>();
        if (optionsStr == null)
            return res;

        for (String token : optionsStr.split(",")) {
            // Tokens are trimmed and lowercased, so " 2W " reads as two weeks, and empty tokens
            // such as those from ",," are skipped.
            String t = token.trim().toLowerCase();
            if (t.length() == 0)
                continue;
            try {
                // The bare "0" has no unit letter, so it is checked before the last character is
                // read as a unit.
                if (t.equals("0")) {
                    res.add(new TMGSDateOption(TYPE.ALL_VALID_DATES, 0, minDate, maxDate));
                    continue;
                }
                TYPE type;
                switch (t.charAt(t.length() - 1)) {
                    case 'd': type = TYPE.LAST_DAYS; break;
                    case 'w': type = TYPE.LAST_WEEKS; break;
                    case 'm': type = TYPE.LAST_MONTHS; break;
                    case 'y': type = TYPE.LAST_YEARS; break;
                    default: continue;
                }
                // A token that is only a unit letter, such as "d", leaves an empty count. Like
                // "xd", it throws NumberFormatException and is skipped below.
                int count = Integer.parseInt(t.substring(0, t.length() - 1));
                res.add(new TMGSDateOption(type, count, minDate, maxDate));
            } catch (NumberFormatException ignored) {
            }
        }
        return res;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public String getOptionText(Context ctx) {
        switch (mType) {
            case ALL_VALID_DATES:
                return ctx.getString(R.string.p4p_tmgs_date_opt_all);
            case LAST_DAYS:
                // Only day counts 0 and 1 get their own labels; any other count fills the plural
                // string of its unit.
                if (mCount == 0)
                    return ctx.getString(R.string.p4p_tmgs_date_opt_today);
                if (mCount == 1)
                    return ctx.getString(R.string.p4p_tmgs_date_opt_yesterday);
                return ctx.getString(R.string.p4p_tmgs_date_opt_days, mCount);
            case LAST_WEEKS:
                return ctx.getString(R.string.p4p_tmgs_date_opt_weeks, mCount);
            case LAST_MONTHS:
                return ctx.getString(R.string.p4p_tmgs_date_opt_months, mCount);
            default:
                return ctx.getString(R.string.p4p_tmgs_date_opt_years, mCount);
        }
    }
}
