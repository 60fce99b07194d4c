/*
 * Wraps a server's command API in static methods, one per command: most take plain arguments and a
 * Retrofit Callback, turn them into a single HTTP call through a Retrofit service interface,
 * enqueue it and return, so the result reaches the caller later through that callback. Session
 * state comes from two singletons: AppState supplies the shared OkHttpClient, the active server
 * URL and the content resolver, while CookieStore supplies the cookies that buildCookieHeader
 * joins into an explicit header argument. The converter each method adds decides how the reply is
 * decoded: SimpleXml into response classes, scalars into a String, or no converter for a raw
 * ResponseBody. deleteFile2 alone blocks on the calling thread, and only registerClientForRmc2
 * writes a value back into AppState.
 */
package ch.penta.securebox.util;

import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import ch.penta.securebox.AppState;
import ch.penta.securebox.CookieStore;
import ch.penta.securebox.retrofit.response.CommentsResponse;
import ch.penta.securebox.retrofit.response.DiskUsageResponse;
import ch.penta.securebox.retrofit.response.DoSearchResponse;
import ch.penta.securebox.retrofit.response.FileInfoResponse;
import ch.penta.securebox.retrofit.response.GenericCommandResponse;
import ch.penta.securebox.retrofit.response.GetAccessDetailsResponse;
import ch.penta.securebox.retrofit.response.GetActivityStreamResponse;
import ch.penta.securebox.retrofit.response.GetColorTagsResponse;
import ch.penta.securebox.retrofit.response.GetEmailSubjectResponse;
import ch.penta.securebox.retrofit.response.GetFavoritesListResponse;
import ch.penta.securebox.retrofit.response.GetFileListResponse;
import ch.penta.securebox.retrofit.response.GetMetadataSetsResponse;
import ch.penta.securebox.retrofit.response.GetMetadataValuesResponse;
import ch.penta.securebox.retrofit.response.GetVersionsResponse;
import ch.penta.securebox.retrofit.response.RetentionPoliciesResponse;
import ch.penta.securebox.retrofit.response.SearchGroupsResponse;
import ch.penta.securebox.retrofit.response.SearchProfilesResponse;
import ch.penta.securebox.retrofit.response.SearchTermResponse;
import ch.penta.securebox.retrofit.response.ShareGroupsResponse;
import ch.penta.securebox.retrofit.response.ShareListResponse;
import ch.penta.securebox.retrofit.response.ShareUsersResponse;
import ch.penta.securebox.retrofit.service.AddCommentForItemService;
import ch.penta.securebox.retrofit.service.AddGroupToShareService;
import ch.penta.securebox.retrofit.service.AddUserToShareService;
import ch.penta.securebox.retrofit.service.CreateFolderService;
import ch.penta.securebox.retrofit.service.DashboardServices;
import ch.penta.securebox.retrofit.service.DeleteFileService;
import ch.penta.securebox.retrofit.service.DeleteGroupFromShareService;
import ch.penta.securebox.retrofit.service.DeleteShareService;
import ch.penta.securebox.retrofit.service.DeleteUserFromShareService;
import ch.penta.securebox.retrofit.service.DoSearchService;
import ch.penta.securebox.retrofit.service.DocConvertService;
import ch.penta.securebox.retrofit.service.DownloadFileService;
import ch.penta.securebox.retrofit.service.FileExistsService;
import ch.penta.securebox.retrofit.service.FileInfoService;
import ch.penta.securebox.retrofit.service.GetAccessDetailsService;
import ch.penta.securebox.retrofit.service.GetActivityStreamService;
import ch.penta.securebox.retrofit.service.GetAuthUrlService;
import ch.penta.securebox.retrofit.service.GetCommentsForItemService;
import ch.penta.securebox.retrofit.service.GetEmailSubjectService;
import ch.penta.securebox.retrofit.service.GetEmailTemplateService;
import ch.penta.securebox.retrofit.service.GetFileListService;
import ch.penta.securebox.retrofit.service.GetGroupAccessForShareService;
import ch.penta.securebox.retrofit.service.GetRandomPasswordService;
import ch.penta.securebox.retrofit.service.GetRetentionPoliciesService;
import ch.penta.securebox.retrofit.service.GetShareForPathService;
import ch.penta.securebox.retrofit.service.GetSharePasswordService;
import ch.penta.securebox.retrofit.service.GetSharedLinkService;
import ch.penta.securebox.retrofit.service.GetSystemStatusService;
import ch.penta.securebox.retrofit.service.GetUserAccessForShareService;
import ch.penta.securebox.retrofit.service.LoginProtectedShareService;
import ch.penta.securebox.retrofit.service.MetadataServices;
import ch.penta.securebox.retrofit.service.QuickShareService;
import ch.penta.securebox.retrofit.service.RegisterClientForRmcService;
import ch.penta.securebox.retrofit.service.RemoveCommentForItemService;
import ch.penta.securebox.retrofit.service.RemoveFavoriteService;
import ch.penta.securebox.retrofit.service.ResetPasswordService;
import ch.penta.securebox.retrofit.service.SearchGroupsService;
import ch.penta.securebox.retrofit.service.SearchProfilesService;
import ch.penta.securebox.retrofit.service.SearchTermService;
import ch.penta.securebox.retrofit.service.SendEmailService;
import ch.penta.securebox.retrofit.service.SetAllowPublicAccessService;
import ch.penta.securebox.retrofit.service.SetGroupAccessForShareService;
import ch.penta.securebox.retrofit.service.SetUserAccessForShareService;
import ch.penta.securebox.retrofit.service.UpdateShareService;
import ch.penta.securebox.retrofit.service.UploadFileService;
import ch.penta.securebox.retrofit.service.VersionServices;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import timber.log.Timber;

/**
 * Every method builds a new builder and service object for a single request, so nothing is cached
 * between calls. Methods that take baseUrl send to that server. The others read AppState's active
 * server URL at the moment of the call. Where the catch block just returns, a build failure is only
 * logged: no request is sent and the callback is never invoked, so a caller waiting on the
 * callback hears nothing.
 * Where it first calls callback.onFailure with a null call, the caller hears of it as of any failure.
 */
