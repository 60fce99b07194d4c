/*
 * Declares two calls: a form-encoded POST to core/getfilelist with a folder path and three int
 * flags, and a GET of core/getfavoritesinnamedlist that selects a list by name.
 */
package ch.penta.securebox.retrofit.service;

import ch.penta.securebox.retrofit.response.GetFavoritesListResponse;
import ch.penta.securebox.retrofit.response.GetFileListResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface GetFileListService {
    /**
     * Each flag field is sent as the decimal text of its int, so passing 1 puts the text 1 into
     * the form body.
     */
    @FormUrlEncoded
    @POST("core/getfilelist")
    @Headers("User-Agent: android")
    Call<GetFileListResponse> getFileList(@Header("Cookie") String cookie, @Field("path") String path, @Field("sendmetadatasetinfo") int sendmetadatasetinfo, @Field("sendcommentinfo") int sendcommentinfo, @Field("sendfavinfo") int sendfavinfo);

    @GET("core/getfavoritesinnamedlist")
    @Headers("User-Agent: android")
    Call<GetFavoritesListResponse> getFavoritesList(@Header("Cookie") String cookie, @Query("name") String name);
}
