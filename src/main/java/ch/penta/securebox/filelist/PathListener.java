package ch.penta.securebox.filelist;

/**
 * Callbacks carrying the local file path when a download has finished or failed.
 */
public interface PathListener {
    void onDownloadFinished(String targetFsPath);

    void onDownloadFailed(String targetFsPath);
}
