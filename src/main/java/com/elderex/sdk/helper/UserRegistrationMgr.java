/*
 * Keeps one process-wide manager that registers the app user with a backend over Volley and
 * records success in the "userRegistration" shared preferences. getInstance(Context) must be
 * called once before the no-argument getInstance, which otherwise throws. registerUser wraps the
 * caller's JSON user info together with the app uid and udid, then posts it. On success it sets
 * the isRegistered flag, asks the SDK's beacon and geofence area managers to fetch their areas
 * again, and calls onSuccess. On failure it logs what the server sent and calls onError.
 * isUserRegistered reads the flag back.
 */
package com.elderex.sdk.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for handling elderex user registration
 */
public class UserRegistrationMgr {

    /**
     * Tag passed to every reflective log call in this class and its listeners.
     */
    public static final String TAG = "UserRegistrationMgr";
	/**
	 * Name of the shared preferences file
	 */
	public static final String PREFS_NAME = "userRegistration";

	/**
	 * Shared preferences key for 'is user registered' property
	 */
	public static final String PREF_KEY = "isRegistered";
	
	/**
	 * Volley based queue for system based network communication
	 */
	private RequestQueue requestQueue;

    /**
	 * Application context
	 */
	Context context;


    /**
     * Assigned only in getInstance(Context), and only while null, so the first context given is
     * the one kept.
     */
    private static UserRegistrationMgr instance;

    /**
     * This method is called when instance of UserRegistrationMgr is required.
     *
     * @throws Exception Thrown if UserRegistrationMgr wasn't initialized with context before
     * @return UserRegistrationMgr instance
     */
    public static synchronized UserRegistrationMgr getInstance() throws Exception{
        // Guards callers that run before any getInstance(Context), for example ones that cannot
        // supply a context.
        if (instance == null) {
            throw new Exception("UserRegistrationMgr should be initialized with context first.");
        }
        return instance;
    }

    /**
     * This method is called when instance of UserRegistrationMgr is required and context is known
     *
     * @param context Application context
     * @return UserRegistrationMgr instance
     */
    public static synchronized UserRegistrationMgr getInstance(Context context) {
        // Later calls with a different context return the existing instance; the new context is
        // ignored.
        if (instance == null) {
            instance = new UserRegistrationMgr(context);
        }
        return instance;
    }

