/*
 * Posts the real path of a file object as a form field to core/getretentionpoliciesforfileobject
 * and parses the answer into RetentionPoliciesResponse, authenticating only through the cookie the
 * caller passes in.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.RetentionPoliciesResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Returns the retention policies that apply to a file object.
 */

interface GetRetentionPoliciesService {
    /**
     * The field is named realpath, not the fullpath used by other calls here; realPath is
     * non-null, so it is always sent.
     */
    @Headers("User-Agent: android")
    @POST("core/getretentionpoliciesforfileobject")
    @FormUrlEncoded
    fun getRetentionPoliciesForFileObject(@Header("Cookie") cookie: String?,
                                          @Field("realpath") realPath: String): Call<RetentionPoliciesResponse>
}
