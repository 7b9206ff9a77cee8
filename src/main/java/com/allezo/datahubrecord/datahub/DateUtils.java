package com.allezo.datahubrecord.datahub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * The date in GMT without the zone name; callers append " GMT".
     */
    public static String formatRfc822Date(Date date) {
        // Locale.US keeps English day and month names whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        // Without this the device's zone would shift the hour.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
