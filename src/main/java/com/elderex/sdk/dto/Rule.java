/*
 * Gson target for a rule's conditions. Every value, including counts and periods, is kept as a
 * String, so callers must parse it, and an absent key yields null rather than 0.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class Rule {
	/**
	 * Field names repeat the JSON keys, but the SerializedName value is what binds each field, so
	 * it must stay unchanged if a field is renamed.
	 */
	@SerializedName(value="trigger")					public String	trigger;

	@SerializedName(value="priority")					public String	priority;
	/**
	 * Event count limits and their periods come as separate strings; min_events_period and
	 * max_events_period are independent keys.
	 */
	@SerializedName(value="min_events")					public String	min_events;
	@SerializedName(value="max_events")					public String	max_events;
	@SerializedName(value="max_events_period")			public String	max_events_period;
    @SerializedName(value="min_events_period")          public String   min_events_period;
	/**
	 * The group variants mirror the four fields above under group_ keys.
	 */
	@SerializedName(value="min_group_events")			public String	min_group_events;
	@SerializedName(value="max_group_events")			public String	max_group_events;
    @SerializedName(value="min_group_events_period")    public String   min_group_events_period;
	@SerializedName(value="max_group_events_period")	public String	max_group_events_period;
	@SerializedName(value="latch_time")					public String	latch_time;

	@SerializedName(value="proximity")					public String	proximity;
	@SerializedName(value="proximity_end")				public String	proximity_end;

	@SerializedName(value="under_global_counter")		public String	under_global_counter;
	
	@SerializedName(value="max_distance_medium_far")	public String	max_distance_medium_far;
	@SerializedName(value="use_rule_max_medium_far")	public String	use_rule_max_medium_far;
	
	/**
	 * Lists all sixteen fields in declaration order, each quoted.
	 */
	public String toString() {
		return String.format("(%s (trigger \"%s\") (priority \"%s\") (min_events \"%s\") (max_events \"%s\") (max_events_period \"%s\") (min_events_period \"%s\") (min_group_events \"%s\") (max_group_events \"%s\") (min_group_events_period \"%s\") (max_group_events_period \"%s\") (latch_time \"%s\") (proximity \"%s\") (proximity_end \"%s\") (under_global_counter \"%s\") (max_distance_medium_far \"%s\") (use_rule_max_medium_far \"%s\"))", getClass().getName(), trigger, priority, min_events, max_events, max_events_period, min_events_period, min_group_events, max_group_events, min_group_events_period, max_group_events_period, latch_time, proximity, proximity_end, under_global_counter, max_distance_medium_far, use_rule_max_medium_far);
	}
}
