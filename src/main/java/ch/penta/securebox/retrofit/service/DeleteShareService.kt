/*
 * Wraps a single cookie-authenticated GET whose only query parameter is the id of the share to
 * delete.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * Deletes an existing share.
 * Uses WebSharePro.
 */

interface DeleteShareService {
    /**
     * If shareId is null Retrofit omits the shareid parameter, so the request then carries no
     * share id.
     */
    @Headers("User-Agent: android")
    @GET("app/websharepro/deleteshare")
    fun deleteShare(@Header("Cookie") cookie: String?,
                    @Query("shareid") shareId: String?): Call<GenericCommandResponse>
}
