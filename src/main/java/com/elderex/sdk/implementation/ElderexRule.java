/*
 * Holds one location rule that is stored in the database through ORMLite and passed between
 * Android components as a Parcelable. The rule ties an Antecedant, which holds the trigger
 * conditions, and an Action, which holds the notification payload and URL templates, to an
 * optional geofence and beacon region. The RuleAction DTO constructor builds both children and
 * gives them the rule's id, while the geofence and beacon are attached later through setters.
 * Antecedant keeps every setting as text and parses it on each read, falling back to a default
 * when the text is missing or malformed. Each class reads its parcel in exactly the order its
 * writeToParcel writes it.
 */
package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderex.sdk.dto.Rule;
import com.elderex.sdk.dto.RuleAction;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "Rule")
public class ElderexRule implements Parcelable, com.elderex.sdk.ElderexRule {
    /**
     * Primary key of the rule; the DTO constructor also passes it to the Antecedant and the Action
     * as their own ids.
     */
    @DatabaseField(columnName = "id", id = true)
    protected String                                mId;
    /**
     * foreignAutoRefresh makes ORMLite load the referenced Antecedant row whenever a rule is
     * queried, so callers get a filled object rather than one holding only an id.
     */
    @DatabaseField(columnName = "rule", foreign = true, foreignAutoRefresh = true, canBeNull = true)
    protected Antecedant                            mAntecedant;
    @DatabaseField(columnName = "action", foreign = true, foreignAutoRefresh = true, canBeNull = true)
    protected Action                                mAction;
    /**
     * The DTO constructor does not set this link; it stays null until setElderexGeofence is
     * called.
     */
    @DatabaseField(columnName = "elderexGeofence", foreign = true, foreignAutoRefresh = true)
    protected ElderexGeofence                         mElderexGeofence;
    @DatabaseField(columnName = "elderexBeacon", foreign = true, foreignAutoRefresh = true)
    protected ElderexBeaconRegion                     mBeacon;

    /**
     * The read order here must match writeToParcel exactly, because a parcel holds no field names
     * and any reordering would hand each value to the wrong field.
     */
    protected ElderexRule(Parcel in) {
        mId = in.readString();
        // The nested class's loader lets Android find that class's CREATOR when it rebuilds the
        // child object.
        mAntecedant = in.readParcelable(Antecedant.class.getClassLoader());
        mAction = in.readParcelable(Action.class.getClassLoader());
        mElderexGeofence = in.readParcelable(ElderexGeofence.class.getClassLoader());
        mBeacon = in.readParcelable(ElderexBeaconRegion.class.getClassLoader());
    }

