/*
 * Models an area's opening schedule as three lists of per-day intervals (regular week hours,
 * breaks and dated exceptions) and answers whether the area is open now in the venue's timezone.
 * The JSON constructor converts the schedule into Schedule, Week and Interval objects, reads each
 * weekday field by name through reflection, and turns each yyyy-MM-dd key into a SPECIFIC entry.
 * The no-argument and area-ref constructors instead fill a default week open from 00:00 to
 * 23:59:59. Both this class and the nested ElderexTimeInWeek are Parcelable and must read fields
 * back in the order they wrote them. setTimezone must be called before isWithinOpenHours or
 * getTimeInWeek, since both dereference timezone.
 */
package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;

import com.elderex.sdk.dto.Interval;
import com.elderex.sdk.dto.Schedule;
import com.elderex.sdk.dto.Week;
import com.elderex.sdk.obfuscated.ConversionException;
import com.elderex.sdk.obfuscated.JsonHelper;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ElderexOpenInterval implements Parcelable, com.elderex.sdk.ElderexOpenInterval {
    /**
     * Regular weekly intervals, looked up by weekday name; getTimeInWeek returns the first match,
     * so any later entry for the same day is never consulted.
     */
    private List<ElderexTimeInWeek> openingDays;
    private List<ElderexTimeInWeek> breakDays;
    /**
     * Dated exceptions; each entry's dayName is derived from its date, and its specificDate is
     * what getSpecificDay compares against today.
     */
    private List<ElderexTimeInWeek> specificDays;
    private String areaRef;
    /**
     * Null until setTimezone or unparceling; isWithinOpenHours and getTimeInWeek read its zone
     * field directly.
     */
    private ElderexTimezone timezone;

    /**
     * Within this class it is only written to and read from the parcel.
     */
    public ElderexTimeInWeek mElderexTimeInWeek;

    /**
     * One interval on one named day, with times held as seconds after midnight, so openTime 34200
     * means 09:30. intervalType tags the list it belongs to, and specificDate is set only by the
     * dated constructor.
     */
    public static class ElderexTimeInWeek implements com.elderex.sdk.ElderexOpenInterval.ElderexInterval, Parcelable {
        private String dayName;
        /**
         * Seconds after midnight; an openTime and closeTime of 0 together mean a whole day (see
         * isWholeDay).
         */
        private int openTime;
        private int closeTime;
        private ElderexOpenInterval openInterval;

        private IntervalType intervalType;
        private Date specificDate;

        /**
         * Fields are read in exactly the order writeToParcel writes them; changing one side
         * without the other misaligns every later field.
         */
        protected ElderexTimeInWeek(Parcel in) {
            openInterval = in.readParcelable(ElderexOpenInterval.class.getClassLoader());
            dayName = in.readString();
            openTime = in.readInt();
            closeTime = in.readInt();
            // Date and enum travel as Serializable; specificDate may be null for entries that are
            // not dated.
            specificDate = (Date) in.readSerializable();
            intervalType = (IntervalType) in.readSerializable();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(openInterval, flags);
            dest.writeString(dayName);
            dest.writeInt(openTime);
            dest.writeInt(closeTime);
            dest.writeSerializable(specificDate);
            dest.writeSerializable(intervalType);
        }

        public static final Creator<ElderexTimeInWeek> CREATOR = new Creator<ElderexTimeInWeek>() {
            @Override
            public ElderexTimeInWeek createFromParcel(Parcel in) {
                return new ElderexTimeInWeek(in);
            }

            @Override
            public ElderexTimeInWeek[] newArray(int size) {
                return new ElderexTimeInWeek[size];
            }
        };

        /**
         * @return return day number as in Calendar#DAY_OF_WEEK (sunday is 1)
         */
        public int day() {
            // Matching ignores case, so "MON" gives 2; a name that matches none of the seven falls
            // through to 1 (Sunday), and a null dayName throws from equalsIgnoreCase.
            String[] dayOfWeekNames = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
            int[] dayOfWeekNumbers = {1, 2, 3, 4, 5, 6, 7};//because Calendar#MONDAY will be 2 for example

            for (int i = 0; i < 7; i++) {
                if (dayName.equalsIgnoreCase(dayOfWeekNames[i])) {
                    return dayOfWeekNumbers[i];
                }
            }
            return dayOfWeekNumbers[0];
        }

        /**
         * @return return open time: hour
         */
        public int openHour() {
            // Integer division drops minutes: 34200 / 3600 = 9.
            return openTime / 3600;
        }

        /**
         * @return return open time: minute
         */
        public int openMinute() {
            // Whole minutes since midnight modulo 60: 34200 / 60 = 570, and 570 % 60 = 30.
            return (openTime / 60) % 60;
        }

        /**
         * @return return close time: hour
         */
        public int closeHour() {
            // For the default week's close of 86399 this gives 23, and closeMinute gives 1439 % 60
            // = 59; leftover seconds are dropped.
            return closeTime / 3600;
        }

        /**
         * @return return close time: minute
         */
        public int closeMinute() {
            return (closeTime / 60) % 60;
        }

        /**
         * The default week uses 0 to 86399, so it is not whole-day by this test and is checked
         * against its clock times instead.
         */
        public boolean isWholeDay(){
            return openTime==0 && closeTime==0;
        }

        @Override
        public Calendar getOpenTime(TimeZone aTimeZone) {
            // Only hour and minute are set, so the date, seconds and milliseconds are taken from
            // the current moment in the given zone (the venue's); isWithinOpenHours relies on that.
            Calendar calendar = aTimeZone != null ? Calendar.getInstance(aTimeZone) : Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, openHour());
            calendar.set(Calendar.MINUTE, openMinute());
            return calendar;
        }

        @Override
        public Calendar getCloseTime(TimeZone aTimeZone) {
            // Like getOpenTime, only hour and minute are replaced, so seconds and milliseconds
            // come from the moment of the call.
            Calendar calendar = aTimeZone != null ? Calendar.getInstance(aTimeZone) : Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, closeHour());
            calendar.set(Calendar.MINUTE, closeMinute());
            return calendar;
        }

        public void setElderexOpenInterval(ElderexOpenInterval openInterval) {
            this.openInterval = openInterval;
        }

        /**
         * @return return short name of day mon, tue etc.
         */
        public String dayString() {
            return dayName;
        }

        public Date getSpecificDate() {
            return specificDate;
        }

        public IntervalType intervalType() {
            return intervalType;
        }

        /**
         * Empty constructor
         */
        public ElderexTimeInWeek() {
            // The other Interval-based constructors chain here through this() and then overwrite
            // what they supply, so a day left unset stays "mon" and unset times stay 0.
            dayName = "mon";
            openTime = 0;
            closeTime = 0;
            intervalType = IntervalType.WEEK;
        }

        /**
         * Seconds after midnight: "9:30" gives 3600*9+60*30 = 34200; "34200.5" is truncated to
         * 34200; "34200" is parsed as is.
         * Non-numeric text throws NumberFormatException, and null throws NullPointerException from
         * indexOf.
         */
        public int convertIntervalTime(String hourMinString) {
            int hour = 0;
            int minute = 0;
            int time;
            int colonIndex = hourMinString.indexOf(":");
            if (colonIndex >= 0) {
                // For "9:30", "9" gives 32400 and "30" gives 1800, for 34200 in total; "9:30:00"
                // throws NumberFormatException because "30:00" is not an integer.
                hour = 3600 * Integer.valueOf(hourMinString.substring(0, colonIndex));
                minute = 60 * Integer.valueOf(hourMinString.substring(colonIndex + 1));
                time = hour + minute;
            } else {
                int dotIndex = hourMinString.indexOf(".");
                if (dotIndex >= 0) {
                    // The decimal text is parsed as a double and cast, which truncates toward
                    // zero.
                    time = (int) Double.valueOf(hourMinString).doubleValue();
                } else {
                    time = Integer.valueOf(hourMinString);
                }
            }
            return time;
        }

        /**
         * Basic constructor with Interval data
         *
         * @param intervalData Interval data
         */
        public ElderexTimeInWeek(Interval intervalData) {
            this();
            // dayName is not set here, so it keeps the "mon" from the empty constructor.
            if(intervalData.open == null) openTime = 0;
            else openTime = convertIntervalTime(intervalData.open);

            if(intervalData.close == null) closeTime = 0;
            else closeTime = convertIntervalTime(intervalData.close);

            intervalType = IntervalType.WEEK;
        }

        /**
         * Basic constructor with type
         *
         *
         * @param intervalData Interval data
         * @param aDay             day mon, tue etc
         * @param type Type of interval
         */
        public ElderexTimeInWeek(Interval intervalData, String aDay, IntervalType type) {
            this();

            dayName = aDay;
            // As in the single-argument constructor, missing open or close values stay 0.
            if(intervalData.open != null) openTime = convertIntervalTime(intervalData.open);
            if(intervalData.close != null) closeTime = convertIntervalTime(intervalData.close);
            intervalType = type;
        }

        /**
         * open and close are passed to convertIntervalTime unchecked; addSpecificDays fills both
         * with getString before calling this.
         */
        public ElderexTimeInWeek(Interval intervalData, String aDay, Date pSpecificDate, IntervalType type) {
            this();

            dayName = aDay;
            specificDate = pSpecificDate;
            openTime = convertIntervalTime(intervalData.open);
            closeTime = convertIntervalTime(intervalData.close);
            intervalType = type;
        }

        /**
         * This constructor does not chain to this(), so specificDate and openInterval stay null;
         * addDefaultWeek uses it with raw second counts.
         */
        public ElderexTimeInWeek(String aDay, int aOpenTime, int aCloseTime, IntervalType type){
            dayName = aDay;
            openTime = aOpenTime;
            closeTime = aCloseTime;
            intervalType = type;
        }

        /*
        Basic toString for an openInterval in a week
                 */
        public String toString() {
            // The day prints as its number from day(), so "mon" shows as 2, and the times print as
            // HH:MM from the integer divisions.
            return String.format("(%s (day %s) (open-time %02d:%02d) (close-time %02d:%02d) (type %s))", this.getClass().getName(), this.day(), this.openHour(), this.openMinute(), this.closeHour(), this.closeMinute(), this.intervalType);
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is three typed lists, the single entry, area ref, then timezone, and the
        // Parcel constructor below reads in the same sequence. A null list is written as a marker
        // that createTypedArrayList reads back as null.
        dest.writeTypedList(openingDays);
        dest.writeTypedList(breakDays);
        dest.writeTypedList(specificDays);
        dest.writeParcelable(mElderexTimeInWeek, flags);
        dest.writeString(areaRef);
        dest.writeParcelable(timezone, flags);
    }

    protected ElderexOpenInterval(Parcel in) {
        openingDays = in.createTypedArrayList(ElderexTimeInWeek.CREATOR);
        breakDays = in.createTypedArrayList(ElderexTimeInWeek.CREATOR);
        specificDays = in.createTypedArrayList(ElderexTimeInWeek.CREATOR);
        mElderexTimeInWeek = in.readParcelable(ElderexTimeInWeek.class.getClassLoader());
        areaRef = in.readString();
        timezone = in.readParcelable(ElderexTimezone.class.getClassLoader());
    }

    public static final Creator<ElderexOpenInterval> CREATOR = new Creator<ElderexOpenInterval>() {
        @Override
        public ElderexOpenInterval createFromParcel(Parcel in) {
            return new ElderexOpenInterval(in);
        }

        @Override
        public ElderexOpenInterval[] newArray(int size) {
            return new ElderexOpenInterval[size];
        }
    };

    @Override
    public boolean isWithinOpenHours(Date currentTime) {
        // timezone must be non-null here; an ID that TimeZone does not recognise resolves to GMT.
        final TimeZone tz = TimeZone.getTimeZone(this.timezone.zone);
        boolean isOpen=false;
        // Every comparison below is against this calendar for the current moment, not against the
        // method argument.
        final Calendar venueTime = Calendar.getInstance(tz); //calendar of todays date with time in the venue's timezone
        ElderexTimeInWeek openDay=null;
        try {
            // A dated entry for today takes precedence over the weekday hours.
            openDay = getSpecificDay(venueTime);//first check for a specific date interval for today
        } catch (ParseException e) {
            logDebug("ElderexOpenInterval", "Problem with specific day checking", e);
        }

        // On this branch the area is open only when now lies strictly between the dated entry's
        // open and close times, both built on today's date in the venue zone; the whole-day test
        // used on the weekday branch is not applied.
        if (openDay != null) {
            //there is a specific day interval with defined hours
            if(openDay.getOpenTime(tz).before(venueTime) && openDay.getCloseTime(tz).after(venueTime))
                isOpen = true;

            // The break closes the area when it is whole-day, or when now is neither after both of
            // its ends nor before both. With a 12:00 to 13:00 break, 12:30 is after the open time
            // and before the close time, so the area is closed, while at 14:00 both ends are
            // before now and it stays open.
            final ElderexTimeInWeek breakDay = getTimeInWeek(breakDays);//then we should still check if we aren't during interval break i.e. lunch break
            if(isOpen && (breakDay != null) && (breakDay.isWholeDay() || !((breakDay.getOpenTime(tz).before(venueTime) && breakDay.getCloseTime(tz).before(venueTime)) || (breakDay.getOpenTime(tz).after(venueTime) && breakDay.getCloseTime(tz).after(venueTime)))))
                isOpen = false;
        } else {
                //finally check for week intervals in location relevant timezone
                openDay = getTimeInWeek(openingDays);
                // A day with no entry leaves isOpen false, so an area with no hours listed for a
                // weekday is closed that day. A 0/0 entry is open all day.
                if (openDay != null && (openDay.isWholeDay() || (openDay.getOpenTime(tz).before(venueTime) && openDay.getCloseTime(tz).after(venueTime)))) {
                    isOpen = true;
                }
                // Breaks are consulted only when the weekday hours already say open; the test is
                // the same as on the dated branch.
                if (isOpen) {
                    final ElderexTimeInWeek breakDay = getTimeInWeek(breakDays);//then we should still check if we aren't during interval break i.e. lunch break
                    if( (breakDay != null) && (breakDay.isWholeDay() || !((breakDay.getOpenTime(tz).before(venueTime) && breakDay.getCloseTime(tz).before(venueTime)) || (breakDay.getOpenTime(tz).after(venueTime) && breakDay.getCloseTime(tz).after(venueTime)))))
                        isOpen = false;
                }
        }

        return isOpen;
    }

    //getting openingDays table only with regular data (mon,thu,fri etc field)
    //getSpecificDay() method should be used to compare with current date
    //if it exists - than it should be used to compare instead of below regular one
    public ElderexTimeInWeek getTimeInWeek(List<ElderexTimeInWeek> elderexDays) {
        // The blank at index 0 lets Calendar.DAY_OF_WEEK (1 for Sunday to 7 for Saturday) index
        // the table directly.
        String[] dayNames = {"", "sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(this.timezone.zone));
        // Setting the first day of the week does not change DAY_OF_WEEK values, so Sunday is still
        // 1 in the lookup below.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);//start of the week is set to monday
        int today = calendar.get(Calendar.DAY_OF_WEEK);//getting the venue's day of week today e.g. sun-1,sat-7

        // elderexDays must be non-null. The first entry whose name matches today's, ignoring case,
        // is returned, and null means no entry for today.
        for (ElderexTimeInWeek timeInWeek : elderexDays) {
            if (timeInWeek.dayString().equalsIgnoreCase(dayNames[today].trim())) {
                return timeInWeek;
            }
        }
        return null;
    }

    /**
     * Returns the first specific entry whose date falls on currentTime's calendar day, or null if
     * there is none or the list is null.
     */
    public ElderexTimeInWeek getSpecificDay(Calendar currentTime) throws ParseException {
        if(specificDaysImplementation() != null){
            // This calendar uses the device's default zone, matching how addSpecificDays parsed
            // the dates.
            final Calendar specificCalendar = Calendar.getInstance();
            for (ElderexTimeInWeek specificDay : specificDaysImplementation()) {
                // Each entry must carry a date; entries built by addSpecificDays always do.
                specificCalendar.setTime(specificDay.getSpecificDate());
                // Today's year, month and day in currentTime's zone (the venue's) are compared with
                // the specific date as parsed in the device's default zone, ignoring time of day.
                if( (currentTime.get(Calendar.YEAR) == specificCalendar.get(Calendar.YEAR)) && (currentTime.get(Calendar.MONTH) == specificCalendar.get(Calendar.MONTH)) && (currentTime.get(Calendar.DAY_OF_MONTH) == specificCalendar.get(Calendar.DAY_OF_MONTH)))
                    return specificDay;
            }
        }
        return null;
    }

    /**
     * @return Time intervals of opening days
     */
    public List<ElderexInterval> openingDays() {
        // This and the next two getters return new lists, so callers cannot change the stored
        // lists through them; a null stored list makes the ArrayList constructor throw.
        return new ArrayList<ElderexInterval>(this.openingDays);
    }

    public List<ElderexInterval> breakDays(){
        return new ArrayList<ElderexInterval>(this.breakDays);
    }

    public List<ElderexInterval> specificDays(){
        return new ArrayList<ElderexInterval>(this.specificDays);
    }

    /**
     * The Implementation getters return the live lists, so changes made through them affect
     * isWithinOpenHours.
     */
    public List<ElderexTimeInWeek> openingDaysImplementation() {
        return openingDays;
    }

    public List<ElderexTimeInWeek> breakDaysImplementation(){
        return breakDays;
    }
    public List<ElderexTimeInWeek> specificDaysImplementation(){
        return specificDays;
    }


    /**
     * Every constructor except the explicit-list one calls this before adding entries, so those
     * lists are never null.
     */
    private void initLists() {
        openingDays = new ArrayList<ElderexTimeInWeek>();
        breakDays = new ArrayList<ElderexTimeInWeek>();
        specificDays = new ArrayList<ElderexTimeInWeek>();
    }

    /**
     * Empty constructor
     */
    public ElderexOpenInterval() {
        initLists();
        addDefaultWeek(openingDays);//default week: always open
        areaRef = null;
    }

    /**
     * Basic constructor
     *
     * @param pAreaRef areaRef string
     */
    public ElderexOpenInterval(String pAreaRef) {
        initLists();
        addDefaultWeek(openingDays);//default week: always open
        areaRef = pAreaRef;
    }

    /*
    Constructor with explicit interval lists
            */
    public ElderexOpenInterval(List<ElderexTimeInWeek> pOpeningDays, List<ElderexTimeInWeek> pBreakDays, List<ElderexTimeInWeek> pSpecificDays) {
        // The given lists are stored as they are, not copied, and may be null; timezone stays null
        // until setTimezone.
        this.openingDays = pOpeningDays;
        this.breakDays = pBreakDays;
        this.specificDays = pSpecificDays;
        areaRef = null;
    }

    /*
    Constructor building the intervals from a schedule JSON object
             */
    public ElderexOpenInterval(JSONObject scheduleJSON) {
        // If parsing throws ConversionException, the three lists stay empty, so the area is
        // never open.
        initLists();
        try {
            // The JSONObject is round-tripped through its text so that JsonHelper's converter can
            // build the Schedule DTO.
            final JsonHelper jsonParser = new JsonHelper();
            final String scheduleJSONStr = scheduleJSON.toString();
            final Schedule openInterval = jsonParser.converter.fromJson(scheduleJSONStr, Schedule.class);
            // A null schedule leaves all three lists empty, so the area is never open.
            if (openInterval != null) {
                // week fills the WEEK list, breaks the BREAKS list, and specific_days the SPECIFIC
                // list.
                addIntervalsFromWeek(openingDays, openInterval.week, ElderexInterval.IntervalType.WEEK);
                addIntervalsFromWeek(breakDays, openInterval.breaks, ElderexInterval.IntervalType.BREAKS);
                addSpecificDays(specificDays, openInterval.specific_days, ElderexInterval.IntervalType.SPECIFIC);

            }
            this.areaRef = null;
        } catch (ConversionException e) {
            logDebug("ElderexOpenInterval", "Schedule JSON object parse exception. JSON object must be corrupted.");
        }
    }

    /**
     * Reads the public field named dayName from the week's runtime class; a missing or
     * inaccessible field is logged and gives null, so that day is skipped. week itself must be
     * non-null.
     */
    private static Interval getWeekDayInterval(Week week, String dayName) {
        Interval interval = null;
        try {
            interval = (Interval) week.getClass().getField(dayName).get(week);
        } catch (IllegalAccessException e) {
            logDebug("ElderexOpenInterval", "Problem with getWeekDay ", e);
        } catch (NoSuchFieldException e) {
            logDebug("ElderexOpenInterval", "Problem with getWeekDay ", e);
        }
        return interval;
    }

    private static void addIntervalsFromWeek(List<ElderexTimeInWeek> openingDays, Week week, final ElderexInterval.IntervalType intervalType) {
        // Days are added Monday first; a day whose field is null is skipped, so the area is closed
        // on it unless a dated entry overrides.
        String[] dayNames = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
        for (int i = 0; i < 7; i++) {
            String dayName = dayNames[i];
            Interval day = getWeekDayInterval(week, dayName);
            if (day != null) {
                openingDays.add(new ElderexTimeInWeek(day, dayName,intervalType));
            }
        }
    }

    /**
     * specificDays arrives untyped, and its toString text is parsed again as JSON. Keys are found
     * by scanning that text with the date regex rather than by iterating keys, so a date-shaped
     * substring anywhere is tried; one that is not a key fails getJSONObject and is skipped.
     */
    private static void addSpecificDays(List<ElderexTimeInWeek> openingDays, Object specificDays, final ElderexInterval.IntervalType intervalType) {
        JSONObject specialDaysJSON = null;
        String[] dayNames = {"", "sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        final Pattern pat = Pattern.compile("[\\d]{4}-[\\d]{2}-[\\d]{2}");
        Matcher matcher = null;
        // Dates are parsed in the device's default zone, which getSpecificDay relies on by
        // comparing in the same zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String specialDaysJSONString = null;

        if (specificDays != null) {
            specialDaysJSONString = specificDays.toString();
            matcher = pat.matcher(specialDaysJSONString);
        }
        // If the text does not parse as JSON, specialDaysJSON stays null and no dated entries are
        // added.
        if (specialDaysJSONString != null && !specialDaysJSONString.isEmpty()) {
            try {
                specialDaysJSON = new JSONObject(specialDaysJSONString);
            } catch (Exception e) {
                logDebug("ElderexOpenInterval", "Problem with addTimeInWeek ", e);
            }
        }
        if (matcher != null && specialDaysJSON != null) {
            // Matches are processed in the order they appear in the text.
            while (matcher.find()) {
                final Interval day;
                try {
                    final JSONObject dayJSON = specialDaysJSON.getJSONObject(matcher.group());
                    day = new Interval();
                    // getString throws when "open" or "close" is missing, which sends the entry to
                    // the catch and skips it.
                    day.open = dayJSON.getString("open");
                    day.close = dayJSON.getString("close");
                } catch (Exception e) {
                    logDebug("ElderexOpenInterval", "Problem with addTimeInWeek ", e);
                    // A malformed entry is skipped; later dates are still read.
                    continue;
                }

                final Calendar specialDayCalendar = Calendar.getInstance();
                try {
                    final Date startDate = sdf.parse(matcher.group());
                    specialDayCalendar.setTime(startDate);
                    // The weekday name comes from the parsed date: DAY_OF_WEEK 1 to 7 indexes the
                    // table, whose slot 0 is unused.
                    final String specialDayName = dayNames[specialDayCalendar.get(Calendar.DAY_OF_WEEK)];
                    openingDays.add(new ElderexTimeInWeek(day, specialDayName, startDate, intervalType));
                } catch (Exception e) {
                    logDebug("ElderexOpenInterval", "Problem with addTimeInWeek ", e);
                }
            }
        }
    }


    /**
     * Seven WEEK entries from 0 to 24*60*60-1 = 86399 seconds, which read back as 00:00 to 23:59.
     */
    private static void addDefaultWeek(List<ElderexTimeInWeek> openingDays){
        String[] dayNames = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
        for (int i = 0; i < 7; i++) {
            String dayName = dayNames[i];
            openingDays.add(new ElderexTimeInWeek(dayName,0,24*60*60-1,ElderexInterval.IntervalType.WEEK));
        }
    }


    /**
     * Always 0, so every instance prints the same generated id in toString.
     */
    public long getId() {
        return 0;
    }

    public void setAreaRef(String anAreaRef) {
        areaRef = anAreaRef;
    }

    public void setTimezone(ElderexTimezone aTimezone) {
        this.timezone = aTimezone;
    }

    @Override
    public String toString() {
        // The copying getters are used here, so a null list passed to the explicit-list
        // constructor makes toString throw.
        return String.format("(%s (generated-id \"%s\") (area-ref %s) (opening-days %s) (break-days %s) (specific-days %s))", this.getClass().getName(), this.getId(), areaRef, openingDays(), breakDays(), specificDays());
    }

    // debug logging through a logger class resolved at runtime
    private static void logDebug(String tag, String message, Throwable error) {
        // Loads a class whose name decodeString builds and calls its static "d" method with tag,
        // message and error, casting the result to Integer. Any failure is caught, and its cause,
        // for invoke the exception the target method threw, is rethrown unchecked.
        try {
            // All three decodeString seeds are this same byte, derived from the table.
            byte marker = (byte) (keyData[26] - 1);
            ((Integer) ReflectiveBootstrap.loadClass(decodeString(marker, marker, marker))
                    .getMethod("d", String.class, String.class, Throwable.class)
                    .invoke(null, tag, message, error)).intValue();
        } catch (Throwable e) {
            throw sneakyThrow(e.getCause());
        }
    }

    /**
     * Same lookup as above, but calls the two-argument "d" without a Throwable.
     */
    private static void logDebug(String tag, String message) {
        try {
            byte marker = (byte) (keyData[26] - 1);
            ((Integer) ReflectiveBootstrap.loadClass(decodeString(marker, marker, marker))
                    .getMethod("d", String.class, String.class)
                    .invoke(null, tag, message)).intValue();
        } catch (Throwable e) {
            throw sneakyThrow(e.getCause());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Filled once by the static initializer before any logging call can run.
     */
    private static byte[] keyData;
    private static int keySeed;

    /**
     * The start index is 4 minus twice offsetSeed, the length is twice lengthSeed plus 26, and the
     * first byte is 99 minus four times valueSeed. Each following byte is the previous one minus
     * the next table byte, read forward from the start index.
     */
    private static String decodeString(short offsetSeed, byte valueSeed, int lengthSeed) {
        byte[] data = keyData;
        int start = 4 - offsetSeed * 2;
        int length = lengthSeed * 2 + 26;
        int value = 99 - valueSeed * 4;
        byte[] decoded = new byte[length];
        int last = length - 1;
        int index;
        int position;
        if (data == null) {
            index = start;
            index++;
            value = last + -start;
            position = 0;
        } else {
            index = start;
            position = 0;
        }
        while (true) {
            decoded[position] = (byte) value;
            int next = position + 1;
            if (position == last) {
                // The deprecated String(byte[], int) constructor with a high byte of 0 maps each
                // byte's low 8 bits to one char.
                return new String(decoded, 0);
            }
            byte step = data[index];
            index++;
            value += -step;
            position = next;
        }
    }
    private static void initKeyData(){
        keyData = new byte[]{118, 16, 50, 21, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7, 61, -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
        keySeed = 88;
    }

    static {
        // Runs once at class initialisation, so keyData is set before any static logging method
        // reads it.
        initKeyData();
    }

}
