/*
 * Declares a GET of core/removecommentforitem that identifies the comment by full path and id in
 * the query string and is answered with a GenericCommandResponse.
 */
package ch.penta.securebox.retrofit.service;

import ch.penta.securebox.retrofit.response.GenericCommandResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface RemoveCommentForItemService {
    @GET("core/removecommentforitem")
    @Headers("User-Agent: android")
    Call<GenericCommandResponse> removeComment(@Header("Cookie") String cookie, @Query("fullpath") String fullPath, @Query("id") String id);
}
