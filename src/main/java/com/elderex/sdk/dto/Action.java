/*
 * Gson target for a rule's action object. Each field is the string under the JSON key of the same
 * name and stays null when that key is absent.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class Action {
	@SerializedName(value="notify_user") 						public String 	notify_user;
	@SerializedName(value="notify_server")						public String 	notify_server;
	@SerializedName(value="open_url")							public String 	open_url;
	@SerializedName(value="open_pbk")							public String 	open_pbk;
	@SerializedName(value="open_deep_link")						public String 	open_deep_link;

	/**
	 * Prints all five fields, each quoted.
	 */
	public String toString() {
		return String.format("(%s (notify_user \"%s\") (notify_server \"%s\") (open_url \"%s\") (open_pbk \"%s\") (open_deep_link \"%s\"))", getClass().getName(), notify_user, notify_server, open_url, open_pbk, open_deep_link);
	}
}