public class ServiceRequests {
    /**
     * Sends the file-list command for path to baseUrl with the session cookie header and three
     * fixed integer arguments, and decodes the XML reply into GetFileListResponse. The enqueued
     * Call is returned so the caller can cancel it, for example when the user leaves the folder. A
     * null return means the builder rejected baseUrl, and it is the caller's only sign of that.
     */
    public static Call getFileList2(String baseUrl, String path, Callback<GetFileListResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            // Without a converter that can produce GetFileListResponse, the service call below
            // would throw IllegalArgumentException when Retrofit builds the request, and that line
            // is outside the try.
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            // The shared client from AppState carries whatever timeouts, interceptors or cookie
            // handling AppState configured, so every request built on it behaves alike.
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetFileList FAILED : %s", e.getMessage());
            return null;
        }

        GetFileListService filelistService = theRetrofit.create(GetFileListService.class);

        // The cookie header is computed here, when the request is created, so cookies that reach
        // CookieStore after this line do not travel with this request.
        Call<GetFileListResponse> call = filelistService.getFileList(buildCookieHeader(), path, 1, 1, 1);

        // enqueue hands the request to OkHttp's dispatcher threads. On Android, Retrofit delivers
        // the callback on the main thread by default, so the callback may touch views but must not
        // block.
        call.enqueue(callback);
        Timber.e("Starting POST Request : GetFileList with path %s", path);

