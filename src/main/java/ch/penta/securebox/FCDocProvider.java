/*
 * Publishes the files of one stored server account through Android's documents provider API, and
 * keeps session state in the provider instance between framework calls. Listing a folder takes two
 * queryChildDocuments calls. The first returns an empty loading cursor and starts a chain of
 * asynchronous requests: login by password, device token or SSO cookies, then a fetch of remote
 * commands that may block access, then the file list. onResult notifies rootUri once the list is
 * stored, so the observing client queries again and the second call turns fileList into rows.
 * Failures along the chain set one of three status flags, which the next query reports once as an
 * info message and then clears. openDocument downloads into the app cache, and closing a
 * descriptor opened with a write mode starts a chunked multipart upload on an AsyncTask.
 */
package ch.penta.securebox;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import ch.penta.securebox.net.HttpRequestTask;
import ch.penta.securebox.retrofit.response.GenericCommandResponse;
import ch.penta.securebox.util.PathUtils;
import ch.penta.securebox.util.ServiceRequests;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

/**
 * Every HttpRequestTask built here gets this instance as its listener, and the replies come back
 * through onResult, told apart by the task's message tag. All fields are plain instance state
 * shared by every query, so one provider instance holds one session at a time.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class FCDocProvider extends android.provider.DocumentsProvider implements HttpRequestTask.ResultListener {
    /**
     * Default columns when the caller passes a null projection. addRow and queryDocument also add
     * SUMMARY and ICON, which MatrixCursor.RowBuilder.add(column, value) drops when the column is
     * not in the projection.
     */
    private static final String[] DOCUMENT_PROJECTION = new String[] {
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE,
    };
    /**
     * Default root columns; queryRoots never fills AVAILABLE_BYTES, so it stays null in each row.
     */
    private static final String[] ROOT_PROJECTION = {
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_MIME_TYPES,
            Root.COLUMN_FLAGS,
            Root.COLUMN_ICON,
            Root.COLUMN_TITLE,
            Root.COLUMN_SUMMARY,
            Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_AVAILABLE_BYTES,
    };


    /**
     * Set only on the loading pass of queryChildDocuments, and null before that. The ANDROID_ID
     * lookups and every notifyChange use it, so a login started before any listing query would
     * fail on it.
     */
    android.content.ContentResolver resolver;
    /**
     * Assigned only in queryDocument's root branch, from the root document id; login and every
     * request URL read it.
     */
    ServerAccount account;
    HttpRequestTask request;
    /**
     * Child-documents URI of the folder being listed. The loading cursor watches it, and onResult
     * and checkRmcBlock notify it so the client re-queries.
     */
    Uri rootUri;
    /**
     * Server path sent with getfilelist; empty means the account's top level.
     */
    String currentPath;
    AccountList rmcCommands;
    /**
     * Derived from ANDROID_ID in addClientParams or loginSso; requestRmcCommands needs it to be
     * set already.
     */
    UUID clientId;
    /**
     * Allows one re-login after the file list reports an auth failure; a successful login clears
     * it again.
     */
    boolean ssoRetried = false;
    /**
     * Last parsed listing, or null after any failed listing; openDocument refuses to open anything
     * while it is null.
     */
    AccountList fileList = null;
    AccountProperties fileListMeta=null;
    /**
     * True means the next queryChildDocuments starts a fetch; false means a finished fetch is
     * waiting to be turned into rows.
     */
    boolean awaitingListing = true;
    /**
     * Root id seen last by queryDocument; a different root id clears currentPath.
     */
    String lastDocumentId;

    boolean loggedIn = false;
    /**
     * Connection of the download in progress, kept so a later openDocument can disconnect it.
     */
    HttpURLConnection activeConnection = null;
    /**
     * Set by checkRmcBlock and reported once by queryChildDocuments, which then clears it.
     */
    boolean accessBlocked = false;

    /**
     * Set when login answers result 3; it stops onLoginResult from also setting loginFailed, so
     * the 2FA message is shown instead.
     */
    boolean twoFaRequired = false;
    boolean loginFailed = false;



    public FCDocProvider(){
        lastDocumentId = "";
    }


    /**
     * Adds the device identity fields to a login request. The id is a UUID whose high 64 bits are
     * the sign-extended int hash of ANDROID_ID and whose low bits are 0, so a hash of 5 gives
     * 00000000-0000-0005-0000-000000000000 and a hash of -1 gives
     * ffffffff-ffff-ffff-0000-000000000000.
     */
    private HttpRequestTask addClientParams(HttpRequestTask request){
        String androidID = android.provider.Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        int  hashedAndroid = androidID.hashCode();
        clientId = new UUID(hashedAndroid, 0);
        request.addParam("remote_client_id", clientId.toString());
        request.addParam("remote_client_api_level", "4");

        String displayName = "Android-" + Build.BRAND + "-" + Build.MODEL;
        Timber.e("RMC DISPLAYNAME = %s", displayName);

        request.addParam("remote_client_disp_name", displayName);
        request.addParam("remote_client_os_type", "Android");

        PackageInfo info;
        try {
            // If the package version cannot be read, only the app-version parameter is dropped;
            // the request is still sent.
            info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = info.versionName;
            request.addParam("remote_client_app_version", version);
        } catch (Exception e) {
            Timber.e("Exception %s", e.toString());
        }

        request.addParam("remote_client_os_version", Build.VERSION.RELEASE + "");
        return request;
    }


    /**
     * SSO login sets clientId the same way as addClientParams. It copies the saved cookie string
     * into the shared cookie store under the server URI and then registers the client, and the
     * retrofit callback decides the login result later. Exceptions thrown before the call, such as
     * a missing cookie string, reach login's catch.
     */
    private void loginSso(AccountProperties props){

        String androidID = android.provider.Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        int  hashedAndroid = androidID.hashCode();
        clientId = new UUID(hashedAndroid, 0);

        /*we need to inject cookies in the cookie store manually.*/
        String[] list = props.get("ssocookies").split(";");
        for(String s: list){
            // Entries are split on ';'. Entries without a name and value are skipped: "a=" splits
            // into one part and is dropped. The limit of 2 below keeps later '=' in the value, so
            // " b=x=y" becomes cookie b with value "x=y".
            if (PathUtils.isNullOrEmpty(s) || (s.split("=").length < 2))continue;
            String cname = s.split("=", 2)[0].trim();
            String cval = s.split("=", 2)[1];
            HttpCookie cookie = new HttpCookie(cname, cval);
            cookie.setVersion(0);
            cookie.setPath("/");
            try {
                // A server value that is not a valid URI only logs; that cookie is not stored and
                // the loop goes on.
                CookieStore.getInstance().cookieManager.getCookieStore().add(new URI(props.get("server")), cookie);

            } catch (URISyntaxException e) {
                Timber.e(e.getMessage());
            }
        }

        ServiceRequests.registerClientForRmc2(props.get("server"), props.get("ssocookies"), props.get("account"), new retrofit2.Callback<GenericCommandResponse>() {
            @Override
            public void onResponse(retrofit2.Call<GenericCommandResponse> call, retrofit2.Response<GenericCommandResponse> response) {
                if (response.isSuccessful()) {

                    // An HTTP success can still carry an authentication-failure command, written
                    // with or without a space; both forms count as a failed login.
                    if (response.body().getCommand().getType().equals("AuthenticationFailed") || response.body().getCommand().getType().equals("Authentication Failed")) {
                        onLoginResult(false);
                    }
                    else {
                        Timber.e("FCDocProvider : SSO Login succeeded");
                        onLoginResult(true);
                    }
                }
                else {
                    Timber.e("SSO login failed : %s", (response.errorBody() == null) ? "" : response.errorBody().toString());
                    onLoginResult(false);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<GenericCommandResponse> call, Throwable t) {
                Timber.e("SSO login failed : %s", t.getMessage());
                onLoginResult(false);
            }
        });
    }



    /**
     * Fetches one file by server path and name into destFile, and returns whether the whole body
     * was saved. setFollowRedirects is static, so it applies to every HttpURLConnection in the
     * process. The session cookies reach the server through the default CookieHandler that login
     * installs. Timeouts are 60 s to connect and 120 s between reads.
     */
    private boolean downloadFile(String filePath, String fileName, String destFile){
        HttpURLConnection.setFollowRedirects(true);
        Timber.e("Download file : " + filePath + "  ---> " + destFile);
        try {
            String urls = account.toAccountProperties().get("server") + "/core/downloadfile?redirect=1&filepath=" + Uri.encode(filePath) + "&filename=" + Uri.encode(fileName);
            URL url = new URL(urls);
            if (url.getProtocol().toLowerCase().equals("https")) {
                this.activeConnection = ((HttpsURLConnection) url.openConnection());
            } else {
                this.activeConnection = ((HttpURLConnection)url.openConnection());
            }
            this.activeConnection.setConnectTimeout(60000);
            this.activeConnection.setReadTimeout(120000);

            // If this or the connect throws, destFile is left as it was; only a failure inside
            // saveStream deletes it.
            InputStream in = activeConnection.getInputStream();
            boolean ok = saveStream(in, destFile);
            in.close();
            return ok;
        } catch (Exception ex) {
            Timber.e("Download file:  contacting HOST " + ex.toString());
            return false;
        } finally
        {
            // The connection is closed here on success and on failure, while activeConnection
            // keeps the reference.
            if (activeConnection != null)
                activeConnection.disconnect();
        }
    }


    /**
     * Returns at most one account, built from the stored main-account token, or an empty list when
     * no token is saved.
     */
    private AccountList getAccounts(){
        android.content.SharedPreferences prefs = new PrefsWrapper(getContext(), getContext().getSharedPreferences("WexfgearqSecureBox", android.content.Context.MODE_PRIVATE)) ;
        String accountToken = prefs.getString("MAIN_ACCOUNT_PREF_KEY", null);
        AccountList list = new AccountList();
        if (!PathUtils.isNullOrEmpty(accountToken)){
            ServerAccount a = new ServerAccount(accountToken);
            list.add(a.toAccountProperties());
        }
        return list;
    }


    /**
     * params[0] is the local file to send and params[1] the server folder; the work runs off the
     * main thread, one chunk request after another.
     */
    private class UploadTask extends AsyncTask<String, Void, Void>{

        /**
         * Sends one chunk as a multipart POST. The offset and complete query values tell the
         * server where the bytes go and whether this is the last piece. It returns true only on
         * HTTP 200 with a status message that is empty, "OK" or "Upload Succeeded", ignoring case.
         */
        private boolean uploadChunk(String fileName, String filePath, String doComplete, int offset, byte[] chunk, int byteCount){

            Timber.e("FCDocProvider: Sending chunk for file " + fileName + " Offset =" + offset + " Size = " + byteCount + " complete=" + doComplete);

            String boundary = "TONIDO_ANDROID_BOUNDARY_12";
            String uurl = account.toAccountProperties().get("server") + "/upload?appname=explorer&path=" + Uri.encode(filePath) + "&expandzip=0"+
                    "&offset=" + offset + "&complete=" + doComplete;

            HttpURLConnection connection = null;
            StringBuffer stringBuffer = new StringBuffer();


            try {
                // The closing delimiter is built up front and written after the chunk bytes to end
                // the multipart body.
                stringBuffer.append("\r\n").append("--").append(boundary).append("--").append("\r\n");

                URL url = new URL(uurl);
                if (url.getProtocol().toLowerCase().equals("https")) {
                    connection = ((HttpsURLConnection) url.openConnection());
                } else {
                    connection = ((HttpURLConnection)url.openConnection());
                }
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(120000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
                writer.writeBytes( "--" + boundary);
                writer.writeBytes("\r\n");
                writer.writeBytes("Content-Disposition: form-data; name=\"androidupload\"; filename=\"");
                // The name is written as UTF-8 bytes, because writeBytes keeps only the low byte
                // of each char and would corrupt non-ASCII names.
                writer.write(fileName.getBytes("UTF-8"));
                writer.writeBytes("\"");
                writer.writeBytes("\r\n");
                writer.writeBytes("\r\n");

                try {
                    writer.write(chunk, 0, byteCount);
                } catch(IOException ioe){
                    Timber.e(ioe.getMessage());
                    if (connection != null){
                        connection.disconnect();
                    }
                    return false;
                }
                writer.writeBytes(stringBuffer.toString());
                writer.flush();
                writer.close();

                int responseCode = connection.getResponseCode();
                Timber.e("Upload response code = " + responseCode);
                boolean ok = false;
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    // getResponseMessage gives the reason phrase of the HTTP status line, not the
                    // response body.
                    String response = connection.getResponseMessage();
                    if (response.isEmpty()) {
                        Timber.e("Error uploading " + fileName);
                        ok = true;
                    } else {
                        Timber.e("Upload status message = " + response);
                        if (response.equalsIgnoreCase("OK") || response.equalsIgnoreCase("Upload Succeeded")) {
                            Timber.e("UPLOAD SUCCESS");
                            ok = true;
                        } else {
                            Timber.e("UPLOAD FAILED");
                            ok = false;
                        }
                    }
                } else {
                    ok = false;

                }
                return ok;
            }
                catch (Exception e) {
                Timber.e(" EXCEPTION Uploading File : " + e.toString());
                e.printStackTrace();
                return false;
            } finally
            {
                if (connection != null){
                    connection.disconnect();
                }
            }
        }

        /**
         * Reads the file in 1 MiB pieces and posts each one at the running offset. complete turns
         * to "1" when the bytes read so far equal the length measured before reading. A
         * 2,500,000-byte file goes as 1,048,576 bytes at 0, 1,048,576 at 1,048,576, and 402,848 at
         * 2,097,152 with complete=1. An empty file sends no chunk.
         */
        private void uploadFile(String inputFile, String outputFile){
            File f = new File(inputFile);
            FileInputStream in = null;
            Timber.e("FCDocProvider : " + inputFile + "  ---> " + outputFile);
            long fsize = f.length();
            try {
                in = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                Timber.e(e.getMessage());
            }

            try {
                int bufferSize = 1048576;
                byte[] buffer = new byte[bufferSize];

                String doComplete = "0";
                int count = 0;
                int offset = 0;
                // Short reads still work, because the offset grows by the actual count.
                while ((count = in.read(buffer)) != -1) {
                    int cumsize = offset + count;
                    if (cumsize == fsize){
                        doComplete = "1";
                    }
                    /*post a chunk*/
                    boolean ok = uploadChunk(f.getName(), outputFile, doComplete, offset, buffer, count);
                    // A failed chunk ends the upload; nothing is retried and no caller is told.
                    if (!ok){
                        Timber.e("Failed streaming file!");
                        break;
                    }
                    Timber.e("Uploaded  " + cumsize + " bytes");
                    offset = cumsize;
                }
            } catch (IOException e) {
                Timber.e(e.getMessage());
            }
            try {
                in.close();
            } catch (IOException e) {
                Timber.e(e.getMessage());
            }

        }

        @Override
        protected Void doInBackground(String... params) {
            uploadFile(params[0], params[1]);
            return null;
        }
    }

    /**
     * Maps a document id to a file under the app cache by string concatenation. The id
     * "/docs/a.txt" becomes <cache>/docs/a.txt. An id whose canonical path is not strictly inside
     * the cache folder throws IllegalArgumentException: "docs" becomes <cache>docs, and "/../x"
     * points above the cache. Parent folders are created as a side effect.
     */
    private String getCacheFilePath(String documentId){
        File cacheDir = getContext().getCacheDir();
        String path = cacheDir.getAbsolutePath() + documentId;
        File f = new File(path);
        try {
            String base = cacheDir.getCanonicalPath() + File.separator;
            if (!f.getCanonicalPath().startsWith(base)) {
                throw new IllegalArgumentException("Invalid document id " + documentId);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid document id " + documentId);
        }
        File dirFile = f.getParentFile();
        if(!dirFile.exists())
        {
            dirFile.mkdirs();
        }
        return f.getPath();
    }

    /**
     * Posts currentPath to getfilelist; onResult handles the reply under the GET_FILELIST_TAG
     * branch.
     */
    private void requestFileList()   {
        String urls = account.getServer() + "/core/getfilelist";
        Timber.e("Getting file listing : " + urls + " Path=" + currentPath);
        request = new HttpRequestTask(urls, HttpMethod.POST, this);
        request.message = "GET_FILELIST_TAG" ;
        request.addParam("path", currentPath);
        request.execute();
    }


    /**
     * Creates only an empty local cache file named parent + "/" + displayName; nothing reaches the
     * server until openDocument opens it with a write mode and the descriptor is closed. If the
     * file already exists, createNewFile leaves it alone and the same id is returned.
     */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        Timber.e("createDocument: Parent id=" + parentDocumentId + " Mimetype=" + mimeType + " Displayname = " + displayName);
        String localDocId = parentDocumentId + "/" + displayName;
        String localFilePath = getCacheFilePath(localDocId);
        File f = new File(localFilePath);
        try{
            f.createNewFile();
        } catch(IOException e)
        {
            e.printStackTrace();
            throw new FileNotFoundException("Failed to create document with id " + localDocId);
        }
        return localDocId;
    }



    /**
     * Needs clientId from an earlier login in this instance; the reply goes to the
     * GET_RMC_COMMANDS_TAG branch, which runs the block check.
     */
    void requestRmcCommands(){
        Timber.e("Getting RMC data");
        AccountProperties props = account.toAccountProperties();
        String url = props.get("server") + "/core/getrmccommands";
        request = new HttpRequestTask(url, HttpMethod.POST, this);
        request.addParam("remote_client_id", clientId.toString());
        request.message = "GET_RMC_COMMANDS_TAG";
        request.execute();
    }

    /**
     * A failed login sets loginFailed unless 2FA is asked, and notifies, so the cursor shows the status
     * flag. A successful login resets ssoRetried so a later auth failure may trigger one more
     * re-login, and the listing of the path asked for goes on.
     */
    public void onLoginResult(boolean isLoginSuccess){
        loggedIn = isLoginSuccess;
        if (!loggedIn){
            if (!twoFaRequired) this.loginFailed = true;
            this.resolver.notifyChange(this.rootUri, null, false);
            return;
        }
        this.ssoRetried = false;
        Timber.e("Login Complete - checking RMC");
        // The listing is reached only through the remote-command check, which can still stop it.
        requestRmcCommands();
    }

    /**
     * Installs the shared cookie manager as the process default before any request, so cookies
     * from this login go with the later download and upload connections too. Accounts of type SSO
     * use loginSso; all others post to loginguest, with the device-code token when present and the
     * password otherwise. Any exception while building the request counts as a failed login.
     */
    public void login() {
        /*use the shared cookie manager*/
        java.net.CookieHandler.setDefault(CookieStore.getInstance().cookieManager);
        AccountProperties accountData = account.toAccountProperties();
        Timber.e("Login Account = " + accountData.get("account"));

        try {
            AccountProperties props = this.account.toAccountProperties();
            String accountType = props.get("accounttype");
            if (!PathUtils.isNullOrEmpty(accountType) && accountType.equals("SSO")) {
                loginSso(props);
            }
            else {
                String urlPath = props.get("server") + "/core/loginguest";

                request = new HttpRequestTask(urlPath, HttpMethod.POST, this);
                request.message = "LOGIN_COMMAND_TAG";
                request.addParam("userid", props.get("account"));

                /*Use the dsc token if available*/
                if (!PathUtils.isNullOrEmpty(props.get("devicecodetoken"))) {
                    request.addParam("dsc", props.get("devicecodetoken"));
                } else {
                    request.addParam("password", Uri.encode(props.get("password")));
                }
                request.addParam("safemode", "0");
                request.addParam("autologin", "0");
                request = addClientParams(request);
                request.execute();
            }
        } catch (Exception e) {
            onLoginResult(false);
        }
    }

    /**
     * A MatrixCursor whose getExtras returns its own mutable Bundle, so queries can set
     * EXTRA_LOADING or EXTRA_INFO for the client to read.
     */
    private static class ExtrasCursor extends MatrixCursor {

        public final Bundle extras;

        public ExtrasCursor(String[] projection) {
            super(projection);
            this.extras = new Bundle();
        }

        @Override
        public Bundle getExtras() {
            return extras;
        }
    }



    /**
     * Any command whose id matches one of the five listed values sets accessBlocked, and the scan
     * stops there; an empty command list blocks nothing. When blocked, loggedIn is reset so the
     * next listing logs in again, and the notify makes the client re-query and see the message. A
     * command without an id throws into onResult's catch, which reports a failed login.
     */
    void checkRmcBlock(){
        for (int i = 0; i < rmcCommands.size(); i++) {
            AccountProperties props = rmcCommands.get(i);
            String id = props.get("remote_command_id");
            if (id.equalsIgnoreCase("10001") || id.equalsIgnoreCase("10002") || id.equalsIgnoreCase("10004") ||
                    id.equalsIgnoreCase("10007") || id.equalsIgnoreCase("10011")) {
                Timber.e("RMC has blocked access - Command ID = " + id);
                accessBlocked = true;
                break;
            }
        }
        if (!accessBlocked){
            requestFileListNow();
        }else{
            loggedIn = false;
            this.resolver.notifyChange(this.rootUri, null, false);
        }
    }


    /**
     * Handles every finished request. The login branch reads the tag and body from the task passed
     * in, while the other branches read this.request, the task most recently started.
     */
    @Override
    public void onResult(boolean success, HttpRequestTask task) {
        if (task.message.equalsIgnoreCase("LOGIN_COMMAND_TAG")) {
            try {
                String type = "command";
                ResponseParser parser = new ResponseParser();
                parser.parse(new ByteArrayInputStream(task.responseBody.toByteArray()), type);
                // An empty parse result makes get(0) throw, which is handled as a failed login;
                // result "1" succeeds, "3" asks for 2FA, and any other value fails.
                AccountProperties props = parser.entries.get(0);
                String result = props.get("result");
                if (result.equalsIgnoreCase("1")) {
                    onLoginResult(true);
                } else if(result.equalsIgnoreCase("3")){
                    this.twoFaRequired = true;
                    Timber.e("Two FA required: " + task.responseBody.toString());
                    onLoginResult(false);
                }
                else
                {
                    this.loginFailed = true;
                    Timber.e("Login failed: " + task.responseBody.toString());
                    onLoginResult(false);
                }
            } catch (Exception e) {
                Timber.e("Unknown Response for Tag: " + task.message + " " + "Exception " + e.toString());
                onLoginResult(false);
            }

        }
        else if (this.request.message.equalsIgnoreCase("GET_RMC_COMMANDS_TAG")) {
            try {
                String type = "rmc_command";
                Timber.e(this.request.responseBody.toString());
                ResponseParser parser = new ResponseParser();
                parser.parse(new ByteArrayInputStream(this.request.responseBody.toByteArray()), type);
                rmcCommands = parser.entries;
                checkRmcBlock();
            } catch (Exception e) {
                Timber.e("Unknown Response. Exception " + e.toString());
                // The block check could not be made, so no listing is given; the cursor shows the
                // failure and the next query logs in again.
                onLoginResult(false);
            }
        }
        else if (request.message.equalsIgnoreCase("GET_FILELIST_TAG")) {
            // fileList is cleared first, so every path below except a good parse leaves it null
            // and openDocument refuses to open files.
            fileList = null;
            if (success) {
                // awaitingListing turns false only when the server answered, so the next query
                // shows the rows, or an empty list after an auth or list failure. A connection
                // failure leaves it true, and the next query fetches again.
                awaitingListing = false;
                ResponseParser parser = new ResponseParser();
                try {

                    if (request.responseBody.toString().contains("<type>AuthenticationFailed</type>") || request.responseBody.toString().contains("<type>Authentication Failed</type>"))
                    {
                        Timber.e("FileList::onNetworkCallComplete Auth failure detected. Returning error");
                        // The first auth failure logs in again and returns without notifying; a
                        // successful re-login clears ssoRetried and reaches this branch again. A
                        // second failure in a row falls through and notifies with a null list.
                        if (!ssoRetried) {
                            ssoRetried = true;
                            login();
                            return;
                        }
                    }
                    else if (request.responseBody.toString().contains("filelistfail")){
                        Timber.e("FileList::onNetworkCallComplete Auth failure detected . Returning error");
                    }
                    else
                    {
                        parser.parse(new ByteArrayInputStream(request.responseBody.toByteArray()), "entry");
                        Timber.e("FileList::onNetworkCallComplete Parse successfull. Number of elements = " + parser.entries.size());
                        fileList = parser.entries;
                        fileListMeta = parser.meta;
                        // Notifying rootUri is what makes the client run queryChildDocuments again
                        // and get the parsed rows.
                        this.resolver.notifyChange(this.rootUri, null, false);
                        return;
                    }

                } catch (Exception e) {
                    Timber.e("FileList::onNetworkCallComplete Unknown response. Exception " + e.toString());
                }
            } else {
                Timber.e("FileList::onNetworkCallComplete Server connection failed");
            }
            this.resolver.notifyChange(this.rootUri, null, false);
        }

    }

    void clearCurrentPath(){
        currentPath = "";
    }



    private static String[] rootProjection(String[] projection) {
        return projection != null ? projection : ROOT_PROJECTION;
    }



    /**
     * Nothing is set up here; resolver, rootUri and account are filled in lazily by the query
     * methods.
     */
    @Override
    public boolean onCreate() {
        Timber.e("onCreate");
        return true;
    }

    private static String[] documentProjection(String[] projection) {
        return projection != null ? projection : DOCUMENT_PROJECTION;
    }


    /**
     * Answers three kinds of id. An id containing the root marker gives a folder row and sets
     * account. An existing cached file gives a row built from the local file, so a downloaded copy
     * takes the place of the listing's data. Any other id is looked up by path, ignoring case, in
     * the last listing. An unknown id gives an empty cursor. getCacheFilePath may throw for an id
     * outside the cache and creates parent folders.
     */
    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor result = new ExtrasCursor(documentProjection(projection));
        if (documentId.contains("TONIDO_CLOUD")){
            if (!documentId.equalsIgnoreCase(lastDocumentId)){
                 clearCurrentPath();
            }
            lastDocumentId = documentId;
            // This is the only place account is assigned, so the root must be queried before any
            // listing or file request.
            account = new ServerAccount(documentId);
            MatrixCursor.RowBuilder row = result.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, documentId);
            row.add(Document.COLUMN_DISPLAY_NAME, documentId);
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
            row.add(Document.COLUMN_ICON, R.drawable.ic_folder);
            return result;
        }

        String localFilePath = getCacheFilePath(documentId);
        File f = new File(localFilePath);
        if (f.isFile()) {
            MatrixCursor.RowBuilder row = result.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, documentId);
            row.add(Document.COLUMN_DISPLAY_NAME, Uri.fromFile(f).getLastPathSegment());
            row.add(Document.COLUMN_SUMMARY, documentId);
            // The extension is the text after the last '.'. With no dot, lastIndexOf is -1 and the
            // whole path becomes the extension: "/c/readme" yields "/c/readme", which usually has
            // no MIME type and falls back to octet-stream.
            String ext = localFilePath.substring(localFilePath.lastIndexOf(".") + 1);
            String mimeType = null;
            if (ext != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            }
            if (mimeType == null || mimeType.equalsIgnoreCase("null")) {
                row.add(Document.COLUMN_MIME_TYPE, "application/octet-stream");

            }
            else {
                row.add(Document.COLUMN_MIME_TYPE, mimeType);
            }

            row.add(Document.COLUMN_ICON, R.drawable.ic_file);
            row.add(Document.COLUMN_SIZE, f.length());
            row.add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
            // Local files advertise writing only, not delete or rename.
            row.add(Document.COLUMN_FLAGS, android.provider.DocumentsContract.Document.FLAG_SUPPORTS_WRITE);
        } else{
            if (fileList != null) {
                int count = fileList.size();
                for (int i = 0; i < count; i++)
                {
                    AccountProperties item = fileList.get(i);
                    String iPath = item.get("path");
                    if (iPath.equalsIgnoreCase(documentId))
                    {
                        addRow(result.newRow(), item);
                        return result;
                    }

                }
            }
        }
        return result;
    }

    /**
     * Turns one listing entry into a row whose document id is the server path. A folder gets
     * FLAG_DIR_SUPPORTS_CREATE only when listing metadata exists and either says the listed folder
     * is not the root ("isroot" missing or "0") or marks this entry canupload=1. Folders get no
     * size or date.
     */
    private void addRow(MatrixCursor.RowBuilder row, AccountProperties item){
        String name = item.get("name");
        String path = item.get("path");
        String type  =item.get("type");
        String ext = item.get("ext");
        String modEpochString = item.get("modifiedepoch");
        String size = item.get("fullsize");
        row.add(Document.COLUMN_DOCUMENT_ID, path);
        row.add(Document.COLUMN_DISPLAY_NAME, name);
        row.add(Document.COLUMN_SUMMARY, path);

        if (type.equalsIgnoreCase("dir")){
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
            row.add(Document.COLUMN_ICON, R.drawable.ic_folder);
            boolean canUpload = false;
            if (this.fileListMeta != null){
                canUpload = !this.fileListMeta.containsKey("isroot") || this.fileListMeta.get("isroot").equalsIgnoreCase("0");
                if (item.containsKey("canupload") && item.get("canupload").equalsIgnoreCase("1"))
                {
                    canUpload = true;

                }
            }
            if (canUpload){
                row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
            }

        } else {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mimeType == null || mimeType.equalsIgnoreCase("null")) {
                row.add(Document.COLUMN_MIME_TYPE, "application/octet-stream");
            } else{
                row.add(Document.COLUMN_MIME_TYPE, mimeType);
            }
            row.add(Document.COLUMN_ICON, R.drawable.ic_file);
            row.add(Document.COLUMN_SIZE, size);
            // The server gives seconds and the column wants milliseconds: "1500" becomes
            // 1,500,000. A non-numeric value makes parseLong throw out of the query.
            row.add(Document.COLUMN_LAST_MODIFIED, Long.parseLong(modEpochString) * 1000);
            int flag = Document.FLAG_SUPPORTS_WRITE;
            row.add(Document.COLUMN_FLAGS, flag);
        }

    }


    /**
     * Copies the stream to the file in 256-byte steps until read returns -1. On any exception the
     * partial file is deleted so it cannot pass for a complete copy. The caller closes the input
     * stream.
     */
    private boolean saveStream( InputStream in, String filename) {
        try {

            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filename));
            byte[] buffer = new byte[256];
            int count = 0;
            while ((count = in.read(buffer)) >= 0) {
                out.write(buffer, 0, count);
            }
            out.flush();
            out.close();
            Timber.e("Download file: saveStream: Response saved successfully");
            return true;
        } catch (Exception e)
        {
            Timber.e("Download file: saveStream: Exception reading stream :" + e.toString());
            new File(filename).delete();
            return false;
        }
    }


    /**
     * Runs when a descriptor from openDocument closes. Only write-mode opens upload, to the parent
     * of the document id as a server folder: "/docs/a.txt" uploads the cached file into "/docs".
     * It runs on the main looper's handler, which is where AsyncTask.execute must be called.
     */
    private void onUploadDone(boolean dirty, String docID, File f, IOException e){
        /*upload the file to the server*/
        if (dirty)
        {
            Timber.e("UPDATE SERVER " + docID);
            /*upload only if the document was opened for writing*/
            File uploadFolder = new File(docID);
            UploadTask task = new UploadTask();
            task.execute(f.getPath(), uploadFolder.getParent() );
        }

    }



    /**
     * Needs a listing to exist first. It stops any download still running and then fetches a fresh
     * copy on the calling thread, replacing the cached one. For "/docs/a.txt" the name is "a.txt"
     * and path is "/docs", which is only logged.
     */
    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        if (this.fileList == null) {
            throw new FileNotFoundException("Failed to open document with id " + documentId + " and mode " + mode);
        }
        if(this.activeConnection != null) {
            this.activeConnection.disconnect();
        }
        Timber.e("openDocument :  " + documentId + " mode=" + mode);
        // Only a mode containing 'w' makes the close upload the file.
        boolean writeRequested = mode.indexOf('w') != -1;
        String localFilePath = getCacheFilePath(documentId);
        File f = new File(localFilePath);
        String name = f.getName();
        String path = documentId.substring(0, documentId.length() - name.length() -1);
        Timber.e("Name=" + name + " Path=" + path);
        Timber.e("openDocument: DOWNLOADING from server " + documentId);
        // A failed download deletes its partial file. A cached file left from before is stale then,
        // so only the empty file of a new document (createDocument) opens without a download.
        boolean downloaded = downloadFile(documentId, name, f.getPath());

        // Cases: download succeeded, so open; download failed with a 0-byte file from
        // createDocument, so open; download failed with a 2 KB older cached copy, or no file at
        // all, so throw.
        if (!f.exists() || (!downloaded && f.length() > 0)){
            throw new FileNotFoundException("Failed to open document with id " + documentId + " and mode " + mode);
        }
        try {
            final boolean writeBack = writeRequested;
            // The close listener runs on the main looper and gets the captured write flag, the id
            // and the cache file.
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode),
                    new Handler(getContext().getMainLooper()),
                    new ParcelFileDescriptor.OnCloseListener() {
                        @Override
                        public void onClose(IOException e) {
                            onUploadDone(writeBack, documentId, f, e);
                        }
                    });
        } catch (IOException e) {
            throw new FileNotFoundException("Failed to open document with id " + documentId + " and mode " + mode);
        }
    }


    void requestFileListNow(){
        requestFileList();
    }

    /**
     * Reports at most one status per call, in the order blocked, 2FA, login failure, clearing the
     * flag it shows. The next call then goes on to listing.
     */
    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor result = new ExtrasCursor(documentProjection(projection));

        if (accessBlocked){
            accessBlocked = false;
            result.getExtras().putString(DocumentsContract.EXTRA_INFO, "Your cloud administrator has disallowed file access. Cannot proceed.");
            return result;
        }
        if (twoFaRequired)
        {
            twoFaRequired = false;
            result.getExtras().putString(DocumentsContract.EXTRA_INFO, "Please perform two factor authentication for this device using the cloud app before accessing.");
            return result;
        }

        if (loginFailed)
        {
            loginFailed = false;
            result.getExtras().putString(DocumentsContract.EXTRA_INFO, "Could not connect to cloud server or  authenticate using the stored password.");
            return result;
        }



        // Loading pass: the empty cursor watches rootUri, and EXTRA_LOADING tells the client that
        // rows will follow after a notify. resolver and rootUri are set only here, before any
        // request that needs them.
        if (awaitingListing){
            rootUri = DocumentsContract.buildChildDocumentsUri(getContext().getPackageName() + ".documents", parentDocumentId);
            resolver = getContext().getContentResolver();
            result.setNotificationUri(resolver, rootUri);
            result.getExtras().putBoolean(DocumentsContract.EXTRA_LOADING, true);

            // A root id stands for the account's top level, so the server path is empty; any other
            // parent id is already the server path.
            if (parentDocumentId.contains("TONIDO_CLOUD")) {
                currentPath = "";
            } else {
                currentPath = parentDocumentId;
            }
            // Even when already logged in, each listing runs the remote-command check again before
            // fetching files.
            if (!loggedIn)
            {
                login();
            }
            else{
                requestRmcCommands();
            }
        } else
        {
            if (fileList != null) {
                int count = fileList.size();
                for (int i = 0; i < count; i++)
                {
                    AccountProperties item = fileList.get(i);
                    MatrixCursor.RowBuilder row = result.newRow();
                    addRow(row, item);
                }
            }
            // Resetting the flag makes the next query, such as a refresh or another folder, start
            // a new fetch instead of showing these rows again.
            awaitingListing = true;
        }

        return result;
    }


    /**
     * Shows no roots, only an info message, when the app is locked and integration is off; the
     * defaults are unlocked and allowed. Otherwise each stored account, at most one, becomes a
     * root. The same serialized string is used as root id and document id, and queryDocument
     * rebuilds the account from it when the id contains the root marker.
     */
    @Override
    public Cursor queryRoots(String[] projection) {
        Timber.e("queryRoots :" + Arrays.toString(projection));
        ExtrasCursor result = new ExtrasCursor(rootProjection(projection));
        android.content.SharedPreferences prefs = new PrefsWrapper(getContext(), getContext().getSharedPreferences("WEfewetgSecureBox", android.content.Context.MODE_PRIVATE)) ;
        boolean allowIntegrationKitKat = prefs.getBoolean("INTEGRATION_ALLOWED", true);
        boolean locked = prefs.getBoolean("IS_LOCKED", false);
        Timber.e("Locked = " + locked + " Integration = " + allowIntegrationKitKat);
        if (locked && !allowIntegrationKitKat){
            Timber.e("Application is pinlocked : Disallowing document provider access");
            result.getExtras().putString(DocumentsContract.EXTRA_INFO, "Pin lock enabled. Cannot access files!");
            return result;
        }
        AccountList allAccounts = getAccounts();
        for (int i = 0; i < allAccounts.size(); i++){
            MatrixCursor.RowBuilder row = result.newRow();
            ServerAccount a  = new ServerAccount(allAccounts.get(i));
            row.add(Root.COLUMN_ROOT_ID, a.serialize());
            row.add(Root.COLUMN_SUMMARY, a.getServer());
            String name = getContext().getString(R.string.app_name) + " (" + a.getAccount() + ")";
            row.add(Root.COLUMN_TITLE, name);
            // Lets clients create documents at the root, which reaches createDocument with the
            // root id as parent.
            row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
            row.add(Root.COLUMN_DOCUMENT_ID, a.serialize());
            row.add(Root.COLUMN_MIME_TYPES, "*/*");
            row.add(Root.COLUMN_ICON, R.mipmap.app_icon);
        }
        return result;
    }
}
