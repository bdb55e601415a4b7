/*
 * The music feed's model. DataAccess builds it for feed type Music, and it keeps the top-level
 * "header" string next to the rows.
 */
package com.zalralor.devpackage.music;

import com.zalralor.framework.AbstractDataRowModel;

import org.json.JSONObject;

public class MusicModel extends AbstractDataRowModel {

	private final String header;

	public MusicModel(JSONObject json) {
		super(json);
		// optString gives an empty string when the feed has no "header".
		header = json.optString("header");
	}

	/**
	 * The header image url, empty when the feed has none.
	 */
	public String getHeader() {
		return header;
	}
}
