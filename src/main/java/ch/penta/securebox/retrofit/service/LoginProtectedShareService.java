/*
 * Declares a form-encoded POST to core/loginprotectedshare that sends a query string, a password
 * and a path, and it has no Cookie header argument.
 */
package ch.penta.securebox.retrofit.service;

import ch.penta.securebox.retrofit.response.GenericCommandResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface LoginProtectedShareService {
    @FormUrlEncoded
    @POST("core/loginprotectedshare")
    @Headers("User-Agent: android")
    Call<GenericCommandResponse> loginProtectedShare(@Field("fullquerystring") String fullquerystring, @Field("password") String password, @Field("path") String path);
}
