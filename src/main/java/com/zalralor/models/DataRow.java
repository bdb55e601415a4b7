/*
 * Wraps one feed row's JSON object and reads values by the key name that a string resource holds.
 */
package com.zalralor.models;

import com.zalralor.helpers.Keys;

import org.json.JSONObject;

/**
 * One row of a feed.
 */
public class DataRow {

	private final JSONObject values;

	public DataRow(JSONObject values) {
		this.values = values;
	}

	/**
	 * The value under the key name that the string resource holds, empty when absent.
	 */
	public String getValue(int keyResId) {
		return values.optString(Keys.get(keyResId));
	}
}
