/*
 * Callback for RetrofitHttpRequester results, where serviceCode tells which request finished.
 */
package com.jaltatix.parse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public interface AsyncTaskCompleteListener {

    void onTaskCompleted(Call<ResponseBody> call, Response<ResponseBody> response, String responseString, int serviceCode);
    /**
     * throwable is null when the connectivity check fails or when reading the response throws.
     */
    void onTaskFailed(Call<ResponseBody> call, Throwable throwable, int serviceCode);
}
