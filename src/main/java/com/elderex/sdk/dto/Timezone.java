/*
 * Gson target for a time zone description: zone and title strings, two Integer offsets and a dst
 * Boolean, each null when its key is missing.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class Timezone {
	@SerializedName(value="zone") 					public String	zone;
	@SerializedName(value="title") 					public String	title;
	@SerializedName(value="offset") 				public Integer	offset;
	@SerializedName(value="utc_offset") 			public Integer	utc_offset;
	@SerializedName(value="dst") 					public Boolean	dst;
	
	public String toString() {
		return String.format("(%s (zone \"%s\") (title \"%s\") (offset %s) (utc_offset %s) (dst %s))", getClass().getName(), zone, title, offset, utc_offset, dst);
	}
}
