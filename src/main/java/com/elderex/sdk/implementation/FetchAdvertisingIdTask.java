/*
 * Fetches the advertising id from Google Play services on a background thread, then on the main
 * thread saves it if it changed and patches the advertising_id in the saved "user.data". It then
 * registers the user, unless an earlier registration succeeded and nothing changed. Success marks
 * the SDK's userInfoUpdated, and failure is only logged.
 */
package com.elderex.sdk.implementation;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class FetchAdvertisingIdTask extends AsyncTask<Void, Void, String> {
    /**
     * SDK whose preferences, context and registration the task uses.
     */
    final ElderexSDK sdk;

    public FetchAdvertisingIdTask(ElderexSDK elderexSdk) {
        this.sdk = elderexSdk;
    }

    @Override
    protected final String doInBackground(Void... params) {
        // Runs on a background thread, as AdvertisingIdClient.getAdvertisingIdInfo requires, since
        // it blocks and must not run on the main thread.
        return fetchAdvertisingId();
    }

    @Override
    protected final void onPostExecute(String advertisingId) {
        boolean shouldRegisterUser = true;
        boolean userDataUpdated = false;
        String storedAdvertisingId = this.sdk.preferences.getString("advertisingId", "");
        // Nothing is saved when the id is null, empty or equal to the saved one.
        if (advertisingId != null && !advertisingId.equals("") && !storedAdvertisingId.equals(advertisingId)) {
            SharedPreferences.Editor editor = this.sdk.preferences.edit();
            editor.putString("advertisingId", advertisingId);
            editor.commit();
            try {
                // Patches only the advertising_id key of the saved user data, or of freshly built
                // data when none is saved, and saves the result; a JSON error leaves
                // userDataUpdated false.
                String userData = this.sdk.preferences.getString("user.data", this.sdk.buildUserData());
                JSONObject userDataObj = new JSONObject(userData);
                userDataObj.remove("advertising_id");
                userDataObj.put("advertising_id", advertisingId);
                userData = userDataObj.toString();
                SharedPreferences.Editor preferencesEditor = this.sdk.preferences.edit();
                preferencesEditor.putString("user.data", userData);
                preferencesEditor.commit();
                userDataUpdated = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Before any successful registration the user is always registered; after one, only when
        // the user data changed. For example, userInfoUpdated true with the same id as saved sends
        // no request.
        if (this.sdk.userInfoUpdated) {
            shouldRegisterUser = userDataUpdated;
        }
        if (shouldRegisterUser) {
            this.sdk.registerUser(new ElderexCompletionCallback() {
                // Byte table read only by this callback's decode.
                private final byte[] encodedData = {115, -67, -84, 99, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15,
                        7, -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
                private int seed = 143;

                @Override
                public void onSuccess() {
                    // Records success on the SDK so later retries skip registration.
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
                                    .getMethod("b", String.class, String.class).invoke(null, args)).intValue();
                        } catch (Throwable reflectionError) {
                            throw reflectionError.getCause();
                        }
                    } catch (Throwable thrown) {
                        throw sneakyThrow(thrown);
                    }
                }

                // Decodes a class name from the encoded bytes
                private String decode(int offsetKey, byte valueKey, int lengthKey) {
                    byte[] data = encodedData;
                    int length = lengthKey * 3 + 26;
                    int position = 4 - offsetKey * 3;
                    int value = valueKey * 4 + 99;
                    byte[] result = new byte[length];
                    int last = length - 1;
                    int index;
                    if (data == null) {
                        value = position + last;
                        position++;
                        index = 0;
                    } else {
                        index = 0;
                    }
                    while (true) {
                        result[index] = (byte) value;
                        int next = index + 1;
                        if (index == last) {
                            return new String(result, 0);
                        }
                        value += data[position];
                        position++;
                        index = next;
                    }
                }

                private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                    throw (T) thrown;
                }
            });
        }
    }

    /**
     * Any of the three caught exceptions leaves advertisingIdInfo null; getId then throws
     * NullPointerException, which is caught, so the method returns null instead of failing.
     */
    private String fetchAdvertisingId() {
        AdvertisingIdClient.Info advertisingIdInfo = null;
        try {
            advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.sdk.context);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            return advertisingIdInfo.getId();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }
}
