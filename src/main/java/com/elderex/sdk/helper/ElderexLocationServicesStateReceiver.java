/*
 * On API levels below 23 (Marshmallow), each broadcast makes the SDK re-read its location
 * permission state; on newer levels the broadcast is ignored. Errors are logged through a method
 * found by reflection, whose class name decrypt builds from cipherBytes. The static initializer
 * fills in cipherBytes when the class loads.
 */
package com.elderex.sdk.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

public class ElderexLocationServicesStateReceiver extends BroadcastReceiver {

    public static final String TAG = ElderexLocationServicesStateReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                try {
                    ElderexSDK elderexSDK = ElderexSDK.requireInstance();
                    if (elderexSDK != null) {
                        elderexSDK.updateLocationPermissionState();
                    }
                } catch (Exception e) {
                    String tag = TAG;
                    String message = e.getMessage();
                    try {
                        // Logs through a class looked up at runtime
                        byte offset = (byte) (cipherBytes[26] - 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decrypt(offset, offset, offset)).getMethod("d", new Class[] { String.class, String.class }).invoke(null, new Object[] { tag, message })).intValue();
                    } catch (Throwable failure) {
                        // Passes on the exception the reflected method threw, unwrapped from
                        // InvocationTargetException.
                        throw failure.getCause();
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }
    /**
     * Static initializers run in textual order, so this null is assigned before the static block
     * below sets the array; moving that block above this line would leave cipherBytes null.
     */
    private static byte[] cipherBytes = null;
    private static int cipherKey;
    // Decodes a string from cipherBytes
    private static String decrypt(byte start, int seed, byte size) {
      int value = 99 - seed * 2;
      byte[] source = cipherBytes;
      int length = size * 3 + 26;
      int index = start * 4 + 4;
      byte[] out = new byte[length];
      int last = length - 1;
      int pos;
      if (source == null) {
        pos = 0;
        value = index + -value;
        index++;
      } else {
        pos = 0;
      }
      while (true) {
        out[pos] = (byte) value;
        if (pos == last) {
          return new String(out, 0);
        }
        pos++;
        value += -source[index];
        index++;
      }
    }
    /**
     * Runs only from the static block, so cipherBytes is set before any onReceive.
     */
    private static void initCipher() {
      byte[] k = { (byte) 88, (byte) -9, (byte) -102, (byte) 105, (byte) -12, (byte) 2, (byte) 63, (byte) -71, (byte) 19, (byte) -19, (byte) 17, (byte) -17, (byte) 71, (byte) -69, (byte) 15, (byte) -7, (byte) 61, (byte) -65, (byte) 13, (byte) -4, (byte) -15, (byte) 2, (byte) 16, (byte) 2, (byte) -19, (byte) 15, (byte) 1, (byte) 54, (byte) -22 };
      cipherBytes = k;
      cipherKey = 137;
    }
    static {
      initCipher();
    }
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; }
}
