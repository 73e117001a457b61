/*
 * Runs on the main looper after WaitForDelegateRunnable stops waiting, and asks the manager to
 * notify the user for the event and rule it reaches through the stored task chain.
 */
package com.elderex.sdk.implementation;

final class DelegateReadyRunnable implements Runnable {
    private WaitForDelegateRunnable waitForDelegate;

    DelegateReadyRunnable(WaitForDelegateRunnable waitForDelegate) {
        this.waitForDelegate = waitForDelegate;
    }

    @Override
    public void run() {
        waitForDelegate.notifyUserTask.manager.notifyUserForEvent(waitForDelegate.notifyUserTask.ruleAction.event, waitForDelegate.notifyUserTask.ruleAction.rule);
    }
}
