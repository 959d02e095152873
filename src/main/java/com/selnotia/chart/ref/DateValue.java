package com.selnotia.chart.ref;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.ExcelDate;
import com.selnotia.util.TextBuffer;

import java.util.Calendar;

/**
 * A date and time of a pivot cache field, to the second. Its key packs the six parts into one
 * long that sorts in time order.
 */
public class DateValue extends FormulaValue {
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;

    private DateValue() {
    }

    /**
     * month is 1 to 12.
     */
    public DateValue(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public static Long toKey(int year, int month, int day, int hour, int minute, int second) {
        return Long.valueOf(pack(year, month, day, hour, minute, second));
    }

    private static long pack(int year, int month, int day, int hour, int minute, int second) {
        return ((((year * 13L + month) * 32L + day) * 24L + hour) * 60L + minute) * 60L + second;
    }

    /**
     * The calendar of a packed key.
     */
    public static Calendar toCalendar(long key) {
        int second = (int) (key % 60);
        key /= 60;
        int minute = (int) (key % 60);
        key /= 60;
        int hour = (int) (key % 24);
        key /= 24;
        int day = (int) (key % 32);
        key /= 32;
        int month = (int) (key % 13);
        int year = (int) (key / 13);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar;
    }

    /**
     * The packed key of a date serial number, as getSerial gives it for an equal date.
     */
    public static long toSerial(CacheOwner owner, double serial) {
        ExcelDate date = new ExcelDate();
        date.serial = serial;
        date.fillDateTimeDefault(0);
        return pack(date.year, date.month, date.day, date.hour24, date.minute, date.second);
    }

    public long getKey() {
        return pack(year, month, day, hour, minute, second);
    }

    public long getSerial() {
        return getKey();
    }

    @Override
    public Object getValue() {
        return Long.valueOf(getKey());
    }

    /**
     * The date serial number: days since 1900, with the time as the fraction.
     */
    @Override
    public double getDouble() {
        ExcelDate date = new ExcelDate();
        date.year = (short) year;
        date.month = (short) month;
        date.day = (short) day;
        date.hour24 = (short) hour;
        date.minute = (short) minute;
        date.second = (short) second;
        date.updateSerial();
        return date.serial;
    }

    @Override
    public Calendar getDate() {
        return toCalendar(getKey());
    }

    /**
     * The date in ISO form, such as 2024-03-05T14:30:00.
     */
    @Override
    public TextBuffer evaluate(CacheOwner owner) {
        return new TextBuffer(String.format("%04d-%02d-%02dT%02d:%02d:%02d", year, month, day, hour, minute, second));
    }

    @Override
    protected int kind() {
        return DATE;
    }
}
