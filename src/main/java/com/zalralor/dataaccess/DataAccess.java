/*
 * Runs each GET or POST on a new thread from ThreadFactory. Each successful reply body is written
 * to a file named after its url. The reply is then parsed into a model chosen by feed type, and
 * either the model or the exception is posted to the listener on the main looper. Instance
 * settings (timeout and toast suppression) apply only to requests made through that instance,
 * which is why callers take a fresh one with newInstance.
 */
package com.zalralor.dataaccess;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalralor.app_93314.R;
import com.zalralor.constants.AppSections;
import com.zalralor.devpackage.music.MusicModel;
import com.zalralor.devpackage.news.NewsModel;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.helpers.App;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.ThreadFactory;
import com.zalralor.helpers.Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches feeds from the content server off the main thread and answers on the main thread. Each
 * feed's body is kept in a disk store, where DownloadManager keeps images too.
 */
public class DataAccess {

	public static final String TAG = DataAccess.class.getName();

	/**
	 * Applied to both the connect timeout and the read timeout, so a slow request can take up to
	 * about twice this value.
	 */
	private int timeoutMs = 30 * 1000;
	private boolean suspendTimeoutNotifications;

	public static DataAccess newInstance() {
		return new DataAccess();
	}

	/**
	 * When set, a request that times out shows no toast.
	 */
	public void setSuspendTimeoutNotifications(boolean suspend) {
		suspendTimeoutNotifications = suspend;
	}

	public void extendTimeout(int ms) {
		// Replaces the timeout rather than adding to it: extendTimeout(60000) gives 60 s for both
		// the connect and read phases.
		timeoutMs = ms;
	}

	public void getFreshData(String url, String feedType, OnDataReadyAdapter listener, Object param) {
		load("GET", url, null, feedType, listener, param);
	}

	public void postData(String url, String body, String feedType, OnDataReadyAdapter listener, Object param) {
		load("POST", url, body, feedType, listener, param);
	}

	public static boolean isOnDisk(String url) {
		return getDiskFile(url).exists();
	}

	public static File getDiskFile(String url) {
		// mkdirs runs on every call, so the "store" directory exists before any file in it is
		// opened.
		File store = new File(App.get().getCacheDir(), "store");
		store.mkdirs();
		// Uri.encode escapes characters such as "/" and ":", so a whole url becomes a single file
		// name inside "store".
		return new File(store, Uri.encode(url));
	}

	private void load(final String method, final String url, final String body, final String feedType,
			final OnDataReadyAdapter listener, final Object param) {
		// Bound to the main looper whatever thread calls load, so both listener callbacks always
		// run on the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		ThreadFactory.newThread(new Runnable() {
			@Override
			public void run() {
				try {
					String reply = request(method, url, body);
					// The reply is stored before parsing, so a body that is not valid JSON is
					// still written to disk while the listener gets onDataError.
					try (OutputStream out = new FileOutputStream(getDiskFile(url))) {
						out.write(reply.getBytes("UTF-8"));
					}
					final Object model = parse(feedType, new JSONObject(reply));
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onDataReady(model, feedType, param);
						}
					});
				} catch (final Exception e) {
					L.w(TAG, Strings.build(method, " ", url, " failed"), e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Only a SocketTimeoutException gets a toast, and only when
							// notifications are not suspended. The listener is told in every case.
							if (e instanceof SocketTimeoutException && !suspendTimeoutNotifications) {
								Toast.makeText(App.get(), R.string.connection_timeout, Toast.LENGTH_SHORT).show();
							}
							listener.onDataError(e, feedType, param);
						}
					});
				}
			}
		}, Strings.build(TAG, "->", url)).start();
	}

	private String request(String method, String url, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(timeoutMs);
			con.setReadTimeout(timeoutMs);
			con.setRequestMethod(method);
			// Only a POST passes a body. setDoOutput must come before getOutputStream is opened.
			if (body != null) {
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream()) {
					out.write(body.getBytes("UTF-8"));
				}
			}
			// Any status other than 200, including other 2xx codes, becomes an IOException
			// carrying the code and url.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(Strings.build("HTTP ", String.valueOf(con.getResponseCode()), " for ", url));
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			try (InputStream in = con.getInputStream()) {
				Utils.copy(in, reply);
			}
			return reply.toString("UTF-8");
		} finally {
			// Runs on success and on every exception, so the connection is released either way.
			con.disconnect();
		}
	}

	private static Object parse(String feedType, JSONObject json) {
		if (AppSections.NEWS.equals(feedType)) {
			return new NewsModel(json);
		}
		if (AppSections.MUSIC.equals(feedType)) {
			return new MusicModel(json);
		}
		// An empty anonymous subclass, since AbstractDataRowModel is abstract. It gives the "data"
		// rows with no extra fields.
		return new AbstractDataRowModel(json) {
		};
	}
}
