/*
 * Reads the "theme" colours and the "backgrounds" list from ConfigManager's parsed config.json on
 * each call. Nothing is cached here. DrawableFactory turns the navigation bar colour into a
 * drawable for the action bar.
 */
package com.zalralor.config;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.zalralor.app_93314.R;
import com.zalralor.helpers.Keys;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The theme of config.json: its colours and background images.
 */
public class ThemeManager {

	public static final DrawableFactory FACTORY = new DrawableFactory();
	/**
	 * Created eagerly, so get() never returns null.
	 */
	private static final ThemeManager INSTANCE = new ThemeManager();

	public static ThemeManager get() {
		return INSTANCE;
	}

	/**
	 * The colour stored in the theme under the key name that the string resource holds.
	 */
	public int getColor(int keyResId) {
		// Color.parseColor takes forms such as "#RRGGBB" and throws IllegalArgumentException for a
		// value it cannot parse, such as the empty string optString gives for a missing key.
		return Color.parseColor(ConfigManager.get().config.optJSONObject("theme").optString(Keys.get(keyResId)));
	}

	public List<String> getBackgroundUrls() {
		List<String> urls = new ArrayList<>();
		JSONArray backgrounds = ConfigManager.get().config.optJSONArray("backgrounds");
		for (int i = 0; backgrounds != null && i < backgrounds.length(); i++) {
			// A non-string entry becomes its string form. A missing "backgrounds" array gives an
			// empty list.
			urls.add(backgrounds.optString(i));
		}
		return urls;
	}

	public static class DrawableFactory {

		/**
		 * The navigation bar colour, at 60% opacity when translucent.
		 */
		public Drawable newActionBarBackground(boolean translucent) {
			ColorDrawable background = new ColorDrawable(get().getColor(R.string.K_NAVIGATION_BAR_BG_COLOR));
			if (translucent) {
				// ColorDrawable alpha runs from 0 to 255, so 153 is 0.6 of full opacity.
				background.setAlpha(153);
			}
			return background;
		}
	}
}
