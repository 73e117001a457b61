/*
 * Gson target for a beacon list reply. It carries the echoed Request parameters, a version string,
 * a validity date, BeaconRegion entries under u_beacons, ids under remove_ids, and a success flag
 * that stays null when absent.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Vector;

public class BeaconsResponse {
	@SerializedName(value="query_params")				public Request		query_params;
	@SerializedName(value="version")					public String		version;
	@SerializedName(value="valid_until")				public Date			valid_until;
	@SerializedName(value="u_beacons")					public Vector<BeaconRegion> u_beacons;
	@SerializedName(value="remove_ids")					public Vector<String> remove_ids;
	@SerializedName(value="success")					public Boolean		success;
	
	public String toString() {
		return String.format("(%s (query_params %s) (version \"%s\") (valid_until %s) (u_beacons %s) (remove_ids %s) (success %s))", getClass().getName(), query_params, version, valid_until, u_beacons, remove_ids, success);
	}
}
