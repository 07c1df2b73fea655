/*
 * Lazily builds one Retrofit-backed ApiService on the first call to service() and returns that
 * same instance on later calls. The OkHttp client underneath waits up to 20 seconds to connect or
 * write and up to 45 seconds to read, and Gson maps JSON bodies onto the response classes.
 */
package com.example.wireguardsbp.api;

import com.example.wireguardsbp.BuildConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClient {
    private static ApiService apiService;

    private ApiClient() {
    }

    public static ApiService service() {
        if (apiService == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(45, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BuildConfig.API_BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            apiService = retrofit.create(ApiService.class);
        }
        return apiService;
    }
}
