/*
 * Holds a start date, an end date and a day count in final fields, set once by the constructor.
 */
package com.obnomex.p4p.policies.access;

import java.util.Date;

public class BuyDates {
    public final Date START_DATE;
    public final Date END_DATE;
    public final int DAYS;
    
    protected BuyDates(Date startDate, Date endDate, int days) {
        START_DATE = startDate;
        END_DATE = endDate;
        DAYS = days;
    }
}
