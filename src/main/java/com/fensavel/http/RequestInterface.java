/*
 * Retrofit interface that registers a push token under an employee id and acknowledges pushes,
 * asynchronously through callbacks.
 */
package com.fensavel.http;

import com.fensavel.http.dto.ServerResponse;

import retrofit.Callback;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface RequestInterface {

    /**
     * The path already carries cat3, so Retrofit adds cat1 and cat2 after it in the query string.
     */
    @POST("/services/employeeservices/getemployeedetail?cat3=")
    void GcmTokenReg(@Query("cat1") String employeeId, @Query("cat2") String tokenId, Callback<ServerResponse> response);
    
    @POST("/gcm/{userId}/push/ack")
    void GcmAck(@Path("userId") String userId, Callback<Object> response);
}
