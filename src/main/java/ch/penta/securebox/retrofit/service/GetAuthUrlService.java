/*
 * Declares a GET of core/getauthurl whose body the Retrofit instance's converters must turn
 * straight into a String.
 */
package ch.penta.securebox.retrofit.service;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;

public interface GetAuthUrlService {
    @GET("core/getauthurl")
    @Headers("User-Agent: android")
    Call<String> getAuthUrl(@Header("Cookie") String cookie);
}
