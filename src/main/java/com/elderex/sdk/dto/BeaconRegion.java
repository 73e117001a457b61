/*
 * Extends Area with the beacon's identifiers, coordinates, serial number and shared secret as Gson
 * reads them. lat and lng are boxed Doubles, so a missing key stays null rather than 0.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class BeaconRegion extends Area {
	@SerializedName(value="proximity_uid") 		public String    proximity_uid;
	@SerializedName(value="major")				public String    major;
	@SerializedName(value="minor")				public String    minor;
	@SerializedName(value="lat")				public Double    lat;
	@SerializedName(value="lng")				public Double    lng;
	@SerializedName(value="serial_number")		public String    serial_number;
	@SerializedName(value="shared_secret")		public String    shared_secret;
	
	/**
	 * Overrides Area.toString without calling it, so the inherited fields are listed again here
	 * and must be kept in step with Area.
	 */
	public String toString() {
		return String.format("(%s (id \"%s\") (group_id \"%s\") (name \"%s\") (address \"%s\") (start %s) (end %s) (timezone %s) (opening_hours %s) (updated_at %s) (rules_actions %s) (proximity_uid \"%s\") (major \"%s\") (minor \"%s\") (lat %s) (lng %s) (serial_number \"%s\") (shared_secret \"%s\"))", getClass().getName(), id, group_id, name, address, start, end, timezone, opening_hours, updated_at, rules_actions, proximity_uid, major, minor, lat, lng, serial_number, shared_secret);
	}
}
