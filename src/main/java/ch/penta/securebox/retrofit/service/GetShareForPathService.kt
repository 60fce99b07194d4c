/*
 * Posts a path as a form field and reads the reply as a ShareListResponse, the same type returned
 * by the share listing and quick share calls.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.ShareListResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Gets a share associated with a path.
 */

interface GetShareForPathService {
    /**
     * The Kotlin parameter fullPath is sent under the form field name path.
     */
    @Headers("User-Agent: android")
    @POST("core/getshareforpath")
    @FormUrlEncoded
    fun getShareForPath(@Header("Cookie") cookie: String?,
                        @Field("path") fullPath: String): Call<ShareListResponse>
}
