package com.elderex.beacon;

/**
 * A set of beacons, known by its unique id. A null uuid, major or minor matches any value.
 */
public class Region {
    private String uniqueId;
    private String proximityUuid;
    private Integer major;
    private Integer minor;

    /**
     * uniqueId must not be null, because equals and hashCode call it directly.
     */
    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    /**
     * The uuid is compared ignoring case.
     */
    public boolean matchesBeacon(UBeacon beacon) {
        // A beacon with no uuid never matches a region that sets one. A null major or minor in the
        // region skips that check.
        return (proximityUuid == null || proximityUuid.equalsIgnoreCase(beacon.getProximityUuid()))
                && (major == null || major.intValue() == beacon.getMajor())
                && (minor == null || minor.intValue() == beacon.getMinor());
    }

    @Override
    public boolean equals(Object other) {
        // Only the unique id counts. Two regions with the same id and different filters are the
        // same key in the service maps, and the first one stays.
        return other instanceof Region && uniqueId.equals(((Region) other).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return uniqueId + " [uuid " + proximityUuid + ", major " + major + ", minor " + minor + "]";
    }
}
