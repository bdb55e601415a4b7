/*
 * Maps a detail controller name to a GAScreen. It writes comment, share and play-track events to
 * the log through L.i, tagged with the class name.
 */
package com.zalralor.ga;

import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;

/**
 * Stand-in for the analytics service, which is not rebuilt here: each event is written to the log.
 */
public class GATrackingHelper {

	public static final String TAG = GATrackingHelper.class.getName();

	/**
	 * Compared with the literal first, so a null controller gives ITEM_DETAIL.
	 */
	public static GAScreen getDetailScreenByController(String controller) {
		if ("MusicViewController".equals(controller)) {
			return GAScreen.MUSIC_DETAIL;
		}
		if ("NewsViewController".equals(controller)) {
			return GAScreen.NEWS_DETAIL;
		}
		return GAScreen.ITEM_DETAIL;
	}

	public static void trackComment(GAScreen screen) {
		// String.valueOf writes "null" for a null screen.
		L.i(TAG, Strings.build("comment on ", String.valueOf(screen)));
	}

	public static void trackShare(GAScreen screen, String shareType) {
		L.i(TAG, Strings.build("share ", shareType, " on ", String.valueOf(screen)));
	}

	public static void trackPlayTrack() {
		L.i(TAG, "play track");
	}
}
