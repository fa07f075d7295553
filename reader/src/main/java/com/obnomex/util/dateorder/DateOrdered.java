package com.obnomex.util.dateorder;

/**
 * Something that lists in order of a date.
 */
public interface DateOrdered {
    /**
     * @return the date it is ordered by, in epoch milliseconds
     */
    long getTimestampMillis();
}