	/**
	 * Constructor, sets reference to the context and queue system for network communication
	 */
	private UserRegistrationMgr(
			Context context
	)
	{
		this.context=context;		
		// Volley.newRequestQueue creates and starts a queue, so one queue serves every request
		// this manager sends.
		this.requestQueue=Volley.newRequestQueue(context);
	}

	
	/**
	 * Register user on Elderex Backend (PORT).
	 *
	 * @param portUrl 		base url of the Elderex Backend, command
	 * @param udid 			udid sent with the user data
	 * @param appUid 		application uid
	 * @param userInfo 		application user info, JSON formatted data
	 */
	public void registerUser(
			String portUrl,
			final String udid,
			String appUid, 
			String userInfo, 
			final ElderexCompletionCallback callback
	)
	{
		try {
		try {			
			JSONObject data = new JSONObject();
			// userInfo must be a JSON object string; otherwise JSONException is thrown, no
			// request is sent and the callback gets onError.
			JSONObject userData = new JSONObject(userInfo);

			// put overwrites keys of the same name from userInfo, so u_application_uid and udid
			// always come from the parameters. Example: userInfo {"name":"A"} gives the body
			// {"u_app_user":{"name":"A","u_application_uid":appUid,"udid":udid}}.
			userData.put("u_application_uid", appUid);
			userData.put("udid", udid);			
			
			data.put("u_app_user", userData);
		
			// The request posts data as its JSON body. The listeners below run only once a reply
			// or an error arrives, after registerUser has already returned.
			JsonObjectRequest jsObjRequest = 
				new JsonObjectRequest
				(
					Request.Method.POST, portUrl, data, 
					new Response.Listener<JSONObject>()
					{
						private static final byte[] cipherBytes = { (byte) 106, (byte) 7, (byte) 126, (byte) -41, (byte) -12, (byte) 2, (byte) 63, (byte) -71, (byte) 19, (byte) -19, (byte) 17, (byte) -17, (byte) 71, (byte) -69, (byte) 15, (byte) -7, (byte) 61, (byte) -65, (byte) 13, (byte) -4, (byte) -15, (byte) 2, (byte) 16, (byte) 2, (byte) -19, (byte) 15, (byte) 1, (byte) 54, (byte) -22 };
						private static int cipherKey = 212;

						@Override
						public final void onResponse(JSONObject response) {
							try {
							// If everything was ok, mark user as registered
	                        SharedPreferences.Editor ed = context.getSharedPreferences(UserRegistrationMgr.PREFS_NAME, 0).edit();
	                        // The shown code sets this flag only here; isUserRegistered falls back
	                        // to false until it is written.
	                        ed.putBoolean(UserRegistrationMgr.PREF_KEY, true);
	                        ed.commit();
	                        
	                        // Make both area managers fetch their areas again
                            try {
                                // A failure while refreshing the areas is only logged. The flag is
                                // already saved, so onSuccess still runs below.
                                ElderexSDK elderexSDK = ElderexSDK.requireInstance();

                                AreaManager beaconMgr = elderexSDK.getBeaconManager();
                                // Either manager may be null, and a missing one is simply skipped.
                                if (beaconMgr != null) {
                                    beaconMgr.sdk.writeDebugLog("elderex.ElderexAreaManager forceFetchAreas");
                                    beaconMgr.getMonitor().requestFetch();
                                }

                                AreaManager geofenceMgr = elderexSDK.getGeofenceManager();
                                if (geofenceMgr != null) {
                                    geofenceMgr.sdk.writeDebugLog("elderex.ElderexAreaManager forceFetchAreas");
                                    geofenceMgr.getMonitor().requestFetch();
                                }
                            } catch (Exception e) {
                                try {
                                    // This listener has its own cipherBytes, whose entry 26 is 1,
                                    // so offset is 0: decrypt reads from index 4, starts at 99 and
                                    // builds 26 bytes.
                                    byte offset = (byte) (cipherBytes[26] - 1);
                                    ((Integer) ReflectiveBootstrap.loadClass(decrypt(offset, offset, offset)).getMethod("d", new Class[] { String.class, String.class, Throwable.class }).invoke(null, new Object[] { TAG, "Problem while updating areas", e })).intValue();
                                } catch (Throwable failure) {
                                    // Passes on the exception the reflected logger threw,
                                    // unwrapped from InvocationTargetException.
                                    throw failure.getCause();
                                }
                            }
                            if (callback != null) {
                                callback.onSuccess();
	                        }
							} catch (Throwable undeclared) {
								// Lets any throwable out of onResponse without declaring it.
								throw rethrow(undeclared);
							}
						}

						// Decodes a string from cipherBytes
						private static String decrypt(short start, short seed, short size) {
						  int index = start * 2 + 4;
						  int value = seed * 2 + 99;
						  int length = 26 - size * 4;
						  byte[] source = cipherBytes;
						  byte[] out = new byte[length];
						  int last = length - 1;
						  int pos;
						  if (source == null) {
						    value += -last;
						    index++;
						    pos = 0;
						  } else {
						    pos = 0;
						  }
						  while (true) {
						    out[pos] = (byte) value;
						    int next = pos + 1;
						    if (pos == last) {
						      return new String(out, 0);
						    }
						    value += -source[index];
						    index++;
						    pos = next;
						  }
						}

						// The erased cast lets onResponse rethrow checked throwables unchanged.
						private <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; }
						
					}, 
					new Response.ErrorListener()
					{
						private static final byte[] cipherBytes = { (byte) 49, (byte) 119, (byte) -112, (byte) 72, (byte) -12, (byte) 2, (byte) 63, (byte) -71, (byte) 19, (byte) -19, (byte) 17, (byte) -17, (byte) 71, (byte) -69, (byte) 15, (byte) -7, (byte) 61, (byte) -65, (byte) 13, (byte) -4, (byte) -15, (byte) 2, (byte) 16, (byte) 2, (byte) -19, (byte) 15, (byte) 1, (byte) 54, (byte) -22 };
						private static int cipherKey = 149;

						@Override
						public final void onErrorResponse(VolleyError error) {
							try {
							// The null check covers only this first log line; the body parsing
							// below runs regardless.
							if (error != null) {
								Object[] formatElements = new Object[] { error.getMessage() };
								try {
									// Same derivation as the other listeners: entry 26 is 1, so
									// offset is 0. The logger method c receives a format string,
									// with the error message passed in an Object array.
									byte offset = (byte) (cipherBytes[26] - 1);
									((Integer) ReflectiveBootstrap.loadClass(decrypt(offset, offset, offset)).getMethod("c", new Class[] { String.class, String.class, Object[].class }).invoke(null, new Object[] { TAG, "Couldn't register user on server, got error message '%s'", formatElements })).intValue();
								} catch (Throwable failure) {
									throw failure.getCause();
								}
							}
								try {
									// Volley leaves networkResponse null when no HTTP reply
									// arrived, for example with no connection. The
									// NullPointerException is then caught below and logged as no
									// network response.
									String responseBody = new String(error.networkResponse.data, "utf-8");
									// A body that is not a JSON object raises JSONException and is
									// logged below; a valid one is logged in full.
									JSONObject data = new JSONObject(responseBody);
									String text = "Couldn't register user on server, server data response: " + data.toString();
									try {
										byte offset = (byte) (cipherBytes[26] - 1);
										((Integer) ReflectiveBootstrap.loadClass(decrypt(offset, offset, offset)).getMethod("d", new Class[] { String.class, String.class }).invoke(null, new Object[] { TAG, text })).intValue();
									} catch (Throwable failure) {
										throw failure.getCause();
									}

								} catch (NullPointerException e) {
                                    try {
                                        byte offset = (byte) (cipherBytes[26] - 1);
                                        ((Integer) ReflectiveBootstrap.loadClass(decrypt(offset, offset, offset)).getMethod("d", new Class[] { String.class, String.class, Throwable.class }).invoke(null, new Object[] { TAG, "No network response", e })).intValue();
                                    } catch (Throwable failure) {
                                        throw failure.getCause();
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    try {
                                        byte offset = (byte) (cipherBytes[26] - 1);
                                        ((Integer) ReflectiveBootstrap.loadClass(decrypt(offset, offset, offset)).getMethod("d", new Class[] { String.class, String.class, Throwable.class }).invoke(null, new Object[] { TAG, "Failed to parse server response for register user request as JSON data", e })).intValue();
                                    } catch (Throwable failure) {
                                        throw failure.getCause();
                                    }
                                } catch (JSONException e) {
                                    try {
                                        byte offset = (byte) (cipherBytes[26] - 1);
                                        ((Integer) ReflectiveBootstrap.loadClass(decrypt(offset, offset, offset)).getMethod("d", new Class[] { String.class, String.class, Throwable.class }).invoke(null, new Object[] { TAG, "Failed to parse server response for register user request as JSON data", e })).intValue();
                                    } catch (Throwable failure) {
                                        throw failure.getCause();
                                    }
                                } catch (Exception e) {
                                    try {
                                        byte offset = (byte) (cipherBytes[26] - 1);
                                        ((Integer) ReflectiveBootstrap.loadClass(decrypt(offset, offset, offset)).getMethod("d", new Class[]{String.class, String.class, Throwable.class}).invoke(null, new Object[]{TAG, "Failed to parse server response for register user request as JSON data", e})).intValue();
                                    } catch (Throwable failure) {
                                        throw failure.getCause();
                                    }
                                }
                            // onError runs after all the logging, whatever the body contained, and
                            // carries only Volley's message.
                            if (callback != null) {
	                        	callback.onError("Couldn't register user on server, got error message: " + error.getMessage());
	                        }
							} catch (Throwable undeclared) {
								throw rethrow(undeclared);
							}
						}

						// Decodes a string from cipherBytes
						private static String decrypt(int start, byte size, short seed) {
						  int length = size * 4 + 26;
						  int index = 3 - start * 3;
						  int value = 99 - seed * 4;
						  byte[] source = cipherBytes;
						  byte[] out = new byte[length];
						  int last = length - 1;
						  int pos;
						  if (source == null) {
						    pos = -1;
						    value = last + -value;
						  } else {
						    pos = -1;
						  }
						  while (true) {
						    pos++;
						    out[pos] = (byte) value;
						    if (pos == last) {
						      return new String(out, 0);
						    }
						    index++;
						    value += -source[index];
						  }
						}

						// The erased cast lets onErrorResponse rethrow checked throwables
						// unchanged.
						private <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; }
					}
				);
			 
			// Only queues the request; sending and the listener calls happen later.
			requestQueue.add(jsObjRequest);
	    } catch (JSONException e) {
            try {
                // The outer class's cipherBytes has -1 at entry 26, so adding 1 gives offset 0
                // here, while the nested listeners subtract 1 from their own arrays.
                byte offset = (byte) (cipherBytes[26] + 1);
                ((Integer) ReflectiveBootstrap.loadClass(decrypt(offset, offset, offset)).getMethod("d", new Class[] { String.class, String.class, Throwable.class }).invoke(null, new Object[] { TAG, "Couldn't register user", e })).intValue();
            } catch (Throwable failure) {
                // Passes on the logger's own exception, unwrapped from InvocationTargetException.
                throw failure.getCause();
            }
            // No request was sent, so the caller hears of the failure here.
            if (callback != null) {
                callback.onError("Couldn't register user: " + e.getMessage());
            }
	    }
		} catch (Throwable undeclared) {
			// Lets checked throwables from the reflective logging leave registerUser undeclared.
			throw rethrow(undeclared);
		}
	}
	
	/**
	 * Checks if user is marked as registered
	 * 
	 * @return True or false
	 */
	public boolean isUserRegistered()
	{
		// Mode 0 is Context.MODE_PRIVATE. The result stays false until a successful registration
		// reply has been handled.
		return context.getSharedPreferences(UserRegistrationMgr.PREFS_NAME, 0).getBoolean(UserRegistrationMgr.PREF_KEY, false);				
	}
    private static final byte[] cipherBytes = { (byte) 32, (byte) -84, (byte) -55, (byte) 65, (byte) 12, (byte) -2, (byte) -63, (byte) 71, (byte) -19, (byte) 19, (byte) -17, (byte) 17, (byte) -71, (byte) 69, (byte) -15, (byte) 7, (byte) -61, (byte) 65, (byte) -13, (byte) 4, (byte) 15, (byte) -2, (byte) -16, (byte) -2, (byte) 19, (byte) -15, (byte) -1, (byte) -54, (byte) 22 };
    private static int cipherKey = 142;
    // Decodes a string from cipherBytes
    private static String decrypt(byte size, byte start, short seed) {
      int index = 3 - start * 3;
      int length = 26 - size * 3;
      byte[] source = cipherBytes;
      int value = seed * 3 + 99;
      byte[] out = new byte[length];
      int last = length - 1;
      int pos;
      if (source == null) {
        value += last;
        pos = 0;
      } else {
        pos = 0;
      }
      while (true) {
        out[pos] = (byte) value;
        int next = pos + 1;
        if (pos == last) {
          return new String(out, 0);
        }
        index++;
        value += source[index];
        pos = next;
      }
    }
    /**
     * The erased cast lets registerUser rethrow any throwable without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T { throw (T) x; }
}
