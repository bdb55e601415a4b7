/*
 * String feed types passed to DataAccess with each request and handed back to the listener. In
 * DataAccess.parse, only NEWS and MUSIC choose their own models, NewsModel and MusicModel. Every
 * other value gives a plain AbstractDataRowModel.
 */
package com.zalralor.constants;

/**
 * Feed types, which choose the model a feed is parsed into.
 */
public class AppSections {

	/**
	 * Matched with equals, so a feed type must match exactly, case included, to pick its model.
	 */
	public static final String CATEGORIES = "Categories";
	public static final String ATTENDEES = "Attendees";
	public static final String NEWS = "News";
	public static final String NEWS_DETAIL = "NewsDetail";
	public static final String PHOTOS = "Photos";
	public static final String FEATURES = "Features";
	public static final String LOCATIONS = "Locations";
	public static final String LOCATIONS_DETAIL = "LocationsDetail";
	public static final String FAVORITES = "Favorites";
	public static final String TOUR = "Tour";
	public static final String TOUR_DETAIL = "TourDetail";
	public static final String ROSTER = "Roster";
	public static final String DISCOGRAPHY = "Discography";
	public static final String ITEMS_DETAIL = "ItemsDetail";
	public static final String MENUS = "Menus";
	public static final String MENUS_SECTION = "MenusSection";
	public static final String MENUS_ITEM_DETAIL = "MenusItemDetail";
	public static final String TOP_USERS = "TopUsers";
	public static final String MUSIC = "Music";
	public static final String MUSIC_DETAIL = "MusicDetail";
	public static final String COMMENTS = "Comments";
	public static final String LIKES = "Likes";
}
