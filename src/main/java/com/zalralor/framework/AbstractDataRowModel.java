/*
 * Each element of "data" becomes one DataRow, in array order.
 */
package com.zalralor.framework;

import com.zalralor.models.DataRow;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed feed: the rows of its "data" array.
 */
public abstract class AbstractDataRowModel {

	private final List<DataRow> data = new ArrayList<>();

	public AbstractDataRowModel(JSONObject json) {
		JSONArray rows = json.optJSONArray("data");
		// A missing or non-array "data" leaves the list empty rather than null.
		for (int i = 0; rows != null && i < rows.length(); i++) {
			data.add(new DataRow(rows.optJSONObject(i)));
		}
	}

	/**
	 * Returns the model's own list, so a change by the caller is seen by every holder of the
	 * model.
	 */
	public List<DataRow> getData() {
		return data;
	}
}
