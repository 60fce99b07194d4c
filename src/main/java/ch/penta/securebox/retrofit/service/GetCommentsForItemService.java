/*
 * Declares a GET of core/getcommentsforitem that passes the item's full path as a query parameter,
 * sends the caller's cookie and yields a CommentsResponse.
 */
package ch.penta.securebox.retrofit.service;

import ch.penta.securebox.retrofit.response.CommentsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface GetCommentsForItemService {
    @GET("core/getcommentsforitem")
    @Headers("User-Agent: android")
    Call<CommentsResponse> getCommentsForItem(@Header("Cookie") String cookie, @Query("fullpath") String fullPath);
}
