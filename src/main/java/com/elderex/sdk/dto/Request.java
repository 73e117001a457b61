/*
 * Gson-mapped query parameters: API version and namespace strings plus latitude, longitude and
 * radius as boxed Doubles. The response classes echo this type back in query_params.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class Request {
	@SerializedName(value="api_version")				public String	api_version;
	@SerializedName(value="namespace") 					public String 	namespace;
	@SerializedName(value="lat")						public Double 	lat;
	@SerializedName(value="lng")						public Double 	lng;
	@SerializedName(value="radius")						public Double	radius;

	
	public String toString() {
		return String.format("(%s (api_version \"%s\") (namespace \"%s\") (lat %s) (lng %s) (radius %s))", getClass().getName(), api_version, namespace, lat, lng, radius);
	}
}
