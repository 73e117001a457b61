/*
 * Receives the yes-or-no answer on whether to notify the user about an event.
 */
package com.elderex.sdk;

public interface ElderexAreaDelegateNotifyUserForEventCallback {

    public void shouldNotifyUser(boolean notify);

}
