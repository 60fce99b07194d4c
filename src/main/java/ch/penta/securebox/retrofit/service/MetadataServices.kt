/*
 * Collects the metadata endpoints for a file object: listing sets that can be assigned, reading
 * color tags, reading attribute values, attaching or detaching a set, and saving attribute values.
 * Each call takes the session cookie first and targets a core/ path. The fullpath and setid values
 * tie the calls together, since the same path and set id are passed to the add, remove and save
 * calls.
 */
package ch.penta.securebox.retrofit.service

import ch.penta.securebox.retrofit.response.GenericCommandResponse
import ch.penta.securebox.retrofit.response.GetColorTagsResponse
import ch.penta.securebox.retrofit.response.GetMetadataSetsResponse
import ch.penta.securebox.retrofit.response.GetMetadataValuesResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface MetadataServices {
    /**
     * toAssign is an Int sent as a decimal form field, e.g. 1 becomes toassign=1.
     */
    @Headers("User-Agent: android")
    @POST("core/getavailablemetadatasets")
    @FormUrlEncoded
    fun getAvailableMetadataSets(@Header("Cookie") cookie: String?,
                                 @Field("fullpath") fullPath: String,
                                 @Field("toassign") toAssign: Int): Call<GetMetadataSetsResponse>

    /**
     * The only GET here; it takes no path, so the request does not depend on any file object.
     */
    @Headers("User-Agent: android")
    @GET("core/getcolortags")
    fun getColorTags(@Header("Cookie") cookie: String?): Call<GetColorTagsResponse>

    /**
     * excludeHidden is an Int sent as its decimal text in the excludehidden field, next to the
     * fullpath of the object whose values are read.
     */
    @Headers("User-Agent: android")
    @POST("core/getmetadatavalues")
    @FormUrlEncoded
    fun getMetadataValues(@Header("Cookie") cookie: String?,
                          @Field("excludehidden") excludeHidden: Int,
                          @Field("fullpath") fullPath: String): Call<GetMetadataValuesResponse>

    @Headers("User-Agent: android")
    @POST("core/addsettofileobject")
    @FormUrlEncoded
    fun addSetToFileObject(@Header("Cookie") cookie: String?,
                          @Field("fullpath") fullPath: String,
                          @Field("setid") setId: String): Call<GenericCommandResponse>

    /**
     * Takes the same fullpath and setid pair as addSetToFileObject but posts it to the removal
     * path.
     */
    @Headers("User-Agent: android")
    @POST("core/removesetfromfileobject")
    @FormUrlEncoded
    fun removeSetFromObject(@Header("Cookie") cookie: String?,
                           @Field("fullpath") fullPath: String,
                           @Field("setid") setId: String): Call<GenericCommandResponse>

    /**
     * Sends attributes_total alongside an open-ended map whose entries each become one form field;
     * Retrofit throws if a map key or value is null. Example: totalValues 2 with a two-entry map
     * yields attributes_total=2 plus two extra fields. The count is passed separately and is not
     * derived from the map size here.
     */
    @Headers("User-Agent: android")
    @POST("core/saveattributevalues")
    @FormUrlEncoded
    fun saveMetadataValues(@Header("Cookie") cookie: String?,
                           @Field("fullpath") fullPath: String,
                           @Field("setid") setId: String,
                           @Field("attributes_total") totalValues: Int,
                           @FieldMap fields: MutableMap<String, String>): Call<GenericCommandResponse>
}
