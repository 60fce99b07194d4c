/*
 * Declares a form-encoded POST to core/dosearch, where the int arguments searchscope, start and
 * refresh travel as decimal text fields beside the search string and location.
 */
package ch.penta.securebox.retrofit.service;

import ch.penta.securebox.retrofit.response.DoSearchResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface DoSearchService {
    @FormUrlEncoded
    @POST("core/dosearch")
    @Headers("User-Agent: android")
    Call<DoSearchResponse> doSearch(@Header("Cookie") String cookie, @Field("searchstring") String searchstring, @Field("searchloc") String searchloc, @Field("searchscope") int searchscope, @Field("start") int start, @Field("refresh") int refresh);
}
