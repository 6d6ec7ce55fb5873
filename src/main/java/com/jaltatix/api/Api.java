/*
 * Builds the server requests for user position, track history and exception reports, and returns
 * the raw response text. Each request goes through the shared HttpEngine's postHandle with POST.
 * The position and track calls pass their fields as a header map with no body. The exception call
 * sends a form-encoded body to a separate report address. A null or empty response comes back as
 * null, which callers treat as failure.
 */
package com.jaltatix.api;

import android.util.Log;

import com.jaltatix.engine.HttpEngine;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Api {

	private static final String TAG = "Api";

	private static final String[] SERVER_URLS_EN = new String[] { "http://gps.track-server.example:8080/" };

	private static final String REQUEST_MOTHOD = "POST";

	private static Api instance;

	private HttpEngine httpEngine;

	private Gson gson;

	/**
	 * Lazily creates one shared instance. The constructor is public, so other code, such as
	 * AppAction, can still build its own Api.
	 */
	public static Api getInstance() {
		if (instance == null) {
			instance = new Api();
		}
		return instance;
	}

	public Api() {
		httpEngine = HttpEngine.getInstance();
		gson = new Gson();
	}

	// 获取用户位置
	public String getUsersPosition(long UserId, String time) {
		// The user id is sent as its decimal text, and the time string is passed through
		// unchanged.
		Map<String, String> head = new HashMap<String, String>();
		head.put("Method", "GetLatLngV2");
		head.put("UserId", String.valueOf(UserId));
		head.put("Time", time);
		String Result = httpEngine.postHandle(SERVER_URLS_EN, REQUEST_MOTHOD, head, null, 0);
		if (Result == null || Result.length() == 0)
			return null;
		return Result;
	}

	// 获取轨迹，未指定开始时间时使用旧接口
	public String GetTrack(long UserId, String beginTime, String endTime) {
		Map<String, String> head = new HashMap<String, String>();
		// With no begin time, the older GetTrack method gets only a start value, which is endTime.
		// For example, id 42, begin "a" and end "b" give the param "42&start=a&end=b" with
		// GetTrackV2. The values are not URL-encoded here.
		if (beginTime == null) {
			String param = UserId + "&start=" + endTime;
			head.put("Method", "GetTrack");
			head.put("param", param);
		} else {
			String param = UserId + "&start=" + beginTime + "&end=" + endTime;
			head.put("Method", "GetTrackV2");
			head.put("param", param);
		}
		String Result = httpEngine.postHandle(SERVER_URLS_EN, REQUEST_MOTHOD, head, null, 0);
		if (Result == null || Result.length() == 0)
			return null;
		return Result;
	}

	public String sendException(String exception) {
		byte[] data;
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// The body is "exception=" followed by the UTF-8 URL-encoded text, sent as UTF-8
			// bytes. If encoding fails, nothing is sent and null is returned.
			outputStream.write(("exception=" + URLEncoder.encode(exception, "utf-8")).getBytes("utf-8"));
			data = outputStream.toByteArray();
		} catch (Exception e) {
			Log.e(TAG, "sendException: " + e.getMessage());
			data = null;
		}
		if (data == null)
			return null;
		String Result = httpEngine.postHandle("http://www.report-server.example/ptt/webserver?event=offline&operation=sendException",
				REQUEST_MOTHOD, null, data, data.length);
		if (Result == null || Result.length() == 0)
			return null;
		return Result;
	}
}
