/*
 * Gson target for the fields shared by beacon regions and geofences, which both extend it. start,
 * end and updated_at become Date values through the Gson instance's date handling. timezone and
 * opening_hours stay as raw JsonObject trees.
 */
package com.elderex.sdk.dto;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.Vector;

public class Area {
	@SerializedName(value="id")							public String 	id;
	@SerializedName(value="group_id")					public String 	group_id;
	@SerializedName(value="name")						public String 	name;
	@SerializedName(value="address")					public String 	address;
	@SerializedName(value="start")						public Date 	start;
	@SerializedName(value="end") 						public Date 	end;
	@SerializedName(value="timezone")					public JsonObject timezone;
	@SerializedName(value="opening_hours")				public JsonObject opening_hours;
	@SerializedName(value="updated_at")					public Date 	updated_at;
	/**
	 * Each element pairs a rule with its action; the vector is null when the key is absent.
	 */
	@SerializedName(value="rules_actions")				public Vector<RuleAction> rules_actions;

	public String toString() {
		return String.format("(%s (id \"%s\") (group_id \"%s\") (name \"%s\") (address \"%s\") (start %s) (end %s) (timezone %s) (opening_hours %s) (updated_at %s) (rules_actions %s))", getClass().getName(), id, group_id, name, address, start, end, timezone, opening_hours, updated_at, rules_actions);
	}
}
