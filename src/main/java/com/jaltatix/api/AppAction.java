/*
 * Runs the Api calls off the main thread through AsyncTask and reports each result to an
 * ActionCallbackListener. doInBackground makes the blocking request. onPostExecute then runs on
 * the main thread and calls onSuccess with the response, or calls onFailure with the localized
 * errorResponseFailed string when the response is null. Exception reports are sent without any
 * callback.
 */
package com.jaltatix.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jaltatix.R;

public class AppAction {

	private static AppAction instance;

	private Api api;

	private Context context;

	private AppAction(Context context) {
		this.context = context;
		api = new Api();
	}

	/**
	 * The first context passed in is kept for the life of the singleton, and later contexts are
	 * ignored. That stored context supplies the failure message strings.
	 */
	public static AppAction getInstance(Context context) {
		if (instance == null) {
			instance = new AppAction(context);
		}
		return instance;
	}

	// 获取用户位置
	public void getUsersPosition(final long UserId, final String Time, final ActionCallbackListener<String> listener) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {

				return api.getUsersPosition(UserId, Time);
			}

			protected void onPostExecute(String response) {
				if (response == null) {
					listener.onFailure(context.getString(R.string.errorResponseFailed));
				} else {
					listener.onSuccess(response);
				}
			}
		};
		task.execute();
	}

	// 获取轨迹
	public void GetTrack(final long UserId, final String beginTime, final String endTime, final ActionCallbackListener<String> listener) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {

				return api.GetTrack(UserId, beginTime, endTime);
			}

			protected void onPostExecute(String response) {
				if (response == null) {
					listener.onFailure(context.getString(R.string.errorResponseFailed));
				} else {
					listener.onSuccess(response);
				}
			}
		};
		task.execute();
	}

	/**
	 * The report is sent in the background and its response is dropped. The catch only covers
	 * errors raised while starting the task.
	 */
	public void sendException(final String exception) {
		try {
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				protected String doInBackground(Void... params) {
					return api.sendException(exception);
				}
			};
			task.execute();
		} catch (Exception e) {
			Log.e("sendException", e.getMessage());
		}
	}
}
