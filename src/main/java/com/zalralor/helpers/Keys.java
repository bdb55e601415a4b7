/*
 * Looks up a key name through one of the app's string resources.
 */
package com.zalralor.helpers;

/**
 * Key names of the feeds and of config.json, kept as string resources.
 */
public class Keys {

	public static String get(int keyResId) {
		return App.get().getString(keyResId);
	}
}
