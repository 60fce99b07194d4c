/*
 * Mirrors the group removal call for users: one GET with shareid and userid query parameters,
 * answered with GenericCommandResponse.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * Removes a user from a share.
 * Uses WebSharePro.
 */

interface DeleteUserFromShareService {
    /**
     * The cookie and shareId may be null and are then left out; userId is required by the
     * signature.
     */
    @Headers("User-Agent: android")
    @GET("app/websharepro/deleteuserfromshare")
    fun deleteUserFromShare(@Header("Cookie") cookie: String?,
                            @Query("shareid") shareId: String?,
                            @Query("userid") userId: String): Call<GenericCommandResponse>
}
