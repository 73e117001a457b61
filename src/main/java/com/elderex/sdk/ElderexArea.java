package com.elderex.sdk;

import android.os.Parcelable;

/**
 * Parcelable so an area can be put in an Intent or Bundle; implementations must keep id() stable
 * across that round trip.
 */
public interface ElderexArea extends Parcelable {

    /**
     * The unique id of the area
     * @return a String containing the unique id of the area
     */
    public String id();

    /**
     * A specific identifier that allows to group areas by similar items (typically a physical location id)
     * @return a String containing the group id of the area
     */
    public String groupId();

    /**
     * Reset the stored events counters for this area.
     */
    public void resetAllEventsCounters();

    /**
     * @return the name of the area
     */
    public String name();

    /**
     * The address of the area; may be null when the area has none.
     */
    public String address();
}
