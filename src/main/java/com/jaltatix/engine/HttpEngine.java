/*
 * Sends an HTTP request with an optional byte body and returns the response body as a UTF-8
 * string, or null when no attempt gets a 200 reply. Both postHandle overloads build their
 * connection through getConnection, which applies the shared timeouts, fixed headers and caller
 * headers. The array overload tries each URL in turn and pauses between failures, while the
 * single-URL overload makes one attempt. Every connection is disconnected in a finally block,
 * whatever the outcome.
 */
package com.jaltatix.engine;

import android.util.Log;

import com.jaltatix.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class HttpEngine {
	private static final String TAG = "HttpEngine";
	private static final String ENCODE_TYPE = "UTF-8";
	/**
	 * Milliseconds, used separately as the connect timeout and the read timeout, so one attempt
	 * can wait up to about 20 s.
	 */
	private static final int TIME_OUT = 10000;

	private static HttpEngine instance;

	public static HttpEngine getInstance() {
		if (instance == null) {
			instance = new HttpEngine();
		}
		return instance;
	}

	/**
	 * Returns null if the URL cannot be parsed or opened; callers then fail on their first use of
	 * conn, and their catch logs it.
	 */
	private HttpURLConnection getConnection(String serverUrl, String method,
			Map<String, String> headers) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(serverUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(method);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setRequestProperty("contentType", ENCODE_TYPE);
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Response-Type", "json");

			// Caller headers are applied after the fixed ones, so a caller key that matches one of
			// them overrides it; entries with null values are skipped.
			if (headers != null) {
				Iterator<String> iterator = headers.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					try {
						if (headers.get(key) != null) {
							conn.setRequestProperty(key, headers.get(key));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			Log.i(TAG, "getConnection: " + e.getMessage());
		}
		return conn;
	}

	/**
	 * The first URL that answers 200 wins, and later URLs are not tried; a non-200 reply or an
	 * exception moves on to the next URL.
	 */
	public String postHandle(String[] serverUrls, String method,
			Map<String, String> headers, byte[] contentBytes, int length) {
		String response = null;
		for (int i = 0; i < serverUrls.length; i++) {
			String serverUrl = serverUrls[i];
			HttpURLConnection conn = null;
			try {
				conn = getConnection(serverUrl, method,
						headers);

				// Request properties must be set before connect(), so Content-Length goes here
				// rather than next to the write.
				if (length > 0) {
					conn.setRequestProperty("Content-Length",
							String.valueOf(length));
				}
				conn.connect();

				if (length > 0) {
					OutputStream os = conn.getOutputStream();
					// Only the first length bytes are sent, so length must not exceed
					// contentBytes.length.
					os.write(contentBytes, 0, length);
					os.flush();
					os.close();
				}

				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// The body is copied in 1 KB chunks until end of stream and decoded once, so a
					// multi-byte UTF-8 character split across chunks is still decoded correctly.
					byte[] buf = new byte[1024];
					int len = -1;
					while ((len = in.read(buf)) != -1) {
						bos.write(buf, 0, len);
					}
					in.close();
					bos.close();
					response = new String(bos.toByteArray(), ENCODE_TYPE);
					Log.i(TAG, "postHandle response: " + response);
				} else if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
					Log.i(TAG, "getResponseCode: 302");
				} else if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					Log.i(TAG,
							"getResponseCode: 401 ,rand = "
									+ conn.getHeaderField("Rand"));
				} else {
					Log.i(TAG, "getResponseCode: " + conn.getResponseCode());
				}
			} catch (Exception e) {
				Log.e(TAG, "postHandle error:" + e.getMessage());
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			if (response != null) {
				break;
			}

			// This 3 s pause also follows the last URL when every attempt failed, so with 3
			// failing URLs the call spends about 9 s sleeping before it returns null.
			CommonUtil.sleep(3000);
		}
		return response;
	}

	/**
	 * Any status other than 200 returns null without logging, and exceptions are logged; there is
	 * no retry.
	 */
	public String postHandle(String serverUrl, String method,
			Map<String, String> headers, byte[] contentBytes, int length) {
		String response = null;
		HttpURLConnection conn = null;
		try {
			conn = getConnection(serverUrl, method, headers);
			if (length > 0) {
				conn.setRequestProperty("Content-Length",
						String.valueOf(length));
			}
			conn.connect();

			if (length > 0) {
				OutputStream os = conn.getOutputStream();
				os.write(contentBytes, 0, length);
				os.flush();
				os.close();
			}

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len = -1;
				while ((len = in.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				in.close();
				bos.close();
				response = new String(bos.toByteArray(), ENCODE_TYPE);
				Log.i(TAG, "postHandle response: " + response);
				return response;
			}
		} catch (Exception e) {
			Log.e(TAG, "postHandle error:" + e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
}
