/*
 * Retrofit endpoint declarations: both post their map as form-encoded fields to paths relative to
 * the base URL and return the raw response body.
 */
package com.jaltatix.parse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiInterface {

    @FormUrlEncoded
    @POST("aoc_login")
    Call<ResponseBody> login(@FieldMap Map<String, String> jsonParams);

    @FormUrlEncoded
    @POST("ptt_update")
    Call<ResponseBody> isForceUpdate(@FieldMap Map<String, String> jsonParams);

}
