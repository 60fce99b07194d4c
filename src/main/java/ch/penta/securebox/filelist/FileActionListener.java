package ch.penta.securebox.filelist;

import android.view.View;

import androidx.annotation.Nullable;

import ch.penta.securebox.retrofit.model.Entry;

/**
 * Row callbacks from the file list; animationView may be null.
 */
public interface FileActionListener {

    //user tapped on a file entry
    void onFileClicked(Entry entry, int pos, @Nullable View animationView);

    //user clicked on the file actions button
    void onFileActions(Entry entry);
}
