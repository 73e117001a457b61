/*
 * A parcelable rule made of an antecedent, the conditions under which the rule fires, and an
 * action, the message and URL templates it carries. The antecedent bounds beacon proximity and the
 * count and period of events, both for the area and for its group. Most of these bounds are paired
 * with a hasNo flag.
 */
package com.elderex.sdk;

import android.os.Parcelable;

public interface ElderexRule extends Parcelable {

    public String id();

    /**
     * Conditions a rule needs before it fires; the PROXIMITY values match those of ElderexBeacon,
     * with one added for a beacon not seen.
     */
    interface Antecedant extends Parcelable{
        /**
         * These match ElderexBeacon's proximity numbers 1 to 6, so a rule's proximity bounds can
         * be compared directly with a beacon's getProximity value.
         */
        public static final int PROXIMITY_IMMEDIATE = 1;
        public static final int PROXIMITY_NEAR = 2;
        public static final int PROXIMITY_FAR = 3;
        public static final int PROXIMITY_MEDIUM_FAR = 4;
        public static final int PROXIMITY_HIGH_FAR = 5;
        public static final int PROXIMITY_UNKNOWN = 6;
        /**
         * Extra level beyond ElderexBeacon's set, for a beacon not currently seen.
         */
        public static final int PROXIMITY_NOT_VISIBLE = 7;

        public String priority();
        public String trigger();
        /**
         * Bounds use the PROXIMITY values above; the hasNoMinimumProximity and
         * hasNoMaximumProximity flags tell whether each bound is absent.
         */
        public int minimumProximity();
        public int maximumProximity();
        public boolean hasNoMinimumProximity();
        public boolean hasNoMaximumProximity();
        public double maxDistanceMediumFar();
        public boolean useRuleMaxMediumFar();
        public int latchTime();
        /**
         * Event period and event count bounds for the area, each paired with a hasNo flag below.
         */
        public int minimumEventsPeriod();
        public int maximumEventsPeriod();
        public int minimumEventCount();
        public int maximumEventCount();
        public boolean hasNoMinimumEventsPeriod();
        public boolean hasNoMaximumEventsPeriod();
        public boolean hasNoMinimumEventCount();
        public boolean hasNoMaximumEventCount();

        /**
         * The same period and count bounds, with their hasNo flags, applied to group events.
         */
        public int minimumGroupEventsPeriod();
        public int maximumGroupEventsPeriod();
        public int minimumGroupEventCount();
        public int maximumGroupEventCount();
        public boolean hasNoMinimumGroupEventsPeriod();
        public boolean hasNoMaximumGroupEventsPeriod();
        public boolean hasNoMinimumGroupEventCount();
        public boolean hasNoMaximumGroupEventCount();
        public boolean underGlobalCounter();
    }

    public Antecedant antecedant();

    public interface Action extends Parcelable {
        public String message();
        /**
         * Tells whether serverNotificationUrlTemplate holds a template for the server call.
         */
        public boolean hasServerNotificationUrlTemplate();
        public String serverNotificationUrlTemplate();
        public String webPageUrlTemplate();
        public String passbookUrlTemplate();
    }

    public Action action();
}
