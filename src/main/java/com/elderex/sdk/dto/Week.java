/*
 * Seven Interval fields, one per day key from sun to sat. A day whose key is absent stays null, so
 * readers must check each day before using its open or close times.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class Week {
	@SerializedName(value="sun") 					public Interval	sun;
	@SerializedName(value="mon") 					public Interval	mon;
	@SerializedName(value="tue") 					public Interval	tue;
	@SerializedName(value="wed") 					public Interval	wed;
	@SerializedName(value="thu") 					public Interval	thu;
	@SerializedName(value="fri") 					public Interval	fri;
	@SerializedName(value="sat") 					public Interval	sat;
	
	public String toString() {
		return String.format("(%s (sun %s) (mon %s) (tue %s) (wed %s) (thu %s) (fri %s) (sat %s))", getClass().getName(), sun, mon, tue, wed, thu, fri, sat);
	}
}
