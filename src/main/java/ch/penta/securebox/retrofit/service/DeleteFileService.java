/*
 * Declares a form-encoded POST to app/explorer/deletefile with name and path fields, leaving the
 * reply as a raw ResponseBody that the caller must read or close.
 */
package ch.penta.securebox.retrofit.service;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface DeleteFileService {
    @FormUrlEncoded
    @POST("app/explorer/deletefile")
    @Headers("User-Agent: android")
    Call<ResponseBody> deleteFile(@Header("Cookie") String cookie, @Field("name") String name, @Field("path") String path);
}
