/*
 * Orders Date values newest first by comparing the second argument with the first; any non-Date
 * argument fails the cast with ClassCastException.
 */
package com.obnomex.app;

import java.util.Comparator;
import java.util.Date;

final class DateComparator implements Comparator {

    @Override
    public final int compare(Object item1, Object item2) {
        Date date1 = (Date) item1;
        Date date2 = (Date) item2;

        return date2.compareTo(date1);
    }
}
