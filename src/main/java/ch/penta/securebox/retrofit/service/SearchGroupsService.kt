/*
 * Posts to core/searchgroups with no form fields or query values and parses the reply into
 * SearchGroupsResponse.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.SearchGroupsResponse

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Returns the groups available to the authenticated user.
 */

interface SearchGroupsService {
    /**
     * There is no filter parameter, so every call sends the same request apart from the cookie.
     */
    @Headers("User-Agent: android")
    @POST("core/searchgroups")
    fun searchGroups(@Header("Cookie") cookie: String?): Call<SearchGroupsResponse>
}
