package com.obnomex.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A SimpleDateFormat in the GMT zone: the P4P servers' dates ("yyyy-MM-dd HH:mm:ss") are GMT.
 */
public class SimpleGMTDateFormat extends SimpleDateFormat {

    public SimpleGMTDateFormat(String pattern) {
        super(pattern);
        setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public SimpleGMTDateFormat(String pattern, Locale locale) {
        super(pattern, locale);
        setTimeZone(TimeZone.getTimeZone("GMT"));
    }
}
