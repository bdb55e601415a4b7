/*
 * Small shared helpers: an empty-string test, a network check, a sleep that keeps the interrupt,
 * the screen width, a stream copy and the placeholder drawable.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.zalralor.app_93314.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	/**
	 * True for both null and the empty string.
	 */
	public static boolean isEmpty(String s) {
		return TextUtils.isEmpty(s);
	}

	public static boolean isNetworkUp() {
		ConnectivityManager cm = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Without an active network the manager returns null, which counts as down here.
		return info != null && info.isConnected();
	}

	/**
	 * An interrupt ends the sleep and stays set on the thread, so the caller can still see it.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static int getDeviceWidth() {
		return App.get().getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Copies in 8 KB chunks until the end of the stream. Neither stream is closed here, so the
	 * caller owns both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
	}

	public static int getPlaceholderId() {
		return R.drawable.placeholder;
	}
}
