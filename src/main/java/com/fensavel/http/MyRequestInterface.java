/*
 * Retrofit interface for calls that register a push token with the server and acknowledge received
 * pushes, both asynchronously through callbacks.
 */
package com.fensavel.http;

import com.fensavel.http.dto.ServerResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * httpClient 호출 interface
 *
 */
public interface MyRequestInterface {

    /**
     * Sends the token, model, version and language as query parameters, and passes the parsed
     * ServerResponse to the callback.
     */
    @GET("/services/employeeservices/sendtoken")
    void GcmTokenReg(@Query("token") String tokenId, @Query("model") String model,
                     @Query("version") String version, @Query("language") String language, Callback<ServerResponse> response);
    
    @POST("/gcm/{userId}/push/ack")
    void GcmAck(@Path("userId") String userId, Callback<Object> response);
}
