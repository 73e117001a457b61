/*
 * Main-thread step posted by ElderexArea.applyRule once every limit passes; it asks the manager's
 * delegate whether to notify. An ElderexDelayedCustomEventHandlingAreaDelegate answers later
 * through a NotifyUserCallback, any other delegate answers at once, and with no delegate the
 * answer is yes. A yes starts RuleActionRunnable on a new thread, because that runnable may wait
 * on a reply delivered on the main looper; a no undoes the counters and the global last event
 * time.
 */
package com.elderex.sdk.implementation;

import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexDelayedCustomEventHandlingAreaDelegate;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.GlobalLimitsCounterPersistor;
import com.elderex.sdk.obfuscated.AreaManager;

final class NotifyUserRunnable implements Runnable {
    final ElderexArea area;
    final ElderexEvent event;
    final ElderexRule rule;

    NotifyUserRunnable(ElderexArea area, ElderexEvent event, ElderexRule rule) {
        this.area = area;
        this.event = event;
        this.rule = rule;
    }

    @Override
    public void run() {
        try {
            AreaManager manager = area.getManager();
            if (manager.delegate instanceof ElderexDelayedCustomEventHandlingAreaDelegate) {
                NotifyUserCallback callback = new NotifyUserCallback(this, manager);
                ElderexAreaDelegate delegate = manager.delegate;
                if (delegate != null && delegate instanceof ElderexDelayedCustomEventHandlingAreaDelegate)
                    ((ElderexDelayedCustomEventHandlingAreaDelegate) delegate).shouldNotifyUserForEvent(event, callback);
            } else {
                boolean notify = true;
                if (manager.delegate != null && !(manager.delegate instanceof ElderexDelayedCustomEventHandlingAreaDelegate))
                    notify = manager.delegate.shouldNotifyUserForEvent(event);
                if (notify) {
                    new Thread(new RuleActionRunnable(area, rule, event)).start();
                }
                else {
                    // Undoing applyRule's increments keeps a declined event from counting toward
                    // any maximum or minimum.
                    area.rollbackRuleCounters(rule, event.eventKind());
                    final GlobalLimitsCounter globalCounter = new GlobalLimitsCounter();
                    try {
                        GlobalLimitsCounterPersistor.getInstance(area.getManager().getContext()).setLastEventTimeMillis(globalCounter, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
