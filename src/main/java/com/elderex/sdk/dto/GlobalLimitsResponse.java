/*
 * Gson target for the global limits reply. The three limit values arrive as strings, so any
 * numeric use needs parsing, and success is a Boolean that may be null.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class GlobalLimitsResponse {
	@SerializedName(value="max_events")					public String	max_events;
	@SerializedName(value="max_events_period")			public String	max_events_period;
	@SerializedName(value="min_interval")				public String	min_interval;
	@SerializedName(value="success")					public Boolean	success;
	
	public String toString() {
		return String.format("(%s (max_events \"%s\") (max_events_period \"%s\") (min_interval \"%s\") (success %s))", getClass().getName(), max_events, max_events_period, min_interval, success);
	}
}
