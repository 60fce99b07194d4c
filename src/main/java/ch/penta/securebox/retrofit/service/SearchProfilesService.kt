/*
 * Posts a filter string as a form field to core/searchprofiles and parses the matching profiles
 * into SearchProfilesResponse.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.SearchProfilesResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Searches profiles by the given filter.
 */

interface SearchProfilesService {
    /**
     * filter is non-null, so the filter field is always sent.
     */
    @Headers("User-Agent: android")
    @POST("core/searchprofiles")
    @FormUrlEncoded
    fun searchProfiles(@Header("Cookie") cookie: String?,
                 @Field("filter") filter: String): Call<SearchProfilesResponse>
}
