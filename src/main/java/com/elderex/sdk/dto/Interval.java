/*
 * Holds one open and close pair as plain strings, as used for each day in Week.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class Interval {
	@SerializedName(value="open") 					public String	open;
	@SerializedName(value="close") 					public String	close;
	
	public String toString() {
		return String.format("(%s (open \"%s\") (close \"%s\"))", getClass().getName(), open, close);
	}
}
