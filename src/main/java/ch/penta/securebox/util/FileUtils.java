/*
 * Static helpers for file handling, media sync settings and server responses. The extension and
 * MIME checks classify a name, and getIconForExtension combines them to pick a drawable. openFile
 * and shareFile turn a stored path into a FileProvider content URI and launch a chooser; the MIME
 * type comes from the name, then getEpubMimeType, then a wildcard. The media sync helpers read one
 * private preference file whose values are strings, with "1" meaning on, and drive the MediaSync
 * instance held by the AppState singleton. Other helpers map between Entry and AccountProperties,
 * pick server commands per view and level, and copy files into the cache.
 */
package ch.penta.securebox.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import ch.penta.securebox.AccountList;
import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.MediaSync;
import ch.penta.securebox.R;
import ch.penta.securebox.ResponseParser;
import ch.penta.securebox.ViewType;
import ch.penta.securebox.components.SnackbarHelper;
import ch.penta.securebox.filelist.PathListener;
import ch.penta.securebox.net.HttpRequestTask;
import ch.penta.securebox.offline.FileDownloadTask;
import ch.penta.securebox.retrofit.model.Entry;

import okhttp3.ResponseBody;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FileUtils {

    /**
     * Checks if a supplied extension is a known image extension.
     */
    public static boolean isImageExtension(String ext) {
        // A null extension is not an image; otherwise the match ignores case, so "JPG" and "jpg"
        // both count.
        if (ext == null) return false;

        return (
                ext.equalsIgnoreCase("jpg")
                        || ext.equalsIgnoreCase("jpeg")
                        || ext.equalsIgnoreCase("png")
                        || ext.equalsIgnoreCase("cr2")
                        || ext.equalsIgnoreCase("crw")
                        || ext.equalsIgnoreCase("pef")
                        || ext.equalsIgnoreCase("arw")
                        || ext.equalsIgnoreCase("tga")
                        || ext.equalsIgnoreCase("psd")
                        || ext.equalsIgnoreCase("sgi")
                        || ext.equalsIgnoreCase("nef")
                        || ext.equalsIgnoreCase("gif")
                        || ext.equalsIgnoreCase("raf")
        );
    }

    public static boolean isDocumentType(String ext) {
        // Returns false for whatever PathUtils.isNullOrEmpty rejects, before any comparison is
        // made.
        if (PathUtils.isNullOrEmpty(ext)) return false;

        // Bare extensions and full MIME type strings are both accepted, so either p.get("ext") or
        // a content type can be passed. The match uses equals and is case-sensitive, so "PDF" does
        // not match, unlike the other extension checks.
        return ext.equals("pdf") ||
                ext.equals("txt") ||
                ext.equals("docx") ||
                ext.equals("xlsx") ||
                ext.equals("pptx") ||
                ext.equals("application/pdf") ||
                ext.equals("text/plain") ||
                ext.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") ||
                ext.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") ||
                ext.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation");

    }

    /**
     * Checks if a supplied extension is a known video extension.
     */
    public static boolean isVideoExtension(String ext) {
        // Same contract as isImageExtension: null gives false and the comparison ignores case.
        if (ext == null) return false;

        return (
                ext.equalsIgnoreCase("mov")
                        || ext.equalsIgnoreCase("mp4")
                        || ext.equalsIgnoreCase("avi")
                        || ext.equalsIgnoreCase("mpg")
                        || ext.equalsIgnoreCase("mpeg")
                        || ext.equalsIgnoreCase("vob")
                        || ext.equalsIgnoreCase("mkv")
                        || ext.equalsIgnoreCase("wmv")
                        || ext.equalsIgnoreCase("xvid")
                        || ext.equalsIgnoreCase("flv")
                        || ext.equalsIgnoreCase("divx")
                        || ext.equalsIgnoreCase("swf")
                        || ext.equalsIgnoreCase("3gp")
                        || ext.equalsIgnoreCase("mts")
                        || ext.equalsIgnoreCase("m2ts")
                        || ext.equalsIgnoreCase("m4v")
        );
    }

    /*
     * Shows an intent chooser that opens the selected file with any suitable apps.
     */
    public static void openFile(AccountProperties p, Context context) {
        String type = null;

        try {
            // guessContentTypeFromName can throw StringIndexOutOfBoundsException for some names.
            // It is caught here so the fallbacks below still pick a type instead of the whole open
            // failing.
            type = URLConnection.guessContentTypeFromName(p.get("name"));
        } catch (StringIndexOutOfBoundsException ex) {
            Timber.e("Unable to guess file type for file : %s", p.get("name"));
        }//end try

        // If the mime type cannot be guessed from the name, fall back to the epub type, then to a wildcard.
        if (type == null) {
            type = getEpubMimeType(p.get("ext"));
        }

        if (type == null) {
            type = "*/*";
        }

        String filePath = p.get("path");
        File file = new File(filePath);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // setFlags replaces all flags with the read grant, which lets the receiving app read the
        // content URI without holding storage permissions itself.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority must equal the package name plus ".FileProvider", matching the provider
        // declared for the app. FileProvider throws IllegalArgumentException if the file lies
        // outside that provider's configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", file);
        intent.setDataAndType(uri, type);

        // The chooser is used even when one app could handle the type, so the user always picks
        // the target app.
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.open_with));
        context.startActivity(chooser);
    }

    /*
     * Formats a filesize to B, KB, MB, GB or TB.
     */
    public static String formatFileSize(long size) {
        // Zero and negative sizes return early because Math.log10 of such values is negative
        // infinity or NaN.
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the power of 1024 below the size, truncated toward zero. Example: 1536
        // gives log10(1536)/log10(1024) ≈ 1.06, so 1 and "KB". 500 gives ≈ 0.90, so 0 and "B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));

        // The pattern keeps at most one decimal and adds grouping separators in the default
        // locale, so 1536 becomes 1536/1024 = 1.5 and prints "1.5 KB".
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static void applyTwoLineLayout(TextView title, TextView subtitle) {

        // One params object is shared by both views: full width, height wrapping the text. Gravity
        // then pins the title to the top and the subtitle to the bottom.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(params);
        title.setGravity(Gravity.TOP);

        subtitle.setLayoutParams(params);
        subtitle.setGravity(Gravity.BOTTOM);

    }

    public static void centerTextView(TextView t) {
        // MATCH_PARENT in both directions gives the view its parent's full height, so
        // CENTER_VERTICAL centres the text within that height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        t.setLayoutParams(params);
        t.setGravity(Gravity.CENTER_VERTICAL);
    }

    /*
     * Starts media sync process for media upload to a specified cloud target.
     */
    public static void startMediaSync() {
        // The MediaSync instance is created lazily on first use and kept in AppState, so every
        // later call works on the same object.
        if (AppState.getInstance().mediaSync == null) {
            AppState.getInstance().mediaSync = new MediaSync();
        }

        // Starting is skipped while a sync is in progress, so repeated calls never start a second
        // run.
        if (!AppState.getInstance().mediaSync.isSyncInProgress()) {
            AppState.getInstance().mediaSync.startSync();
        }
    }

    /*
     * Stops media sync process that uploads media to a specified cloud target.
     */
    public static void stopMediaSync() {
        // Does nothing if sync was never started. The instance is kept after stopping, so a later
        // startMediaSync reuses it.
        if (AppState.getInstance().mediaSync != null) {
            AppState.getInstance().mediaSync.stopSync();
        }
    }

    /*
     * Retrieves the currently set media sync target for instant photo and video upload.
     */
    public static String getMediaSyncTarget(Context c) {
        // This preference file name is shared with isMediaSyncEnabled, isMediaSyncWifiOnly and
        // getMediaSyncLastUpload.
        SharedPreferences p = c.getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE);
        String prefTarget = p.getString("MEDIA_SYNC_TARGET", "");
        // A missing key and an empty stored string both read as "", which is returned as null, so
        // callers see null for "no target".
        return (prefTarget.equalsIgnoreCase("")) ? null : prefTarget;
    }

    /*
     * Determines if a viewId is a listing view or not.
     */
    public static boolean isListingView(ViewType pViewId, int level) {
        // FILES and RECENT always count as listings; any other ViewType except FAVORITES is logged
        // and returns false.
        if (pViewId == ViewType.FILES)
            return true;

        if (pViewId == ViewType.RECENT)
            return true;

        // Only level 2 and deeper of FAVORITES counts as a listing. Those are the levels where
        // getFileListCommand returns the same "/core/getfilelist" command that FILES uses.
        if (pViewId == ViewType.FAVORITES)
            return level > 1;

        Timber.e("FCUtils::getFileListCmdForView Uknown View ID!");
        return false;

    }

    public static String sha1Hex(String message) throws NoSuchAlgorithmException {
        // The digest is 20 bytes, so the returned hex string is 40 lowercase characters.
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        // getBytes() uses the platform default charset, so non-ASCII input hashes according to
        // that encoding.
        byte[] hash = digest.digest(message.getBytes());
        return toHex(hash);
    }

    private static String toHex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            // Formatter adds 256 to negative Byte arguments for %x, so every byte yields exactly
            // two hex digits; for example -1 gives "ff".
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    /**
     * Copies the log file at the given path to the destination directory.
     * @return the file path of the copied file or null, if error occurred.
     */
    public static String copyLogFile(String cacheDir, String pathDirDest){
        // The timestamp uses the device's default locale and time zone. The target name is
        // "Android_", then the account name and an underscore if one is set, then the timestamp
        // and ".log".
        String date = new SimpleDateFormat( "yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(new Date());
        StringBuilder sb = new StringBuilder();
        sb.append("Android_");
        if(AppState.getInstance().accountName != null) {
            sb.append(AppState.getInstance().accountName).append("_");
        }
        sb.append(date).append(".log");
        File destCacheFile = new File(pathDirDest, sb.toString());

        try {
            // The cacheDir argument is opened as a file, so it must be the path of the log file
            // itself, not a directory.
            FileInputStream inputStream = new FileInputStream(cacheDir);
            FileOutputStream fileOutputStream = new FileOutputStream(destCacheFile);

            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = fileOutputStream.getChannel();
            long size = inChannel.size();
            // transferTo copies from position 0 for the length read from the source channel just
            // before.
            inChannel.transferTo(0, size, outChannel);
            inputStream.close();
            fileOutputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException while opening or copying is printed and reported as null instead of
            // a path.
            return null;
        }
        return (destCacheFile.getPath());
    }

    public static void deleteAppFiles(Context c) {
        // Deletes the app's internal files directory and everything in it, including the directory
        // itself.
        deleteRecursively(c.getFilesDir());
    }

    public static void deleteRecursively(File fileOrDirectory) {
        // Depth-first: children are removed before their parent, because File.delete only removes
        // a directory once it is empty.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);

        fileOrDirectory.delete();
    }

    public static boolean parseResultOk(HttpRequestTask pTaskData) {
        ResponseParser parser = new ResponseParser();
        // The buffered response bytes are parsed by ResponseParser, with "command" passed as the
        // item name.
        ByteArrayInputStream b = new ByteArrayInputStream(pTaskData.responseBody.toByteArray());
        try {
            parser.parse(b, "command");
            // A response without items counts as success; only an explicit first item is
            // inspected.
            if (parser.items == null || parser.items.size() == 0)
                return true;

            String result = parser.items.get(0).get("result");
            // Success only when the first item's "result" equals "1", ignoring case; any other
            // value is false. Parse errors also give false.
            return result.equalsIgnoreCase("1");

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void downloadEntryFile(Activity activity, String baseUrl, Entry entry, PathListener linkListener) {
        // The download runs asynchronously through ServiceRequests.downloadFile2, and the outcome
        // arrives in this callback.
        ServiceRequests.downloadFile2(baseUrl, entry.getPath(), new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // An unsuccessful status or missing body goes through onFailure with a null
                // throwable, so the user sees the same message but nothing is logged.
                if (!response.isSuccessful() || response.body() == null) {
                    onFailure(call, null);
                    return;
                }

                // File.getName keeps only the last path segment, and ".", ".." and "" are
                // rejected. Together these keep the cache file directly inside the external cache
                // directory.
                String fileName = entry.getName() == null ? null : new File(entry.getName()).getName();
                if ("..".equals(fileName) || ".".equals(fileName) || "".equals(fileName)) {
                    onFailure(call, null);
                    return;
                }

                File cacheFile = new File(activity.getExternalCacheDir() + File.separator + fileName);

                // The activity is passed as a WeakReference so the download task does not keep it
                // alive. The response body is streamed into cacheFile by the task, and
                // linkListener receives the entry path.
                FileDownloadTask fileTask = new FileDownloadTask(new WeakReference<>(activity), cacheFile, entry.getPath(), linkListener);
                fileTask.execute(response.body());

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {

                if (throwable != null)
                    Timber.e("DownloadFile FAILED : %s", throwable.getMessage());

                // Shown on the activity's root content view for both network failures and rejected
                // responses.
                SnackbarHelper.MessageBar.make(((ViewGroup) activity.getWindow().findViewById(android.R.id.content)), 3, activity.getString(R.string.download_notcompleted)).show();


            }
        });
    }

    /*
     * Shows an intent chooser that sends the selected file to any suitable app.
     */
    public static void shareFile(AccountProperties p, Activity activity) {
        String filePath = p.get("path");
        // Same type fallback as openFile, with the same StringIndexOutOfBoundsException
        // handling.
        String type = null;
        try {
            type = URLConnection.guessContentTypeFromName(p.get("name"));
        } catch (StringIndexOutOfBoundsException ex) {
            Timber.e("Unable to guess file type for file : %s", p.get("name"));
        }

        // If the mime type cannot be guessed from the name, fall back to the epub type, then to a wildcard.
        if (type == null) {
            type = getEpubMimeType(p.get("ext"));
        }

        if (type == null) {
            type = "*/*";
        }

        File file = new File(filePath);
        // ACTION_SEND delivers the file as an attachment through EXTRA_STREAM, unlike openFile's
        // ACTION_VIEW. The same FileProvider authority rule applies.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", file);

        // The content URI goes in EXTRA_STREAM, and setType carries the MIME type; no data URI is
        // set.
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType(type);
        activity.startActivity(Intent.createChooser(shareIntent, "Send file"));
    }

    public static AccountProperties entryToFileItem(Entry selectedEntry) {
        // Keys written here are the ones read back by toEntry and by openFile and shareFile
        // ("path", "name", "ext"). Numeric fields are stored as their String.valueOf text.
        AccountProperties p = new AccountProperties();
        p.put("path", selectedEntry.getPath());
        p.put("dirpath", selectedEntry.getDirPath());
        p.put("name", selectedEntry.getName());
        p.put("ext", selectedEntry.getExt());
        p.put("fullsize", String.valueOf(selectedEntry.getFullsize()));
        p.put("modified", String.valueOf(selectedEntry.getModified()));
        p.put("type", selectedEntry.getType());
        p.put("size", selectedEntry.getSize());
        p.put("modifiedepoch", selectedEntry.getModifiedEpoch());
        p.put("isroot", selectedEntry.getIsroot());
        p.put("isshared", selectedEntry.getIsShared());
        p.put("canupload", selectedEntry.getCanupload());
        p.put("candownload", selectedEntry.getCandownload());
        p.put("favoritelistid", selectedEntry.getFavoriteListId());
        p.put("commented", selectedEntry.getCommented());
        p.put("colortag", selectedEntry.getColorTag());
        return p;
    }

    public static String getMediaSyncLastUpload(Context c) {
        SharedPreferences p = c.getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE);
        // "--" is returned when no upload time has been saved yet.
        return p.getString("MEDIA_SYNC_LAST_UPLOAD", "--");
    }

    public static int measureBundleSize(Bundle bundle) {
        // Parcel.obtain takes a parcel from the system pool, and writeBundle serialises the bundle
        // into it.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        int size = parcel.dataSize(); // Size in bytes
        // The size is read before recycle, because recycle returns the parcel to the pool and its
        // data must not be used after that.
        parcel.recycle();
        return size;
    }

    public static String parseResultMessage(HttpRequestTask pTaskData) {
        ResponseParser parser = new ResponseParser();
        ByteArrayInputStream b = new ByteArrayInputStream(pTaskData.responseBody.toByteArray());
        try {
            parser.parse(b, "command");
            // Returns the "message" of the first parsed item; parse errors fall through to the
            // empty string below.
            return parser.items.get(0).get("message");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String getFileListCommand(ViewType pViewId, int level) {
        Timber.e("ViewID = %s", pViewId);

        // Picks the server command path for a view. The FAVORITES branch depends on how deep the
        // user has navigated.
        if (pViewId == ViewType.FILES)
            return "/core/getfilelist";

        if (pViewId == ViewType.RECENT)
            return "/core/getfavoritesinnamedlist?name=Recent";

        if (pViewId == ViewType.FAVORITES) {
            Timber.e("FCUtils::getFileListCmdForView Level=%s", level);

            // Level 0 lists the favourite lists themselves; getViewListName returns "favoritelist"
            // for the same case.
            if (level == 0)
                return "/core/getallfavoritelists?type=favorites";

            // Level 1 returns the command with the id query parameter left empty.
            if (level == 1)
                return "/core/getfavoritesinlist?id=";

            // Level 2 and deeper browse folders with the normal file list command.
            return "/core/getfilelist";
        }

        Timber.e("FCUtils::getFileListCmdForView Uknown View ID!");
        // Unknown view types return null, so callers must handle a missing command.
        return null;
    }

    /*
     * Called for a list of content URIs that have been selected by a file chooser intent. Copies the files
     * from the content store to the applications local private cache directory.
     */
    public static List<String> copyUrisToCache(List<Uri> uriList, Context context) {
        List<String> pathList = new ArrayList<>();
        // Each URI is handled on its own: an exception inside the try skips only that URI, so the
        // result can be shorter than uriList. Paths keep the order of the successful URIs.
        for (int i = 0; i < uriList.size(); i++) {
            Uri uri = uriList.get(i);

            try {
                String[] columns = {OpenableColumns.DISPLAY_NAME};
                Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                String mimeType = context.getContentResolver().getType(uri);
                // The extension is only used for generated names; a provider-supplied display name
                // is kept as it is.
                String ext = "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                String fileName = null;

                // Try to obtain filename if the provider allows access.
                // If no name can be obtained, use a generic name followed by a counter (in order to handle multiple files).
                // File names need to be unique as they overwrite each other otherwise.
                if (cursor != null && cursor.moveToFirst()) {
                    fileName = cursor.getString(0);
                    // Keep only the last path segment so the copy stays inside the cache directory.
                    if (fileName != null) {
                        fileName = new File(fileName).getName();
                    }
                } else {
                    // Generated name: the current time in milliseconds, a dash, the index i and
                    // ext. For example, the third URI with type image/png becomes
                    // "<millis>-2.png", and the index keeps names from one call distinct.
                    long now = new Date().getTime();
                    fileName = ("" + now + "-" + i + ext);
                }

                // Files go into the private internal cache, not the external cache used by
                // downloadEntryFile.
                String filePath = context.getCacheDir() + "/" + fileName;
                File file = new File(filePath);
                OutputStream outputStream = new FileOutputStream(file);
                byte[] buffer = new byte[4096];
                int length;
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }

                outputStream.flush();
                outputStream.close();
                inputStream.close();
                // A path is added only after its copy finished without an exception.
                pathList.add(file.getPath());

            } catch (Exception e) {
                // Errors are printed and the loop continues with the next URI.
                e.printStackTrace();
            }

        }

        return pathList;
    }

    public static int getIconForExtension(String ext) {
        // For whatever PathUtils.isNullOrEmpty rejects, and for any extension that no rule below
        // matches, the generic file icon is returned.
        if (PathUtils.isNullOrEmpty(ext))
            return R.drawable.ic_file;

        // All comparisons here ignore case, so "PDF" and "pdf" get the same icon.
        if (ext.equalsIgnoreCase("pdf"))
            return R.drawable.ic_pdf;

        if (ext.equalsIgnoreCase("doc") || ext.equalsIgnoreCase("docx"))
            return R.drawable.ic_doc;

        if (ext.equalsIgnoreCase("ppt") || ext.equalsIgnoreCase("pptx"))
            return R.drawable.ic_ppt;

        if (ext.equalsIgnoreCase("xls") || ext.equalsIgnoreCase("xlsx"))
            return R.drawable.ic_xls;

        // The remaining categories are matched by the shared extension checks, so adding an
        // extension there also changes the icon chosen here.
        if (isImageExtension(ext))
            return R.drawable.ic_image;

        if (isAudioExtension(ext))
            return R.drawable.ic_music;

        if (isVideoExtension(ext))
            return R.drawable.ic_video;

        if (isArchiveExtension(ext))
            return R.drawable.ic_archive;


        return R.drawable.ic_file;
    }

    public static boolean isMediaSyncEnabled(Context c) {
        SharedPreferences p = c.getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE);
        String prefMediaSyncEnabled = p.getString("MEDIA_SYNC_ENABLED", "");

        // On first read, with no stored value, "1" is written synchronously with commit and true
        // is returned. Later reads are true only for "1", ignoring case.
        if (prefMediaSyncEnabled.equalsIgnoreCase("")) {
            // Set default value to enabled.
            p.edit().putString("MEDIA_SYNC_ENABLED", "1").commit();
            return true;
        } else
            return prefMediaSyncEnabled.equalsIgnoreCase("1");
    }

    /*
     * Checks if media sync is set to upload over Wifi only.
     */
    public static boolean isMediaSyncWifiOnly(Context c) {
        SharedPreferences p = c.getSharedPreferences("WexfgearqSecureBox", Context.MODE_PRIVATE);
        // A missing value means Wi-Fi only. Unlike isMediaSyncEnabled, that default is not written
        // back.
        String prefMediaSyncWifiOnly = p.getString("MEDIA_SYNC_WIFI_ONLY", "1");
        return prefMediaSyncWifiOnly.equalsIgnoreCase("1");
    }

    /*
     * Depending on the viewId and level parameter, this function returns
     * either "favoritelist" or "entry".
     */
    public static String getViewListName(ViewType pViewId, int level) {
        // "favoritelist" only for the top level of FAVORITES; every other view and level,
        // including unknown ones, gives "entry".
        if (pViewId == ViewType.FAVORITES && level == 0)
            return "favoritelist";

        return "entry";
    }

    /**
     * Retrieves device screen information.
     *
     * @return 0 = width, 1 = height, 2 = density (dpi)
     */
    public static String[] getScreenInfo(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Metrics come from the default display.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // density is the scale against 160 dpi, so a density of 2.0 gives 320 and 2.75 gives 440.
        // The cast truncates any fraction.
        int densityDpi = ((int) (metrics.density * 160f));

        return (new String[]{
                String.valueOf(width) + "px",
                String.valueOf(height) + "px",
                String.valueOf(densityDpi) + "dpi"
        });
    }

    /**
     * Checks if a supplied extension is a known Archive extension or not.
     */
    public static boolean isArchiveExtension(String ext) {
        if (ext == null) return false;

        // The compound entries "tar.gz" and "tar.bz2" match only when the caller passes the whole
        // compound suffix, not just "gz".
        return (ext.equalsIgnoreCase("zip")
                || ext.equalsIgnoreCase("zipx")
                || ext.equalsIgnoreCase("rar")
                || ext.equalsIgnoreCase("tar.bz2")
                || ext.equalsIgnoreCase("tar.gz")
                || ext.equalsIgnoreCase("7z")
        );

    }

    /**
     * Determines the mime type for epub files.
     *
     * @param ext The file type (e.g.: zip, docs)
     * @return The mime type for epub files, a wildcard type if ext is null, else null.
     */
    public static String getEpubMimeType(String ext) {
        // A null extension returns the wildcard itself, not null, so openFile and shareFile skip
        // their own null fallback in that case.
        if (ext == null)
            return "*/*";
        return ext.equalsIgnoreCase("epub") ? "application/epub+zip" : null;
    }

    /**
     * Shows a folder picker for the offline download destination folder.
     */
    public static void showOfflineFolderPicker(Activity activity, PathCallback listener) {
        com.codekidlabs.storagechooser.StorageChooser.Theme colorsBuilder = new com.codekidlabs.storagechooser.StorageChooser.Theme(activity);
        // The array returned by getDefaultScheme() is changed in place and handed back through setScheme() before the
        // builder is used.
        int[] colorArray = colorsBuilder.getDefaultScheme();
        // Six slots of the default scheme are set to the app's blue.
        colorArray[0] = activity.getResources().getColor(R.color.fc_blue);
        colorArray[5] = activity.getResources().getColor(R.color.fc_blue);
        colorArray[6] = activity.getResources().getColor(R.color.fc_blue);
        colorArray[12] = activity.getResources().getColor(R.color.fc_blue);
        colorArray[11] = activity.getResources().getColor(R.color.fc_blue);
        colorArray[14] = activity.getResources().getColor(R.color.fc_blue);
        colorsBuilder.setScheme(colorArray);

        com.codekidlabs.storagechooser.Content settings = new com.codekidlabs.storagechooser.Content();
        settings.setInternalStorageText(activity.getString(R.string.offline_files_download_space_internal));
        // Button labels are upper-cased with the default locale.
        settings.setCancelLabel(activity.getString(R.string.cancel).toUpperCase());
        settings.setSelectLabel(activity.getString(R.string.offline_files_download_select).toUpperCase());
        settings.setTextfieldHintText(activity.getString(R.string.offline_files_download_folder_hint));
        settings.setFolderCreatedToastText(activity.getString(R.string.offline_files_download_folder_created));
        settings.setFolderErrorToastText(activity.getString(R.string.offline_files_download_folder_created_failed));
        settings.setCreateLabel(activity.getString(R.string.offline_files_download_folder_create_button).toUpperCase());
        settings.setOverviewHeading(activity.getString(R.string.offline_files_download_space));

        /* build dialog */
        com.codekidlabs.storagechooser.StorageChooser.Builder builder = new com.codekidlabs.storagechooser.StorageChooser.Builder();
        builder.withActivity(activity);
        builder.withFragmentManager(activity.getFragmentManager());
        builder.withMemoryBar(false);
        builder.withContent(settings);
        builder.allowCustomPath(true);
        builder.allowAddFolder(true);
        // "dir" makes the chooser select directories rather than files.
        builder.setType("dir");

        builder.setTheme(colorsBuilder);
        com.codekidlabs.storagechooser.StorageChooser dialog = builder.build();
        // The chosen path is forwarded unchanged to the caller's PathCallback.
        dialog.setOnSelectListener(listener::onPathSelected);
        dialog.show();

    }

    /**
     * Converts the given account properties into an entry object.
     */
    public static Entry toEntry(AccountProperties item) {
        Entry entry = new Entry();
        entry.setPath(item.get("path"));
        entry.setDirPath(item.get("dirpath"));
        entry.setName(item.get("name"));
        entry.setExt(item.get("ext"));
        // fullsize is parsed only when present, because Long.valueOf(null) throws
        // NumberFormatException.
        if (item.get("fullsize") != null)
            entry.setFullsize(Long.valueOf(item.get("fullsize")));
        entry.setModified(item.get("modified"));
        entry.setType(item.get("type"));
        entry.setSize(item.get("size"));
        entry.setModifiedepoch(item.get("modifiedepoch"));
        // Reads back the keys written by entryToFileItem except isroot, canupload, candownload and
        // commented.
        entry.setIsShared(item.get("isshared"));
        entry.setFavoritelistid(item.get("favoritelistid"));
        entry.setColorTag(item.get("colortag"));
        return entry;
    }

    /**
     * Checks if an active wifi network connection is available on the device.
     */
    public static boolean isWifiConnected(Context c) {
        ConnectivityManager cm =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only the active network is checked. getActiveNetworkInfo returns null without
        // connectivity, which gives false, and a Wi-Fi link that is not the active network also
        // gives false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);

    }

    /**
     * Checks if a supplied extension is a known Audio extension or not.
     */
    public static boolean isAudioExtension(String ext) {
        if (ext == null) return false;
        return (ext.equalsIgnoreCase("mp3")
                || ext.equalsIgnoreCase("flac")
                || ext.equalsIgnoreCase("aac")
                || ext.equalsIgnoreCase("wma")
                || ext.equalsIgnoreCase("m4a")
                || ext.equalsIgnoreCase("wav")
                || ext.equalsIgnoreCase("m4b")
                || ext.equalsIgnoreCase("ogg")
        );

    }

    /**
     * Checks if an account list contains a certain file name.
     *
     * @param list     The list in which to find the name.
     * @param fileName The name of the file entry.
     * @return True if the name exists, otherwise false.
     */
    public static boolean containsFileName(AccountList list, String fileName) {
        // Linear scan that returns on the first match.
        for (AccountProperties item : list) {
            String name = item.get("name");
            // Compares lower-cased copies in the default locale, so "Photo.JPG" matches
            // "photo.jpg". Empty or null item names are skipped, but fileName itself must not be
            // null once a named item is reached.
            if (!PathUtils.isNullOrEmpty(name) && name.toLowerCase().equals(fileName.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public interface PathCallback {
        /**
         * Receives the directory chosen in showOfflineFolderPicker.
         */
        void onPathSelected(String path);
    }
}
