/*
 * Receives a delayed delegate's decision for one event. True starts RuleActionRunnable on a new
 * thread to build and send the notification. False rolls back the rule, group and global counters
 * that applyRule raised and sets the global last event time to 0, the same as the synchronous path
 * in NotifyUserRunnable.
 */
package com.elderex.sdk.implementation;

import com.elderex.sdk.ElderexAreaDelegateNotifyUserForEventCallback;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.GlobalLimitsCounterPersistor;
import com.elderex.sdk.obfuscated.AreaManager;

final class NotifyUserCallback implements ElderexAreaDelegateNotifyUserForEventCallback {
    private NotifyUserRunnable notifyUserRunnable;
    private AreaManager manager;

    NotifyUserCallback(NotifyUserRunnable notifyUserRunnable, AreaManager manager) {
        this.notifyUserRunnable = notifyUserRunnable;
        this.manager = manager;
    }

    @Override
    public void shouldNotifyUser(boolean shouldNotify) {
        if (shouldNotify) {
            new Thread(new RuleActionRunnable(notifyUserRunnable.area, notifyUserRunnable.rule, notifyUserRunnable.event)).start();
        }
        else {
            notifyUserRunnable.area.rollbackRuleCounters(notifyUserRunnable.rule, notifyUserRunnable.event.eventKind());
            final GlobalLimitsCounter globalCounter = new GlobalLimitsCounter();
            try {
                GlobalLimitsCounterPersistor.getInstance(notifyUserRunnable.area.getManager().getContext()).setLastEventTimeMillis(globalCounter, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
