/*
 * Splits a time span into consecutive subscription periods, each starting where the previous one
 * ended and lasting a fixed length; common day counts map to calendar months or years.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AutoAboPeriod {

	public final Date start;
	public final Date end;
	/**
	 * Period length as returned by DateUtils.calcDays for the period's start and end.
	 */
	public final int days;
	public final int recurrenceIdx;

	protected AutoAboPeriod(Date start, Date end, int days, int recurrenceIdx) {
		this.start = start;
		this.end = end;
		this.days = days;
		this.recurrenceIdx = recurrenceIdx;
	}

	/**
	 * 30, 60, 90 and 180 step by 1, 2, 3 and 6 calendar months and 365 by one year; any other
	 * value adds plain days. E.g. Jan 31 plus 30 lands at the end of February rather than on Mar
	 * 2.
	 */
	private static void addPeriodDays(Calendar c, int mAutoaboPeriodDays) {
		switch(mAutoaboPeriodDays) {
			case 30: c.add(Calendar.MONTH, 1); break;
			case 60: c.add(Calendar.MONTH, 2); break;
			case 90: c.add(Calendar.MONTH, 3); break;
			case 180: c.add(Calendar.MONTH, 6); break;
			case 365: c.add(Calendar.YEAR, 1); break;
			default: {
				c.add(Calendar.DAY_OF_YEAR, mAutoaboPeriodDays); break;
			}
		}
	}

	public static List<AutoAboPeriod> calcPeriods(Date start, Date end, int mAutoaboPeriodDays) {

		ArrayList<AutoAboPeriod> ret = new ArrayList<AutoAboPeriod>();

		Locale loc = Locale.US;
		Calendar startDate = Calendar.getInstance(loc);
		startDate.setTime(start);

		Calendar newDateCal = Calendar.getInstance(loc);
		// Every period that starts on or before end is produced, so the last one can extend past
		// end; a start after end gives an empty list.
		while(startDate.getTimeInMillis() <= end.getTime()) {
			newDateCal.setTime(startDate.getTime());
			addPeriodDays(newDateCal, mAutoaboPeriodDays);
			// recurrenceIdx is always 0 for periods built here.
			AutoAboPeriod newPeriod = new AutoAboPeriod(startDate.getTime(), newDateCal.getTime(), DateUtils.calcDays(startDate, newDateCal), 0);
			ret.add(newPeriod);
			startDate.setTime(newDateCal.getTime());
		}

		return ret;
	}

}
