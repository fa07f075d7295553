/*
 * Supplies the date bounds, searchable groups and optional date range-limit parameter that the
 * filter controller puts into its popups.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.Group;

import java.util.Date;
import java.util.List;

public interface TMGSFilterControllerDataProvider {
	Date getMinSearchDate();
	Date getMaxSearchDate();
	List<Group> getSearchableGroups();
	String getSelectableDateRangeLimitParam();
}
