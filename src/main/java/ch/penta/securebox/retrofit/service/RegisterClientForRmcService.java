/*
 * Declares a form-encoded POST to core/registerclientforrmc that sends the user id, two int
 * switches and six remote_client_* descriptors as body fields, along with the caller's cookie.
 */
package ch.penta.securebox.retrofit.service;

import ch.penta.securebox.retrofit.response.GenericCommandResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface RegisterClientForRmcService {
    /**
     * Field names are the literal server keys, and safemode and autologin go out as decimal text;
     * a null String argument is left out of the form.
     */
    @FormUrlEncoded
    @POST("core/registerclientforrmc")
    @Headers("User-Agent: android")
    Call<GenericCommandResponse> registerClientForRmc(
            @Header("Cookie") String cookie,
            @Field("userid") String userid,
            @Field("safemode") int safemode,
            @Field("autologin") int autologin,
            @Field("remote_client_id") String remote_client_id,
            @Field("remote_client_api_level") String remote_client_api_level,
            @Field("remote_client_disp_name") String remote_client_disp_name,
            @Field("remote_client_os_type") String remote_client_os_type,
            @Field("remote_client_app_version") String remote_client_app_version,
            @Field("remote_client_os_version") String remote_client_os_version);
}
