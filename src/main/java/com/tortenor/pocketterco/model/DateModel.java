/*
 * Plain holder for a date's numeric parts, plus month and weekday names.
 */
package com.tortenor.pocketterco.model;

public class DateModel {
    public int year;
    public String month;
    public int monthNumber;
    public int day;
    public String dayOfWeek;
    public Boolean isSunday;
}
