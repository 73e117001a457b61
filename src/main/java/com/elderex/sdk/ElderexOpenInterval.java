/*
 * The opening schedule of a place: weekly opening days, specific days and break days, each given
 * as a list of intervals with a day and opening and closing hour and minute. It also offers a
 * check of whether a date falls within the open hours.
 */
package com.elderex.sdk;

import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public interface ElderexOpenInterval extends Parcelable {

    public List<ElderexInterval> openingDays();
    public List<ElderexInterval> specificDays();
    public List<ElderexInterval> breakDays();

    public boolean isWithinOpenHours(Date aDate);

    public interface ElderexInterval extends Parcelable {
        /**
         * The kind of interval, matching the three lists above: weekly, breaks or specific.
         */
        enum IntervalType {
            WEEK,
            BREAKS,
            SPECIFIC
        }

        public IntervalType intervalType();
        public int day();
        public int openHour();
        public int openMinute();
        public int closeHour();
        public int closeMinute();
        /**
         * The opening and closing times as Calendar values in the given time zone.
         */
        public Calendar getOpenTime(TimeZone aTimeZone);
        public Calendar getCloseTime(TimeZone aTimeZone);
    }
}
