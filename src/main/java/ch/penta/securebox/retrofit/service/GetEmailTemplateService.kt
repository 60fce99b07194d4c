/*
 * Sends the template name, share name, share URL and optional recipient as query parameters on a
 * POST and returns the filled template as a raw body for the caller to read and close.
 */
package ch.penta.securebox.retrofit.service

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Returns one of the system's predefined email templates, filled with the provided parameters.
 */

interface GetEmailTemplateService {
    /**
     * shareUrl is a URL nested inside a query value, so Retrofit percent-encodes characters such
     * as & and = to keep it a single parameter; a null toEmailId is dropped.
     */
    @Headers("User-Agent: android")
    @POST("core/getemailtemplate")
    fun getEmailTemplate(@Header("Cookie") cookie: String?,
                         @Query("templatename") templateName: String,
                         @Query("sharename") shareName: String,
                         @Query("shareurl") shareUrl: String,
                         @Query("toemailid") toEmailId: String?): Call<ResponseBody>
}
