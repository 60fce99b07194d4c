package ch.penta.securebox.activity;

import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.R;
import ch.penta.securebox.offline.FileDownloadTask;

import h.d0;

import j.b_2;
import j.d_2;
import j.r;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import k.a.a;

// Saves a converted document into the external cache directory.
class DocConvertCallback implements d_2<d0> {

  DocConvertCallback(ServerActivity owner, AccountProperties properties) {
    this.owner = owner;
    this.properties = properties;
  }

  final ServerActivity owner;
  final AccountProperties properties;

  @Override
  public void F(b_2<d0> call, Throwable t) {
    // t is null when y reports a failed or empty response.
    if (t != null)
      a.b("DocConvert FAILED : %s", t.getMessage());
    owner.loadingDialog.dismiss();
    owner.showSnackbar(owner.getString(R.string.failed_open_with), 3);
  }

  @Override
  public void y(b_2<d0> call, r<d0> response) {
    // Only a response that passes f() and has a non-null a() is saved. Anything else goes through
    // F.
    if (response.f() && response.a() != null) {
      File cacheDir = owner.getExternalCacheDir();
      File file = new File(cacheDir + File.separator + properties.get("name"));
      // Rejects names that resolve outside the cache directory. For example, with cache dir /c,
      // the name "../x" resolves to /x, which is rejected.
      if (!isInsideDir(new File(String.valueOf(cacheDir)), file)) {
        F(call, null);
        return;
      }
      SaveToDiskCallback callback = new SaveToDiskCallback(this);
      new FileDownloadTask(new WeakReference<>(owner), file, properties.get("path"), callback)
          .execute(response.a());
    } else {
      F(call, null);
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
