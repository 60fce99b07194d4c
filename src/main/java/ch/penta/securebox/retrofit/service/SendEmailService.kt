/*
 * Posts an email as URL-encoded form fields to core/sendemail and returns the raw response body,
 * which the caller must read or close.
 */
package ch.penta.securebox.retrofit.service

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Sends an email with the given parameters.
 */

interface SendEmailService {
    /**
     * from, replyto, message and subject are dropped from the form when null, while toemailid and
     * publicshare are always sent; publicShare is a String, so its flag value goes out in whatever
     * text form the caller passes.
     */
    @Headers("User-Agent: android")
    @POST("core/sendemail")
    @FormUrlEncoded
    fun sendEmail(@Header("Cookie") cookie: String?,
                  @Field("from") from: String?,
                  @Field("replyto") replyto: String?,
                  @Field("toemailid") toemailid: String,
                  @Field("message") message: String?,
                  @Field("subject") subject: String?,
                  @Field("publicshare") publicShare: String): Call<ResponseBody>
}
