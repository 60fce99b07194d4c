/*
 * Declares one Retrofit form POST to core/addusertoshare; the caller passes the session cookie on
 * each call, so the interface keeps no state.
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
 * Adds a user to a share.
 */

interface AddUserToShareService {
    /**
     * A null cookie or userId drops that header or form field from the request, while shareId is
     * non-null and always present.
     */
    @Headers("User-Agent: android")
    @POST("core/addusertoshare")
    @FormUrlEncoded
    fun addUserToShare(@Header("Cookie") cookie: String?,
                        @Field("userid") userId: String?,
                        @Field("shareid") shareId: String): Call<GenericCommandResponse>
}
