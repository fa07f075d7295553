/*
 * Date arithmetic, rounding and same-day or same-year checks on calendars fixed to GMT unless
 * getCalendar(true) asks for the device zone. Methods taking Date first convert it to a GMT
 * Calendar, so day boundaries follow GMT, not local time. The Calendar-taking normalize methods
 * modify their argument and return it.
 */
package com.obnomex.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	public static Date addDay(final Date date, int num){
		final Calendar c = getCalendar();
		c.setTime(date);
		c.add(Calendar.DAY_OF_YEAR, num);
		return c.getTime();
	}

	/**
	 * Counts calendar-day boundaries between the two dates, ignoring time of day, and is never
	 * negative because the earlier one is swapped into c1. Example: 30 Dec 2019 (day 364 of 365)
	 * to 2 Jan 2021 (day 2): 1 + 2 = 3, plus 366 for 2020, gives 369.
	 */
	public static int calcDays(Calendar c1, Calendar c2) {
		if (c1.after(c2)) {
			Calendar tmp = c1;
			c1 = c2;
			c2 = tmp;
		}

		int y1 = c1.get(Calendar.YEAR);
		int y2= c2.get(Calendar.YEAR);
		if (y1 == y2) {
			return (c2.get(Calendar.DAY_OF_YEAR) - c1.get(Calendar.DAY_OF_YEAR));
		} else {
			int days = c1.getActualMaximum(Calendar.DAY_OF_YEAR) - c1.get(Calendar.DAY_OF_YEAR);

			days = days + c2.get(Calendar.DAY_OF_YEAR);

			y1++;
			if (y2 == y1) return days;

			// A GMT calendar set to 1 January of each year in between yields that year's length,
			// 365 or 366.
			final Calendar tt = getCalendar();

			while (y1 < y2) {
				tt.set(y1, 0, 1);

				days = days + tt.getActualMaximum(Calendar.DAY_OF_YEAR);
				y1++;
			}

			return days;
		}
	}

	public static Calendar getCalendar() {
		return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	}

	public static Calendar getCalendar(boolean localTZ) {
		return (localTZ ? Calendar.getInstance() : getCalendar());
	}

	/**
	 * Floors to a 10-minute boundary, e.g. 14:37:25.500 becomes 14:30:00.000.
	 */
	public static Date getLastRound10minutesDate(Date date) {
		final Calendar d = getCalendar();
		d.setTime(date);
		d.set(Calendar.MINUTE, (d.get(Calendar.MINUTE)/10)*10);
		d.set(Calendar.SECOND, 0);
		d.set(Calendar.MILLISECOND, 0);

		return d.getTime();
	}

	/**
	 * Adds ten minutes, then floors: 14:37 gives 14:40, exactly 14:30 gives 14:40, and 23:55 rolls
	 * into the next day as 00:00.
	 */
	public static Date getNextRound10minutesDate(Date date) {
		final Calendar d = getCalendar();
		d.setTime(date);
		d.add(Calendar.MINUTE, 10);
		d.set(Calendar.MINUTE, (d.get(Calendar.MINUTE)/10)*10);
		d.set(Calendar.SECOND, 0);
		d.set(Calendar.MILLISECOND, 0);

		return d.getTime();
	}

	/**
	 * Each calendar's fields are read in its own time zone, so calendars in different zones are
	 * compared as they stand.
	 */
	public static boolean isSameDay(Calendar ref, Calendar date) {
		return ((ref.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) && (ref.get(Calendar.YEAR) == date.get(Calendar.YEAR)));
	}

	public static boolean isSameDay(Date refDate, Date date) {
		final Calendar ref = getCalendar();
		ref.setTime(refDate);

		final Calendar cal = getCalendar();
		cal.setTime(date);

		return isSameDay(ref, cal);
	}

	public static boolean isSameDay(Date refDate, Calendar date) {
		final Calendar ref = getCalendar();
		ref.setTime(refDate);

		return isSameDay(ref, date);
	}

	public static boolean isSameYear(Calendar ref, Calendar date) {
		return (ref.get(Calendar.YEAR) == date.get(Calendar.YEAR));
	}

	public static boolean isSameYear(Date refDate, Date date) {
		final Calendar ref = getCalendar();
		ref.setTime(refDate);

		final Calendar cal = getCalendar();
		cal.setTime(date);

		return isSameYear(ref, cal);
	}

	/**
	 * Modifies and returns the passed calendar; hour is set in that calendar's own zone.
	 */
	public static Calendar normalizeToDay12Noon(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public static Calendar normalizeToDayStart(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal;
	}

	public static Date normalizeToDayStart(Date date) {
		final Calendar cal = getCalendar();
		cal.setTime(date);

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();
	}
}
