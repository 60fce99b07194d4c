/*
 * Posts the editable settings for one share id as a URL-encoded form and reads the reply as
 * ShareListResponse.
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
 * Updates an existing share.
 * Uses WebSharePro.
 */

interface UpdateShareService {
    /**
     * shareName and the new location are omitted when null, while every other field is always
     * present. sizeLimit is a Long and maxDownload and hideNotifications are Ints, all written as
     * decimal text, e.g. sizeLimit 1048576 becomes sharesizelimit=1048576. The validityPeriod
     * field keeps its camel-case name.
     */
    @Headers("User-Agent: android")
    @POST("app/websharepro/updateshare")
    @FormUrlEncoded
    fun updateShare(@Header("Cookie") cookie: String?,
                    @Field("shareid") shareId: String,
                    @Field("sharename") shareName: String?,
                    @Field("sharelocation") newLocation: String?,
                    @Field("viewmode") viewMode: String,
                    @Field("validityPeriod") validity: String,
                    @Field("sharesizelimit") sizeLimit: Long,
                    @Field("maxdownload") maxDownload: Int,
                    @Field("hidenotifications") hideNotifications: Int,
                    @Field("sharepassword") sharePassword: String): Call<ShareListResponse>
}
