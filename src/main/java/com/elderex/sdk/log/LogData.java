/*
 * Payload of one log entry, which Gson writes under the snake_case keys from @SerializedName, with
 * enum fields written by constant name. Each record kind fills only a few fields. The rest stay
 * null, and Gson's default settings leave them out of the output. The setForType helpers set the
 * area type and route a single id into beaconId or geofenceId depending on it.
 */
package com.elderex.sdk.log;

import com.google.gson.annotations.SerializedName;

public class LogData {

    @SerializedName("type")
    private LogTypeEnum type;

    @SerializedName("proximity_uuid")
    private String proximityUuid;

    @SerializedName("minor")
    private String minor;

    @SerializedName("major")
    private String major;

    @SerializedName("geofence_id")
    private String geofenceId;

    @SerializedName("beacon_id")
    private String beaconId;

    @SerializedName("action")
    private LogActionTypeEnum actionType;

    @SerializedName("trigger")
    private LogTriggerEventEnum trigger;

    @SerializedName("area_type")
    private LogAreaTypeEnum areaType;

    @SerializedName("rule_id")
    private String ruleId;

    @SerializedName("permission_type")
    private LogPermissionTypeEnum permissionType;

    @SerializedName("state")
    private LogState state;
    
    public LogTypeEnum getType() {
        return type;
    }

    public void setType(LogTypeEnum type) {
        this.type = type;
    }

    public LogActionTypeEnum getActionType() {
        return actionType;
    }

    public void setActionType(LogActionTypeEnum actionType) {
        this.actionType = actionType;
    }

    public LogTriggerEventEnum getTrigger() {
		return trigger;
	}

	public void setTrigger(LogTriggerEventEnum trigger) {
		this.trigger = trigger;
	}

	public LogAreaTypeEnum getAreaType() {
		return areaType;
	}

	public void setAreaType(LogAreaTypeEnum areaType) {
		this.areaType = areaType;
	}

	public String getGeofenceId() {
        return geofenceId;
    }

    public void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getProximityUUID() {
        return proximityUuid;
    }

    public void setProximityUUID(String proximityUUID) {
        this.proximityUuid = proximityUUID;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public void setPermissionType(LogPermissionTypeEnum permissionType) {
        this.permissionType = permissionType;
    }

    /**
     * Example: (open_url, beacon, "b7") sets actionType open_url, areaType beacon and beaconId
     * "b7". A null area type stores no id, and the other id field is never cleared, so an earlier
     * geofenceId survives a later beacon call.
     */
    public void setForTypeAction(LogActionTypeEnum type, LogAreaTypeEnum areaTypeEnum, String id) {
        setActionType(type);
        setAreaType(areaTypeEnum);
        if (areaTypeEnum == LogAreaTypeEnum.beacon) {
            setBeaconId(id);
        } else if (areaTypeEnum == LogAreaTypeEnum.geofence) {
            setGeofenceId(id);
        }
    }

    /**
     * Same routing as setForTypeAction, but fills trigger instead of actionType; e.g. (on_exit,
     * geofence, "g1") sets geofenceId "g1" and leaves beaconId untouched.
     */
    public void setForTypeTrigger(LogTriggerEventEnum triggerEventEnum, LogAreaTypeEnum areaTypeEnum, String id) {
        setTrigger(triggerEventEnum);
        setAreaType(areaTypeEnum);
        if (areaTypeEnum == LogAreaTypeEnum.beacon) {
            setBeaconId(id);
        } else if (areaTypeEnum == LogAreaTypeEnum.geofence) {
            setGeofenceId(id);
        }
    }

    /**
     * Sets only the area and its id; type, trigger and action keep their values.
     */
    public void setForTypeOpenNotification(LogAreaTypeEnum areaTypeEnum, String id) {
        setAreaType(areaTypeEnum);
        if (areaTypeEnum == LogAreaTypeEnum.beacon) {
            setBeaconId(id);
        } else if (areaTypeEnum == LogAreaTypeEnum.geofence) {
            setGeofenceId(id);
        }
    }

    /**
     * Used by the permission constructor of LogItem; area and ids are left untouched.
     */
    public void setForTypePermission(LogPermissionTypeEnum permissionType, LogState state) {
        setPermissionType(permissionType);
        setState(state);
    }

    public void setState(LogState state) {
        this.state = state;
    }
}
