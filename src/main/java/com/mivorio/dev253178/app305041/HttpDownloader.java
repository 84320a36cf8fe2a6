package com.mivorio.dev253178.app305041;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers of FileDownloader: open a connection and check its answer, test its content type,
 * and copy the response into a file.
 */
final class HttpDownloader {
	/** A download is written to its file path plus this suffix and renamed when complete. */
	static final String TEMP_SUFFIX = ".part";

	private static final int MAX_REDIRECTS = 5;

	private HttpDownloader() {
	}

	/**
	 * Connects to url (http or https) with the given Accept header, extra request headers (may be
	 * null) and timeouts in milliseconds, following up to five redirects, also between http and
	 * https. Returns the connection once a 2xx answer has arrived; any other answer throws
	 * (FileNotFoundException for 404 and 410).
	 */
	static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
			int connectTimeout, int readTimeout) throws IOException {
		URL target = new URL(url);
		for (int redirects = 0; ; redirects++) {
			URLConnection c = target.openConnection();
			if (!(c instanceof HttpURLConnection)) {
				throw new IOException("Not an HTTP address: " + url);
			}
			HttpURLConnection conn = (HttpURLConnection) c;
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setInstanceFollowRedirects(false);
			if (acceptHeader != null && acceptHeader.length() > 0) {
				conn.setRequestProperty("Accept", acceptHeader);
			}
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					conn.setRequestProperty(h.getKey(), h.getValue());
				}
			}

			int code = conn.getResponseCode();
			if (code >= 200 && code < 300) {
				return conn;
			}
			String location = conn.getHeaderField("Location");
			conn.disconnect();
			boolean redirect = code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
			if (redirect && location != null && redirects < MAX_REDIRECTS) {
				target = new URL(target, location);
				continue;
			}
			String message = "HTTP " + code + " for " + target;
			if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
				throw new FileNotFoundException(message);
			}
			throw new IOException(message);
		}
	}

	/**
	 * True when the response's content type (without parameters) is one of types, where "text/*"
	 * stands for every text type. The caller gives up such a connection, so it is closed here.
	 */
	static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> types) {
		String type = conn.getContentType();
		if (type == null || types == null) {
			return false;
		}
		int semicolon = type.indexOf(';');
		if (semicolon >= 0) {
			type = type.substring(0, semicolon);
		}
		type = type.trim().toLowerCase(Locale.US);
		for (String t : types) {
			if (t == null) {
				continue;
			}
			t = t.trim().toLowerCase(Locale.US);
			boolean match = t.endsWith("/*") ? type.startsWith(t.substring(0, t.length() - 1)) : type.equals(t);
			if (match) {
				conn.disconnect();
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the response body to file, through file + TEMP_SUFFIX, reporting progress to the
	 * listener (may be null). When the listener is cancelled the copy stops and nothing is left
	 * behind; a body shorter than its Content-Length throws. The connection is closed in any case.
	 */
	static void download(HttpURLConnection conn, File file, DownloadListener listener) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		File temp = new File(file.getPath() + TEMP_SUFFIX);
		long total = contentLength(conn);
		InputStream in = null;
		OutputStream out = null;
		boolean complete = false;
		try {
			in = conn.getInputStream();
			out = new FileOutputStream(temp);
			byte[] buf = new byte[16 * 1024];
			long done = 0;
			int n;
			if (listener != null) {
				listener.onProgress(0, total, false);
			}
			while ((listener == null || !listener.cancelled) && (n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				if (listener != null) {
					listener.onProgress(done, total, false);
				}
			}
			out.close();
			out = null;
			if (listener != null && listener.cancelled) {
				return;
			}
			if (total >= 0 && done < total) {
				throw new IOException("Connection closed after " + done + " of " + total + " bytes");
			}
			if (file.exists() && !file.delete()) {
				throw new IOException("Cannot replace " + file.getPath());
			}
			if (!temp.renameTo(file)) {
				throw new IOException("Cannot move download to " + file.getPath());
			}
			complete = true;
			if (listener != null) {
				listener.onProgress(done, total, true);
			}
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			conn.disconnect();
			if (!complete) {
				temp.delete();
			}
		}
	}

	/** The body length in bytes, or -1 when unknown or when the body arrives encoded (gzip). */
	private static long contentLength(HttpURLConnection conn) {
		String encoding = conn.getContentEncoding();
		if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
			return -1;
		}
		String length = conn.getHeaderField("Content-Length");
		if (length == null) {
			return -1;
		}
		try {
			return Long.parseLong(length.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
