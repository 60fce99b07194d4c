/*
 * Handles the end of a file download that DocConvertCallback starts. Both outcomes first dismiss
 * the owner's loading dialog. On success the saved path goes into the shared account properties
 * and a PDF preview opens; on failure the message is logged and a snackbar shown.
 */
package ch.penta.securebox.activity;

import ch.penta.securebox.R;
import ch.penta.securebox.filelist.PathListener;

import timber.log.Timber;

// Opens the converted document as PDF once it is saved.
class SaveToDiskCallback implements PathListener {

  SaveToDiskCallback(DocConvertCallback parent) {
    this.parent = parent;
  }

  final DocConvertCallback parent;

  @Override
  public void onDownloadFinished(String path) {
    parent.owner.loadingDialog.dismiss();
    // These are the same properties DocConvertCallback holds, so its copy sees the new path too.
    parent.properties.put("path", path);
    parent.owner.openPreview(parent.properties, "pdf");
  }

  @Override
  public void onDownloadFailed(String message) {
    parent.owner.loadingDialog.dismiss();
    Timber.e("SaveToDisk FAILED after DocConvert: %s", message);
    parent.owner.showSnackbar(parent.owner.getString(R.string.failed_open_with), 3);
  }

}
