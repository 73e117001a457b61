/*
 * Final main-thread step after RuleActionRunnable has filled in the event's notification. With
 * automatic user notification on, which is the default, it reports the fired rule and shows the
 * notification through the manager. Otherwise it hands the event to the delegate, and if none is
 * set yet it starts WaitForDelegateRunnable to wait for one.
 */
package com.elderex.sdk.implementation;

import android.content.ActivityNotFoundException;

import com.elderex.sdk.obfuscated.AreaManager;

final class NotifyUserTask implements Runnable {
    final RuleActionRunnable ruleAction;
    AreaManager manager;

    NotifyUserTask(RuleActionRunnable ruleAction) throws Exception {
        this.ruleAction = ruleAction;
        // The manager is read once here, on the worker thread, and reused on the main thread and
        // by WaitForDelegateRunnable.
        manager = ruleAction.area.getManager();
    }

    @Override
    public void run() {
        if (manager.getBooleanPreference("com.elderex.sdk.PREF_AUTO_USER_NOTIFICATION_SENDING_ENABLED", true)) {
        	manager.notifyRuleFired(ruleAction.event, ruleAction.event.rule());
            manager.notifyUser(ruleAction.event);
        } else {
            if (manager.delegate == null) {
                try {
                    new Thread(new WaitForDelegateRunnable(this)).start();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }   else {
                manager.notifyUserForEvent(ruleAction.event, ruleAction.rule);
            }
        }
    }
}
