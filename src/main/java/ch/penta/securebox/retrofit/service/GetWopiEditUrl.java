/*
 * Declares a GET of core/getwopiediturl for a path and leaves the reply as a raw ResponseBody for
 * the caller to parse and close.
 */
package ch.penta.securebox.retrofit.service;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface GetWopiEditUrl {
    @GET("core/getwopiediturl")
    @Headers("User-Agent: android")
    Call<ResponseBody> getWopiEditUrl(@Header("Cookie") String cookie, @Query("path") String path);
}
