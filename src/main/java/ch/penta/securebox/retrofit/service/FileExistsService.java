/*
 * Declares a form-encoded POST to core/fileexists that sends a single file field with the cookie
 * and parses the server's answer as a GenericCommandResponse.
 */
package ch.penta.securebox.retrofit.service;

import ch.penta.securebox.retrofit.response.GenericCommandResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface FileExistsService {
    @FormUrlEncoded
    @POST("core/fileexists")
    @Headers("User-Agent: android")
    Call<GenericCommandResponse> fileExists(@Header("Cookie") String cookie, @Field("file") String file);
}
