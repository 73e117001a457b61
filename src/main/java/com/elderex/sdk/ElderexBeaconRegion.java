/*
 * A beacon-based area identified by a proximity UUID and boxed major and minor values.
 */
package com.elderex.sdk;

import android.os.Parcelable;

public interface ElderexBeaconRegion extends Parcelable, ElderexArea {

    public String proximityUUID();

    public Integer major();

    public Integer minor();

}
