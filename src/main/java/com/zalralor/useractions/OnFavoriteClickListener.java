/*
 * On each click, reads the item's favorite flag from PreferenceManager, stores its inverse and
 * passes the new value to the callback.
 */
package com.zalralor.useractions;

import android.app.Activity;
import android.view.View;

import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.Strings;

/**
 * Flips the item's favorite flag, kept in the preferences under the key the detail screen reads.
 */
public class OnFavoriteClickListener implements View.OnClickListener {

	private final String key;
	private final OnUserActionFavorite callback;

	public OnFavoriteClickListener(Activity activity, String guid, String controller, OnUserActionFavorite callback) {
		// For controller music and guid m1, the key is favortie_music_m1.
		this.key = Strings.build("favortie", "_", controller, "_", guid);
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		// An unset key reads as false, so the first click stores true.
		boolean favorite = !PreferenceManager.get().getBoolean(key);
		PreferenceManager.get().setBoolean(key, favorite);
		callback.onFavoriteSuccess(favorite);
	}
}
