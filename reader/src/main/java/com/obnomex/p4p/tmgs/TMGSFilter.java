/*
 * Holds the search criteria a query carries: the selected and offered group ids, an optional start
 * and end date, and two issue options. A Builder copies a filter, edits the copy and compares it
 * with the original. build hands out another copy, so later builder calls never change a built
 * filter. Null dates resolve at each read to the app callback's search bounds, and the filter can
 * be written to and restored from a Parcel.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.p4p.model.Group;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/**
 * The search filter: the groups searched, the date range and the issue options. It is immutable;
 * changes go through a Builder. Unset dates stand for the app's whole searchable range, and no
 * selected group stands for all groups.
 */
public class TMGSFilter implements Parcelable {

    public enum SELECTED_OPTION {
        ALL_ISSUES,
        ACCESSIBLE_ISSUES,
        DOWNLOADED_ISSUES
    }

    public enum SELECTED_CONTENT_TYPE {
        ALL_ISSUES,
        PDF_ISSUES,
        HTML_ISSUES
    }

    /**
     * Insertion-ordered and free of duplicates, so the joined id string lists groups in the order
     * they were selected.
     */
    protected LinkedHashSet<Integer> mSelectedGroupsIds = new LinkedHashSet<>();
    /**
     * The groups the user can pick from, in the order setAllGroups received them. They are used
     * when no group is selected and to judge whether all groups are selected.
     */
    protected ArrayList<Integer> mAllGroupsIds = new ArrayList<>();
    /**
     * Null means the default bound, looked up afresh on every read rather than stored.
     */
    protected Date mStartDate;
    protected Date mEndDate;
    protected SELECTED_OPTION mSelectedOption = SELECTED_OPTION.ALL_ISSUES;
    protected SELECTED_CONTENT_TYPE mSelectedContentType = SELECTED_CONTENT_TYPE.ALL_ISSUES;

    protected TMGSFilter() {
    }

    /**
     * Copies the collections, so builder edits to the copy leave the source's set and list alone.
     */
    protected TMGSFilter(TMGSFilter o) {
        mSelectedGroupsIds.addAll(o.mSelectedGroupsIds);
        mAllGroupsIds.addAll(o.mAllGroupsIds);
        mStartDate = o.mStartDate;
        mEndDate = o.mEndDate;
        mSelectedOption = o.mSelectedOption;
        mSelectedContentType = o.mSelectedContentType;
    }

    public Builder modify() {
        return new Builder(this);
    }

    public List<Integer> getSelectedGroupsIds() {
        return new ArrayList<>(mSelectedGroupsIds);
    }

