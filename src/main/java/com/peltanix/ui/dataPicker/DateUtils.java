package com.peltanix.ui.dataPicker;

import java.util.Calendar;

public class DateUtils {

    /** Days in the month; month is 0-based, as Calendar.MONTH. */
    public static int getMonthDays(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Calendar.DAY_OF_WEEK of the month's first day (1 = Sunday); month is 0-based. */
    public static int getFirstDayWeek(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }
}
