/*
 * Declares a GET of core/getaccessdetailsforpath that passes the full path as a query parameter
 * and parses the reply into a GetAccessDetailsResponse.
 */
package ch.penta.securebox.retrofit.service;

import ch.penta.securebox.retrofit.response.GetAccessDetailsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface GetAccessDetailsService {
    @GET("core/getaccessdetailsforpath")
    @Headers("User-Agent: android")
    Call<GetAccessDetailsResponse> getAccessDetails(@Header("Cookie") String cookie, @Query("fullpath") String fullPath);
}
