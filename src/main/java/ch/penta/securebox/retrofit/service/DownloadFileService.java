/*
 * Declares a GET of core/downloadfile whose @Streaming response body is handed over unbuffered, so
 * the caller reads the file from the open stream and must close it.
 */
package ch.penta.securebox.retrofit.service;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface DownloadFileService {
    @GET("core/downloadfile")
    @Streaming
    @Headers("User-Agent: android")
    Call<ResponseBody> downloadFile(@Header("Cookie") String cookie, @Query("redirect") int redirect, @Query("filepath") String filepath, @Query("filename") String filename);
}
