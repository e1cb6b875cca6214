/*
 * Holds a point in time as epoch milliseconds, shifted in place by addMinutes and addDays and
 * ordered by that count.
 */
package BelvoVik;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * A point in time. Text without a zone is local time; toString gives UTC to the second, as in
 * 2024-01-05T09:00:00Z, so that such values compare as text.
 */
class DateTimeValue implements Comparable<DateTimeValue> {
    private long time;

    DateTimeValue(long time) {
        this.time = time;
    }

    DateTimeValue(Date date) {
        this(date.getTime());
    }

    public static DateTimeValue now() {
        return new DateTimeValue(System.currentTimeMillis());
    }

    /** Reads 2024-01-05, 2024-01-05 09:00:00.0, 2024-01-05T09:00:00 or 2024-01-05T09:00:00Z. */
    public static DateTimeValue parse(String text) {
        // A space becomes T, so 2024-01-05 09:00:00.0 reads like the ISO form; ten characters is a
        // bare date, taken at local midnight.
        String s = text.trim().replace(' ', 'T');
        if (s.length() == 10)
            return new DateTimeValue(LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
        TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parse(s);
        // Text with an offset or Z keeps that offset; other text is read in the system zone.
        Instant instant = t.isSupported(ChronoField.OFFSET_SECONDS) ? OffsetDateTime.from(t).toInstant()
            : LocalDateTime.from(t).atZone(ZoneId.systemDefault()).toInstant();
        return new DateTimeValue(instant.toEpochMilli());
    }

    public long getTime() {
        return time;
    }

    public void addMinutes(int minutes) {
        time += minutes * 60000L;
    }

    public void addDays(int days) {
        // Each day adds a fixed 86400000 ms, not a calendar day.
        time += days * 86400000L;
    }

    public int compareTo(DateTimeValue other) {
        return Long.compare(time, other.time);
    }

    public String toString() {
        // Milliseconds are dropped, so 09:00:00.750 prints as 09:00:00Z.
        return Instant.ofEpochMilli(time).truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
