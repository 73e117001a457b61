/*
 * Holds a Week of hours and a Week of breaks. specific_days is typed Object, so Gson fills it with
 * generic maps, lists or primitives.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class Schedule {
	@SerializedName(value="week") 					public Week 	week;
	@SerializedName(value="breaks") 				public Week 	breaks;
	@SerializedName(value="specific_days") 			public Object 	specific_days;

	public String toString() {
		return String.format("(%s (week %s) (breaks %s) (specific_days %s))", getClass().getName(), week, breaks, specific_days);
	}
}
