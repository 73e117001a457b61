/*
 * Reports how an operation ended: success, or failure with an error message.
 */
package com.elderex.sdk;

public interface ElderexCompletionCallback {

    void onSuccess();

    void onError(String aErrorMessage);
}