    /**
     * The selected group ids joined by commas; with none selected, all offered groups.
     */
    public String getSelectedPdfGroupsIdsString() {
        StringBuilder sb = new StringBuilder();
        // Selected {7, 3} gives "7,3". With none selected and [1, 2, 3] offered it gives "1,2,3",
        // and with both empty the result is an empty string.
        for (Integer id : mSelectedGroupsIds.isEmpty() ? mAllGroupsIds : mSelectedGroupsIds) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(id);
        }
        return sb.toString();
    }

    public boolean isPdfGroupSelected(Group group) {
        return group != null && mSelectedGroupsIds.contains(group.getGroupId());
    }

    public Date getStartDate() {
        return mStartDate != null ? mStartDate : defaultStartDate();
    }

    public Date getEndDate() {
        return mEndDate != null ? mEndDate : defaultEndDate();
    }

    public SELECTED_OPTION getSelectedOption() {
        return mSelectedOption;
    }

    public SELECTED_CONTENT_TYPE getSelectedContentTypeOption() {
        return mSelectedContentType;
    }

    /**
     * The file type sent to the server, or null for all types.
     */
    public String getSelectedContentTypeString() {
        switch (mSelectedContentType) {
            case PDF_ISSUES: return "pdf";
            case HTML_ISSUES: return "html";
            default: return null;
        }
    }

    public boolean getFlagOnlyAccessibleIssues() {
        return mSelectedOption == SELECTED_OPTION.ACCESSIBLE_ISSUES;
    }

    public boolean getFlagOnlyDownloadedIssues() {
        return mSelectedOption == SELECTED_OPTION.DOWNLOADED_ISSUES;
    }

    public boolean isNonDefaultDateSetup() {
        // A date set explicitly but equal to its default still counts as default here.
        return (mStartDate != null && !mStartDate.equals(defaultStartDate()))
                || (mEndDate != null && !mEndDate.equals(defaultEndDate()));
    }

    /**
     * True when some, but not all offered, groups are selected.
     */
    public boolean isNonDefaultSelectedGroupsSetup() {
        // With [1, 2, 3] offered, {1, 2} gives true while {1, 2, 3} or {} gives false. If nothing
        // is offered, any selection gives false, because containsAll of an empty list is true.
        return !mSelectedGroupsIds.isEmpty() && !mSelectedGroupsIds.containsAll(mAllGroupsIds);
    }

    public boolean isNonDefaultOptionsSetup() {
        return mSelectedOption != SELECTED_OPTION.ALL_ISSUES || mSelectedContentType != SELECTED_CONTENT_TYPE.ALL_ISSUES;
    }

    public boolean hideBoughtIssuesOption() {
        return false;
    }

    public boolean showIssuesTypeOption() {
        return TMGSManager.get() != null && TMGSManager.get().getAppCallback().contentTypeFilterEnabled();
    }

    /**
     * Without a manager the start falls back to the epoch and the end below to the current time.
     */
    protected static Date defaultStartDate() {
        return TMGSManager.get() != null ? TMGSManager.get().getAppCallback().getMinSearchDate() : new Date(0);
    }

    protected static Date defaultEndDate() {
        return TMGSManager.get() != null ? TMGSManager.get().getAppCallback().getMaxSearchDate() : new Date();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TMGSFilter)) return false;
        TMGSFilter f = (TMGSFilter) o;
        // Compares raw dates, so a null date and an explicit date equal to the default differ.
        // mAllGroupsIds is left out, and hashCode uses the same five fields to stay consistent
        // with equals.
        return mSelectedGroupsIds.equals(f.mSelectedGroupsIds)
                && Objects.equals(mStartDate, f.mStartDate)
                && Objects.equals(mEndDate, f.mEndDate)
                && mSelectedOption == f.mSelectedOption
                && mSelectedContentType == f.mSelectedContentType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSelectedGroupsIds, mStartDate, mEndDate, mSelectedOption, mSelectedContentType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in CREATOR; Long.MIN_VALUE marks a null
        // date.
        dest.writeList(new ArrayList<>(mSelectedGroupsIds));
        dest.writeList(mAllGroupsIds);
        dest.writeLong(mStartDate != null ? mStartDate.getTime() : Long.MIN_VALUE);
        dest.writeLong(mEndDate != null ? mEndDate.getTime() : Long.MIN_VALUE);
        // Enums are stored by ordinal, so reordering their constants changes what a stored parcel
        // restores to.
        dest.writeInt(mSelectedOption.ordinal());
        dest.writeInt(mSelectedContentType.ordinal());
    }

    public static final Creator<TMGSFilter> CREATOR = new Creator<TMGSFilter>() {
        @Override
        public TMGSFilter createFromParcel(Parcel in) {
            TMGSFilter f = new TMGSFilter();
            ArrayList<Integer> ids = new ArrayList<>();
            // The ids are read into a list first and then added to the set, which keeps their
            // written order.
            in.readList(ids, Integer.class.getClassLoader());
            f.mSelectedGroupsIds.addAll(ids);
            in.readList(f.mAllGroupsIds, Integer.class.getClassLoader());
            long start = in.readLong();
            long end = in.readLong();
            f.mStartDate = start != Long.MIN_VALUE ? new Date(start) : null;
            f.mEndDate = end != Long.MIN_VALUE ? new Date(end) : null;
            f.mSelectedOption = SELECTED_OPTION.values()[in.readInt()];
            f.mSelectedContentType = SELECTED_CONTENT_TYPE.values()[in.readInt()];
            return f;
        }

        @Override
        public TMGSFilter[] newArray(int size) {
            return new TMGSFilter[size];
        }
    };

    /**
     * Collects changes on a copy; didChange tells whether the result differs from the start.
     */
    public static class Builder {

        /**
         * The state the builder started from; didChange compares the working copy against it.
         */
        protected final TMGSFilter mOrig;
        protected final TMGSFilter mFilter;

        public Builder() {
            mOrig = new TMGSFilter();
            mFilter = new TMGSFilter();
        }

        public Builder(TMGSFilter filter) {
            // A null filter starts from a fresh default filter.
            mOrig = filter != null ? filter : new TMGSFilter();
            mFilter = new TMGSFilter(mOrig);
        }

        public Builder setAllGroups(List<Group> groups) {
            // Replaces only the offered groups: a null list leaves none offered, and the selection
            // is not touched.
            mFilter.mAllGroupsIds.clear();
            if (groups != null)
                for (Group g : groups)
                    mFilter.mAllGroupsIds.add(g.getGroupId());
            return this;
        }

        /**
         * The int is autoboxed for the set, so removal goes by value, and adding an id that is
         * already selected changes nothing.
         */
        public Builder setGroupSelected(int groupId, boolean selected) {
            if (selected)
                mFilter.mSelectedGroupsIds.add(groupId);
            else
                mFilter.mSelectedGroupsIds.remove(groupId);
            return this;
        }

        public Builder setGroupSelected(Group group, boolean selected) {
            return setGroupSelected(group.getGroupId(), selected);
        }

        public Builder unselectAllPdfGroups() {
            mFilter.mSelectedGroupsIds.clear();
            return this;
        }

        public boolean isPdfGroupSelected(Group group) {
            return mFilter.isPdfGroupSelected(group);
        }

        /**
         * Offers the app's searchable groups and selects those the user picked in the app.
         */
        public Builder matchUsersSelectedGroups() {
            // Without a manager nothing changes. Earlier selections are kept, since this only adds
            // groups.
            if (TMGSManager.get() == null)
                return this;
            TMGSAppCallback cb = TMGSManager.get().getAppCallback();
            List<Group> groups = cb.getSearchableGroups();
            setAllGroups(groups);
            for (Group g : groups) {
                if (cb.isUserSelectedGroup(g))
                    setGroupSelected(g, true);
            }
            return this;
        }

        public Date getStartDate() {
            return mFilter.getStartDate();
        }

        public Date getEndDate() {
            return mFilter.getEndDate();
        }

        public Builder setStartDate(Date date) {
            mFilter.mStartDate = date;
            return this;
        }

        public Builder setEndDate(Date date) {
            mFilter.mEndDate = date;
            return this;
        }

        public Builder setStartDate(int year, int month, int dayOfMonth) {
            return setStartDate(dayDate(year, month, dayOfMonth));
        }

        public Builder setEndDate(int year, int month, int dayOfMonth) {
            return setEndDate(dayDate(year, month, dayOfMonth));
        }

        private static Date dayDate(int year, int month, int dayOfMonth) {
            Calendar cal = DateUtils.getCalendar();
            // clear() zeroes the time fields first, so the result is midnight of that day in the
            // calendar from DateUtils; month is zero-based as in Calendar.
            cal.clear();
            cal.set(year, month, dayOfMonth);
            return cal.getTime();
        }

        public Builder limitDateRangeKeepingStartDate(TMGSDateRangeLimit limit) {
            // Works on the effective dates, so null bounds resolve to their defaults first. When
            // the end lies past start plus the limit, for example more than three months past the
            // start with "3m", the end is set to exactly that point; otherwise nothing changes.
            Date maxEnd = limit.getMaxEndDate(getStartDate());
            if (getEndDate().after(maxEnd))
                setEndDate(maxEnd);
            return this;
        }

        public Builder limitDateRangeKeepingEndDate(TMGSDateRangeLimit limit) {
            // The mirror case: a start earlier than end minus the limit moves up to that point,
            // and the end stays.
            Date minStart = limit.getMinStartDate(getEndDate());
            if (getStartDate().before(minStart))
                setStartDate(minStart);
            return this;
        }

        public Builder setSelectedOption(SELECTED_OPTION option) {
            mFilter.mSelectedOption = option;
            return this;
        }

        public Builder setOnlyAccessible(boolean only) {
            // Clearing a flag resets the option only when that flag is the one set, so
            // setOnlyAccessible(false) keeps DOWNLOADED_ISSUES.
            if (only)
                mFilter.mSelectedOption = SELECTED_OPTION.ACCESSIBLE_ISSUES;
            else if (mFilter.mSelectedOption == SELECTED_OPTION.ACCESSIBLE_ISSUES)
                mFilter.mSelectedOption = SELECTED_OPTION.ALL_ISSUES;
            return this;
        }

        public Builder setOnlyDownloaded(boolean only) {
            if (only)
                mFilter.mSelectedOption = SELECTED_OPTION.DOWNLOADED_ISSUES;
            else if (mFilter.mSelectedOption == SELECTED_OPTION.DOWNLOADED_ISSUES)
                mFilter.mSelectedOption = SELECTED_OPTION.ALL_ISSUES;
            return this;
        }

        public Builder setSelectedContentTypeOption(SELECTED_CONTENT_TYPE type) {
            mFilter.mSelectedContentType = type;
            return this;
        }

        /**
         * "pdf" or "html" (an issue's file type or the server's docType); anything else means all.
         */
        public Builder setSelectedContentTypeOption(String type) {
            // Matching ignores case; null or any other text selects ALL_ISSUES.
            if ("pdf".equalsIgnoreCase(type))
                mFilter.mSelectedContentType = SELECTED_CONTENT_TYPE.PDF_ISSUES;
            else if ("html".equalsIgnoreCase(type))
                mFilter.mSelectedContentType = SELECTED_CONTENT_TYPE.HTML_ISSUES;
            else
                mFilter.mSelectedContentType = SELECTED_CONTENT_TYPE.ALL_ISSUES;
            return this;
        }

        public boolean didChange() {
            // Goes through equals, so a change to the offered groups alone does not count as a
            // change.
            return !mFilter.equals(mOrig);
        }

        public TMGSFilter build() {
            // Returns a copy, so the builder can keep editing without affecting filters already
            // built.
            return new TMGSFilter(mFilter);
        }
    }
}
