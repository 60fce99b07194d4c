/*
 * Fetches a share's password with a cookie-authenticated GET, passing the share id in the query
 * string and parsing the reply into GenericCommandResponse.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * Returns a password corresponding to an available share.
 */

interface GetSharePasswordService {
    /**
     * shareId cannot be null, so the shareid parameter is always present.
     */
    @Headers("User-Agent: android")
    @GET("core/getsharepassword")
    fun getSharePassword(@Header("Cookie") cookie: String?,
                         @Query("shareid") shareId: String): Call<GenericCommandResponse>
}
