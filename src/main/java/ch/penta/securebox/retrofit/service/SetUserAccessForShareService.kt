/*
 * Sets a user's rights on a share with a GET whose query string carries the share id, user id and
 * four boolean rights, answered with GenericCommandResponse.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * Gives the requested access to a share.
 * Uses WebSharePro.
 */

interface SetUserAccessForShareService {
    /**
     * Each Boolean is written as true or false, e.g.
     * download=false&write=true&share=true&sync=false; the signature requires all four, so every
     * request carries the complete set.
     */
    @Headers("User-Agent: android")
    @GET("app/websharepro/setuseraccessforshare")
    fun setUserAccessForShare(@Header("Cookie") cookie: String?,
                               @Query("shareid") shareId: String,
                               @Query("userid") userId: String,
                               @Query("download") download: Boolean,
                               @Query("write") write: Boolean,
                               @Query("share") share: Boolean,
                               @Query("sync") sync: Boolean): Call<GenericCommandResponse>
}
