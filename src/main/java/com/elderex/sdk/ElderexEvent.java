/*
 * A parcelable record of one area event: its time, kind, area, rule, count and notification, which
 * can be replaced afterwards.
 */
package com.elderex.sdk;

import android.os.Parcelable;

import java.util.Date;

public interface ElderexEvent extends Parcelable {

    /**
     * Kinds of event: entering or exiting the area.
     */
    public static final int ENTERED = 1;
    public static final int EXITED = 2;

    public Date timestamp();

    public int eventKind();

    public ElderexArea area();

    public ElderexNotification notification();

    public ElderexRule rule();

    public int eventCount();

    public void setNotification(ElderexNotification notification);

}
