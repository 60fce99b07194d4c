/*
 * Uploads file data as a multipart POST, with the target path and upload options in the query
 * string and the content carried in a single multipart part.
 */
package ch.penta.securebox.retrofit.service

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface UploadFileService {
    /**
     * The leading slash makes /upload resolve against the host root, ignoring any path in the base
     * URL. expandzip, offset and complete are Ints sent as decimal query values, and a null
     * appname is left out.
     */
    @Headers("User-Agent: android")
    @Multipart
    @POST("/upload")
    fun uploadFile(@Header("Cookie") cookie: String?,
                   @Query("appname") appname: String?,
                   @Query("path") path: String,
                   @Query("expandzip") expandzip: Int,
                   @Query("offset") offset: Int,
                   @Query("complete") complete: Int,
                   @Part file: MultipartBody.Part): Call<String?>?
}
