/*
 * Sends a Retrofit call and routes its outcome to one AsyncTaskCompleteListener. When the
 * connectivity check fails, the request is skipped and onTaskFailed is called. Otherwise the call
 * is enqueued, and the body text is screened by ParseContent.isTokenValid before onTaskCompleted.
 * Replies that fail that screen only close the progress dialog and reach no listener method.
 */
package com.jaltatix.parse;

import com.jaltatix.BaseActivity;
import com.jaltatix.util.AndroidUtil;
import com.jaltatix.util.AndyUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetrofitHttpRequester{

    private BaseActivity context;
    private AsyncTaskCompleteListener listener;

    public RetrofitHttpRequester(BaseActivity context, AsyncTaskCompleteListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void makeRequest(Call<ResponseBody> call, final int serviceCode) {
        if (!AndroidUtil.isConnectingToInternet(context)) {
            listener.onTaskFailed(call,null,serviceCode);
            return;
        }

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // Stays empty when there is no body; Retrofit's body() is null for non-2xx
                    // replies, and an empty string then passes isTokenValid.
                    String strResponse = "";
                    if (response != null) {
                        ResponseBody responseBody = response.body();
                        if (responseBody != null) {
                            // string() consumes the body, so listeners get the text through
                            // responseString rather than by reading response.body() again.
                            strResponse = responseBody.string();
                        }
                    }
                    ParseContent parseContent = new ParseContent(context);
                    if (parseContent.isTokenValid(strResponse)) {
                        if (listener != null) {
                            listener.onTaskCompleted(call, response, strResponse, serviceCode);
                        }
                    } else {
                        AndyUtils.removeCustomProgressDialog();
                    }

                } catch (Exception e) {
                    // Failures while reading or screening the body are reported with a null
                    // throwable.
                    listener.onTaskFailed(call,null,serviceCode);
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onTaskFailed(call,t,serviceCode);
                t.printStackTrace();
            }
        });

    }


}
