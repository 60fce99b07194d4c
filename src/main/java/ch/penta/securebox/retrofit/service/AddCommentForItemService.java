/*
 * Declares a Retrofit POST to core/addcommentforitem that carries the cookie as a header and all
 * four values, comment text included, in the query string, returning a CommentsResponse.
 */
package ch.penta.securebox.retrofit.service;

import ch.penta.securebox.retrofit.response.CommentsResponse;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AddCommentForItemService {
    @POST("core/addcommentforitem")
    @Headers("User-Agent: android")
    Call<CommentsResponse> addComment(@Header("Cookie") String cookie, @Query("fullpath") String fullPath, @Query("parent") String parent, @Query("isfile") String isfile, @Query("text") String text);
}
