/*
 * Sends a GET to core/resetpassword naming a profile and parses the result into
 * GenericCommandResponse.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

/**
 * Requests a password reset for the given profile.
 */

interface ResetPasswordService {
    /**
     * There is no Cookie parameter, so the request is made without a session; a null profile is
     * omitted from the URL.
     */
    @Headers("User-Agent: android")
    @GET("core/resetpassword")
    fun resetPassword(@Query("profile") profile: String?): Call<GenericCommandResponse>
}
