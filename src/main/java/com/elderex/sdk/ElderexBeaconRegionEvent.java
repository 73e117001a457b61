/*
 * An area event raised for a beacon region, carrying the beacon involved.
 */
package com.elderex.sdk;

import android.os.Parcelable;

public interface ElderexBeaconRegionEvent extends Parcelable, ElderexEvent {

    public ElderexBeaconRegion beaconRegion();

    public ElderexBeacon beacon();

}
