package com.obnomex.p4p.tmgs;

import com.obnomex.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * The longest date range a search may span, from the app parameter GSRangeLimit: a count and a
 * unit, "d" days, "w" weeks, "m" months or "y" years (e.g. "3m"); a bare count means days.
 */
public class TMGSDateRangeLimit {

    protected final int mCalendarField;
    protected final int mCount;

    protected TMGSDateRangeLimit(int calendarField, int count) {
        mCalendarField = calendarField;
        mCount = count;
    }

    /**
     * Null for a missing, empty, unreadable or non-positive limit: no limit then.
     */
    public static TMGSDateRangeLimit parseParam(String param) {
        if (param == null)
            return null;
        String p = param.trim().toLowerCase();
        if (p.length() == 0)
            return null;

        int field = Calendar.DAY_OF_YEAR;
        char unit = p.charAt(p.length() - 1);
        if (!Character.isDigit(unit)) {
            p = p.substring(0, p.length() - 1);
            switch (unit) {
                case 'd': field = Calendar.DAY_OF_YEAR; break;
                case 'w': field = Calendar.WEEK_OF_YEAR; break;
                case 'm': field = Calendar.MONTH; break;
                case 'y': field = Calendar.YEAR; break;
                default: return null;
            }
        }
        try {
            int count = Integer.parseInt(p.trim());
            return count > 0 ? new TMGSDateRangeLimit(field, count) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The latest end date allowed for a range starting at start.
     */
    public Date getMaxEndDate(Date start) {
        Calendar cal = DateUtils.getCalendar();
        cal.setTime(start);
        cal.add(mCalendarField, mCount);
        return cal.getTime();
    }

    /**
     * The earliest start date allowed for a range ending at end.
     */
    public Date getMinStartDate(Date end) {
        Calendar cal = DateUtils.getCalendar();
        cal.setTime(end);
        cal.add(mCalendarField, -mCount);
        return cal.getTime();
    }
}
