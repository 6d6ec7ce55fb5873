/*
 * Builds two Retrofit instances lazily and caches each in a static field, so every caller of a
 * getter shares one client. Both use the same OkHttp timeouts and converters and differ only in
 * base URL.
 */
package com.jaltatix.parse;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClient {

    private static Retrofit retrofitAOC;
    private static Retrofit retrofitPTT;
    /**
     * Timeouts are in seconds: 30 to connect, 20 for each read and each write.
     */
    private static final int CONNECTION_TIMEOUT = 30;
    private static final int READ_TIMEOUT = 20;
    private static final int WRITE_TIMEOUT = 20;

    public static Retrofit getClientAOC() {
        // The instance is built on the first call. The Scalars converter is added before Gson, and
        // Retrofit uses the first factory that accepts a type, so String and primitive bodies are
        // handled as plain text while other types go through Gson.
        if (retrofitAOC == null) {
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .build();
            //create retrofit object
            retrofitAOC = new Retrofit.Builder().client(okHttpClient)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl("https://login.example/app/public/")
                    .build();

        }
        return retrofitAOC;
    }

    public static Retrofit getClientPTT() {
        // This client is set up like the AOC client but with its own OkHttpClient and base URL;
        // both base URLs end with a slash, which Retrofit requires to resolve endpoint paths.
        if (retrofitPTT == null) {
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                    .build();
            //create retrofit object.
            retrofitPTT = new Retrofit.Builder()
                    .client(okHttpClient)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl("http://update.example:8080/")
                    .build();

        }
        return retrofitPTT;
    }

}
