/*
 * Fetches the subject with a POST whose inputs all go in the URL query string, so the body carries
 * no form fields; the reply is parsed into GetEmailSubjectResponse.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.GetEmailSubjectResponse

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Returns the email subject for the given template parameter.
 */

interface GetEmailSubjectService {
    /**
     * A null toEmailId removes the toemailid parameter, leaving only param in the query string.
     */
    @Headers("User-Agent: android")
    @POST("core/getemailsubject")
    fun getEmailSubject(@Header("Cookie") cookie: String?,
                        @Query("param") param: String,
                        @Query("toemailid") toEmailId: String?): Call<GetEmailSubjectResponse>
}
