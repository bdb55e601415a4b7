/*
 * Loads config.json from the app assets once and keeps it as a lazily created singleton. Its
 * getters answer feature flags, sections and tabs from that JSON. The url methods join the base
 * url to path parts. Most urls go through feed, which drops empty parts and adds ".json". The
 * flag, image, likes, comments and share urls are built by Strings.build instead. ThemeManager
 * reads the same parsed JSON through the package-private config field.
 */
package com.zalralor.config;

import com.zalralor.helpers.App;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings, read from assets/config.json, and the content server's urls built on its
 * base url.
 */
public class ConfigManager {

	private static ConfigManager instance;

	/**
	 * Package-private so that ThemeManager can read the theme and backgrounds from the same parsed
	 * object.
	 */
	final JSONObject config;
	private final String baseUrl;

	private ConfigManager(JSONObject config) {
		this.config = config;
		// optString gives an empty string when "base_url" is missing, so every url then starts
		// with its first path part.
		baseUrl = config.optString("base_url");
	}

	/**
	 * Synchronized, so two threads that call this first cannot both read the asset. App.get() must
	 * already be set, so this can only run after App.onCreate has stored its instance.
	 */
	public static synchronized ConfigManager get() {
		if (instance == null) {
			try (InputStream in = App.get().getAssets().open("config.json")) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Utils.copy(in, out);
				// The whole asset is read into memory and decoded as UTF-8 before parsing.
				instance = new ConfigManager(new JSONObject(out.toString("UTF-8")));
			} catch (IOException | JSONException e) {
				// A missing or malformed config.json is fatal: callers get an unchecked exception
				// rather than a null instance.
				throw new IllegalStateException("config.json can't be read", e);
			}
		}
		return instance;
	}

	public boolean hasSection(String controller) {
		// False when the config has no "sections" array or the controller name is not one of its
		// strings.
		return contains(config.optJSONArray("sections"), controller);
	}

	public boolean isSharingFeatureEnabled() {
		return config.optBoolean("sharing");
	}

	public boolean isCommentFeatureEnabled() {
		return config.optBoolean("comments");
	}

	/**
	 * The tab rows, each with its K_TAB_CONTROLLER.
	 */
	public List<DataRow> getTabData() {
		List<DataRow> tabs = new ArrayList<>();
		JSONArray rows = config.optJSONArray("tabs");
		// A missing "tabs" array gives an empty list rather than null.
		for (int i = 0; rows != null && i < rows.length(); i++) {
			tabs.add(new DataRow(rows.optJSONObject(i)));
		}
		return tabs;
	}

	/**
	 * A tab controller such as "BeerCategoriesViewController" shows the category section "beer";
	 * other tabs have none and give an empty string.
	 */
	public static String getSectionForCategory(String tabController) {
		String suffix = "CategoriesViewController";
		if (tabController == null || !tabController.endsWith(suffix)) {
			return "";
		}
		// Example: "WineCategoriesViewController" loses its 24-character suffix and gives "wine".
		// The bare suffix "CategoriesViewController" gives an empty string.
		return tabController.substring(0, tabController.length() - suffix.length()).toLowerCase();
	}

	public String getCategoriesUrl(String category) {
		return feed("categories", category);
	}

	public String getCategorizedSectionUrl(String category, String categoryId) {
		return feed("categories", category, categoryId);
	}

	public String getAttendeesUrl(String sid) {
		return feed("attendees", sid);
	}

	public String getFlagUrl(String country) {
		// Not passed through feed, so empty parts are kept and no ".json" is added.
		return Strings.build(baseUrl, "flags/", country, ".png");
	}

	public String getNewsUrl(int page, String sid) {
		// Example: page 2 and sid "7" give base + "news/7/2.json". An empty sid gives base +
		// "news/2.json".
		return feed("news", sid, String.valueOf(page));
	}

	public String getNewsDetailUrl(String guid) {
		return feed("news", "detail", guid);
	}

	public String getPhotosUrl(String sid) {
		return feed("photos", sid);
	}

	public String getFeaturesUrl(String sid) {
		return feed("features", sid);
	}

	public String getLocationsUrl(String latitude, String longitude, String sid, String search) {
		return feed("locations", latitude, longitude, sid, search);
	}

	public String getLocationsDetailUrl(String id) {
		return feed("locations", "detail", id);
	}

	public String getFavoritesUrl(String action, String guid) {
		return feed("favorites", action, guid);
	}

	public String getToursUrl(String sid, int page, String from, String to) {
		return feed("tours", sid, String.valueOf(page), from, to);
	}

	public String getToursDetailUrl(String guid) {
		return feed("tours", "detail", guid);
	}

	public String getRosterUrl(String sid) {
		return feed("roster", sid);
	}

	public String getDiscographyUrl(String sid) {
		return feed("discography", sid);
	}

	public String getDiscographyDetailUrl(String guid) {
		return feed("discography", "detail", guid);
	}

	public String getItemsUrl(int section, String sid) {
		return feed("items", String.valueOf(section), sid);
	}

	public String getItemsDetailUrl(String guid) {
		return feed("items", "detail", guid);
	}

	public String getMenusUrl(String action, String guid) {
		return feed("menus", action, guid);
	}

	public String getTopUsersUrl(String filter, int page) {
		return feed("topusers", filter, String.valueOf(page));
	}

	public String getMusicUrl(String sid) {
		return feed("music", sid);
	}

	public String getMusicDetailUrl(String guid) {
		return feed("music", "detail", guid);
	}

	public String getApplicationImageUrl(int width, int height) {
		// Example: 100 and 200 name the file "app_100x200.png" under "images/".
		return Strings.build(baseUrl, "images/app_", String.valueOf(width), "x", String.valueOf(height), ".png");
	}

	/**
	 * Read and toggled by OnLikeClickListener: the item's like count and whether the user likes it.
	 */
	public String getLikesUrl(String controller, String guid, String user) {
		return Strings.build(baseUrl, "likes/", controller, "/", guid, "?user=", user);
	}

	/**
	 * Read for the comments of an item, and posted to with a new comment.
	 */
	public String getCommentsUrl(String commentType, String guid) {
		return Strings.build(baseUrl, "comments/", commentType, "/", guid);
	}

	public String getShareUrl(String shareType, String guid) {
		return Strings.build(baseUrl, "share/", shareType, "/", guid);
	}

	/**
	 * The feed at the path of the given parts, leaving out the empty ones.
	 */
	private String feed(String... parts) {
		// The first kept part follows baseUrl with no slash added, and later kept parts are joined
		// with "/". Example: ("tours", "", "3", null, "x") gives base + "tours/3/x.json". A null
		// or empty part is skipped along with its separator.
		StringBuilder b = new StringBuilder(baseUrl);
		String separator = "";
		for (String part : parts) {
			if (part != null && !part.isEmpty()) {
				b.append(separator).append(part);
				separator = "/";
			}
		}
		return b.append(".json").toString();
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			// optString turns a non-string entry into its string form. A null value never equals
			// anything, so it gives false.
			if (array.optString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}
}
