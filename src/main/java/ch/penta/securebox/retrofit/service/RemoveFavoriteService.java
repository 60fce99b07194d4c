/*
 * Declares a form-encoded POST to core/unsetfavorite that names the item in its name field, so
 * removing a favourite is keyed by name, not by id.
 */
package ch.penta.securebox.retrofit.service;

import ch.penta.securebox.retrofit.response.GenericCommandResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface RemoveFavoriteService {
    @FormUrlEncoded
    @POST("core/unsetfavorite")
    @Headers("User-Agent: android")
    Call<GenericCommandResponse> removeFavorite(@Header("Cookie") String cookie, @Field("name") String name);
}
