/*
 * Returned by GATrackingHelper.getDetailScreenByController. ITEM_DETAIL covers every controller
 * other than music and news.
 */
package com.zalralor.ga;

/**
 * The detail screens that analytics events name.
 */
public enum GAScreen {
	MUSIC_DETAIL, NEWS_DETAIL, ITEM_DETAIL
}
