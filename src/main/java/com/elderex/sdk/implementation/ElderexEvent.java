/*
 * Base state shared by every event: kind, area, rule, notification and timestamp, which subclasses
 * fill in their constructors and Parcel readers.
 */
package com.elderex.sdk.implementation;

import com.elderex.sdk.ElderexNotification;

import java.util.Date;

public abstract class ElderexEvent implements com.elderex.sdk.ElderexEvent {
    int kind;
    @Override
    public int eventKind() { return this.kind; }

    ElderexArea area;
    @Override
    public ElderexArea area() { return this.area; };

    ElderexRule rule;
    @Override
    public ElderexRule rule() { return this.rule; };

    ElderexNotification notification;
    @Override
    public ElderexNotification notification() { return this.notification; };
    @Override
    public void setNotification(ElderexNotification notification) { this.notification = notification; };

    /**
     * Delegates the count to the area for this rule and kind, so area must be set; the rule may be
     * null.
     */
    @Override
    public int eventCount() { return area.countEvents(rule, kind); }

    protected java.util.Date timestamp;
    @Override
    public Date timestamp() { return this.timestamp; };

}
