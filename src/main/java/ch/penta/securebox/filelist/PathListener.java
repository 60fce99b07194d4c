package ch.penta.securebox.filelist;

/**
 * Callbacks carrying a filesystem path when it is selected or changed.
 */
public interface PathListener {
    void onPathSelected(String targetFsPath);

    void onPathChanged(String targetFsPath);
}
