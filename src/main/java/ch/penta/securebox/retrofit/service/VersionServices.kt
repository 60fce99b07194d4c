/*
 * Lists, deletes, promotes and downloads stored versions of a file. Every call names the file by a
 * filepath and filename pair and sends the cookie; the three calls other than getVersions also
 * take a fileid to pick one version. The first three post URL-encoded forms, while the download is
 * a streaming GET with the same values in the query string.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.GenericCommandResponse
import ch.penta.securebox.retrofit.response.GetVersionsResponse

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

interface VersionServices {
    /**
     * Takes filepath and filename as separate fields rather than as one full path.
     */
    @Headers("User-Agent: android")
    @POST("core/getversions")
    @FormUrlEncoded
    fun getVersions(@Header("Cookie") cookie: String?,
                    @Field("filepath") filepath: String,
                    @Field("filename") filename: String): Call<GetVersionsResponse>

    /**
     * fileid selects the version to delete, while filepath and filename identify the file.
     */
    @Headers("User-Agent: android")
    @POST("core/deleteversion")
    @FormUrlEncoded
    fun deleteVersion(@Header("Cookie") cookie: String?,
                    @Field("filepath") filepath: String,
                    @Field("filename") filename: String,
                    @Field("fileid") fileid: String): Call<GenericCommandResponse>

    /**
     * Sends the same three fields as deleteVersion, posted to core/makeversionlive.
     */
    @Headers("User-Agent: android")
    @POST("core/makeversionlive")
    @FormUrlEncoded
    fun promoteVersion(@Header("Cookie") cookie: String?,
                      @Field("filepath") filepath: String,
                      @Field("filename") filename: String,
                      @Field("fileid") fileid: String): Call<GenericCommandResponse>

    @Headers("User-Agent: android")
    @Streaming
    @GET("core/downloadversionedfile")
    fun downloadVersionedFile(@Header("Cookie") cookie: String?,
                             @Query("filepath") filepath: String,
                             @Query("filename") filename: String,
                             @Query("fileid") fileid: String): Call<ResponseBody>
}
