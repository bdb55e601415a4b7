/*
 * The news feed's model. It keeps the top-level "featured_image" string next to the rows, and
 * reads a row's type by its K_TYPE key.
 */
package com.zalralor.devpackage.news;

import com.zalralor.app_93314.R;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.models.DataRow;

import org.json.JSONObject;

public class NewsModel extends AbstractDataRowModel {

	public enum NewsTypes {
		twitter
	}

	private final String featuredImageUrl;

	public NewsModel(JSONObject json) {
		super(json);
		// An empty string when the feed has no "featured_image".
		featuredImageUrl = json.optString("featured_image");
	}

	public String getFeaturedImageUrl() {
		return featuredImageUrl;
	}

	public String getType(DataRow row) {
		// Null or empty depending on DataRow when the row has no type value.
		return row.getValue(R.string.K_TYPE);
	}
}
