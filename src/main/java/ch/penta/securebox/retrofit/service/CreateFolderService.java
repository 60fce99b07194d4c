/*
 * Declares a Retrofit form-encoded POST to app/explorer/createfolder that sends path and name as
 * body fields with the caller's cookie, parsing the reply as a GenericCommandResponse.
 */
package ch.penta.securebox.retrofit.service;

import ch.penta.securebox.retrofit.response.GenericCommandResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface CreateFolderService {
    @FormUrlEncoded
    @POST("app/explorer/createfolder")
    @Headers("User-Agent: android")
    Call<GenericCommandResponse> createFolder(@Header("Cookie") String cookie, @Field("path") String path, @Field("name") String name);
}
