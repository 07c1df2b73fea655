/*
 * Declares the backend's HTTP endpoints for Retrofit, which generates the implementation that
 * ApiClient.service() returns. The paths have no leading slash, so they resolve against the path
 * of the configured base URL. Each method returns an unexecuted Call that the caller must run with
 * execute() or enqueue(), and the Void calls read no response body.
 */
package com.example.wireguardsbp.api;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiService {
    @GET("api/subscription")
    Call<SubscriptionResponse> getSubscription(@Query("userId") String userId);

    @GET("api/servers")
    Call<ServersResponse> servers();

    @GET("api/app-rules")
    Call<AppRulesResponse> appRules();

    @POST("api/client/profile")
    Call<ClientProfileResponse> saveClientProfile(@Body ClientProfileRequest body);

    @POST("api/payment/create")
    Call<PaymentResponse> createPayment(@Body PaymentRequest body);

    @POST("api/client/register-token")
    Call<Void> registerToken(@Body TokenRequest body);

    @POST("api/client/server")
    Call<SubscriptionResponse> changeServer(@Body ServerChangeRequest body);

    @GET("api/support/messages")
    Call<SupportMessagesResponse> supportMessages(@Query("userId") String userId);

    /**
     * Sent as multipart form data: userId and text go as named parts, while the attachment part
     * carries its own name and headers.
     */
    @Multipart
    @POST("api/support/message")
    Call<SupportMessageResponse> sendSupportMessage(
            @Part("userId") RequestBody userId,
            @Part("text") RequestBody text,
            @Part MultipartBody.Part attachment
    );

    @POST("api/support/clear")
    Call<Void> clearSupportMessages(@Body SupportClearRequest body);
}
