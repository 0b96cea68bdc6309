/*
 * Static date helpers built on the default-locale Calendar and SimpleDateFormat: shifting now by
 * whole years, formatting and parsing with a pattern (birthday fields use a fixed year-month-day
 * one), and counting full years between two dates.
 */
package tech.cytetro.kit.core.util;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    /**
     * Shared by both formatBirthday and parseBirthday, so stored birthdays round-trip through the
     * same pattern.
     */
    private static final String BIRTHDAY_DATE_FORMAT = "yyyy-MM-dd";

    private DateUtils() {
        throw new AssertionError("No instances.");
    }

    @NonNull
    public static Date buildDateWithYearOffset(int yearOffset) {
        // Calendar.add clamps an invalid day, so an offset of -1 applied on a 29th of February
        // lands on the 28th.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.YEAR, yearOffset);

        return calendar.getTime();
    }

    @Nullable
    public static String formatBirthday(@Nullable Date date) {
        return formatDate(BIRTHDAY_DATE_FORMAT, date);
    }


    /**
     * Only use this for short-living formatters.
     * A new {@link SimpleDateFormat} is created for each call of this method.
     *
     * @param pattern The pattern describing the date and time format
     * @param date The date to format
     * @return The formatted date or null, if <code>date</code> is <code>null</code>
     */
    @SuppressLint("SimpleDateFormat")
    @Nullable
    public static String formatDate(@NonNull String pattern, @Nullable Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return formatDate(dateFormat, date);
    }

    @Nullable
    public static String formatDate(@NonNull SimpleDateFormat format, @Nullable Date date) {
        // A null date short-circuits before the formatter is touched, so the pattern is never
        // applied to null.
        return date != null ? format.format(date) : null;
    }

    @Nullable
    public static Date parseBirthday(@Nullable String date) {
        return parseDate(BIRTHDAY_DATE_FORMAT, date);
    }

    @SuppressLint("SimpleDateFormat")
    @Nullable
    public static Date parseDate(@NonNull String pattern, @Nullable String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return parseDate(dateFormat, date);
    }

    @Nullable
    public static Date parseDate(@NonNull SimpleDateFormat format, @Nullable String date) {
        try {
            // Any failure becomes null: a null string makes parse throw NullPointerException and
            // unmatched text throws ParseException, and both are caught here.
            return format.parse(date);
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Full years from first to last: the raw year difference is lowered by one when last's month
     * and day fall before first's, e.g. the 15th of June to the 14th of June ten years later gives
     * 10, then 9.
     */
    public static int getDiffYears(Date first, Date last) {
        Calendar a = getCalendar(first), b = getCalendar(last);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH) ||
                (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    /**
     * Uses the default time zone and locale, so month and day fields in getDiffYears depend on the
     * device settings.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
}
