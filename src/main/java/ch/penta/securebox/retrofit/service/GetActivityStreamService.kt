/*
 * Posts the full path of a file or directory as a URL-encoded form field and parses the reply into
 * GetActivityStreamResponse.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.GetActivityStreamResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Returns the activity stream of a file or directory.
 */

interface GetActivityStreamService {
    /**
     * fullPath is non-null and travels in the form body, not in the URL.
     */
    @Headers("User-Agent: android")
    @POST("core/getactivitystream")
    @FormUrlEncoded
    fun getActivityStream(@Header("Cookie") cookie: String?,
                          @Field("fullpath") fullPath: String): Call<GetActivityStreamResponse>
}
