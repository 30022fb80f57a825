package com.fensavel.http;

import com.fensavel.http.dto.ServerResponse;

import retrofit.Callback;
import retrofit.http.POST;
import retrofit.http.Path;

public interface RequestInterface {

    @POST("/services/employeeservices/getemployeedetail?cat1={userId}&cat2={token}&cat3=")
    void GcmTokenReg(@Path("userId") String employeeId, @Path("token") String tokenId, Callback<ServerResponse> response);
    
    @POST("/gcm/{userId}/push/ack")
    void GcmAck(@Path("userId") String userId, Callback<Object> response);
}
