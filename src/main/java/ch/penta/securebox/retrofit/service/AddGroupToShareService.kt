/*
 * Declares a Retrofit form POST to core/addgrouptoshare. The caller supplies the session cookie
 * with the group and share ids, and the reply is parsed into GenericCommandResponse.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Adds a group to a share.
 */

interface AddGroupToShareService {
    /**
     * A null cookie or groupId leaves that header or field out of the request; shareId cannot be
     * null, so it is always sent.
     */
    @Headers("User-Agent: android")
    @POST("core/addgrouptoshare")
    @FormUrlEncoded
    fun addGroupToShare(@Header("Cookie") cookie: String?,
                        @Field("groupid") groupId: String?,
                        @Field("shareid") shareId: String): Call<GenericCommandResponse>
}
