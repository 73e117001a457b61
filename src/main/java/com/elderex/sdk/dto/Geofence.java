package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Extends Area with a centre point and radius as boxed Doubles, each null when its key is missing.
 * toString repeats the Area fields before its own.
 */
public class Geofence extends Area {
	@SerializedName(value="lat") 						public Double 	lat;
	@SerializedName(value="lng") 						public Double 	lng;
	@SerializedName(value="radius")						public Double 	radius;

	public String toString() {
		return String.format("(%s (id \"%s\") (group_id \"%s\") (name \"%s\") (address \"%s\") (start %s) (end %s) (timezone %s) (opening_hours %s) (updated_at %s) (rules_actions %s) (lat %s) (lng %s) (radius %s))", getClass().getName(), id, group_id, name, address, start, end, timezone, opening_hours, updated_at, rules_actions, lat, lng, radius);
	}
}
