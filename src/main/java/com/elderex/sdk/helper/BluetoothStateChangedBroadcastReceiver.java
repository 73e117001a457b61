/*
 * Reacts to Bluetooth adapter broadcasts by comparing the adapter's current enabled flag with the
 * last value saved in the SDK's shared preferences. It saves the new value, and asks the SDK to
 * log it only when the two differ. Failures are logged through a method found by reflection, whose
 * class name decrypt builds from cipherBytes. Anything that escapes is passed on unchanged by
 * rethrow.
 */
package com.elderex.sdk.helper;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

/**
 * Bluetooth state changes receiver
 */
public class BluetoothStateChangedBroadcastReceiver extends BroadcastReceiver {
    private static final byte[] cipherBytes = { (byte) 116, (byte) 85, (byte) -58, (byte) 2, (byte) -12, (byte) 2, (byte) 63, (byte) -71, (byte) 19, (byte) -19, (byte) 17, (byte) -17, (byte) 71, (byte) -69, (byte) 15, (byte) -7, (byte) 61, (byte) -65, (byte) 13, (byte) -4, (byte) -15, (byte) 2, (byte) 16, (byte) 2, (byte) -19, (byte) 15, (byte) 1, (byte) 54, (byte) -22 };
    private static int cipherKey = 21;
  
    /**
     * This is a callback which is invoked when Bluetooth state is changed.
     *
     * @param context Calling application context
     * @param intent Parent intent of this call source
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            try {
                // Notifies ElderexSDK that BT was or was not enabled
                ElderexSDK elderexSDK = ElderexSDK.requireInstance();
                if (elderexSDK != null) {
                    // The default of false means the first broadcast seen with Bluetooth on counts
                    // as a change: nothing is stored and the adapter is on, so true is written and
                    // logged.
                    boolean previousState = elderexSDK.preferences.getBoolean("bluetoothEnabled", false);
                    // On a device without a Bluetooth adapter getDefaultAdapter returns null, and
                    // the resulting NullPointerException is only logged by the catch below.
                    boolean currentState = BluetoothAdapter.getDefaultAdapter().isEnabled();
                    SharedPreferences.Editor editor = elderexSDK.preferences.edit();
                    editor.putBoolean("bluetoothEnabled", currentState);
                    editor.commit();

                    if (previousState != currentState) {
                        // only log BT state if it really changed:
                        elderexSDK.logBluetoothState(currentState);
                    }
                }
            } catch (Exception e) {
                String message = e.getMessage();
                try {
                    // Logs through a class looked up at runtime
                    byte offset = (byte) (cipherBytes[26] - 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decrypt(offset, offset, offset)).getMethod("d", new Class[] { String.class, String.class }).invoke(null, new Object[] { "BluetoothStateChangedBroadcastReceiver", message })).intValue();
                } catch (Throwable failure) {
                    // Method.invoke wraps whatever the invoked method throws in
                    // InvocationTargetException, and getCause passes on the original exception.
                    throw failure.getCause();
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Decodes a string from cipherBytes
    private static String decrypt(byte start, byte size, short seed) {
      byte[] source = cipherBytes;
      int index = start * 4 + 4;
      int value = 99 - seed * 4;
      int length = size * 2 + 26;
      byte[] out = new byte[length];
      int pos;
      if (source == null) {
        value += -index;
        index++;
        pos = 0;
      } else {
        pos = 0;
      }
      while (true) {
        int next = pos + 1;
        out[pos] = (byte) value;
        if (next == length) {
          return new String(out, 0);
        }
        value += -source[index];
        index++;
        pos = next;
      }
    }
    /**
     * The unchecked cast to T is erased, so any Throwable, checked or not, is thrown without being
     * declared; the return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; }
}
