package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public final class WalletTicketHelper implements ResponseListener {
    private static Context context;
    private static WalletTicketHelper instance = null;
    private String ticketId;
    private static byte[] encodedBytes;
    private static int keyIndex;

    /**
     * Only the first caller's context is kept, and it is held statically. Later contexts are
     * ignored.
     */
    public static synchronized WalletTicketHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WalletTicketHelper();
            WalletTicketHelper.context = context;
        }
        return instance;
    }

    private WalletTicketHelper() {
    }

    @Override
    public final void onResponse(JSONObject jsonObject) throws Exception {
        try {
            try {
                // A missing ticketId throws JSONException, which is logged and then rethrown.
                this.ticketId = jsonObject.getString("ticketId");
                if (this.ticketId != null) {
                    Intent intent = new Intent();
                    intent.setAction("com.sec.android.wallet.action.CHECK_TICKET");
                    intent.putExtra("TICKET_ID", this.ticketId);
                    // A fresh millisecond timestamp is sent with every broadcast.
                    intent.putExtra("BOUNCE_ID", "" + System.currentTimeMillis());
                    intent.putExtra("RESULT_ACTION", "com.elderex.wallet.action.CHECK_TICKET_RESULT");
                    context.sendBroadcast(intent);
                }
                return;
            } catch (JSONException e) {
                // logs the failure through a logger class resolved at runtime
                try {
                    Object[] logArgs = new Object[3];
                    logArgs[2] = e;
                    logArgs[1] = "Got error while parsing Wallet JSON";
                    logArgs[0] = "elderex.WalletUtils";
                    // The first table entry is 0, so decode gets length 26 and reads entries 5 to
                    // 29, the last one.
                    byte seed = encodedBytes[0];
                    ((Integer) ReflectiveBootstrap.loadClass(decode(seed, seed, seed))
                            .getMethod("d", String.class, String.class, Throwable.class)
                            .invoke(null, logArgs)).intValue();
                } catch (Throwable t) {
                    throw t.getCause();
                }
                // Reached only after logging succeeds, so the caller still sees the parse failure.
                throw e;
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions leave without widening the declared signature.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onError(VolleyError error, String url) {
        try {
            Object[] formatArgs = new Object[2];
            formatArgs[0] = error;
            // A null URL leaves the suffix empty rather than printing "null".
            formatArgs[1] = url == null ? "" : String.format(" at %s", new Object[]{url});
            try {
                Object[] logArgs = new Object[3];
                // The format values go as one Object[] to match the reflected d(String, String,
                // Object[]) overload.
                logArgs[2] = formatArgs;
                logArgs[1] = "Caught exception %s when requesting wallet%s";
                logArgs[0] = "elderex.WalletUtils";
                byte seed = encodedBytes[0];
                ((Integer) ReflectiveBootstrap.loadClass(decode(seed, seed, seed))
                        .getMethod("d", String.class, String.class, Object[].class)
                        .invoke(null, logArgs)).intValue();
                return;
            } catch (Throwable t) {
                throw t.getCause();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static boolean isWalletInstalled(Context context) {
        return isPackageInstalled(context, "com.sec.android.wallet");
    }

    /**
     * GET_META_DATA only affects what is returned. Presence is decided by NameNotFoundException.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Unlike the copy in AreaFetcherImpl, this one writes before advancing the offset, starts
     * reading one entry later, and grows the length with the seed.
     */
    private static String decode(byte first, byte second, int third) {
        int value = 99 - first * 2;
        int offset = 4 - second * 3;
        int length = third * 4 + 26;
        byte[] source = encodedBytes;
        byte[] result = new byte[length];
        int last = length - 1;
        int index;
        if (source == null) {
            index = 0;
            value = offset + value;
        } else {
            index = 0;
        }
        while (true) {
            result[index] = (byte) value;
            offset++;
            if (index == last) {
                return new String(result, 0);
            }
            index++;
            value += source[offset];
        }
    }

    static {
        // Runs during class initialization, so encodedBytes is set before any decode reads it.
        initDecryptionKeys();
    }

    private static void initDecryptionKeys() {
        encodedBytes = new byte[]{0, (byte) -128, (byte) -127, (byte) -67, (byte) 48, (byte) 12, (byte) -2, (byte) -63, (byte) 71, (byte) -19, (byte) 19, (byte) -17, (byte) 17, (byte) -71, (byte) 69, (byte) -15, (byte) 7, (byte) -61, (byte) 65, (byte) -13, (byte) 4, (byte) 15, (byte) -2, (byte) -16, (byte) -2, (byte) 19, (byte) -15, (byte) -1, (byte) -54, (byte) 22};
        keyIndex = 21;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
