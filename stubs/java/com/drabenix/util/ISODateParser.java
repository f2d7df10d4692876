/*
 * Stand-in for the maker's util library (com.drabenix.util), which no registry serves:
 * only the members the project calls.
 */
package com.drabenix.util;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

/**
 * Writes calendar times as ISO-8601 text, e.g. 2024-05-01T13:45:10.123+02:00.
 */
public final class ISODateParser {

    private static final ISODateParser INSTANCE = new ISODateParser();
    private static final DateTimeFormatter FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private ISODateParser() {
    }

    public static ISODateParser getInstance() {
        return INSTANCE;
    }

    /**
     * The calendar's instant in the calendar's time zone.
     */
    public String parse(Calendar calendar) {
        ZonedDateTime time = calendar.toInstant().atZone(calendar.getTimeZone().toZoneId());
        return FORMAT.format(time);
    }
}
