/*
 * Runs one HTTP request off the UI thread and reports the outcome to a ResultListener. The caller
 * gives the URL and HttpMethod to the constructor, then adds form fields with addParam or sets
 * downloadPath before execute. doInBackground dispatches to sendPost or sendGet, which either fill
 * responseBody or write the body to a file. onPostExecute then passes success and the task itself,
 * so the listener can read responseBody, responseCode and location.
 */
package ch.penta.securebox.net;

import android.os.AsyncTask;
import android.os.Build;

import ch.penta.securebox.HttpMethod;
import ch.penta.securebox.AppState;
import ch.penta.securebox.AccountProperties;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import static timber.log.Timber.e;

public class HttpRequestTask extends AsyncTask<Void, Integer, Long> {
    String requestUrl;
    String postBody;
    String uploadPath;
    public String downloadPath;
    public ByteArrayOutputStream responseBody;
    public String message;
    public interface ResultListener {
        void onResult(boolean success, HttpRequestTask request);
    }
    ResultListener listener;
    /**
     * Set only by sendGet, to the first response code even when a 302 is then followed; it stays 0
     * for POST requests.
     */
    int responseCode;
    HttpMethod requestType;
    /**
     * Set only by readResponse and writeToFile, so any error before the body is read leaves it
     * false.
     */
    boolean success;
    private boolean cancelled;
    URL url;
    String location;

    public HttpRequestTask(String url, HttpMethod type, ResultListener listener){
        // setFollowRedirects is static, so this changes the default for every later
        // HttpURLConnection in the process, not just this task's.
        HttpsURLConnection.setFollowRedirects(true);
        postBody = new String();
        this.listener = listener;
        success = false;
        requestUrl = url;
        requestType = type;
    }

    /**
     * Copies the stream byte by byte into a fresh responseBody. success becomes true only when the
     * end of the stream is reached without an exception.
     */
    private void readResponse(InputStream is) {
        int ch;
        try {
            responseBody = new ByteArrayOutputStream();
            ch = is.read();
            while (ch != -1) {
                responseBody.write(ch);
                ch = is.read();
            }
        } catch (Exception e) {
            e(e.toString());
            e.printStackTrace();
            success = false;
            return;
        }
        success = true;
    }

    /**
     * Streams the body into downloadPath in reads of up to 1 MiB, overwriting any existing file.
     * success is true only after the whole stream has been written and closed.
     */
    private void writeToFile(InputStream is) {
        int bytes_read;
        byte[] buffer = new byte[1024 * 1024];
        try {
            OutputStream output = new BufferedOutputStream(new FileOutputStream(downloadPath));
            while ((bytes_read = is.read(buffer)) >= 0) {
                if (cancelled) {
                    cancelled = false;
                    success = false;
                    output.flush();
                    output.close();
                    return;
                }
                output.write(buffer, 0, bytes_read);
            }
            output.flush();
            output.close();
        } catch (Exception e) {
            e(e.toString());
            e.printStackTrace();
            success = false;
            return;
        }
        success = true;
    }

    private void sendGet(boolean writeToFile) {
        HttpURLConnection conn = null;
        try {
            url = new URL(requestUrl);
            e("startGETRequest: " + requestUrl);
            conn = (url.getProtocol()).toLowerCase().equals("https") ? (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(120000);
            // normally, 3xx is redirect
            responseCode = conn.getResponseCode();
            // If a 302 still arrives here, the Location header is opened as a new connection and
            // its body is read instead. Only one hop is followed, and the timeouts are set again
            // on the new connection.
            location = conn.getHeaderField("Location");
            e("Response code=" + responseCode + " Location = " + location);
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                e("REDIRECT. FOLLOWING");
                url = new URL(location);
                conn = (url.getProtocol()).toLowerCase().equals("https") ? (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(120000);

            InputStream is = conn.getInputStream();
            if (writeToFile) {
                writeToFile(is);
            } else
                readResponse(is);
            is.close();
        } catch (Exception e) {
            e("startGETRequest " + e.toString());
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private void sendPost() {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            url = new URL(requestUrl);
            e("startPOSTRequest: " + requestUrl);
            conn = (url.getProtocol()).toLowerCase().equals("https") ? (HttpsURLConnection) url.openConnection() : (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(120000);
            conn.setDoOutput(true);
            // Fixed-length mode needs the exact UTF-8 byte count. It matches the bytes written
            // below because postBody does not change in between.
            conn.setFixedLengthStreamingMode(postBody.getBytes("UTF-8").length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Before Android 8.0 (API 26), SSO accounts send their stored SSO cookies explicitly
            // with each POST.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                AccountProperties t = AppState.getInstance().currentAccount;
                if (t != null && t.get("accounttype").equals("SSO"))
                    conn.setRequestProperty("Cookie", t.get("ssocookies"));
            }
            OutputStream os = conn.getOutputStream();
            os.write(postBody.getBytes("UTF-8"));
            os.close();

            // read the response
            is = conn.getInputStream();
            readResponse(is);
        } catch (Exception e) {
            e("startPOSTRequest : " + e.toString());
            e(Arrays.toString(e.getStackTrace()));
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Appends key=value pairs joined by "&", with no encoding: addParam("a","1") then
     * addParam("b","2") gives a=1&b=2. It must be called before execute, because sendPost reads
     * postBody.
     */
    public void addParam(String key, String value) {
        if (postBody.length() == 0) {
            postBody += key + "=";
            postBody += value;
        } else {
            postBody += "&" + key + "=";
            postBody += value;
        }
    }

    @Override
    protected Long doInBackground(Void... ignored) {
        // A DOWNLOAD_FILE request without downloadPath only logs an error and leaves success
        // false.
        if (requestType == HttpMethod.POST) {
            sendPost();
        }
        else if (requestType == HttpMethod.GET){
            sendGet(false);
        }
        else if (requestType == HttpMethod.DOWNLOAD_FILE){
            if (downloadPath != null)
                sendGet(true);
            else
                e("NetworkConnector: Download file name not set for download request");
        }
        else if (requestType == HttpMethod.UPLOAD){
            if (uploadPath != null)
                uploadFile();
            else
                e("NetworkConnector: Upload source file name not set for upload request");
        }
        else
            e("NetworkConnector: Unknown request");
        return null;
    }

    private void uploadFile(){

    }

    @Override
    protected void onPostExecute(Long result) {
        listener.onResult(success, this);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

}
