package com.elderex.sdk.implementation;

/**
 * Posted on the main looper once waiting for the delegate ends. The delegate may still be null if
 * the wait timed out.
 */
final class DelegateReadyRunnable implements Runnable {
    private WaitForDelegateRunnable outer;

    DelegateReadyRunnable(WaitForDelegateRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.outer.manager.notifyUserForEvent(outer.outer.outer.event, outer.outer.outer.rule);
    }
}
