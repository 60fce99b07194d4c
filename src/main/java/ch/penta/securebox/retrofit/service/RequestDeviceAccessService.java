/*
 * Declares a multipart POST to core/requestdeviceaccess that carries the user id and six
 * remote_client_* values, each as its own part.
 */
package ch.penta.securebox.retrofit.service;

import ch.penta.securebox.retrofit.response.GenericCommandResponse;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface RequestDeviceAccessService {
    /**
     * It sets neither the Cookie header nor the fixed User-Agent sent by the other calls, and the
     * Retrofit instance's converter produces the body of each String part.
     */
    @Multipart
    @POST("core/requestdeviceaccess")
    Call<GenericCommandResponse> requestDeviceAccess(
            @Part("userid") String userid,
            @Part("remote_client_id") String remote_client_id,
            @Part("remote_client_api_level") String remote_client_api_level,
            @Part("remote_client_disp_name") String remote_client_disp_name,
            @Part("remote_client_os_type") String remote_client_os_type,
            @Part("remote_client_app_version") String remote_client_app_version,
            @Part("remote_client_os_version") String remote_client_os_version
    );
}
