/*
 * Groups two cookie-authenticated GET requests: disk usage details from the core API and the share
 * list from the websharepro app. Each method returns an unexecuted Retrofit Call that the caller
 * runs.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.DiskUsageResponse
import ch.penta.securebox.retrofit.response.ShareListResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

interface DashboardServices {
    /**
     * level goes into the URL as decimal text, e.g. level 2 yields ?level=2.
     */
    @Headers("User-Agent: android")
    @GET("core/getdiskusagedetails")
    fun getDiskUsage(@Header("Cookie") cookie: String?,
                    @Query("level") level: Int): Call<DiskUsageResponse>

    /**
     * Only the cookie is sent, so the request carries no filter or paging values.
     */
    @Headers("User-Agent: android")
    @GET("app/websharepro/getshares")
    fun getShares(@Header("Cookie") cookie: String?): Call<ShareListResponse>
}
