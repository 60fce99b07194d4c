/*
 * Asks core/getsharedlink for a share's link by its location rather than by id, returning the
 * reply as GenericCommandResponse.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * Gets the direct link of a share.
 */

interface GetSharedLinkService {
    /**
     * shareLocation is non-null and is percent-encoded into the sharelocation query value.
     */
    @Headers("User-Agent: android")
    @GET("core/getsharedlink")
    fun getDirectLink(@Header("Cookie") cookie: String?,
                      @Query("sharelocation") shareLocation: String): Call<GenericCommandResponse>
}
