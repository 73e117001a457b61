package com.elderex.sdk;

public interface ElderexDelayedCustomEventHandlingAreaDelegate extends ElderexAreaDelegate {

    /**
     * Decides whether the user should be notified locally about the given event,
     * reporting the answer through the callback.
     * @param event
     * @param aCallback
     */
    public void shouldNotifyUserForEvent(ElderexEvent event, ElderexAreaDelegateNotifyUserForEventCallback aCallback);

}
