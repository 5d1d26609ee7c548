/*
 * Declares one Retrofit GET to the relative path quota, sending the token as a query parameter.
 */
package com.galnevik.sellanor.network;

import com.galnevik.sellanor.network.models.QuotaStatus;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface QuotaAPIService {
    @GET("quota")
    Call<QuotaStatus> getQuotaStatus(@Query("token") String token);
}
