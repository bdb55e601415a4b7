/*
 * Reads a row's thumbnail url for lists and its image url for details; either is empty when the
 * row lacks the key.
 */
package com.zalralor.helpers;

import com.zalralor.app_93314.R;
import com.zalralor.models.DataRow;

public class UrlUtils {

	public static String getListImageUrl(DataRow row) {
		return row.getValue(R.string.K_THUMBNAIL);
	}

	public static String getDetailImageUrl(DataRow row) {
		return row.getValue(R.string.K_IMGURL);
	}
}
