/*
 * Retries work that needs the network when told the connection is back. One second after the
 * signal, on the main thread, it requests application limits if none have been saved yet. It then
 * either restarts the advertising id fetch, which registers the user itself, or registers the user
 * if no registration has succeeded.
 */
package com.elderex.sdk.implementation;

import android.os.Handler;
import android.os.Looper;

import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.helper.NetworkChangeReceiverListener;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

public final class NetworkRetryListener implements NetworkChangeReceiverListener {
    /**
     * SDK whose limits fetch and registration this listener retries.
     */
    final ElderexSDK sdk;

    public NetworkRetryListener(ElderexSDK elderexSdk) {
        this.sdk = elderexSdk;
    }

    @Override
    public final void networkAvailable(boolean connectionAvailable) {
        // Losing the connection does nothing.
        if (connectionAvailable) {
            // Posting to the main Looper runs the retry on the main thread, where
            // FetchAdvertisingIdTask is executed, and the one-second delay passes before any
            // request starts.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Limits are requested again only until a response has been saved;
                        // requireInstance throws if no SDK exists, and that is caught below.
                        if (!ElderexSDK.requireInstance().preferences.getBoolean("GLOBAL_LIMITS_FETCHED", false)) {
                            sdk.fetchApplicationLimits();
                        }
                        // In tracking mode the task fetches the id and decides itself whether to
                        // register; otherwise registration is retried only until one has
                        // succeeded.
                        if (sdk.preferences.getBoolean("advertising_tracking_mode_enabled", false)) {
                            new FetchAdvertisingIdTask(sdk).execute(new Void[0]);
                        } else if (!sdk.userInfoUpdated) {
                            sdk.registerUser(new ElderexCompletionCallback() {
                                private final byte[] encodedData = {77, 19, 48, -40, 12, -2, -63, 71, -19, 19, -17, 17,
                                        -71, 69, -15, 7, -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
                                private int seed = 150;

                                @Override
                                public void onSuccess() {
                                    // Stops later reconnections from registering the user again.
                                    sdk.userInfoUpdated = true;
                                }

                                @Override
                                public void onError(String error) {
                                    try {
                                        String line = "Could not update user information. " + error;
                                        try {
                                            Object[] args = new Object[2];
                                            args[1] = line;
                                            args[0] = "elderex.ElderexSDK";
                                            byte key = (byte) (encodedData[26] + 1);
                                            byte keyCopy = key;
                                            ((Integer) ReflectiveBootstrap.loadClass(decode(key, keyCopy, (byte) keyCopy))
                                                    .getMethod("b", String.class, String.class).invoke(null, args))
                                                    .intValue();
                                        } catch (Throwable reflectionError) {
                                            throw reflectionError.getCause();
                                        }
                                    } catch (Throwable thrown) {
                                        throw sneakyThrow(thrown);
                                    }
                                }

                                // Decodes a class name from the encoded bytes
                                private String decode(byte valueKey, short offsetKey, short lengthKey) {
                                    byte[] data = encodedData;
                                    int length = 26 - lengthKey * 2;
                                    int value = valueKey * 4 + 99;
                                    int offset = offsetKey * 3 + 4;
                                    int index = -1;
                                    byte[] result = new byte[length];
                                    int last = length - 1;
                                    int position;
                                    if (data == null) {
                                        position = offset;
                                        position++;
                                        value = offset + value;
                                    } else {
                                        position = offset;
                                    }
                                    while (true) {
                                        index++;
                                        result[index] = (byte) value;
                                        if (index == last) {
                                            return new String(result, 0);
                                        }
                                        byte delta = data[position];
                                        position++;
                                        value += delta;
                                    }
                                }

                                private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                                    throw (T) thrown;
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Errors, including a missing SDK, are only printed, so a failed retry
                        // never reaches the caller of networkAvailable.
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }
}
