/*
 * Lets a host react to sort, folder, search-clear and reload events, and supply the file items.
 */
package ch.penta.securebox.filelist;

import ch.penta.securebox.AccountList;

public interface FileBrowserCallbacks {

    void onSortChanged();

    void onFolderChanged();

    void onSearchCleared();

    void onReloadList();

    AccountList getFileItems();
}
