/*
 * Pairs an id with one Rule and its Action as nested Gson objects; toString nests their own
 * renderings.
 */
package com.elderex.sdk.dto;

import com.google.gson.annotations.SerializedName;

public class RuleAction {
	@SerializedName(value="id")						public String 	id;
	@SerializedName(value="rule") 					public Rule 	rule;
	@SerializedName(value="action") 				public Action 	action;


	public String toString() {
		return String.format("(%s (id \"%s\") (rule %s) (action %s))", getClass().getName(), id, rule, action);
	}
}
