package com.selnotia.formula;

import java.time.LocalDate;

/**
 * Serial numbers of the 1900 date system: day 1 is 1 January 1900, and day 60 is the 29 February
 * 1900 that the system counts although it did not exist.
 */
final class DateMath {
    private static final long BASE = LocalDate.of(1899, 12, 30).toEpochDay();

    private DateMath() {
    }

    /**
     * The serial of a date; months and days beyond their range carry into the next or previous
     * month and year, as DATE does. -1 for a date before 1900.
     */
    static double serial(int year, int month, int day) {
        if (year < 0) {
            return -1;
        }
        LocalDate date;
        try {
            date = LocalDate.of(year, 1, 1).plusMonths(month - 1L);
        } catch (java.time.DateTimeException e) {
            return -1;
        }
        long days = date.toEpochDay() - BASE;
        if (days < 61) {
            days--;
        }
        // the days count on from the first of the month, over the 29 February 1900 too
        days += day - 1L;
        return days < 0 ? -1 : days;
    }

    /** Year, month and day of a serial; 0 is 0 January 1900. */
    static int[] ymd(int serial) {
        if (serial == 60) {
            return new int[]{1900, 2, 29};
        }
        if (serial == 0) {
            return new int[]{1900, 1, 0};
        }
        LocalDate date = LocalDate.ofEpochDay(BASE + serial + (serial < 60 ? 1 : 0));
        return new int[]{date.getYear(), date.getMonthValue(), date.getDayOfMonth()};
    }

    /** 0 for Sunday to 6 for Saturday. */
    static int weekday(int serial) {
        return (serial + 6) % 7;
    }

    static boolean isLastOfMonth(int[] ymd) {
        return ymd[2] == LocalDate.of(ymd[0], ymd[1], 1).lengthOfMonth();
    }

    /** Days between two dates on a 360-day year, the US (NASD) or the European way. */
    static int days360(int start, int end, boolean european) {
        int[] s = ymd(start);
        int[] e = ymd(end);
        int sd = s[2];
        int ed = e[2];
        int em = e[1];
        int ey = e[0];
        if (european) {
            sd = Math.min(sd, 30);
            ed = Math.min(ed, 30);
        } else {
            if (sd == 31 || isLastOfMonth(s) && s[1] == 2) {
                sd = 30;
            }
            if (ed == 31) {
                if (sd < 30) {
                    ed = 1;
                    if (++em > 12) {
                        em = 1;
                        ey++;
                    }
                } else {
                    ed = 30;
                }
            }
        }
        return (ey - s[0]) * 360 + (em - s[1]) * 30 + (ed - sd);
    }
}
