/*
 * Updates a share's four public access flags with one POST that puts all its values in the query
 * string and answers with GenericCommandResponse.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.GenericCommandResponse

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Enables or disables the public access of a share.
 * Uses WebSharePro.
 */

interface SetAllowPublicAccessService {
    /**
     * Each flag is an Int sent as decimal text, e.g. allowPublicAccess 1 and allowPublicUpload 0
     * give allowpublicaccess=1&allowpublicupload=0; all four flags are required, so every call
     * states every flag.
     */
    @Headers("User-Agent: android")
    @POST("app/websharepro/setallowpublicaccess")
    fun setAllowPublicAccess(@Header("Cookie") cookie: String?,
                             @Query("shareid") shareId: String,
                             @Query("allowpublicaccess") allowPublicAccess: Int,
                             @Query("allowpublicupload") allowPublicUpload: Int,
                             @Query("allowpublicviewonly") allowPublicViewOnly: Int,
                             @Query("allowpublicuploadonly") allowPublicUploadOnly: Int): Call<GenericCommandResponse>
}
