package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderex.sdk.dto.BeaconRegion;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;
import com.elderex.sdk.obfuscated.Uuid;
import com.elderex.sdk.obfuscated.BeaconManager;

import java.util.ArrayList;

/**
 * An area identified by a beacon proximity UUID and, optionally, a major and a minor.
 */
@DatabaseTable(tableName = "ElderexBeaconRegion")
public class ElderexBeaconRegion extends ElderexArea implements Parcelable, com.elderex.sdk.ElderexBeaconRegion, Comparable<ElderexBeaconRegion> {
    private static final long serialVersionUID = 1L;

    @Override
    public final AreaManager getManager() throws Exception {
        return ElderexSDK.requireInstance().getBeaconManager();
    }

    /**
     * Parceling stuff.
     */

    @Override
    public int compareTo(ElderexBeaconRegion o) {
        // Orders regions by the integer priority of the first rule's antecedant. This throws if
        // either region has no rules or a priority that is not numeric.
        if (Integer.parseInt(new ArrayList<ElderexRule>(mRules).get(0).antecedant().priority()) >
                Integer.parseInt(new ArrayList<ElderexRule>(o.mRules).get(0).antecedant().priority()))
            return 1;
        else if (Integer.parseInt(new ArrayList<ElderexRule>(mRules).get(0).antecedant().priority()) <
                Integer.parseInt(new ArrayList<ElderexRule>(o.mRules).get(0).antecedant().priority()))
            return -1;
        else
            return 0;
    }
    /**
     * Fields are read in the same order writeToParcel writes them. The two sides must change
     * together.
     */
    protected ElderexBeaconRegion(Parcel in) {
        mGroupId = in.readString();
        mAddress = in.readString();
        mId = in.readString();
        mName = in.readString();
        mProximityUUID = in.readString();
        mSerialNumber = in.readString();
        mMajor = (Integer) in.readValue(Integer.class.getClassLoader());
        mMinor = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the identity and beacon fields are parceled. Rules, schedule and the shared secret do
     * not cross the parcel.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mGroupId);
        dest.writeString(this.mAddress);
        dest.writeString(this.mId);
        dest.writeString(this.mName);
        dest.writeString(this.mProximityUUID);
        dest.writeString(this.mSerialNumber);
        dest.writeValue(this.mMajor);
        dest.writeValue(this.mMinor);
    }

    public static final Creator<ElderexBeaconRegion> CREATOR = new Creator<ElderexBeaconRegion>() {
        @Override
        public ElderexBeaconRegion createFromParcel(Parcel in) {
            return new ElderexBeaconRegion(in);
        }

        @Override
        public ElderexBeaconRegion[] newArray(int size) {
            return new ElderexBeaconRegion[size];
        }
    };

    /**
     * Beacon model specific interface.
     */

    // Stored as normalized by the Uuid wrapper.
    @DatabaseField(columnName = "proximity_uid")
    private String mProximityUUID;

    @Override
    public String proximityUUID() { return this.mProximityUUID; }


    /**
     * The serial number.
     */
    @DatabaseField(columnName = "serial_number")
    public String mSerialNumber;

    /**
     * The major number of the beacon.
     */
    @DatabaseField(columnName = "major")
    public Integer mMajor;

    @Override
    public Integer major() {return this.mMajor;}

    /**
     * The minor number of the beacon.
     */
    @DatabaseField(columnName = "minor")
    private Integer mMinor;

    @Override
    public Integer minor() {return this.mMinor;}


    @DatabaseField(columnName = "shared_secret")
    public String mSharedSecret;

    public ElderexBeaconRegion() {
        super();
    }

    /**
     * Create a beacon region filling all supported fields with the given beacon properties.
     * @param data
     */
    public ElderexBeaconRegion(final BeaconRegion data) {
        super(data);
        // A null UUID is passed to the Uuid wrapper as an empty string, so mProximityUUID is never
        // null here.
        this.mProximityUUID = (new Uuid(data.proximity_uid == null? "" : data.proximity_uid)).toString();
        // An empty or null major or minor becomes null, which means the region is not bound to one
        // beacon.
        this.mMajor = data.major == null || TextUtils.isEmpty(data.major) ? null: Integer.valueOf(data.major);
        this.mMinor = data.minor == null || TextUtils.isEmpty(data.minor) ? null: Integer.valueOf(data.minor);
        // The serial number and shared secret default to "" rather than null.
        this.mSerialNumber = data.serial_number == null || TextUtils.isEmpty(data.serial_number) ? "" : data.serial_number.toString();
        this.mSharedSecret = data.shared_secret == null || TextUtils.isEmpty(data.shared_secret) ? "" : data.shared_secret.toString();
    }

    /**
     * Create a beacon region filling only the fields needed to let a beacon be identified.
     */
    public ElderexBeaconRegion(String proximityUUID, Integer major, Integer minor) {
        super();
        // The UUID is normalized through Uuid so matchesBeacon can compare it directly.
        this.mProximityUUID = (new Uuid(proximityUUID)).toString();
        this.mMajor = major;
        this.mMinor = minor;
    }

    /**
     * Maps 1 and 2 to themselves and any other value to -1.
     */
    public static int normalizeKind(int kind) {
        int k;
        switch(kind) {
            case 1:
                k = 1;
                break;
            case 2:
                k = 2;
                break;
            default:
                k = -1;
                break;
        }
        return k;
    }

    /**
     * Returns 1 when the beacon moved into the rule's proximity range (kind 3), and 2 when it
     * moved out of it (kind 3) or is inside the range (kind 4). Returns -1 otherwise, for a null
     * beacon, or when the SDK instance is unavailable.
     */
    public static int evaluateRuleOutcome(int kind, ElderexRule rule, ElderexBeacon beacon) {
        BeaconManager beaconManager;
        try {
            beaconManager = ElderexSDK.requireInstance().getBeaconManager();
        } catch(Exception e) {
            e.printStackTrace();
            return -1;
        }

        // A negative threshold in the rule falls back to the configured default.
        double maxDistanceMediumFar = rule.antecedant().maxDistanceMediumFar();
        if(maxDistanceMediumFar < 0) {
            // The preference is stored as a string and parsed, so a non-numeric value throws
            // NumberFormatException.
            maxDistanceMediumFar = Double.valueOf(beaconManager.getStringPreferenceOrDefault("max_distance_medium_far", "10.0"));
        }

        int outcome;

        if(null == beacon)
            outcome = -1;
        else {
            int ruleEventKind = rule.getAntecedant().getTriggerValue();
            int maximum = rule.antecedant().maximumProximity();
            int minimum = rule.antecedant().minimumProximity();
            int proximity = beacon.getProximity();
            // Proximity 3 is split by distance into 4 (near side) or 5 (far side). For example,
            // with a threshold of 10.0 a distance of 7.0 gives 4 and 12.0 gives 5. A threshold
            // below 4 forces this split for every proximity.
            if(proximity == ElderexBeacon.PROXIMITY_FAR || maxDistanceMediumFar < 4) {
                // Resolve the proximity from the distance and the medium-far threshold.
                if(beacon.getDistance() < maxDistanceMediumFar)
                    proximity = ElderexBeacon.PROXIMITY_MEDIUM_FAR;
                else
                    proximity = ElderexBeacon.PROXIMITY_HIGH_FAR;
            }
            int rawProximity = beacon.rawProximity;
            // An unknown raw proximity (-1) is only remapped when it is 3, so it stays -1 and
            // counts as outside any range starting at 0 or above.
            if(rawProximity == ElderexBeacon.PROXIMITY_FAR
                    || (rawProximity != -1 && maxDistanceMediumFar < 4)) {
                // Overwrite the raw proximity with a value tuned according to the max mediumfar rule
                if(beacon.distance < maxDistanceMediumFar)
                    rawProximity = ElderexBeacon.PROXIMITY_MEDIUM_FAR;
                else
                    rawProximity = ElderexBeacon.PROXIMITY_HIGH_FAR;
            }

            // A proximity of 3 in the rule range is widened to 5 for the maximum and 4 for the minimum.
            if(maximum == ElderexBeacon.PROXIMITY_FAR)
                maximum = ElderexBeacon.PROXIMITY_HIGH_FAR;
            if(minimum == ElderexBeacon.PROXIMITY_FAR)
                minimum = ElderexBeacon.PROXIMITY_MEDIUM_FAR;

            // Kind 3 compares the previous (raw) proximity with the current one. Kind 4 only tests
            // the current proximity.
            switch (kind) {
                case 3:
                    outcome = -1;
                    // Equal proximities mean no move, so the outcome stays -1.
                    if(rawProximity != proximity) {
                        if(proximity >= minimum && proximity <= maximum) {
                            // The current proximity value is in the range specified by the rule.
                            if(rawProximity < minimum || rawProximity > maximum) {
                                // The previous proximity value was not in the range.
                                if(ruleEventKind == ElderexEvent.ENTERED)
                                    outcome = ElderexEvent.ENTERED;
                            }
                        } else {
                            // The current proximity is out of the rule range.
                            if(rawProximity >= minimum && rawProximity <= maximum) {
                                // The previous proximity was inside the rule range
                                if(ruleEventKind == ElderexEvent.EXITED)
                                     outcome = ElderexEvent.EXITED;
                            }
                        }
                    }

                    // else, no move (no exit, no enter)
                    break;
                case 4:
                    outcome = proximity >= minimum && proximity <= maximum ? ElderexEvent.EXITED : -1;
                    break;
                default:
                    outcome = -1;
                    break;
            }
        }

        return outcome;
    }

    /**
     * Checks if a rule can apply to the given event, from the proximity of the beacon carried
     * by the event and the proximity range of the rule.
     * @param rule
     * @param event
     * @return
     */
    @Override
    protected final boolean shouldApplyRule(ElderexRule rule, ElderexEvent event) {
        // Rules without a maximum proximity, or with a maximum of 6, always apply. Beacon-less
        // events apply only to regions with no major and no minor.
        int maximum;
        int minimum;
        BeaconManager beaconManager;
        try {
            beaconManager = ElderexSDK.requireInstance().getBeaconManager();
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }

        if(rule.antecedant().hasNoMaximumProximity()) {
            return true;
        }

        maximum = rule.antecedant().maximumProximity();
        minimum = rule.antecedant().minimumProximity();

        if(maximum == 6) {
            // A maximum proximity of 6 lets the rule run.
            return true;
        }

        // Proximity 3 in the rule range is widened the same way as in evaluateRuleOutcome, so both
        // methods agree on the range.
        if(maximum == ElderexBeacon.PROXIMITY_FAR)
            maximum = ElderexBeacon.PROXIMITY_HIGH_FAR;
        if(minimum == ElderexBeacon.PROXIMITY_FAR)
            minimum = ElderexBeacon.PROXIMITY_MEDIUM_FAR;

        if(!(event instanceof ElderexBeaconRegionEvent)) {
            // Log the internal error through a class resolved at runtime.
            Object[] formatArgs = {rule, event};
            try {
                Object[] logArgs = new Object[3];
                logArgs[2] = formatArgs;
                logArgs[1] = "internal error: ElderexBeaconRegion.areaSpecificRuleCondition got an event that is not a ElderexBeaconRegionEvent. (rule %s) (event %s)";
                logArgs[0] = "elderex.ElderexBeaconRegion";
                byte offset = (byte) keyBytes[2];
                byte start = (byte) (offset + 1);
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(offset, start, (byte) start))
                        .getMethod("d", String.class, String.class, Object[].class).invoke(null, logArgs))
                        .intValue();
            } catch (Throwable e) {
                // The cause of the failure is rethrown unchecked, without wrapping.
                throw rethrow(e.getCause());
            }
            // Deactivate the rule during event.
            return false;
        }

        int proximity = -1;
        ElderexBeaconRegionEvent evt = (ElderexBeaconRegionEvent)event;

        if(evt.beacon != null) {
            // We have a beacon association, then we must check if the beacon proximity
            // passes the rule antecedant proximity.
            proximity = evt.beacon.getProximity();
            // The threshold fallback is only read when the proximity is 3, unlike
            // evaluateRuleOutcome.
            if(proximity == ElderexBeacon.PROXIMITY_FAR) {
                // Resolve the proximity from the distance and the medium-far threshold.
                double distance = evt.beacon.getDistance();
                double maxDistanceMediumFar = rule.antecedant().maxDistanceMediumFar();
                if(maxDistanceMediumFar < 0.0) {
                    maxDistanceMediumFar = Double.valueOf(beaconManager.getStringPreferenceOrDefault("max_distance_medium_far", "10.0"));
                }
                if(distance < maxDistanceMediumFar) {
                    proximity = ElderexBeacon.PROXIMITY_MEDIUM_FAR;
                } else {
                    proximity = ElderexBeacon.PROXIMITY_HIGH_FAR;
                }
            }

            // If both major and minor are null, the region is not bound to a single beacon.
            ElderexBeaconRegion beaconRegion = (ElderexBeaconRegion)evt.area();
            // A region without a major and minor accepts any beacon regardless of proximity.
            if(beaconRegion.major() == null && beaconRegion.minor() == null)
                return true;
        } else if(evt.beacon == null) {
            // We have no beacon association: the rule only applies to a beacon region
            // that is not bound to a single beacon.
            if(! (evt.area() instanceof ElderexBeaconRegion)) {
                return false;
            }
            ElderexBeaconRegion beaconRegion = (ElderexBeaconRegion)evt.area();
            if(beaconRegion.major() == null && beaconRegion.minor() == null)
                return true;
            Object[] formatArgs = {rule, event};
            try {
                Object[] logArgs = new Object[3];
                logArgs[2] = formatArgs;
                logArgs[1] = "internal error: got a beacon event without a beacon! (rule %s) (event %s)";
                logArgs[0] = "elderex.ElderexBeaconRegion";
                byte offset = (byte) keyBytes[2];
                byte start = (byte) (offset + 1);
                ((Integer) ReflectiveBootstrap.loadClass(decodeString(offset, start, (byte) start))
                        .getMethod("d", String.class, String.class, Object[].class).invoke(null, logArgs))
                        .intValue();
            } catch (Throwable e) {
                throw rethrow(e.getCause());
            }
            return false;
        }

        // Events of kind 2 always pass.
        if(event.eventKind() == ElderexEvent.EXITED) {
            return true;
        }

        // The range is inclusive at both ends.
        return proximity <= maximum && proximity >= minimum;
    }

    /**
     * Tells whether the given beacon has the proximity UUID of this region and, when they are set,
     * its major and minor.
     * @return
     */
    public final boolean matchesBeacon(ElderexBeacon beacon) {
        //mProximityUUID is already properly formatted
        return this.mProximityUUID.equalsIgnoreCase(beacon.getProximityUuid())
                && (this.mMajor == null
                || (this.mMajor.intValue() == beacon.getMajor()
                && (this.mMinor == null
                || this.mMinor.intValue() == beacon.getMinor())));
    }

    @Override
    public final String getAreaType() { return "B"; }

    @Override
    public String toString() {
        return String.format("(%s (id \"%s\") (name \"%s\") (address \"%s\") (group-id \"%s\") (timezone %s) (start %s) (end %s) (updated-at %s) (schedule %s) (rules %s) (proximity-uuid %s) (major %s) (minor %s))",
                this.getClass().getName(),
                id(),
                name(),
                address(),
                groupId(),
                getTimezone(),
                mStartDatetime,
                mEndDatetime,
                mLastUpdatedDatetime,
                getOpenInterval(),
                mRules != null ? new ArrayList(mRules).toString() : new ArrayList().toString(),
                proximityUUID(),
                major(),
                minor());
    }

private static int xorSeed;
private static byte[] keyBytes = null;

    static {
        initKeyBytes();
    }

    private static String decodeString(short offset, int start, int lengthCode) {
        int size = 26 - lengthCode * 4;
        int index = offset + 4;
        byte[] key = keyBytes;
        int value = 99 - start * 4;
        byte[] x = new byte[size];
        int last = size - 1;
        int pos = 0;
        if (key == null) {
            value = last + -value;
        }
        while (true) {
            index++;
            x[pos] = (byte) value;
            if (pos == last) {
                return new String(x, 0);
            }
            pos++;
            value += -key[index];
        }
    }

    private static void initKeyBytes() {
keyBytes = new byte[] { 12, 33, -1, -59, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7, 61, -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22 };
xorSeed = 138;    }

    /**
     * Uses generic erasure to throw any Throwable without declaring it. The return type only lets
     * callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