    /**
     * Android looks up this static field by name to rebuild rules from a parcel.
     */
    public static final Creator<ElderexRule> CREATOR = new Creator<ElderexRule>() {
        @Override
        public ElderexRule createFromParcel(Parcel in) {
            return new ElderexRule(in);
        }

        @Override
        public ElderexRule[] newArray(int size) {
            return new ElderexRule[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor; change both together.
        dest.writeString(mId);
        dest.writeParcelable(mAntecedant, flags);
        dest.writeParcelable(mAction, flags);
        dest.writeParcelable(mElderexGeofence, flags);
        dest.writeParcelable(mBeacon, flags);
    }

    /**
     * Rule conditions: the trigger, priority, event-count limits, periods, latch time and
     * proximity range. They are all stored as strings, and the typed accessors below parse them.
     */
    @DatabaseTable(tableName = "Antecedant")
    public static class Antecedant implements Parcelable, com.elderex.sdk.ElderexRule.Antecedant {
        @DatabaseField(id = true)
        protected String    id;
        @DatabaseField(columnName = "trigger")
        protected String    mTrigger;
        /**
         * The defaults follow one rule: "-1" on a maximum and "0" on a minimum both parse to
         * values of 0 or less, which the hasNo methods read as no limit.
         */
        @DatabaseField(columnName = "priority")
        protected String    mPriority = "1";
        @DatabaseField(columnName = "minEvents")
        protected String    mMinimumEventCount = "0";
        @DatabaseField(columnName = "maxEvents")
        protected String    mMaximumEventCount = "-1";
        @DatabaseField(columnName = "maxEventsPeriod")
        protected String    mMaximumEventsPeriod = "-1";
        @DatabaseField(columnName = "minEventsPeriod")
        protected String    mMinimumEventsPeriod = "0";
        @DatabaseField(columnName = "minGroupEvents")
        protected String    mMinimumGroupEventCount = "0";
        @DatabaseField(columnName = "maxGroupEvents")
        protected String    mMaximumGroupEventCount = "-1";
        @DatabaseField(columnName = "maxGroupEventsPeriod")
        protected String    mMaximumGroupEventsPeriod = "-1";
        @DatabaseField(columnName = "minGroupEventsPeriod")
        protected String    mMinimumGroupEventsPeriod = "0";
        @DatabaseField(columnName = "latchTime")
        protected String    mLatchTime = "0";
        /**
         * An empty proximity fails to parse, so maximumProximity falls back to 6, which
         * hasNoMaximumProximity counts as unset.
         */
        @DatabaseField(columnName = "maximumProximity")
        protected String    mMaximumProximity = "";
        @DatabaseField(columnName = "minimumProximity")
        protected String    mMinimumProximity = "";
        /**
         * Empty text here reads as true in underGlobalCounter; only "0" turns it off.
         */
        @DatabaseField(columnName = "underGlobalCounter")
        protected String    mUnderGlobalCounter = "";

        /**
         * Read by maxDistanceMediumFar only when mUseRuleMaxMediumFar is "1".
         */
        @DatabaseField(columnName = "maxDistanceMediumFar")
        protected String    mMaxDistanceMediumFar = "";
        @DatabaseField(columnName = "useRuleMaxMediumFar")
        protected String    mUseRuleMaxMediumFar = "";

        // 1 = on entry, 2 = on exit, -1 = unknown trigger
        public final int    getTriggerValue() {
            int val = -1;
            // The match ignores case, so "ON_ENTRY" also gives ENTERED.
            if (mTrigger.equalsIgnoreCase("on_entry"))
                val = ElderexEvent.ENTERED;
            else if (mTrigger.equalsIgnoreCase("on_exit"))
                val = ElderexEvent.EXITED;
            return val;
        }

        /**
         * Gives a bit mask: "on_entry" sets bit 1 and "on_exit" sets bit 2. The trigger is a
         * single string, so at most one bit can be set; for example, "on_exit" gives 2 and any
         * other text gives 0.
         */
        public final int    getTriggerFlags() {
            int val = 0;
            if (mTrigger.equalsIgnoreCase("on_entry"))
                val |= 1;
            if (mTrigger.equalsIgnoreCase("on_exit"))
                val |= 2;
            return val;
        }

        @Override
        public String   toString() {
            // Prints the parsed values rather than the stored strings, so a malformed count
            // appears as its default, such as -1.
            return String.format("(%s (generated-id \"%s\") " +
                             "(trigger %s) " +
                             "(priority %s) " +
                             "(min-events %s) " +
                             "(max-events %s) " +
                             "(min-group-events %s) " +
                             "(max-group-events %s) " +
                             "(latch-time %s) " +
                             "(maximum-proximity %s)) " +
                             "(minimum-proximity %s) " +
                             "(max-distance-medium-far %s))",
                    getClass().getName(), id,
                    trigger(),
                    priority(),
                    minimumEventCount(),
                    maximumEventCount(),
                    minimumGroupEventCount(),
                    maximumGroupEventCount(),
                    latchTime(),
                    maximumProximity(),
                    minimumProximity(),
                    maxDistanceMediumFar()
            );
        }

        /**
         * ORMLite needs a no-argument constructor to build objects from table rows.
         */
        public Antecedant() {

        }

        /**
         * Copies the DTO fields one for one. DTO proximity becomes the minimum and proximity_end
         * the maximum. A null DTO value replaces the field default, but parsing then fails and
         * each accessor returns its own fallback.
         */
        public Antecedant(Rule data, String ruleId) {
            id = ruleId;
            mTrigger = data.trigger;
            mPriority = data.priority;
            mMinimumEventCount = data.min_events;
            mMaximumEventCount = data.max_events;
            mMinimumGroupEventCount = data.min_group_events;
            mMaximumGroupEventCount = data.max_group_events;
            mLatchTime = data.latch_time;
            mMaximumProximity = data.proximity_end;
            mMinimumProximity = data.proximity;
            mMaximumEventsPeriod = data.max_events_period;
            mMinimumEventsPeriod = data.min_events_period;
            mMinimumGroupEventsPeriod = data.min_group_events_period;
            mMaximumGroupEventsPeriod = data.max_group_events_period;
            mUnderGlobalCounter = data.under_global_counter;

            mMaxDistanceMediumFar = data.max_distance_medium_far;
            mUseRuleMaxMediumFar = data.use_rule_max_medium_far;
        }

        /**
         * Mirrors the write order in writeToParcel.
         */
        protected Antecedant(Parcel in) {
            mTrigger = in.readString();
            mPriority = in.readString();
            mMinimumEventCount = in.readString();
            mMaximumEventCount = in.readString();
            mMaximumEventsPeriod = in.readString();
            mMinimumEventsPeriod = in.readString();
            mMinimumGroupEventCount = in.readString();
            mMaximumGroupEventCount = in.readString();
            mMaximumGroupEventsPeriod = in.readString();
            mMinimumGroupEventsPeriod = in.readString();
            mLatchTime = in.readString();
            mMaximumProximity = in.readString();
            mMinimumProximity = in.readString();
            mUnderGlobalCounter = in.readString();
            mMaxDistanceMediumFar = in.readString();
            mUseRuleMaxMediumFar = in.readString();
        }

        public static final Creator<Antecedant> CREATOR = new Creator<Antecedant>() {
            @Override
            public Antecedant createFromParcel(Parcel in) {
                return new Antecedant(in);
            }

            @Override
            public Antecedant[] newArray(int size) {
                return new Antecedant[size];
            }
        };

        @Override
        public String trigger() { return mTrigger; }

        @Override
        public String priority() { return mPriority == null || mPriority.equals("null") ? "1" : mPriority; }

        @Override
        public int minimumEventCount() {
            // Any parse failure, whether from null, empty or non-numeric text, keeps the default.
            // For example, "5" gives 5 and "abc" gives 0.
            int minimumEventCount = 0;
            try {
                minimumEventCount = Integer.valueOf(mMinimumEventCount);
            } catch (Exception e) {
            }
            return minimumEventCount;
        }

        @Override
        public int maximumEventCount() {
            // The fallback -1 means no maximum, which hasNoMaximumEventCount treats as unlimited.
            int maximumEventCount = -1;
            try {
                maximumEventCount = Integer.valueOf(mMaximumEventCount);
            } catch (Exception e) {
            }
            return maximumEventCount;
        }

        @Override
        public int minimumGroupEventCount() {
            int minimumEventCount = 0;
            try {
                minimumEventCount = Integer.valueOf(mMinimumGroupEventCount);
            } catch (Exception e) {
            }
            return minimumEventCount;
        }

        @Override
        public int maximumGroupEventCount() {
            int maximumEventCount = -1;
            try {
                maximumEventCount = Integer.valueOf(mMaximumGroupEventCount);
            } catch (Exception e) {
            }
            return maximumEventCount;
        }

        @Override
        public boolean hasNoMaximumEventsPeriod() { return maximumEventsPeriod() <= 0; }

        @Override
        public int maximumEventsPeriod() {
            // Returns the larger of the two parsed periods. For example, max "-1" and min "30"
            // give 30, and the defaults -1 and 0 give 0.
            int maximumPeriod = -1;
            int minimumPeriod = 0;

            try {
                maximumPeriod = Integer.valueOf(mMaximumEventsPeriod);
            } catch (Exception e) {}
            try {
                minimumPeriod = Integer.valueOf(mMinimumEventsPeriod);
            } catch (Exception e) {}

            return Math.max(maximumPeriod, minimumPeriod);
        }

        @Override
        public boolean hasNoMinimumEventsPeriod() {
            return minimumEventsPeriod() <= 0;
        }

        @Override
        public int minimumEventsPeriod() {
            // Returns the smaller of the two parsed periods. For example, max "60" and min "30"
            // give 30, and max "-1" and min "30" give -1.
            int maximumPeriod = -1;
            int minimumPeriod = 0;

            try {
                maximumPeriod = Integer.valueOf(mMaximumEventsPeriod);
            } catch (Exception e) {}
            try {
                minimumPeriod = Integer.valueOf(mMinimumEventsPeriod);
            } catch (Exception e) {}

            return Math.min(maximumPeriod, minimumPeriod);
        }

        @Override
        public boolean hasNoMaximumGroupEventsPeriod() {
            return maximumGroupEventsPeriod() <= 0;
        }

        @Override
        public int maximumGroupEventsPeriod() {
            // The parse fallback is 0, while the field's default text parses to -1. Both are 0 or
            // less, so hasNoMaximumGroupEventsPeriod reports no limit either way.
            int result = 0;
            try {
                result = Integer.valueOf(mMaximumGroupEventsPeriod);
            } catch (Exception e) {}
            return result;
        }

        @Override
        public boolean hasNoMinimumGroupEventsPeriod() {
            return minimumGroupEventsPeriod() <= 0;
        }

        @Override
        public int minimumGroupEventsPeriod() {
            int result = 0;
            try {
                result = Integer.valueOf(mMinimumGroupEventsPeriod);
            } catch (Exception e) {}
            return result;
        }

        @Override
        public int latchTime() {
            // A missing or malformed latch time gives 0.
            int latchTime = 0;
            try {
                latchTime = Integer.valueOf(mLatchTime);
            } catch (Exception e) {
            }
            return latchTime;
        }

        @Override
        public int maximumProximity() {
            // A missing, empty or malformed maximum gives 6, the value that hasNoMaximumProximity
            // treats as unset.
            int maximumProximity = 6;
            try {
                maximumProximity = Integer.valueOf(mMaximumProximity);
            } catch (Exception e) {
            }
            return maximumProximity;
        }

        /**
         * A missing or unparseable minimum falls back to the maximum proximity; with neither set
         * it is 1, so the range 1..6 takes any proximity.
         */
        @Override
        public int minimumProximity() {
            int result;
            try {
                result = Integer.valueOf(mMinimumProximity);
            } catch (Exception e) {
                // For example, an empty minimum with the maximum "3" gives 3.
                result = hasNoMaximumProximity() ? 1 : maximumProximity();
            }
            return result;
        }

        /**
         * Gives -1 unless the rule-level switch is on and a value is present. For example, "12.5"
         * with switch "1" gives 12.5, and with switch "0" gives -1. A missing or non-numeric value
         * also gives -1.
         */
        @Override
        public double maxDistanceMediumFar(){
            try {
                return (mMaxDistanceMediumFar.equals("") || !useRuleMaxMediumFar())?(-1):Double.valueOf(mMaxDistanceMediumFar);
            } catch (Exception e) {
                return -1;
            }
        }

        /**
         * Only the exact text "1" turns the switch on; "0", empty, missing or anything else leaves
         * it off.
         */
        @Override
        public boolean useRuleMaxMediumFar(){
            if ("1".equals(mUseRuleMaxMediumFar)) return true;
            if ("0".equals(mUseRuleMaxMediumFar)) return false;
            return false;
        }

        @Override
        public boolean underGlobalCounter() {
            // Null text throws on equals, and the catch leaves the default. So null, "", "1" and
            // any text other than "0" all give true.
            Boolean result = true;
            try {
                if (mUnderGlobalCounter.equals("1")) result = true;
                if (mUnderGlobalCounter.equals("0")) result = false;
            } catch (NullPointerException e) {
            }
            return result;
        }

        @Override
        public boolean hasNoMaximumProximity() {
            // An explicit "6" also counts as no maximum, since it parses to the same value as the
            // fallback.
            return mMaximumProximity == null || TextUtils.isEmpty(mMaximumProximity) || maximumProximity() == 6;

        }

        @Override
        public boolean hasNoMinimumProximity() {
            // An explicit minimum of "6" is also treated as no minimum.
            return mMinimumProximity == null || TextUtils.isEmpty(mMinimumProximity) || minimumProximity() == 6;
        }

        @Override
        public boolean hasNoMaximumEventCount() { return maximumEventCount() <= 0; }

        @Override
        public boolean hasNoMaximumGroupEventCount() {
            return maximumGroupEventCount() <= 0;
        }

        @Override
        public boolean hasNoMinimumEventCount() {
            // A minimum of 0 or less means no lower bound is required.
            return minimumEventCount() <= 0;
        }

        @Override
        public boolean hasNoMinimumGroupEventCount() {
            return minimumGroupEventCount() <= 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Order must match the Parcel constructor above.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mTrigger);
            dest.writeString(mPriority);
            dest.writeString(mMinimumEventCount);
            dest.writeString(mMaximumEventCount);
            dest.writeString(mMaximumEventsPeriod);
            dest.writeString(mMinimumEventsPeriod);
            dest.writeString(mMinimumGroupEventCount);
            dest.writeString(mMaximumGroupEventCount);
            dest.writeString(mMaximumGroupEventsPeriod);
            dest.writeString(mMinimumGroupEventsPeriod);
            dest.writeString(mLatchTime);
            dest.writeString(mMaximumProximity);
            dest.writeString(mMinimumProximity);
            dest.writeString(mUnderGlobalCounter);
            dest.writeString(mMaxDistanceMediumFar);
            dest.writeString(mUseRuleMaxMediumFar);
        }
    }

    /**
     * Action side of a rule: the notification payload JSON, the alert fields taken from it, and
     * the server, web page, passbook and deep link URL templates.
     */
    @DatabaseTable(tableName = "Action")
    public static class Action implements Parcelable, com.elderex.sdk.ElderexRule.Action {

        private static int encodedStringsKey;
        /**
         * Byte table that decodeString reads; the static block below fills it when the class
         * loads.
         */
        private static byte[] encodedStrings = null;

        static {
            // Runs at class load, so the table is ready before any error path in parsePayload or
            // parseDeepLink calls decodeString.
            initEncodedStrings();
        }

        @DatabaseField(id = true)
        protected String    id;
        @DatabaseField(columnName = "notifServerUrl")
        protected String    mServerNotificationUrlTemplate;
        @DatabaseField(columnName = "payloadJSON")
        protected String    mPayloadString;
        @DatabaseField(columnName = "wwwUrl")
        protected String    mWebPageUrlTemplate;
        @DatabaseField(columnName = "passbookUrl")
        protected String    mPassbookUrlTemplate;
        @DatabaseField(columnName = "deepLinkUrl")
        protected String    mDeepLinkUrlTemplate;

        /**
         * Cached parsed form of mPayloadString. It is set by the DTO constructor or the Parcel
         * constructor, or lazily by getPayloadJson.
         */
        public JSONObject    payloadJson;
        private String bigIconUrl;
        private String alertBody;
        public  String alertTitle;

        /**
         * Reads in write order. The final string is the serialized payload; if it fails to parse,
         * payloadJson stays null and getPayloadJson rebuilds it from mPayloadString.
         */
        protected Action(Parcel in) {
            mServerNotificationUrlTemplate = in.readString();
            mPayloadString = in.readString();
            mWebPageUrlTemplate = in.readString();
            mPassbookUrlTemplate = in.readString();
            mDeepLinkUrlTemplate = in.readString();
            bigIconUrl = in.readString();
            alertBody = in.readString();
            alertTitle = in.readString();
            try {
                payloadJson = new JSONObject(in.readString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public static final Creator<Action> CREATOR = new Creator<Action>() {
            @Override
            public Action createFromParcel(Parcel in) {
                return new Action(in);
            }

            @Override
            public Action[] newArray(int size) {
                return new Action[size];
            }
        };

        @Override
        public boolean hasServerNotificationUrlTemplate() {
            // True only for a non-null, non-empty template.
            return mServerNotificationUrlTemplate != null && !TextUtils.isEmpty(mServerNotificationUrlTemplate);
        }

        @Override
        public String serverNotificationUrlTemplate() { return mServerNotificationUrlTemplate; }

        public final JSONObject getPayloadJson() {
            // parsePayload falls back to an object with an empty payload, so after the first call
            // the cached object is reused.
            if (payloadJson == null) payloadJson = parsePayload(mPayloadString);
            return payloadJson;
        }

        @Override
        public String message() {
            // Caches the body once found. When the payload has no alertBody key, optString returns
            // null, the field stays null, and each call checks the cached JSON again.
            if (this.alertBody != null) return this.alertBody;
            else {
                this.alertBody = getPayloadJson().optString("alertBody", null);
                return this.alertBody;
            }
        }

        @Override
        public String webPageUrlTemplate() {
            return mWebPageUrlTemplate;
        }

        @Override
        public String passbookUrlTemplate() {
            return mPassbookUrlTemplate;
        }

        public final String getDeepLinkUrlTemplate() { return mDeepLinkUrlTemplate; }

        /**
         * Turns payload text into JSON and makes sure a "payload" key exists. For example,
         * {"alertBody":"Hi"} becomes {"alertBody":"Hi","payload":{}}. Null, empty or unparseable
         * text gives {"payload":{}}.
         */
        public static JSONObject parsePayload(String payloadJSON) {
            JSONObject result = null;
            if(payloadJSON != null && !payloadJSON.isEmpty()) {
                try {
                    result = new JSONObject(payloadJSON);
                    // Adds an empty "payload" object only when the key is absent; an existing
                    // value is kept as it is.
                    if(!result.has("payload"))
                        result.put("payload", new JSONObject());
                } catch(JSONException e) {
                    try {
                        Object[] args = new Object[3];
                        args[2] = e;
                        args[1] = "Problem while parsing local notification data";
                        args[0] = "elderex.ElderexRule";
                        // One table entry plus 1 serves as the seed, the offset and the length for
                        // decodeString, whose result names the class that ReflectiveBootstrap
                        // loads. That class's static d method is then called with tag, message and
                        // exception, and its int result is dropped.
                        byte seed = (byte) (encodedStrings[26] + 1);
                        // logs through a class whose name is resolved at runtime
                        ((Integer) ReflectiveBootstrap.loadClass(decodeString(seed, seed, seed))
                                .getMethod("d", String.class, String.class, Throwable.class).invoke(null, args))
                                .intValue();
                    } catch (Throwable invocationError) {
                        // Rethrows the cause of a failed reflective call without declaring it.
                        // When d itself throws, the cause is that exception.
                        throw sneakyThrow(invocationError.getCause());
                    }
                }
            }
            // Covers empty input and failed parsing, so callers such as the DTO constructor can
            // call optString on the result without a null check.
            if(result == null) {
                try {
                    result = new JSONObject("{\"payload\":{}}");
                } catch (JSONException e1) {
                    // no problem at all here
                }
            }
            return result;
        }

        /**
         * Parses deep link JSON. Null, empty or invalid input gives {"genericURL":""}, so the
         * constructor's lookup of genericURL finds an empty string.
         */
        private static JSONObject parseDeepLink(String payloadJSON){
            JSONObject result = null;
            if(payloadJSON != null && !payloadJSON.isEmpty()) {
                try {
                    result = new JSONObject(payloadJSON);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
            if(result == null) {
                try {
                    result = new JSONObject("{\"genericURL\":\"\"}");
                } catch (JSONException e1) {
                    // Reached only if the constant fallback text fails to parse; it logs through
                    // the same reflective route as parsePayload.
                    try {
                        Object[] args = new Object[3];
                        args[2] = e1;
                        args[1] = "Problem while parsing deep link data";
                        args[0] = "elderex.ElderexRule";
                        byte seed = (byte) (encodedStrings[26] + 1);
                        // logs through a class whose name is resolved at runtime
                        ((Integer) ReflectiveBootstrap.loadClass(decodeString(seed, seed, seed))
                                .getMethod("d", String.class, String.class, Throwable.class).invoke(null, args))
                                .intValue();
                    } catch (Throwable invocationError) {
                        throw sneakyThrow(invocationError.getCause());
                    }
                }
            }
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order must match the Parcel constructor.
            dest.writeString(mServerNotificationUrlTemplate);
            dest.writeString(mPayloadString);
            dest.writeString(mWebPageUrlTemplate);
            dest.writeString(mPassbookUrlTemplate);
            dest.writeString(mDeepLinkUrlTemplate);
            dest.writeString(bigIconUrl);
            dest.writeString(alertBody);
            dest.writeString(alertTitle);
            // Writes the current payload object, parsing it first if needed, so the receiving side
            // can rebuild payloadJson without parsing mPayloadString itself.
            dest.writeString(getPayloadJson().toString());
        }

        /**
         * ORMLite needs a no-argument constructor to build objects from table rows.
         */
        public Action() {

        }

        /**
         * Maps the DTO fields: notify_user is the payload JSON, open_url the web page, open_pbk
         * the passbook, notify_server the server URL and open_deep_link the deep link JSON. The
         * shared rule id is set afterwards.
         */
        public Action(com.elderex.sdk.dto.Action data, String ruleId){
            this(data.notify_user,data.open_url,data.open_pbk,data.notify_server, data.open_deep_link);
            id = ruleId;
        }

        private Action(String notifyUser, String webPageUrlTemplate, String passbookUrlTemplate, String serverNotificationUrlTemplate, String deepLinkURL){
            mPayloadString = notifyUser;
            // Parses once here, so the alert fields below and later calls to getPayloadJson share
            // one object.
            payloadJson = parsePayload(mPayloadString);
            // With the null default, a missing key gives null rather than an empty string.
            alertBody = payloadJson.optString("alertBody", null);
            alertTitle = payloadJson.optString("alertTitle", null);
            bigIconUrl = payloadJson.optString("bigIconUrl", null);
            mWebPageUrlTemplate = webPageUrlTemplate;
            mPassbookUrlTemplate = passbookUrlTemplate;
            mServerNotificationUrlTemplate = serverNotificationUrlTemplate;

            // Android URL first, generic URL otherwise
            JSONObject deepLinkJSON = parseDeepLink(deepLinkURL);
            String androidURL = "";
            try {
                // getString throws when the key is absent, which moves the lookup to genericURL.
                // For example, {"genericURL":"g"} gives "g", and an object with neither key gives
                // "".
                androidURL = deepLinkJSON.getString("androidURL");
            } catch (JSONException e) {
                try {
                    androidURL = deepLinkJSON.getString("genericURL");
                } catch (JSONException e1) {
                    androidURL = "";
                }
            }
            mDeepLinkUrlTemplate = androidURL;
        }

        @Override
        public String   toString() {
            // Prints the raw payload text rather than the parsed JSON.
            return String.format("(%s (generated-id \"%s\") " +
                            "(notify-user %s) " +
                            "(server-notification-url-template \"%s\") " +
                            "(web-page-url-template \"%s\") " +
                            "(passbook-url-template \"%s\") " +
                            "(deep-link-url-template \"%s\"))",
                getClass().getName(), id,
                mPayloadString,
                serverNotificationUrlTemplate(),
                webPageUrlTemplate(),
                passbookUrlTemplate(),
                mDeepLinkUrlTemplate
            );
        }

        // Rebuilds an encoded string from the delta table
        private static String decodeString(byte seed, int offset, short length) {
            // Output length is length*2+26 bytes, reading starts at table index offset*2+4, and
            // the first byte is seed*4+99. Each later byte adds the next table delta to the
            // running value.
            int index = offset * 2 + 4;
            byte[] table = encodedStrings;
            int size = length * 2 + 26;
            int value = seed * 4 + 99;
            byte[] out = new byte[size];
            int last = size - 1;
            int pos;
            int cursor;
            if (table == null) {
                pos = 0;
                cursor = index;
                cursor++;
                value = index + last;
            } else {
                pos = 0;
                cursor = index;
            }
            while (true) {
                // Only the low 8 bits of the running value are stored in each output byte.
                out[pos] = (byte) value;
                if (pos == last) {
                    // This String constructor turns each byte into one char with a zero high byte.
                    return new String(out, 0);
                }
                pos++;
                byte delta = table[cursor];
                cursor++;
                value += delta;
            }
        }

        private static void initEncodedStrings() {
            // The table must have enough entries for every index that decodeString reads.
            encodedStrings = new byte[]{106, 7, 126, -41, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15, 7, -61, 65,
                    -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
            encodedStringsKey = 225;
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

    @Override
    public String   id() {
        return mId;
    }

    @Override
    public com.elderex.sdk.ElderexRule.Antecedant antecedant() {
        return mAntecedant;
    }

    /**
     * Same value as antecedant(), but typed as the concrete class so callers can use its extra
     * methods.
     */
    public final Antecedant getAntecedant() {
        return mAntecedant;
    }

    @Override
    public com.elderex.sdk.ElderexRule.Action    action() {
        return mAction;
    }

    public final Action getAction() {
        return mAction;
    }

    /**
     * Attaches the geofence after construction, since neither constructor sets it.
     */
    public final void setElderexGeofence(ElderexGeofence elderexGeofence) {
        mElderexGeofence = elderexGeofence;
    }

    public final ElderexGeofence  getElderexGeofence() {
        return mElderexGeofence;
    }

    public final void setBeacon(ElderexBeaconRegion elderexBeacon) {
        mBeacon = elderexBeacon;
    }

    public final ElderexBeaconRegion getBeacon() {
        return mBeacon;
    }

    /**
     * ORMLite needs a no-argument constructor to build objects from table rows.
     */
    public ElderexRule() {
    }

    /**
     * The Antecedant and the Action both take the rule's id, so the rows in the three tables share
     * one key value.
     */
    public ElderexRule(RuleAction data) {
        mId = data.id;
        mAntecedant = new Antecedant(data.rule, mId);
        mAction = new Action(data.action, mId);
    }

    @Override
    public String toString() {
        // Nests each child's own toString output inside the rule's.
        return String.format("(%s (id \"%s\") (antecedant %s) (action %s))",
                getClass().getName(),
                id(),
                antecedant(),
                action());
    }
}
