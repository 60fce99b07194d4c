/*
 * Declares a form-encoded POST to core/fileinfo that sends one file field with the caller's cookie
 * and parses the reply into a FileInfoResponse.
 */
package ch.penta.securebox.retrofit.service;

import ch.penta.securebox.retrofit.response.FileInfoResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface FileInfoService {
    @FormUrlEncoded
    @POST("core/fileinfo")
    @Headers("User-Agent: android")
    Call<FileInfoResponse> fileInfo(@Header("Cookie") String cookie, @Field("file") String file);
}
