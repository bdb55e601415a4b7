/*
 * Downloads one image url into its file in the disk store given by DataAccess.getDiskFile, and
 * fails with an IOException on any status but 200.
 */
package com.zalralor.helpers;

import com.zalralor.dataaccess.DataAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Saves images into the disk store that DataAccess.isOnDisk reads.
 */
@Singleton
public class DownloadManager {

	@Inject
	public DownloadManager() {
	}

	public void loadImage(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(Strings.build("HTTP ", String.valueOf(con.getResponseCode()), " for ", url));
			}
			// The body goes to a sibling file ending in .part and is renamed into place only after
			// the whole copy, so the store's own name never holds a half-written image.
			File file = DataAccess.getDiskFile(url);
			File part = new File(file.getPath() + ".part");
			try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				Utils.copy(in, out);
			}
			if (!part.renameTo(file)) {
				throw new IOException("Could not store " + url);
			}
		} finally {
			// The connection is closed on every path, including the status and rename failures.
			con.disconnect();
		}
	}
}
