/*
 * Sets a group's rights on a share with a GET carrying the share id, group id and four boolean
 * rights as query parameters, answered with GenericCommandResponse.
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

interface SetGroupAccessForShareService {
    /**
     * Booleans become the text true or false, e.g.
     * download=true&write=false&share=false&sync=true; all four rights are sent on every call, and
     * none can be left out.
     */
    @Headers("User-Agent: android")
    @GET("app/websharepro/setgroupaccessforshare")
    fun setGroupAccessForShare(@Header("Cookie") cookie: String?,
                               @Query("shareid") shareId: String,
                               @Query("groupid") groupId: String,
                               @Query("download") download: Boolean,
                               @Query("write") write: Boolean,
                               @Query("share") share: Boolean,
                               @Query("sync") sync: Boolean): Call<GenericCommandResponse>
}
