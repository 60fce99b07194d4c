/*
 * Request kinds for HttpRequestTask; FileListLoader itself uses only GET and POST.
 */
package ch.penta.securebox;

public enum HttpMethod {
    GET,
    POST,
    DOWNLOAD_FILE,
    UPLOAD
}
