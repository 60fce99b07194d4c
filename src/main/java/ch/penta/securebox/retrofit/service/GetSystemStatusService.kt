package ch.penta.securebox.retrofit.service

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers

/**
 * Returns the status of the system. Sends no session cookie.
 */

interface GetSystemStatusService {
    /**
     * The raw ResponseBody must be read or closed by the caller.
     */
    @Headers("User-Agent: android")
    @GET("core/getsystemstatus")
    fun getSystemStatus(): Call<ResponseBody>
}
