/*
 * Joins the given strings in order; a null part adds the text null.
 */
package com.zalralor.helpers;

public class Strings {

	public static String build(String... parts) {
		StringBuilder b = new StringBuilder();
		for (String part : parts) {
			b.append(part);
		}
		return b.toString();
	}
}
