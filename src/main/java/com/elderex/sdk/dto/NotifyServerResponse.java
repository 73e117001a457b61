/*
 * Gson target holding a version and a decision string, plus the notify_user, open_url, open_pbk
 * and open_deep_link strings that Action also carries. Any field is null when its key is absent.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class NotifyServerResponse {
	@SerializedName(value="version")					public String	version;
	@SerializedName(value="decision")					public String	decision;
	@SerializedName(value="notify_user")				public String	notify_user;
	@SerializedName(value="open_url")					public String	open_url;
	@SerializedName(value="open_pbk")					public String 	open_pbk;
	@SerializedName(value="open_deep_link")				public String 	open_deep_link;
	
	public String toString() {
		return String.format("(%s (version \"%s\") (decision \"%s\") (notify_user \"%s\") (open_url \"%s\") (open_pbk \"%s\") (open_deep_link \"%s\"))", getClass().getName(), version, decision, notify_user, open_url, open_pbk, open_deep_link);
	}
}
