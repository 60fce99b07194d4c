/*
 * Posts a form with a single name field to core/docconvert and returns the raw body instead of a
 * parsed object, leaving its reading to the caller.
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
 * Converts a document on the server.
 */

interface DocConvertService {
    /**
     * The caller must read or close the returned ResponseBody to release the connection.
     */
    @Headers("User-Agent: android")
    @POST("core/docconvert")
    @FormUrlEncoded
    fun docconvert(@Header("Cookie") cookie: String?,
                   @Field("name") name: String): Call<ResponseBody>
}
