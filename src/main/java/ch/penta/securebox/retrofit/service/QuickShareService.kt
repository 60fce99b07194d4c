/*
 * Creates a share for a location with one form POST to the websharepro app and reads the reply as
 * a ShareListResponse.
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
 * Quickly add a Share for a given share location.
 * Uses WebSharePro.
 */

interface QuickShareService {
    /**
     * Sends only sharelocation besides the cookie, unlike updateShare, which takes the full set of
     * share settings.
     */
    @Headers("User-Agent: android")
    @POST("app/websharepro/quickshare")
    @FormUrlEncoded
    fun quickShare(@Header("Cookie") cookie: String?,
                    @Field("sharelocation") shareLocation: String): Call<ShareListResponse>
}
