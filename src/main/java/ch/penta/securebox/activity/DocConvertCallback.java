package ch.penta.securebox.activity;

import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.R;
import ch.penta.securebox.offline.FileDownloadTask;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import timber.log.Timber;

// Saves a converted document into the external cache directory.
class DocConvertCallback implements Callback<ResponseBody> {

  DocConvertCallback(ServerActivity owner, AccountProperties properties) {
    this.owner = owner;
    this.properties = properties;
  }

  final ServerActivity owner;
  final AccountProperties properties;

  @Override
  public void onFailure(Call<ResponseBody> call, Throwable t) {
    // t is null when onResponse reports a failed or empty response.
    if (t != null)
      Timber.e("DocConvert FAILED : %s", t.getMessage());
    owner.loadingDialog.dismiss();
    owner.showSnackbar(owner.getString(R.string.failed_open_with), 3);
  }

  @Override
  public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    // Only a response that passes isSuccessful() and has a non-null body() is saved. Anything else goes through
    // onFailure.
    if (response.isSuccessful() && response.body() != null) {
      File cacheDir = owner.getExternalCacheDir();
      File file = new File(cacheDir + File.separator + properties.get("name"));
      // Rejects names that resolve outside the cache directory. For example, with cache dir /c,
      // the name "../x" resolves to /x, which is rejected.
      if (!isInsideDir(new File(String.valueOf(cacheDir)), file)) {
        onFailure(call, null);
        return;
      }
      SaveToDiskCallback callback = new SaveToDiskCallback(this);
      new FileDownloadTask(new WeakReference<>(owner), file, properties.get("path"), callback)
          .execute(response.body());
    } else {
      onFailure(call, null);
    }
  }

  private static boolean isInsideDir(File dir, File file) {
    try {
      // The trailing separator keeps a sibling path from matching. For example, /c2/x does not
      // start with "/c/".
      String dirPath = dir.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith(dirPath);
    } catch (IOException e) {
      // A path that cannot be resolved is treated as outside.
      return false;
    }
  }

}
