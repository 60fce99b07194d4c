package ch.penta.securebox.retrofit.service;

import ch.penta.securebox.retrofit.response.SearchTermResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Sends only the term. Unlike doSearch there is no location, scope or start offset.
 */
public interface SearchTermService {
    @FormUrlEncoded
    @POST("core/searchtermsearch")
    @Headers("User-Agent: android")
    Call<SearchTermResponse> searchTerm(@Header("Cookie") String cookie, @Field("searchterm") String searchterm);
}
