/*
 * Creates a named thread without starting it, so the caller must call start.
 */
package com.zalralor.helpers;

public class ThreadFactory {

	public static Thread newThread(Runnable r, String name) {
		return new Thread(r, name);
	}
}
