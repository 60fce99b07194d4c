/*
 * Declares a form-encoded POST to core/removefavoritelist that sends the list's id as its only
 * field and returns a GenericCommandResponse.
 */
package ch.penta.securebox.retrofit.service;

import ch.penta.securebox.retrofit.response.GenericCommandResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface RemoveFavoriteListService {
    @FormUrlEncoded
    @POST("core/removefavoritelist")
    @Headers("User-Agent: android")
    Call<GenericCommandResponse> removeFavoriteList(@Header("Cookie") String cookie, @Field("id") String id);
}
