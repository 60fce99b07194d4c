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

import h.b0;
import h.d0;
import h.v;
import h.w;
import h.x;

import j.b_2;
import j.d_2;
import j.s;
import j.v.b.a;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every method builds a new builder and service object for a single request, so nothing is cached
 * between calls. Methods that take baseUrl send to that server. The others read AppState's active
 * server URL at the moment of the call. Where the catch block returns, a build failure is only
 * logged: no request is sent and the callback is never invoked, so a caller waiting on the
 * callback hears nothing.
 */
public class ServiceRequests {
    /**
     * Starts the file-list request and returns its call object. Returns null when building throws
     * IllegalArgumentException; in that case nothing is sent and callback is never called, so
     * callers must check for null before using the result.
     */
    public static b_2 getFileList2(String baseUrl, String path, d_2<GetFileListResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(baseUrl);
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetFileList FAILED : %s", e.getMessage());
            return null;
        }

        GetFileListService filelistService = theRetrofit.b(GetFileListService.class);

        b_2<GetFileListResponse> call = filelistService.getFileList(buildCookieHeader(), path, 1, 1, 1);

        call.N(callback);
        k.a.a.b("Starting POST Request : GetFileList with path %s", path);

        return call;
    }

    /**
     * Same contract as getFileList2. A null return means no request was sent and callback will not
     * be called.
     */
    public static b_2 getFavoritesList2(String baseUrl, String path, d_2<GetFavoritesListResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(baseUrl);
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetFavoritesList FAILED : %s", e.getMessage());
            return null;
        }

        GetFileListService filelistService = theRetrofit.b(GetFileListService.class);

        b_2<GetFavoritesListResponse> call = filelistService.getFavoritesList(buildCookieHeader(), path);
        call.N(callback);
        k.a.a.b("Starting GET Request : GetFavoritesList with name %s",path);

        return call;
    }

    /**
     * Uploads selectedFile as a single multipart part into the folder path. Returns null when
     * building throws IllegalArgumentException, and then callback is never called.
     */
    public static b_2<String> uploadFile2(String baseUrl, String path, Uri uri, File selectedFile, d_2<String> callback) {

        s theRetrofit;
        try {
            // A new x is created here instead of using AppState's shared httpClient. The session
            // cookies therefore reach the server through the explicit buildCookieHeader() argument
            // further down.
            x client = new x();
            client.l().j(1);// concurrent number
            s.b_2 builder = new s.b_2();
            builder.b(baseUrl);
            builder.f(client);
            // This uses j.v.a.k_2.f() instead of a.f(), which matches the d_2<String> callback.
            // getAuthUrl2 pairs the same two.
            builder.a(j.v.a.k_2.f());
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("UploadFile FAILED : %s", e.getMessage());
            return null;
        }

        UploadFileService uploadService = theRetrofit.b(UploadFileService.class);

        h.s.a builder = new h.s.a();
        // The part header names the form field "file" and reuses the local file's own name as the
        // filename.
        builder.d("Content-Disposition", "form-data; name=\"file\"; filename=\"" + selectedFile.getName() + "\"");

        // The media type is looked up from uri, while the bytes are read from selectedFile, so
        // both must refer to the same file. ContentResolver.getType returns null when it does not
        // know the type.
        b0 requestBody = b0.c(v.d(AppState.getInstance().contentResolver.getType(uri)), selectedFile);
        w.b_2 body = w.b_2.a(builder.e(), requestBody);


        b_2<String> call = uploadService.uploadFile(buildCookieHeader(), "explorer", path, 0, 0, 1, body);

        call.N(callback);
        k.a.a.b("Starting POST Request : UploadFile to destinationPath %s",path);
        return call;

    }

    public static void fileExists2(String baseUrl, String fileName, d_2<GenericCommandResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(baseUrl);
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("FileExists FAILED : %s", e.getMessage());
            theRetrofit = null;
        }

        FileExistsService fileExistsService = theRetrofit.b(FileExistsService.class);
        b_2<GenericCommandResponse> call = fileExistsService.fileExists(buildCookieHeader(), fileName);
        call.N(callback);
        k.a.a.b("Starting POST Request : FileExists for path %s", fileName);
    }

    public static void getSharedLink(String path, d_2<GenericCommandResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetSharedLink FAILED : %s", e.getMessage());
            return;
        }

        GetSharedLinkService getSharedLinkService = theRetrofit.b(GetSharedLinkService.class);
        getSharedLinkService.getDirectLink(buildCookieHeader(), path).N(callback);
        k.a.a.b("Starting GET Request : GetSharedLink for path %s",path);
    }

    /**
     * Sends only username. No cookie header is built for this request.
     */
    public static void resetPassword2(String baseUrl, String username, d_2<GenericCommandResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(baseUrl);
            builder.f(AppState.getInstance().httpClient);
            builder.a(a.f());
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("ResetPassword FAILED : %s", e.getMessage());
            return;
        }

        ResetPasswordService resetPasswordService = theRetrofit.b(ResetPasswordService.class);

        resetPasswordService.resetPassword(username).N(callback);
        k.a.a.b("Starting GET Request : ResetPassword");
    }

    /**
     * No cookie header is sent. path, username and password are passed to the service unchanged.
     */
    public static void loginProtectedShare2(String baseUrl, String path, String username, String password, d_2<GenericCommandResponse> callback) {

        s theRetrofit = null;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(baseUrl);
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("LoginProtectedShare FAILED : %s", e.getMessage());
        }

        LoginProtectedShareService loginProtectedShareService = theRetrofit.b(LoginProtectedShareService.class);
        loginProtectedShareService.loginProtectedShare(path, username, password).N(callback);
        k.a.a.b("Starting POST Request : LoginProtectedShare for query %s", path);
    }

    /**
     * Registers this device under tenant and appInstanceId. It is one of the few requests that
     * carry no cookie header.
     */
    public static void registerClientForRmc2(String baseUrl, String tenant, String appInstanceId, d_2<GenericCommandResponse> callback) {
        s theRetrofit = null;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(baseUrl);
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("RegisterClientForRmc FAILED : %s", e.getMessage());
        }

        RegisterClientForRmcService registerClientForRmcService = theRetrofit.b(RegisterClientForRmcService.class);

        String android_id = Settings.Secure.getString(AppState.getInstance().contentResolver,
                Settings.Secure.ANDROID_ID);
        // The device id is reduced to its String.hashCode(), which is sign-extended into the high
        // 64 bits, with the low 64 bits zero. A hash of 1 gives
        // 00000000-0000-0001-0000-000000000000. A hash of -1 gives
        // ffffffff-ffff-ffff-0000-000000000000. The same ANDROID_ID always maps to the same UUID,
        // while different ids whose hashes match map to the same UUID too.
        UUID deviceUuid = new UUID(android_id.hashCode(), 0L);
        AppState.getInstance().lastError = deviceUuid.toString();

        // BRAND b and MODEL m give "Android-b-m". The values are taken as-is, spaces included.
        String manufacturerModel = "Android-" + Build.BRAND + "-" + Build.MODEL;
        // The UUID string is passed here instead of the raw ANDROID_ID. It is the same value
        // stored in AppState.lastError just above.
        registerClientForRmcService.registerClientForRmc(tenant, appInstanceId, 0, 0, deviceUuid.toString(), "4", manufacturerModel, "Android", AppState.getInstance().appVersionCode, Build.VERSION.RELEASE).N(callback);
        k.a.a.b("Starting POST Request : RegisterClientForRmc for with parameters \nuserId : %s", appInstanceId);
    }


    public static void getRetentionPoliciesForFileObject2(String path, d_2<RetentionPoliciesResponse> callback) {
        s theRetrofit = null;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetRetentionPoliciesForFileObject FAILED : %s", e.getMessage());
            return;
        }

        GetRetentionPoliciesService getActivityStreamService = theRetrofit.b(GetRetentionPoliciesService.class);
        getActivityStreamService.getRetentionPoliciesForFileObject(buildCookieHeader(), path).N(callback);
        k.a.a.b("Starting POST Request : GetRetentionPoliciesForFileObject for path %s",path);
    }

    public static void getUsersForShare2(String shareId, d_2<ShareUsersResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetUsersForShare FAILED : %s", e.getMessage());
            return;
        }

        GetUserAccessForShareService getUserAccessForShareService = theRetrofit.b(GetUserAccessForShareService.class);
        getUserAccessForShareService.getUsersForShare(buildCookieHeader(), shareId).N(callback);
        k.a.a.b("Starting GET Request : GetUsersForShare for shareid %s", shareId);
    }

    public static void getGroupsForShare2(String shareId, d_2<ShareGroupsResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetGroupsForShare FAILED : %s", e.getMessage());
            return;
        }

        GetGroupAccessForShareService getGroupAccessForShareService = theRetrofit.b(GetGroupAccessForShareService.class);
        getGroupAccessForShareService.getGroupsForShare(buildCookieHeader(), shareId).N(callback);
        k.a.a.b("Starting GET Request : GetGroupsForShare for shareid %s", shareId);
    }

    /**
     * The four flags are passed in the order read, write, share, delete. Because they are all
     * booleans, swapping two at a call site still compiles but changes different permissions.
     */
    public static void setUserAccessForShare2(String shareId, String userId, boolean read, boolean write, boolean share, boolean delete, d_2<GenericCommandResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("SetUserAccessForShare FAILED : %s", e.getMessage());
            return;
        }

        SetUserAccessForShareService setUserAccessForShareService = theRetrofit.b(SetUserAccessForShareService.class);
        setUserAccessForShareService.setUserAccessForShare(buildCookieHeader(), shareId, userId, read, write, share, delete).N(callback);
        k.a.a.b("Starting GET Request : SetUserAccessForShare for shareid %1$s and userid %2$s", shareId, userId);
    }

    /**
     * Same flag order as setUserAccessForShare2: read, write, share, delete.
     */
    public static void setGroupAccessForShare2(String shareId, String groupId, boolean read, boolean write, boolean share, boolean delete, d_2<GenericCommandResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("SetGroupAccessForShare FAILED : %s", e.getMessage());
            return;
        }

        SetGroupAccessForShareService setGroupAccessForShareService = theRetrofit.b(SetGroupAccessForShareService.class);
        setGroupAccessForShareService.setGroupAccessForShare(buildCookieHeader(), shareId, groupId, read, write, share, delete).N(callback);
        k.a.a.b("Starting GET Request : SetGroupAccessForShare for shareid %1$s and groupId %2$s", shareId, groupId);
    }

    public static void deleteUserFromShare2(String shareId, String userId, d_2<GenericCommandResponse> callback) {
        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("DeleteUserFromShare FAILED : %s", e.getMessage());
            return;
        }

        DeleteUserFromShareService deleteUserFromShareService = theRetrofit.b(DeleteUserFromShareService.class);
        deleteUserFromShareService.deleteUserFromShare(buildCookieHeader(), shareId, userId).N(callback);
        k.a.a.b("Starting GET Request : DeleteUserFromShare for shareid %1$s and userid %2$s", shareId, userId);
    }

    public static void deleteGroupFromShare2(String shareId, String groupId, d_2<GenericCommandResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("DeleteGroupFromShare FAILED : %s", e.getMessage());
            return;
        }
        DeleteGroupFromShareService deleteGroupFromShareService = theRetrofit.b(DeleteGroupFromShareService.class);
        deleteGroupFromShareService.deleteGroupFromShare(buildCookieHeader(), shareId, groupId).N(callback);
        k.a.a.b("Starting GET Request : DeleteGroupFromShare for shareid %1$s and groupid %2$s", shareId, groupId);
    }

    public static void addUserToShare2(String shareId, String userId, d_2<GenericCommandResponse> callback) {
        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("AddUserToShare FAILED : %s", e.getMessage());
            return;
        }

        AddUserToShareService getUserToShareService = theRetrofit.b(AddUserToShareService.class);
        getUserToShareService.addUserToShare(buildCookieHeader(), shareId, userId).N(callback);
        k.a.a.b("Starting POST Request : AddUserToShare for shareid %s", userId);
    }

    public static void addGroupToShare2(String shareId, String groupId, d_2<GenericCommandResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("AddGroupToShare FAILED : %s", e.getMessage());
            return;
        }

        AddGroupToShareService addGroupToShareService = theRetrofit.b(AddGroupToShareService.class);
        addGroupToShareService.addGroupToShare(buildCookieHeader(), shareId, groupId).N(callback);
        k.a.a.b("Starting POST Request : AddGroupToShare for shareid %s", groupId);
    }

    public static void deleteShare2(String shareId, d_2<GenericCommandResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("DeleteShare FAILED : %s", e.getMessage());
            return;
        }

        DeleteShareService deleteShareService = theRetrofit.b(DeleteShareService.class);
        deleteShareService.deleteShare(buildCookieHeader(), shareId).N(callback);
        k.a.a.b("Starting POST Request : DeleteShare for shareId %s", shareId);
    }

    /**
     * The fourth service argument is fixed to "DEFAULT", and callers cannot change it. expireDate,
     * password and passwordText are passed through without any conversion.
     */
    public static void updateShare2(String shareId, String with, String shareName, String permissions, long expireDate, int password, int passwordText, String shareNote, d_2<ShareListResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("UpdateShare FAILED : %s", e.getMessage());
            return;
        }

        UpdateShareService updateShareService = theRetrofit.b(UpdateShareService.class);
        updateShareService.updateShare(buildCookieHeader(), shareId, with, shareName, "DEFAULT", permissions, expireDate, password, passwordText, shareNote).N(callback);
        k.a.a.b("Starting POST Request : Update Share for path %s", shareName);
    }

    public static void getShareForPath2(String path, d_2<ShareListResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetShareForPath FAILED : %s", e.getMessage());
            return;
        }

        GetShareForPathService getShareForPathService = theRetrofit.b(GetShareForPathService.class);
        getShareForPathService.getShareForPath(buildCookieHeader(), path).N(callback);
        k.a.a.b("Starting POST Request : GetShareForPath for path %s", path);
    }

    public static void createFolder2(String baseUrl, String path, String folderName, d_2<GenericCommandResponse> callback) {

        s theRetrofit = null;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(baseUrl);
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("CreateFolder FAILED : %s", e.getMessage());
        }

        CreateFolderService createFolderService = theRetrofit.b(CreateFolderService.class);
        createFolderService.createFolder(buildCookieHeader(), path, folderName).N(callback);
        k.a.a.b("Starting POST Request : CreateFolder for path %s and folder name %s", path, folderName);
    }

    public static void getRandomPassword2(d_2<GenericCommandResponse> callback) {
        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(AppState.getInstance().httpClient);
            builder.a(a.f());
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetRandomPassword FAILED : %s", e.getMessage());
            return;
        }

        GetRandomPasswordService getRandomPasswordService = theRetrofit.b(GetRandomPasswordService.class);
        getRandomPasswordService.getRandomPassword(buildCookieHeader()).N(callback);
        k.a.a.b("Starting POST Request : GetRandomPassword");
    }

    /**
     * The four access settings are ints and go to the service in the same order as the parameters.
     */
    public static void setAllowPublicAccess2(String shareId, int allowPublic, int allowClient, int folderShareAccessAsRecipient, int sharePassword, d_2<GenericCommandResponse> callback) {
        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("SetAllowPublicAccess FAILED : %s", e.getMessage());
            return;
        }

        SetAllowPublicAccessService setAllowPublicAccessService = theRetrofit.b(SetAllowPublicAccessService.class);
        setAllowPublicAccessService.setAllowPublicAccess(buildCookieHeader(), shareId, allowPublic, allowClient, folderShareAccessAsRecipient, sharePassword).N(callback);
        k.a.a.b("Starting POST Request : Set Allow Public Access for shareId %s", shareId);
    }

    public static void quickShare2(String path, d_2<ShareListResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("QuickShare FAILED : %s", e.getMessage());
            return;
        }

        QuickShareService quickShareService = theRetrofit.b(QuickShareService.class);
        quickShareService.quickShare(buildCookieHeader(), path).N(callback);
        k.a.a.b("Starting POST Request : QuickShare for path %s", path);
    }

    public static void getSharePassword2(String shareId, d_2<GenericCommandResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetSharePassword FAILED : %s", e.getMessage());
            return;
        }

        GetSharePasswordService getSharePasswordService = theRetrofit.b(GetSharePasswordService.class);
        getSharePasswordService.getSharePassword(buildCookieHeader(), shareId).N(callback);
        k.a.a.b("Starting POST Request : GetSharePassword for shareId %s", shareId);
    }

    /**
     * Downloads path and returns the call object. Returns null when building throws
     * IllegalArgumentException, and then callback is never called.
     */
    public static b_2<d0> downloadFile2(String baseUrl, final String path, d_2<d0> callback) {
        s theRetrofit;
        try {
            // Like uploadFile2, this uses its own x instead of AppState's shared httpClient. The
            // session travels in the explicit cookie header argument.
            x client = new x();
            client.l().j(1);// concurrent request

            s.b_2 builder = new s.b_2();
            builder.b(baseUrl);
            builder.f(client);

            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("DownloadFile FAILED : %s", e.getMessage());
            return null;
        }

        // The file name is the last segment: "/docs/report.pdf" gives "report.pdf". String.split
        // drops trailing empty strings, so "/docs/report.pdf/" gives "report.pdf" too, and a path
        // with no slash is its own name. A path made only of slashes splits into an empty array,
        // and the index below throws ArrayIndexOutOfBoundsException before any request is made.
        String[] pathSegments = path.split("/");
        final String fileName = pathSegments[pathSegments.length - 1];

        DownloadFileService downloadService = theRetrofit.b(DownloadFileService.class);

        // The full path and its last segment are both sent, in that order, after the fixed 1.
        b_2<d0> call = downloadService.downloadFile(buildCookieHeader(), 1, path, fileName);
        call.N(callback);
        k.a.a.b("Starting POST Request : DownloadFile with path %s", path);
        return call;
    }
    /**
     * Built without the a.f() step that the typed-response methods use. The callback here takes d0
     * instead of a response class, as it does in the other methods that skip that step.
     */
    public static void docConvert(String fileName, d_2<d0> callback) {
        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("DocConvert FAILED : %s", e.getMessage());
            return;
        }

        DocConvertService deleteUserFromShareService = theRetrofit.b(DocConvertService.class);
        deleteUserFromShareService.docconvert(buildCookieHeader(), fileName).N(callback);
        k.a.a.b("Starting POST Request : DocConvert for path %s", fileName);
    }

    public static void doSearch2(String queryString, String location, boolean searchContent, d_2<DoSearchResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("DoSearch FAILED : %s", e.getMessage());
            return;
        }


        DoSearchService doSearchService = theRetrofit.b(DoSearchService.class);
        // The service takes the content-search flag as an int, so true is sent as 1 and false as
        // 0.
        doSearchService.doSearch(buildCookieHeader(), queryString, location, 0, 0, searchContent ? 1 : 0).N(callback);
        k.a.a.b("Starting POST Request : DoSearch with parameter searchterm = %s", queryString);
    }

    public static void getEmailSubject2(String emailSubject, String title, d_2<GetEmailSubjectResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(AppState.getInstance().httpClient);
            builder.a(a.f());
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetEmailSubject FAILED : %s", e.getMessage());
            return;
        }

        GetEmailSubjectService getEmailSubjectService = theRetrofit.b(GetEmailSubjectService.class);
        getEmailSubjectService.getEmailSubject(buildCookieHeader(), emailSubject, title).N(callback);
        k.a.a.b("Starting POST Request : GetEmailSubject for email %s ", title);
    }

    public static void getEmailTemplate2(String locale, String emailSubject, String sId, String userId, d_2<d0> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetEmailTemplate FAILED : %s", e.getMessage());
            return;
        }

        GetEmailTemplateService getEmailTemplateService = theRetrofit.b(GetEmailTemplateService.class);
        getEmailTemplateService.getEmailTemplate(buildCookieHeader(), locale, emailSubject, sId, userId).N(callback);
        k.a.a.b("Starting POST Request : GetEmailTemplate for share %s and user %s",sId,userId);
    }

    public static void sendEmail2(String to, String subject, String body, String sender, String lang, String sId, d_2<d0> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("SendEmail FAILED : %s", e.getMessage());
            return;
        }

        SendEmailService sendEmailService = theRetrofit.b(SendEmailService.class);
        sendEmailService.sendEmail(buildCookieHeader(), to, subject, body, sender, lang, sId).N(callback);
        k.a.a.b("Starting POST Request : SendEmail for email %s ", body);
    }

    /**
     * The base is always the active server. versionUrl is sent as a request argument and is never
     * used as the base. Returns null when building throws IllegalArgumentException, and then
     * callback is never called.
     */
    public static b_2<d0> downloadVersionedFile2(String versionUrl, String versionId, String fileId, d_2<d0> callback) {
        s theRetrofit;
        try {
            x client = new x();
            client.l().j(1);// concurrent request

            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(client);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("DownloadVersionedFile FAILED : %s", e.getMessage());
            return null;
        }

        String[] pathSegments = versionUrl.split("/");
        final String fileName = pathSegments[pathSegments.length - 1];

        VersionServices downloadService = theRetrofit.b(VersionServices.class);

        // The arguments go in the order versionUrl, versionId, fileId, which matches this method's
        // parameters.
        b_2<d0> call = downloadService.downloadVersionedFile(buildCookieHeader(), versionUrl, versionId, fileId);
        call.N(callback);
        k.a.a.b("Starting POST Request : DownloadVersionedFile with path %s", versionUrl);
        return call;
    }

    /**
     * The service takes version before path, which is the reverse of this method's parameter
     * order. Keep that order when editing.
     */
    public static void getVersions2(String path, String version, d_2<GetVersionsResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(AppState.getInstance().httpClient);
            builder.a(a.f());
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetVersions FAILED : %s", e.getMessage());
            return;
        }

        VersionServices versionServices = theRetrofit.b(VersionServices.class);
        versionServices.getVersions(buildCookieHeader(), version, path).N(callback);
        k.a.a.b("Starting POST Request : GetVersions");
    }

    /**
     * Joins every cookie in CookieStore's cookie manager, each in its HttpCookie.toString() form,
     * using ";" with no space. Two cookies that print as a=1 and b=2 give "a=1;b=2". An empty
     * store gives an empty string. The list is read again on every call, so each request carries
     * the cookies present when it is built.
     */
    private static String buildCookieHeader() {
        StringBuilder sb = new StringBuilder();
        List<HttpCookie> cookieList = CookieStore.getInstance().cookieManager.getCookieStore().getCookies();
        for (int i = 0; i < cookieList.size(); i++) {
            sb.append(cookieList.get(i));
            // The separator is added only between entries, so the header never ends with ";". A
            // single cookie is sent alone.
            if (i < cookieList.size()-1) {
                sb.append(";");
            }
        }
        return sb.toString();
    }

    /**
     * Sends no cookie header and uses only baseUrl, not the active server URL.
     */
    public static void getSystemStatus2(String baseUrl, d_2<d0> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(baseUrl);
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetSystemStatus FAILED : %s", e.getMessage());
            return;
        }

        GetSystemStatusService getSharedLinkService = theRetrofit.b(GetSystemStatusService.class);
        getSharedLinkService.getSystemStatus().N(callback);
        k.a.a.b("Starting GET Request : GetSystemStatus for path %s",baseUrl);
    }

    public static void getShares2(d_2<ShareListResponse> callback) {
        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(AppState.getInstance().httpClient);
            builder.a(a.f());
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetShares FAILED : %s", e.getMessage());
            return;
        }

        DashboardServices dashboardServices = theRetrofit.b(DashboardServices.class);
        dashboardServices.getShares(buildCookieHeader()).N(callback);
        k.a.a.b("Starting GET Request : GetShares");
    }

    public static void getActivityStream2(String path, d_2<GetActivityStreamResponse> callback) {
        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(AppState.getInstance().httpClient);
            builder.a(a.f());
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetActivityStream FAILED : %s", e.getMessage());
            return;
        }

        GetActivityStreamService getActivityStreamService = theRetrofit.b(GetActivityStreamService.class);
        getActivityStreamService.getActivityStream(buildCookieHeader(), path).N(callback);
        k.a.a.b("Starting POST Request : GetActivityStream");
    }

    public static void getDiskUsage2(d_2<DiskUsageResponse> callback) {
        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(AppState.getInstance().httpClient);
            builder.a(a.f());
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetDiskUsage FAILED : %s", e.getMessage());
            return;
        }

        DashboardServices dashboardServices = theRetrofit.b(DashboardServices.class);
        // The fixed 2 is passed together with the cookie header on every call, and callers cannot
        // vary it.
        dashboardServices.getDiskUsage(buildCookieHeader(), 2).N(callback);

        k.a.a.b("Starting GET Request : GetDiskUsage");
    }

    /**
     * Unlike the other methods, this one takes no callback. The request runs through execute() on
     * the calling thread, and an IOException is only printed, so the caller is not told about a
     * failure. Android throws NetworkOnMainThreadException for network I/O on the main thread, so
     * this method must be called from a background thread.
     */
    public static void deleteFile2(String baseUrl, String fileNameArray) {
        s theRetrofit = null;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(baseUrl);
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("DeleteFile FAILED : %s", e.getMessage());
        }

        // last path segment is the file name, the rest is its folder
        String fileName = fileNameArray.split("/")[fileNameArray.split("/").length-1];
        // For "/docs/report.pdf" the name is "report.pdf" and the folder becomes "/docs/", with
        // the trailing slash kept.
        String path = fileNameArray.replace(fileName, "");

        DeleteFileService deleteFileService = theRetrofit.b(DeleteFileService.class);
        try {
            // The service takes the file name first and the folder second, which is the reverse of
            // how they are derived above.
            deleteFileService.deleteFile(buildCookieHeader(), fileName, path).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        k.a.a.b("Starting POST Request : DeleteFile for path %s", fileNameArray);
    }

    public static void makeVersionLive(String path, String fileId, String versionId, d_2<GenericCommandResponse> callback) {
        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(AppState.getInstance().httpClient);
            builder.a(a.f());
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("MakeVersionLive FAILED : %s", e.getMessage());
            return;
        }

        VersionServices makeLiveService = theRetrofit.b(VersionServices.class);
        // The service takes fileId, then path, then versionId, which differs from this method's
        // order of path, fileId, versionId.
        makeLiveService.promoteVersion(buildCookieHeader(), fileId, path, versionId).N(callback);
        k.a.a.b("Starting POST Request : MakeVersionLive");
    }

    /**
     * Same contract as getFileList2. A null return means no request was sent and callback will not
     * be called.
     */
    public static b_2 getAccessDetails2(String baseUrl, String path, d_2<GetAccessDetailsResponse> callback) {
        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(baseUrl);
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetAccessDetails FAILED : %s", e.getMessage());
            return null;
        }

        GetAccessDetailsService getAccessDetailsService = theRetrofit.b(GetAccessDetailsService.class);
        b_2<GetAccessDetailsResponse> call = getAccessDetailsService.getAccessDetails(buildCookieHeader(), path);
        call.N(callback);
        k.a.a.b("Starting GET Request : GetAccessDetails for path %s",path);
        return call;
    }

    /**
     * Uses the same j.v.a.k_2.f() converter as uploadFile2, which matches the d_2<String>
     * callback.
     */
    public static void getAuthUrl2(d_2<String> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(j.v.a.k_2.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetAuthUrl FAILED : %s", e.getMessage());
            return;
        }

        GetAuthUrlService getAuthUrlService = theRetrofit.b(GetAuthUrlService.class);
        getAuthUrlService.getAuthUrl(buildCookieHeader()).N(callback);
        k.a.a.b("Starting GET Request : GetAuthUrl");
    }

    public static void getAvailableMetadataSets2(String path, d_2<GetMetadataSetsResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(AppState.getInstance().httpClient);
            builder.a(a.f());
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("getAvailableMetadataSets FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = theRetrofit.b(MetadataServices.class);
        // The fixed 1 is sent after path on every call.
        metadataServices.getAvailableMetadataSets(buildCookieHeader(), path, 1).N(callback);
        k.a.a.b("Starting POST Request : getAvailableMetadataSets");
    }

    public static void getMetadataValues2(String version, d_2<GetMetadataValuesResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetMetadataValues FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = theRetrofit.b(MetadataServices.class);
        // The fixed 1 comes before version in the service call.
        metadataServices.getMetadataValues(buildCookieHeader(), 1, version).N(callback);
        k.a.a.b("Starting POST Request : GetMetadataValues for path %s", version);
    }

    public static void removeSetFromObject2(String path, String metadataSet, d_2<GenericCommandResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(AppState.getInstance().httpClient);
            builder.a(a.f());
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("removeSetFromObject FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = theRetrofit.b(MetadataServices.class);
        metadataServices.removeSetFromObject(buildCookieHeader(), path, metadataSet).N(callback);
        k.a.a.b("Starting POST Request : removeSetFromObject");
    }

    public static void searchTerm2(d_2<SearchTermResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("SearchTermSearch FAILED : %s", e.getMessage());
            return;
        }


        SearchTermService searchTermService = theRetrofit.b(SearchTermService.class);
        // The term is fixed here, and callers cannot pass their own, unlike searchProfiles2, which
        // forwards queryString.
        searchTermService.searchTerm(buildCookieHeader(), "").N(callback);
        k.a.a.b("Starting POST Request : SearchTermSearch with parameter searchterm = %s", "");
    }

    public static void searchProfiles2(String queryString, d_2<SearchProfilesResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("SearchProfiles FAILED : %s", e.getMessage());
            return;
        }

        SearchProfilesService searchProfilesService = theRetrofit.b(SearchProfilesService.class);
        searchProfilesService.searchProfiles(buildCookieHeader(), queryString).N(callback);
        k.a.a.b("Starting POST Request : SearchProfiles for filter %s", queryString);
    }

    public static void searchGroups2(d_2<SearchGroupsResponse> callback) {
        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("SearchGroups FAILED : %s", e.getMessage());
            return;
        }

        SearchGroupsService searchGroupsService = theRetrofit.b(SearchGroupsService.class);
        searchGroupsService.searchGroups(buildCookieHeader()).N(callback);
        k.a.a.b("Starting POST Request : SearchGroups");
    }

    /**
     * path, versionFields, allowEdit and the values map are passed in that order. The map goes to
     * the service exactly as the caller built it.
     */
    public static void saveMetadataValues2(String path, String versionFields, int allowEdit, Map<String, String> values, d_2<GenericCommandResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(AppState.getInstance().httpClient);
            builder.a(a.f());
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("saveMetadataValues FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = theRetrofit.b(MetadataServices.class);
        metadataServices.saveMetadataValues(buildCookieHeader(), path, versionFields, allowEdit, values).N(callback);
        k.a.a.b("Starting POST Request : saveMetadataValues");
    }

    public static void addSetToFileObject2(String path, String versionFields, d_2<GenericCommandResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(AppState.getInstance().httpClient);
            builder.a(a.f());
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("addMetadataSetToObject FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = theRetrofit.b(MetadataServices.class);
        metadataServices.addSetToFileObject(buildCookieHeader(), path, versionFields).N(callback);
        k.a.a.b("Starting POST Request : addMetadataSetToObject");
    }

    public static void getColorTags2(d_2<GetColorTagsResponse> callback) {
        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(AppState.getInstance().httpClient);
            builder.a(a.f());
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetColorTags FAILED : %s", e.getMessage());
            return;
        }

        MetadataServices metadataServices = theRetrofit.b(MetadataServices.class);
        metadataServices.getColorTags(buildCookieHeader()).N(callback);
        k.a.a.b("Starting GET Request : GetColorTags");
    }

    public static void addCommentForItem(String path, String version, String fileId, String comment, d_2<CommentsResponse> callback) {

        s theRetrofit = null;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("AddCommentForItem FAILED : %s", e.getMessage());
        }

        AddCommentForItemService addCommentForItemService = theRetrofit.b(AddCommentForItemService.class);
        addCommentForItemService.addComment(buildCookieHeader(), path, version, fileId, comment).N(callback);
        k.a.a.b("Starting POST Request : AddCommentForItem for path %s", path);
    }

    public static void getCommentsForItem2(String path, d_2<CommentsResponse> callback) {

        s theRetrofit = null;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("GetCommentsForItem FAILED : %s", e.getMessage());
        }

        GetCommentsForItemService getCommentsForItemService = theRetrofit.b(GetCommentsForItemService.class);
        getCommentsForItemService.getCommentsForItem(buildCookieHeader(), path).N(callback);
        k.a.a.b("Starting POST Request : GetCommentsForItem for path %s", path);
    }

    public static void removeCommentForItem2(String path, String version, d_2<GenericCommandResponse> callback) {

        s theRetrofit = null;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("RemoveCommentForItem FAILED : %s", e.getMessage());
        }

        RemoveCommentForItemService removeCommentForItemService = theRetrofit.b(RemoveCommentForItemService.class);
        removeCommentForItemService.removeComment(buildCookieHeader(), path, version).N(callback);
        k.a.a.b("Starting POST Request : RemoveCommentForItem for path %s", path);
    }

    public static void removeFavorite2(String path, d_2<GenericCommandResponse> callback) {

        s theRetrofit = null;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("RemoveFavorite FAILED : %s", e.getMessage());
        }

        RemoveFavoriteService removeFavoriteService = theRetrofit.b(RemoveFavoriteService.class);
        removeFavoriteService.removeFavorite(buildCookieHeader(), path).N(callback);
        k.a.a.b("Starting POST Request : RemoveFavorite for path %s", path);
    }

    public static void deleteVersion2(String path, String versionNo, String fileId, d_2<GenericCommandResponse> callback) {

        s theRetrofit;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(AppState.getInstance().getActiveServerUrl());
            builder.f(AppState.getInstance().httpClient);
            builder.a(a.f());
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("DeleteVersion FAILED : %s", e.getMessage());
            return;
        }

        VersionServices versionServices = theRetrofit.b(VersionServices.class);
        // The service takes versionNo, then path, then fileId, which differs from this method's
        // order of path, versionNo, fileId.
        versionServices.deleteVersion(buildCookieHeader(), versionNo, path, fileId).N(callback);
        k.a.a.b("Starting POST Request : DeleteVersion");
    }

    public static void fileInfo2(String baseUrl, String fileName, d_2<FileInfoResponse> callback) {

        s theRetrofit = null;
        try {
            s.b_2 builder = new s.b_2();
            builder.b(baseUrl);
            builder.a(a.f());
            builder.f(AppState.getInstance().httpClient);
            theRetrofit = builder.d();
        } catch (IllegalArgumentException e) {
            k.a.a.b("FileInfo FAILED : %s", e.getMessage());
        }

        FileInfoService fileExistsService = theRetrofit.b(FileInfoService.class);
        fileExistsService.fileInfo(buildCookieHeader(), fileName).N(callback);
        k.a.a.b("Starting POST Request : FileInfo for file %s", fileName);
    }

}