        return call;
    }

    /**
     * Sends the favorites command for path to baseUrl through the same GetFileListService
     * interface that getFileList2 uses, and decodes the reply into GetFavoritesListResponse.
     * Unlike the file list, it passes no fixed integer arguments. It returns the enqueued Call, or
     * null when baseUrl is rejected.
     */
    public static Call getFavoritesList2(String baseUrl, String path, Callback<GetFavoritesListResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetFavoritesList FAILED : %s", e.getMessage());
            return null;
        }

        GetFileListService filelistService = theRetrofit.create(GetFileListService.class);

        // Only the cookie header and path are sent, so two calls with the same path produce the
        // same request.
        Call<GetFavoritesListResponse> call = filelistService.getFavoritesList(buildCookieHeader(), path);
        call.enqueue(callback);
        Timber.e("Starting GET Request : GetFavoritesList with name %s",path);

        return call;
    }

    /**
     * Uploads selectedFile as a multipart part into the folder path on baseUrl and hands the reply
     * body to the callback as a plain String. The uri is used only to look up the MIME type; the
     * bytes come from selectedFile, so both must refer to the same content. It returns the
     * enqueued Call so an upload can be cancelled, or null when baseUrl is rejected.
     */
    public static Call<String> uploadFile2(String baseUrl, String path, Uri uri, File selectedFile, Callback<String> callback) {

        Retrofit theRetrofit;
        try {
            // A new OkHttpClient is created here instead of using AppState's shared httpClient. The session
            // cookies therefore reach the server through the explicit buildCookieHeader() argument
            // further down.
            OkHttpClient client = new OkHttpClient();
            // The dispatcher of this client allows one running request at a time; any further call
            // made through the same client would wait in its queue rather than run in parallel.
            client.dispatcher().setMaxRequests(1);// concurrent number
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            // Because this is a plain new OkHttpClient, nothing configured on AppState's
            // httpClient (timeouts, interceptors) applies to the upload.
            builder.client(client);
            // This uses ScalarsConverterFactory.create() instead of SimpleXmlConverterFactory.create(), which matches the Callback<String> callback.
            // getAuthUrl2 pairs the same two.
            builder.addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create());
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("UploadFile FAILED : %s", e.getMessage());
            return null;
        }

        // The service is created from the scalars-configured Retrofit, so its declared return type
        // must be String for the call below to be built.
        UploadFileService uploadService = theRetrofit.create(UploadFileService.class);

        // The part headers are built by hand so the file name can go into Content-Disposition
        // verbatim. For a file named report.pdf the value becomes form-data; name="file";
        // filename="report.pdf".
        okhttp3.Headers.Builder builder = new okhttp3.Headers.Builder();
        // addUnsafeNonAscii skips OkHttp's header-value check, which would otherwise throw
        // IllegalArgumentException for a name with characters outside ASCII such as
        // "Übersicht.pdf"; those characters are written as they are.
        builder.addUnsafeNonAscii("Content-Disposition", "form-data; name=\"file\"; filename=\"" + selectedFile.getName() + "\"");

        // RequestBody.create(MediaType, File) reads the file from disk only when OkHttp writes the
        // request, so selectedFile must still exist and be readable after this method returns,
        // until the upload has finished.
        RequestBody requestBody = RequestBody.create(MediaType.parse(AppState.getInstance().contentResolver.getType(uri)), selectedFile);
        // Part.create rejects headers that contain Content-Type or Content-Length with
        // IllegalArgumentException, so only Content-Disposition is set here; the part's
        // Content-Type comes from requestBody's media type.
        MultipartBody.Part body = MultipartBody.Part.create(builder.build(), requestBody);


        // Only the cookie header, the destination path and the body change from call to call; the
        // string and the three integers are fixed for every upload.
        Call<String> call = uploadService.uploadFile(buildCookieHeader(), "explorer", path, 0, 0, 1, body);

        call.enqueue(callback);
        Timber.e("Starting POST Request : UploadFile to destinationPath %s",path);
        return call;

    }

    /**
     * Asks baseUrl whether fileName exists, with the session cookie header, and decodes the reply
     * into GenericCommandResponse. A rejected baseUrl reaches callback.onFailure with a null Call,
     * so onFailure code used with this method must not dereference its call argument.
     */
    public static void fileExists2(String baseUrl, String fileName, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("FileExists FAILED : %s", e.getMessage());
            // Reporting the exception through the callback keeps the caller's failure handling on
            // one path; without it a caller waiting on the result would never be told anything.
            callback.onFailure(null, e);
            return;
        }

        FileExistsService fileExistsService = theRetrofit.create(FileExistsService.class);
        Call<GenericCommandResponse> call = fileExistsService.fileExists(buildCookieHeader(), fileName);
        call.enqueue(callback);
        Timber.e("Starting POST Request : FileExists for path %s", fileName);
    }

    /**
     * Requests a direct link for path from the active server through the service's getDirectLink
     * method, with the session cookie header, decoded into GenericCommandResponse. No Call is
     * returned, so the request cannot be cancelled once started.
     */
    public static void getSharedLink(String path, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            // getActiveServerUrl is read at every call, so switching the active server in AppState
            // takes effect with the next request without any other reset.
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetSharedLink FAILED : %s", e.getMessage());
            return;
        }

        GetSharedLinkService getSharedLinkService = theRetrofit.create(GetSharedLinkService.class);
        getSharedLinkService.getDirectLink(buildCookieHeader(), path).enqueue(callback);
        Timber.e("Starting GET Request : GetSharedLink for path %s",path);
    }

    /**
     * Sends a password reset for username to baseUrl, decoded into GenericCommandResponse. No
     * cookie header argument is passed; the username is the only value sent.
     */
    public static void resetPassword2(String baseUrl, String username, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            builder.client(AppState.getInstance().httpClient);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("ResetPassword FAILED : %s", e.getMessage());
            return;
        }

        ResetPasswordService resetPasswordService = theRetrofit.create(ResetPasswordService.class);

        resetPasswordService.resetPassword(username).enqueue(callback);
        Timber.e("Starting GET Request : ResetPassword");
    }

    /**
     * Sends path, username and password to baseUrl to open a protected share, decoded into
     * GenericCommandResponse. No explicit cookie header is passed. A rejected baseUrl reaches
     * callback.onFailure with a null Call, like fileExists2.
     */
    public static void loginProtectedShare2(String baseUrl, String path, String username, String password, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit = null;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("LoginProtectedShare FAILED : %s", e.getMessage());
            callback.onFailure(null, e);
            return;
        }

        LoginProtectedShareService loginProtectedShareService = theRetrofit.create(LoginProtectedShareService.class);
        // The credentials go straight from the arguments into the request; nothing here stores or
        // transforms them.
        loginProtectedShareService.loginProtectedShare(path, username, password).enqueue(callback);
        Timber.e("Starting POST Request : LoginProtectedShare for query %s", path);
    }

    /**
     * Registers this device with baseUrl for the given tenant and appInstanceId, sending an
     * identifier derived from the Android ID together with brand, model, OS release and app
     * version. As a side effect it stores that identifier in AppState.remoteClientId before the
     * request is sent.
     */
    public static void registerClientForRmc2(String baseUrl, String tenant, String appInstanceId, Callback<GenericCommandResponse> callback) {
        Retrofit theRetrofit = null;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("RegisterClientForRmc FAILED : %s", e.getMessage());
            callback.onFailure(null, e);
            return;
        }

        RegisterClientForRmcService registerClientForRmcService = theRetrofit.create(RegisterClientForRmcService.class);

        // ANDROID_ID is read through the content resolver held in AppState. If getString returns
        // null, the hashCode call below throws NullPointerException and no request is sent.
        String androidId = Settings.Secure.getString(AppState.getInstance().contentResolver,
                Settings.Secure.ANDROID_ID);
        // The UUID is built from the string's 32-bit hashCode as the most significant bits,
        // sign-extended to a long, and zero as the least significant bits. A hash of 1 gives
        // 00000000-0000-0001-0000-000000000000, a hash of -1 gives
        // ffffffff-ffff-ffff-0000-000000000000.
        UUID deviceUuid = new UUID(androidId.hashCode(), 0L);
        // This write happens before enqueue, so remoteClientId holds the new value even if the
        // registration request later fails.
        AppState.getInstance().remoteClientId = deviceUuid.toString();

        // Brand and model are joined with hyphens after a fixed prefix; a device whose brand is
        // "brand" and model "model" gives "Android-brand-model".
        String manufacturerModel = "Android-" + Build.BRAND + "-" + Build.MODEL;
        // The UUID string is passed here instead of the raw ANDROID_ID. It is the same value
        // stored in AppState.remoteClientId just above.
        registerClientForRmcService.registerClientForRmc(tenant, appInstanceId, 0, 0, deviceUuid.toString(), "4", manufacturerModel, "Android", AppState.getInstance().appVersionCode, Build.VERSION.RELEASE).enqueue(callback);
        Timber.e("Starting POST Request : RegisterClientForRmc for with parameters \nuserId : %s", appInstanceId);
    }


    /**
     * Asks the active server for the retention policies of the object at path, with the session
     * cookie header, decoded into RetentionPoliciesResponse.
     */
    public static void getRetentionPoliciesForFileObject2(String path, Callback<RetentionPoliciesResponse> callback) {
        Retrofit theRetrofit = null;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetRetentionPoliciesForFileObject FAILED : %s", e.getMessage());
            return;
        }

        GetRetentionPoliciesService getRetentionPoliciesService = theRetrofit.create(GetRetentionPoliciesService.class);
        getRetentionPoliciesService.getRetentionPoliciesForFileObject(buildCookieHeader(), path).enqueue(callback);
        Timber.e("Starting POST Request : GetRetentionPoliciesForFileObject for path %s",path);
    }

    /**
     * Asks the active server which users can access the share shareId, with the session cookie
     * header, decoded into ShareUsersResponse.
     */
    public static void getUsersForShare2(String shareId, Callback<ShareUsersResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetUsersForShare FAILED : %s", e.getMessage());
            return;
        }

        GetUserAccessForShareService getUserAccessForShareService = theRetrofit.create(GetUserAccessForShareService.class);
        getUserAccessForShareService.getUsersForShare(buildCookieHeader(), shareId).enqueue(callback);
        Timber.e("Starting GET Request : GetUsersForShare for shareid %s", shareId);
    }

    /**
     * Asks the active server which groups can access the share shareId, decoded into
     * ShareGroupsResponse; it mirrors getUsersForShare2 with a different service interface.
     */
    public static void getGroupsForShare2(String shareId, Callback<ShareGroupsResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetGroupsForShare FAILED : %s", e.getMessage());
            return;
        }

        GetGroupAccessForShareService getGroupAccessForShareService = theRetrofit.create(GetGroupAccessForShareService.class);
        getGroupAccessForShareService.getGroupsForShare(buildCookieHeader(), shareId).enqueue(callback);
        Timber.e("Starting GET Request : GetGroupsForShare for shareid %s", shareId);
    }

    /**
     * Sets the read, write, share and delete rights of userId on shareId. The four booleans reach
     * the service in that order unchanged; how they are encoded in the request is up to the
     * service interface.
     */
    public static void setUserAccessForShare2(String shareId, String userId, boolean read, boolean write, boolean share, boolean delete, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("SetUserAccessForShare FAILED : %s", e.getMessage());
            return;
        }

        SetUserAccessForShareService setUserAccessForShareService = theRetrofit.create(SetUserAccessForShareService.class);
        // All four rights are sent in one request, so a caller changing one flag must pass the
        // current values of the other three, or they are sent as whatever it passes.
        setUserAccessForShareService.setUserAccessForShare(buildCookieHeader(), shareId, userId, read, write, share, delete).enqueue(callback);
        Timber.e("Starting GET Request : SetUserAccessForShare for shareid %1$s and userid %2$s", shareId, userId);
    }

    /**
     * Sets the four rights of groupId on shareId, passing the booleans in the same order as
     * setUserAccessForShare2.
     */
    public static void setGroupAccessForShare2(String shareId, String groupId, boolean read, boolean write, boolean share, boolean delete, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("SetGroupAccessForShare FAILED : %s", e.getMessage());
            return;
        }

        SetGroupAccessForShareService setGroupAccessForShareService = theRetrofit.create(SetGroupAccessForShareService.class);
        setGroupAccessForShareService.setGroupAccessForShare(buildCookieHeader(), shareId, groupId, read, write, share, delete).enqueue(callback);
        Timber.e("Starting GET Request : SetGroupAccessForShare for shareid %1$s and groupId %2$s", shareId, groupId);
    }

    /**
     * Removes userId from the share shareId on the active server, with the session cookie header,
     * decoded into GenericCommandResponse.
     */
    public static void deleteUserFromShare2(String shareId, String userId, Callback<GenericCommandResponse> callback) {
        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("DeleteUserFromShare FAILED : %s", e.getMessage());
            return;
        }

        DeleteUserFromShareService deleteUserFromShareService = theRetrofit.create(DeleteUserFromShareService.class);
        deleteUserFromShareService.deleteUserFromShare(buildCookieHeader(), shareId, userId).enqueue(callback);
        Timber.e("Starting GET Request : DeleteUserFromShare for shareid %1$s and userid %2$s", shareId, userId);
    }

    /**
     * Removes groupId from the share shareId on the active server, decoded into
     * GenericCommandResponse.
     */
    public static void deleteGroupFromShare2(String shareId, String groupId, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("DeleteGroupFromShare FAILED : %s", e.getMessage());
            return;
        }
        DeleteGroupFromShareService deleteGroupFromShareService = theRetrofit.create(DeleteGroupFromShareService.class);
        deleteGroupFromShareService.deleteGroupFromShare(buildCookieHeader(), shareId, groupId).enqueue(callback);
        Timber.e("Starting GET Request : DeleteGroupFromShare for shareid %1$s and groupid %2$s", shareId, groupId);
    }

    /**
     * Adds userId to the share shareId on the active server, with the session cookie header,
     * decoded into GenericCommandResponse.
     */
    public static void addUserToShare2(String shareId, String userId, Callback<GenericCommandResponse> callback) {
        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("AddUserToShare FAILED : %s", e.getMessage());
            return;
        }

        AddUserToShareService addUserToShareService = theRetrofit.create(AddUserToShareService.class);
        addUserToShareService.addUserToShare(buildCookieHeader(), shareId, userId).enqueue(callback);
        Timber.e("Starting POST Request : AddUserToShare for shareid %s", userId);
    }

    /**
     * Adds groupId to the share shareId on the active server, decoded into GenericCommandResponse.
     */
    public static void addGroupToShare2(String shareId, String groupId, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("AddGroupToShare FAILED : %s", e.getMessage());
            return;
        }

        AddGroupToShareService addGroupToShareService = theRetrofit.create(AddGroupToShareService.class);
        addGroupToShareService.addGroupToShare(buildCookieHeader(), shareId, groupId).enqueue(callback);
        Timber.e("Starting POST Request : AddGroupToShare for shareid %s", groupId);
    }

    /**
     * Deletes the share shareId on the active server, with the session cookie header, decoded into
     * GenericCommandResponse.
     */
    public static void deleteShare2(String shareId, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("DeleteShare FAILED : %s", e.getMessage());
            return;
        }

        DeleteShareService deleteShareService = theRetrofit.create(DeleteShareService.class);
        deleteShareService.deleteShare(buildCookieHeader(), shareId).enqueue(callback);
        Timber.e("Starting POST Request : DeleteShare for shareId %s", shareId);
    }

    /**
     * Sends the full set of share settings for shareId to the active server in one request and
     * receives the resulting share as ShareListResponse. Every field is sent on each call, so
     * callers pass the current values of settings they are not changing.
     */
    public static void updateShare2(String shareId, String with, String shareName, String permissions, long expireDate, int password, int passwordText, String shareNote, Callback<ShareListResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("UpdateShare FAILED : %s", e.getMessage());
            return;
        }

        UpdateShareService updateShareService = theRetrofit.create(UpdateShareService.class);
        // The fixed string "DEFAULT" sits between shareName and permissions; shifting it or the
        // arguments around it would send each value under the wrong parameter.
        updateShareService.updateShare(buildCookieHeader(), shareId, with, shareName, "DEFAULT", permissions, expireDate, password, passwordText, shareNote).enqueue(callback);
        Timber.e("Starting POST Request : Update Share for path %s", shareName);
    }

    /**
     * Asks the active server for the share of the object at path, with the session cookie header,
     * decoded into ShareListResponse.
     */
    public static void getShareForPath2(String path, Callback<ShareListResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetShareForPath FAILED : %s", e.getMessage());
            return;
        }

        GetShareForPathService getShareForPathService = theRetrofit.create(GetShareForPathService.class);
        getShareForPathService.getShareForPath(buildCookieHeader(), path).enqueue(callback);
        Timber.e("Starting POST Request : GetShareForPath for path %s", path);
    }

    /**
     * Creates folderName inside path on baseUrl, with the session cookie header, decoded into
     * GenericCommandResponse. A rejected baseUrl reaches callback.onFailure with a null Call, like
     * fileExists2.
     */
    public static void createFolder2(String baseUrl, String path, String folderName, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit = null;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("CreateFolder FAILED : %s", e.getMessage());
            callback.onFailure(null, e);
            return;
        }

        CreateFolderService createFolderService = theRetrofit.create(CreateFolderService.class);
        createFolderService.createFolder(buildCookieHeader(), path, folderName).enqueue(callback);
        Timber.e("Starting POST Request : CreateFolder for path %s and folder name %s", path, folderName);
    }

    /**
     * Asks the active server for a generated password, with the session cookie header and no other
     * argument, decoded into GenericCommandResponse.
     */
    public static void getRandomPassword2(Callback<GenericCommandResponse> callback) {
        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(AppState.getInstance().httpClient);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetRandomPassword FAILED : %s", e.getMessage());
            return;
        }

        GetRandomPasswordService getRandomPasswordService = theRetrofit.create(GetRandomPasswordService.class);
        getRandomPasswordService.getRandomPassword(buildCookieHeader()).enqueue(callback);
        Timber.e("Starting POST Request : GetRandomPassword");
    }

    /**
     * Sends four integer settings for shareId to the active server, passed through in the order
     * allowPublic, allowClient, folderShareAccessAsRecipient, sharePassword, decoded into
     * GenericCommandResponse.
     */
    public static void setAllowPublicAccess2(String shareId, int allowPublic, int allowClient, int folderShareAccessAsRecipient, int sharePassword, Callback<GenericCommandResponse> callback) {
        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("SetAllowPublicAccess FAILED : %s", e.getMessage());
            return;
        }

        SetAllowPublicAccessService setAllowPublicAccessService = theRetrofit.create(SetAllowPublicAccessService.class);
        setAllowPublicAccessService.setAllowPublicAccess(buildCookieHeader(), shareId, allowPublic, allowClient, folderShareAccessAsRecipient, sharePassword).enqueue(callback);
        Timber.e("Starting POST Request : Set Allow Public Access for shareId %s", shareId);
    }

    /**
     * Asks the active server to share path in one step, with the session cookie header, and
     * receives the created share as ShareListResponse.
     */
    public static void quickShare2(String path, Callback<ShareListResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("QuickShare FAILED : %s", e.getMessage());
            return;
        }

        QuickShareService quickShareService = theRetrofit.create(QuickShareService.class);
        quickShareService.quickShare(buildCookieHeader(), path).enqueue(callback);
        Timber.e("Starting POST Request : QuickShare for path %s", path);
    }

    /**
     * Asks the active server for the password of shareId, with the session cookie header, decoded
     * into GenericCommandResponse.
     */
    public static void getSharePassword2(String shareId, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetSharePassword FAILED : %s", e.getMessage());
            return;
        }

        GetSharePasswordService getSharePasswordService = theRetrofit.create(GetSharePasswordService.class);
        getSharePasswordService.getSharePassword(buildCookieHeader(), shareId).enqueue(callback);
        Timber.e("Starting POST Request : GetSharePassword for shareId %s", shareId);
    }

    /**
     * Downloads the file at path from baseUrl and hands the raw ResponseBody to the callback,
     * which must read and close it. It returns the enqueued Call so a download can be cancelled,
     * or null when baseUrl is rejected.
     */
    public static Call<ResponseBody> downloadFile2(String baseUrl, final String path, Callback<ResponseBody> callback) {
        Retrofit theRetrofit;
        try {
            // Like uploadFile2, this uses its own OkHttpClient instead of AppState's shared httpClient. The
            // session travels in the explicit cookie header argument.
            OkHttpClient client = new OkHttpClient();
            // This client's dispatcher runs at most one request at a time.
            client.dispatcher().setMaxRequests(1);// concurrent request

            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            builder.client(client);

            // No converter is added: Retrofit's built-in converters supply ResponseBody as it is,
            // which lets a large file be read as a stream rather than decoded.
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("DownloadFile FAILED : %s", e.getMessage());
            return null;
        }

        // String.split drops trailing empty strings, which decides the name taken below.
        // "/docs/report.pdf" gives ["", "docs", "report.pdf"], so the name is "report.pdf";
        // "/docs/" gives ["", "docs"], so the name is "docs"; an empty path gives [""], so the
        // name is empty.
        String[] pathSegments = path.split("/");
        final String fileName = pathSegments[pathSegments.length - 1];

        DownloadFileService downloadService = theRetrofit.create(DownloadFileService.class);

        // The full path and its last segment are both sent, together with a fixed 1.
        Call<ResponseBody> call = downloadService.downloadFile(buildCookieHeader(), 1, path, fileName);
        call.enqueue(callback);
        Timber.e("Starting POST Request : DownloadFile with path %s", path);
        return call;
    }
    /**
     * Built without the SimpleXmlConverterFactory.create() step that the typed-response methods use. The callback here takes ResponseBody
     * instead of a response class, as it does in the other methods that skip that step.
     */
    public static void docConvert(String fileName, Callback<ResponseBody> callback) {
        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            // Base URL is the active server, not a parameter as in downloadFile2.
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("DocConvert FAILED : %s", e.getMessage());
            return;
        }

        DocConvertService docConvertService = theRetrofit.create(DocConvertService.class);
        // The raw ResponseBody goes to the callback, which must read and close it.
        docConvertService.docconvert(buildCookieHeader(), fileName).enqueue(callback);
        Timber.e("Starting POST Request : DocConvert for path %s", fileName);
    }

    /**
     * Searches the active server for queryString under location, decoded into DoSearchResponse;
     * searchContent selects whether content search is requested.
     */
    public static void doSearch2(String queryString, String location, boolean searchContent, Callback<DoSearchResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("DoSearch FAILED : %s", e.getMessage());
            return;
        }


        DoSearchService doSearchService = theRetrofit.create(DoSearchService.class);
        // The boolean is sent as an integer: true becomes 1, false becomes 0. The two zeros before
        // it are fixed for every search.
        doSearchService.doSearch(buildCookieHeader(), queryString, location, 0, 0, searchContent ? 1 : 0).enqueue(callback);
        Timber.e("Starting POST Request : DoSearch with parameter searchterm = %s", queryString);
    }

    /**
     * Asks the active server for an e-mail subject built from emailSubject and title, with the
     * session cookie header, decoded into GetEmailSubjectResponse.
     */
    public static void getEmailSubject2(String emailSubject, String title, Callback<GetEmailSubjectResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(AppState.getInstance().httpClient);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetEmailSubject FAILED : %s", e.getMessage());
            return;
        }

        GetEmailSubjectService getEmailSubjectService = theRetrofit.create(GetEmailSubjectService.class);
        getEmailSubjectService.getEmailSubject(buildCookieHeader(), emailSubject, title).enqueue(callback);
        Timber.e("Starting POST Request : GetEmailSubject for email %s ", title);
    }

    /**
     * Fetches an e-mail template for locale, emailSubject, sId and userId from the active server.
     * No converter is added, so the callback receives the raw ResponseBody and must read and close
     * it.
     */
    public static void getEmailTemplate2(String locale, String emailSubject, String sId, String userId, Callback<ResponseBody> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetEmailTemplate FAILED : %s", e.getMessage());
            return;
        }

        GetEmailTemplateService getEmailTemplateService = theRetrofit.create(GetEmailTemplateService.class);
        getEmailTemplateService.getEmailTemplate(buildCookieHeader(), locale, emailSubject, sId, userId).enqueue(callback);
        Timber.e("Starting POST Request : GetEmailTemplate for share %s and user %s",sId,userId);
    }

    /**
     * Sends an e-mail through the active server with recipient, subject, body, sender, language
     * and share id, passed in that order. The reply arrives as a raw ResponseBody, since no
     * converter is added.
     */
    public static void sendEmail2(String to, String subject, String body, String sender, String lang, String sId, Callback<ResponseBody> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("SendEmail FAILED : %s", e.getMessage());
            return;
        }

        SendEmailService sendEmailService = theRetrofit.create(SendEmailService.class);
        sendEmailService.sendEmail(buildCookieHeader(), to, subject, body, sender, lang, sId).enqueue(callback);
        Timber.e("Starting POST Request : SendEmail for email %s ", body);
    }

    /**
     * Downloads one stored version of a file from the active server, passing versionUrl, versionId
     * and fileId as request arguments, and hands the raw ResponseBody to the callback. It returns
     * the enqueued Call, or null when the active server URL is rejected.
     */
    public static Call<ResponseBody> downloadVersionedFile2(String versionUrl, String versionId, String fileId, Callback<ResponseBody> callback) {
        Retrofit theRetrofit;
        try {
            // A separate client is built here, as in downloadFile2, with a dispatcher limited to
            // one running request.
            OkHttpClient client = new OkHttpClient();
            client.dispatcher().setMaxRequests(1);// concurrent request

            Retrofit.Builder builder = new Retrofit.Builder();
            // Only the base URL comes from AppState; the version's own URL travels as an argument
            // of the service call.
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(client);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("DownloadVersionedFile FAILED : %s", e.getMessage());
            return null;
        }

        String[] pathSegments = versionUrl.split("/");
        final String fileName = pathSegments[pathSegments.length - 1];

        VersionServices downloadService = theRetrofit.create(VersionServices.class);

        // Argument order is cookie header, versionUrl, versionId, fileId, matching the service
        // method rather than this method's parameters.
        Call<ResponseBody> call = downloadService.downloadVersionedFile(buildCookieHeader(), versionUrl, versionId, fileId);
        call.enqueue(callback);
        Timber.e("Starting POST Request : DownloadVersionedFile with path %s", versionUrl);
        return call;
    }

    /**
     * Asks the active server for the stored versions of path, decoded into GetVersionsResponse.
     */
    public static void getVersions2(String path, String version, Callback<GetVersionsResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(AppState.getInstance().httpClient);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetVersions FAILED : %s", e.getMessage());
            return;
        }

        VersionServices versionServices = theRetrofit.create(VersionServices.class);
        // The service takes version before path, the reverse of this method's parameters; swapping
        // them here would send each value under the other's parameter.
        versionServices.getVersions(buildCookieHeader(), version, path).enqueue(callback);
        Timber.e("Starting POST Request : GetVersions");
    }

    /**
     * Joins all cookies held by CookieStore's cookie manager into one Cookie header value,
     * separated by ";" with no space. Every method that passes a session header calls this at the
     * moment it builds its request, so the value reflects the store at that instant.
     */
    private static String buildCookieHeader() {
        StringBuilder sb = new StringBuilder();
        List<HttpCookie> cookieList = CookieStore.getInstance().cookieManager.getCookieStore().getCookies();
        for (int i = 0; i < cookieList.size(); i++) {
            // HttpCookie.toString writes a version 0 cookie as name=value, while a version 1
            // cookie is written as name="value" followed by any $Path, $Domain or $Port
            // attributes.
            sb.append(cookieList.get(i));
            // The separator goes only between entries: cookies a=1 and b=2 give "a=1;b=2", a
            // single cookie gives "a=1" and an empty store gives an empty string.
            if (i < cookieList.size()-1) {
                sb.append(";");
            }
        }
        return sb.toString();
    }

    /**
     * Fetches the system status from baseUrl with no cookie header and no converter, so the
     * callback receives the raw ResponseBody and must read and close it.
     */
    public static void getSystemStatus2(String baseUrl, Callback<ResponseBody> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetSystemStatus FAILED : %s", e.getMessage());
            return;
        }

        GetSystemStatusService getSystemStatusService = theRetrofit.create(GetSystemStatusService.class);
        // getSystemStatus takes no arguments, so this request carries nothing from the session
        // explicitly.
        getSystemStatusService.getSystemStatus().enqueue(callback);
        Timber.e("Starting GET Request : GetSystemStatus for path %s",baseUrl);
    }

    /**
     * Asks the active server for the user's shares, with the session cookie header only, decoded
     * into ShareListResponse.
     */
    public static void getShares2(Callback<ShareListResponse> callback) {
        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(AppState.getInstance().httpClient);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetShares FAILED : %s", e.getMessage());
            return;
        }

        DashboardServices dashboardServices = theRetrofit.create(DashboardServices.class);
        dashboardServices.getShares(buildCookieHeader()).enqueue(callback);
        Timber.e("Starting GET Request : GetShares");
    }

    /**
     * Asks the active server for the activity stream of path, with the session cookie header,
     * decoded into GetActivityStreamResponse.
     */
    public static void getActivityStream2(String path, Callback<GetActivityStreamResponse> callback) {
        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(AppState.getInstance().httpClient);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetActivityStream FAILED : %s", e.getMessage());
            return;
        }

        GetActivityStreamService getActivityStreamService = theRetrofit.create(GetActivityStreamService.class);
        getActivityStreamService.getActivityStream(buildCookieHeader(), path).enqueue(callback);
        Timber.e("Starting POST Request : GetActivityStream");
    }

    /**
     * Asks the active server for disk usage with the session cookie header and a fixed integer 2,
     * decoded into DiskUsageResponse.
     */
    public static void getDiskUsage2(Callback<DiskUsageResponse> callback) {
        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(AppState.getInstance().httpClient);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetDiskUsage FAILED : %s", e.getMessage());
            return;
        }

        DashboardServices dashboardServices = theRetrofit.create(DashboardServices.class);
        dashboardServices.getDiskUsage(buildCookieHeader(), 2).enqueue(callback);

        Timber.e("Starting GET Request : GetDiskUsage");
    }

    /**
     * Deletes filePath on baseUrl synchronously and reports nothing back: there is no callback, no
     * return value, and I/O failures are only printed. The caller learns the outcome only by
     * checking the server afterwards.
     */
    public static void deleteFile2(String baseUrl, String filePath) {
        Retrofit theRetrofit = null;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("DeleteFile FAILED : %s", e.getMessage());
            return;
        }

        // last path segment is the file name, the rest is its folder
        String fileName = filePath.split("/")[filePath.split("/").length-1];
        // The folder is everything before the last occurrence of the name, which is its trailing
        // occurrence. "/docs/report.pdf" gives name "report.pdf" and folder "/docs/"; with a
        // trailing slash, "/docs/" gives name "docs" and folder "/", so the folder itself is
        // targeted.
        String path = filePath.substring(0, filePath.lastIndexOf(fileName));

        DeleteFileService deleteFileService = theRetrofit.create(DeleteFileService.class);
        try {
            // execute() blocks the calling thread until the server answers, so this method must
            // run off the Android main thread, where network access throws
            // NetworkOnMainThreadException. It returns normally for any HTTP status; only I/O
            // failures reach the catch, and the Response is not examined.
            deleteFileService.deleteFile(buildCookieHeader(), fileName, path).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This log line runs after the request has already finished, not when it starts.
        Timber.e("Starting POST Request : DeleteFile for path %s", filePath);
    }

    /**
     * Makes versionId the current version of the file fileId at path on the active server, decoded
     * into GenericCommandResponse.
     */
    public static void makeVersionLive(String path, String fileId, String versionId, Callback<GenericCommandResponse> callback) {
        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(AppState.getInstance().httpClient);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("MakeVersionLive FAILED : %s", e.getMessage());
            return;
        }

        VersionServices makeLiveService = theRetrofit.create(VersionServices.class);
        // The service takes fileId, path and versionId in that order, not this method's path,
        // fileId, versionId order.
        makeLiveService.promoteVersion(buildCookieHeader(), fileId, path, versionId).enqueue(callback);
        Timber.e("Starting POST Request : MakeVersionLive");
    }

    /**
     * Asks baseUrl for access details of path, with the session cookie header, decoded into
     * GetAccessDetailsResponse. It returns the enqueued Call for cancelling, or null when baseUrl
     * is rejected.
     */
    public static Call getAccessDetails2(String baseUrl, String path, Callback<GetAccessDetailsResponse> callback) {
        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetAccessDetails FAILED : %s", e.getMessage());
            return null;
        }

        GetAccessDetailsService getAccessDetailsService = theRetrofit.create(GetAccessDetailsService.class);
        Call<GetAccessDetailsResponse> call = getAccessDetailsService.getAccessDetails(buildCookieHeader(), path);
        call.enqueue(callback);
        Timber.e("Starting GET Request : GetAccessDetails for path %s",path);
        return call;
    }

    /**
     * Uses the same ScalarsConverterFactory.create() converter as uploadFile2, which matches the Callback<String>
     * callback.
     */
    public static void getAuthUrl2(Callback<String> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetAuthUrl FAILED : %s", e.getMessage());
            return;
        }

        GetAuthUrlService getAuthUrlService = theRetrofit.create(GetAuthUrlService.class);
        // Only the cookie header is sent; the callback receives the reply body as a String.
        getAuthUrlService.getAuthUrl(buildCookieHeader()).enqueue(callback);
        Timber.e("Starting GET Request : GetAuthUrl");
    }

    /**
     * Asks the active server which metadata sets can apply to path, sending a fixed 1 alongside
     * it, decoded into GetMetadataSetsResponse.
     */
    public static void getAvailableMetadataSets2(String path, Callback<GetMetadataSetsResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(AppState.getInstance().httpClient);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("getAvailableMetadataSets FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = theRetrofit.create(MetadataServices.class);
        metadataServices.getAvailableMetadataSets(buildCookieHeader(), path, 1).enqueue(callback);
        Timber.e("Starting POST Request : getAvailableMetadataSets");
    }

    /**
     * Asks the active server for metadata values of the given version, sending a fixed 1 before
     * it, decoded into GetMetadataValuesResponse.
     */
    public static void getMetadataValues2(String version, Callback<GetMetadataValuesResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetMetadataValues FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = theRetrofit.create(MetadataServices.class);
        metadataServices.getMetadataValues(buildCookieHeader(), 1, version).enqueue(callback);
        Timber.e("Starting POST Request : GetMetadataValues for path %s", version);
    }

    /**
     * Removes metadataSet from the object at path on the active server, decoded into
     * GenericCommandResponse.
     */
    public static void removeSetFromObject2(String path, String metadataSet, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(AppState.getInstance().httpClient);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("removeSetFromObject FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = theRetrofit.create(MetadataServices.class);
        metadataServices.removeSetFromObject(buildCookieHeader(), path, metadataSet).enqueue(callback);
        Timber.e("Starting POST Request : removeSetFromObject");
    }

    /**
     * Runs a term search on the active server, decoded into SearchTermResponse. The search term is
     * fixed in code rather than taken from a parameter, so every call sends the same request.
     */
    public static void searchTerm2(Callback<SearchTermResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("SearchTermSearch FAILED : %s", e.getMessage());
            return;
        }


        SearchTermService searchTermService = theRetrofit.create(SearchTermService.class);
        searchTermService.searchTerm(buildCookieHeader(), "").enqueue(callback);
        Timber.e("Starting POST Request : SearchTermSearch with parameter searchterm = %s", "");
    }

    /**
     * Searches user profiles on the active server with queryString as the filter, decoded into
     * SearchProfilesResponse.
     */
    public static void searchProfiles2(String queryString, Callback<SearchProfilesResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("SearchProfiles FAILED : %s", e.getMessage());
            return;
        }

        SearchProfilesService searchProfilesService = theRetrofit.create(SearchProfilesService.class);
        searchProfilesService.searchProfiles(buildCookieHeader(), queryString).enqueue(callback);
        Timber.e("Starting POST Request : SearchProfiles for filter %s", queryString);
    }

    /**
     * Asks the active server for groups, with the session cookie header and no filter, decoded
     * into SearchGroupsResponse.
     */
    public static void searchGroups2(Callback<SearchGroupsResponse> callback) {
        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("SearchGroups FAILED : %s", e.getMessage());
            return;
        }

        SearchGroupsService searchGroupsService = theRetrofit.create(SearchGroupsService.class);
        searchGroupsService.searchGroups(buildCookieHeader()).enqueue(callback);
        Timber.e("Starting POST Request : SearchGroups");
    }

    /**
     * Saves metadata for path on the active server: versionFields and allowEdit pass through
     * unchanged, and the values map goes to the service as it is, so its keys and values define
     * the fields sent.
     */
    public static void saveMetadataValues2(String path, String versionFields, int allowEdit, Map<String, String> values, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(AppState.getInstance().httpClient);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("saveMetadataValues FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = theRetrofit.create(MetadataServices.class);
        metadataServices.saveMetadataValues(buildCookieHeader(), path, versionFields, allowEdit, values).enqueue(callback);
        Timber.e("Starting POST Request : saveMetadataValues");
    }

    /**
     * Adds the metadata set named by versionFields to the object at path on the active server,
     * decoded into GenericCommandResponse.
     */
    public static void addSetToFileObject2(String path, String versionFields, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(AppState.getInstance().httpClient);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("addMetadataSetToObject FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = theRetrofit.create(MetadataServices.class);
        metadataServices.addSetToFileObject(buildCookieHeader(), path, versionFields).enqueue(callback);
        Timber.e("Starting POST Request : addMetadataSetToObject");
    }

    /**
     * Asks the active server for the available color tags, with the session cookie header only,
     * decoded into GetColorTagsResponse.
     */
    public static void getColorTags2(Callback<GetColorTagsResponse> callback) {
        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(AppState.getInstance().httpClient);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetColorTags FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = theRetrofit.create(MetadataServices.class);
        metadataServices.getColorTags(buildCookieHeader()).enqueue(callback);
        Timber.e("Starting GET Request : GetColorTags");
    }

    /**
     * Adds comment to the item at path, for version and fileId, on the active server and receives
     * the resulting comments as CommentsResponse. A rejected server URL reaches callback.onFailure
     * with a null Call.
     */
    public static void addCommentForItem(String path, String version, String fileId, String comment, Callback<CommentsResponse> callback) {

        Retrofit theRetrofit = null;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("AddCommentForItem FAILED : %s", e.getMessage());
            callback.onFailure(null, e);
            return;
        }

        AddCommentForItemService addCommentForItemService = theRetrofit.create(AddCommentForItemService.class);
        addCommentForItemService.addComment(buildCookieHeader(), path, version, fileId, comment).enqueue(callback);
        Timber.e("Starting POST Request : AddCommentForItem for path %s", path);
    }

    /**
     * Asks the active server for the comments on path, decoded into CommentsResponse. A rejected
     * server URL reaches callback.onFailure with a null Call.
     */
    public static void getCommentsForItem2(String path, Callback<CommentsResponse> callback) {

        Retrofit theRetrofit = null;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("GetCommentsForItem FAILED : %s", e.getMessage());
            callback.onFailure(null, e);
            return;
        }

        GetCommentsForItemService getCommentsForItemService = theRetrofit.create(GetCommentsForItemService.class);
        getCommentsForItemService.getCommentsForItem(buildCookieHeader(), path).enqueue(callback);
        Timber.e("Starting POST Request : GetCommentsForItem for path %s", path);
    }

    /**
     * Removes a comment on path from the active server, identified by the value passed as version,
     * decoded into GenericCommandResponse. A rejected server URL reaches callback.onFailure with a
     * null Call.
     */
    public static void removeCommentForItem2(String path, String version, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit = null;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("RemoveCommentForItem FAILED : %s", e.getMessage());
            callback.onFailure(null, e);
            return;
        }

        RemoveCommentForItemService removeCommentForItemService = theRetrofit.create(RemoveCommentForItemService.class);
        removeCommentForItemService.removeComment(buildCookieHeader(), path, version).enqueue(callback);
        Timber.e("Starting POST Request : RemoveCommentForItem for path %s", path);
    }

    /**
     * Removes path from the favorites on the active server, decoded into GenericCommandResponse. A
     * rejected server URL reaches callback.onFailure with a null Call.
     */
    public static void removeFavorite2(String path, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit = null;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("RemoveFavorite FAILED : %s", e.getMessage());
            callback.onFailure(null, e);
            return;
        }

        RemoveFavoriteService removeFavoriteService = theRetrofit.create(RemoveFavoriteService.class);
        removeFavoriteService.removeFavorite(buildCookieHeader(), path).enqueue(callback);
        Timber.e("Starting POST Request : RemoveFavorite for path %s", path);
    }

    /**
     * Deletes version versionNo of the file fileId at path on the active server, decoded into
     * GenericCommandResponse.
     */
    public static void deleteVersion2(String path, String versionNo, String fileId, Callback<GenericCommandResponse> callback) {

        Retrofit theRetrofit;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(AppState.getInstance().getActiveServerUrl());
            builder.client(AppState.getInstance().httpClient);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("DeleteVersion FAILED : %s", e.getMessage());
            return;
        }

        VersionServices versionServices = theRetrofit.create(VersionServices.class);
        // The service takes versionNo, path and fileId in that order, not this method's path,
        // versionNo, fileId order.
        versionServices.deleteVersion(buildCookieHeader(), versionNo, path, fileId).enqueue(callback);
        Timber.e("Starting POST Request : DeleteVersion");
    }

    /**
     * Asks baseUrl for information on fileName, with the session cookie header, decoded into
     * FileInfoResponse. A rejected baseUrl reaches callback.onFailure with a null Call, like
     * fileExists2.
     */
    public static void fileInfo2(String baseUrl, String fileName, Callback<FileInfoResponse> callback) {

        Retrofit theRetrofit = null;
        try {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(baseUrl);
            builder.addConverterFactory(SimpleXmlConverterFactory.create());
            builder.client(AppState.getInstance().httpClient);
            theRetrofit = builder.build();
        } catch (IllegalArgumentException e) {
            Timber.e("FileInfo FAILED : %s", e.getMessage());
            callback.onFailure(null, e);
            return;
        }

        FileInfoService fileInfoService = theRetrofit.create(FileInfoService.class);
        fileInfoService.fileInfo(buildCookieHeader(), fileName).enqueue(callback);
        Timber.e("Starting POST Request : FileInfo for file %s", fileName);
    }

}
