package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.ShareUsersResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * Gets available users that give access to a share.
 * Uses WebSharePro.
 */

interface GetUserAccessForShareService {
    /**
     * A null shareId leaves shareid out of the query, and a null cookie sends no Cookie header.
     */
    @Headers("User-Agent: android")
    @GET("app/websharepro/getuseraccessforshare")
    fun getUsersForShare(@Header("Cookie") cookie: String?,
                         @Query("shareid") shareId: String?): Call<ShareUsersResponse>
}
