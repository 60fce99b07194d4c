/*
 * String helpers for slash-separated paths and their display labels, plus a relative time label.
 * Several map the second path segment to a root label: SHARED with the team folder account,
 * EXTERNAL, or the current account's name, read from AppState or an AccountProperties.
 * isNullOrEmpty is the null-tolerant emptiness check used here and by the sync classes.
 */
package ch.penta.securebox.util;

import android.content.res.Resources;

import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.R;
import ch.penta.securebox.model.OfflineFolder;

import java.util.Calendar;

public class PathUtils {
  /**
   * The timestamp is in seconds, and the age is cut to whole minutes, hours and days, using the
   * largest nonzero unit. For example, 7,500 s gives 125 min, 2 h and 0 days, so the hours plural
   * with 2. Under a minute, or a future timestamp, gives the plain completed string.
   */
  public static String formatTimeAgo(Resources resources, long timestamp) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(timestamp * 1000);

    long timeStampDif = ((System.currentTimeMillis() / 1000) - (calendar.getTimeInMillis() / 1000));

    int diffInMin = (int) timeStampDif / 60;
    int diffInHour = diffInMin / 60;
    int diffInDay = diffInHour / 24;

    String timeText = "";

    if (diffInDay > 0) {
      timeText = resources.getQuantityString(R.plurals.search_completed_time_days, diffInDay, diffInDay);
    } else if (diffInHour > 0) {
      timeText = resources.getQuantityString(R.plurals.search_completed_time_hours, diffInHour, diffInHour);
    } else if (diffInMin > 0) {
      timeText = resources.getQuantityString(R.plurals.search_completed_time_minutes, diffInMin, diffInMin);
    } else {
      timeText = resources.getString(R.string.search_completed);
    }
    return timeText;
  }

  /**
   * Trailing empty pieces are dropped by split, so "a/b/" gives "b".
   */
  public static String getFileName(String file) {
    if (isNullOrEmpty(file)) {
      return "";
    }
    String[] parts = file.split("/");
    return parts[parts.length - 1];
  }

  /**
   * Keeps every segment but the last, each followed by a slash, so "/x/y/f" gives "/x/y/".
   */
  public static String getParentPath(String filePath) {
    String[] parts = filePath.split("/");
    StringBuilder res = new StringBuilder();
    for (int i = 0; i < parts.length - 1; i++) {
      res.append(parts[i]).append("/");
    }
    return res.toString();
  }

  public static String getFolderLabel(String folderPath) {
    if (folderPath == null) {
      return "";
    }
    // A leading slash yields an empty first piece, so "/SHARED/t" has 3 parts. Deeper paths use
    // their last segment, and paths with fewer than 2 parts give an empty label.
    String[] parts = folderPath.split("/");
    if (parts.length > 3) {
      return parts[parts.length - 1];
    } else if (parts.length == 3) {
      if (parts[1].equals("SHARED") && parts[2].equals(AppState.getInstance().teamFolderAccount)) {
        return "Team Folders";
      } else {
        return parts[2];
      }
    } else if (parts.length == 2) {
      // The owner match ignores case and spaces around the account name.
      if (AppState.getInstance().currentAccount != null && parts[1].toLowerCase().equals(
          AppState.getInstance().currentAccount.get("account").trim().toLowerCase())) {
        return "My Files";
      } else if (parts[1].equals("EXTERNAL")) {
        return "Network Shares";
      } else {
        return "Shared with me";
      }
    } else {
      return "";
    }
  }

  public static String getRebasedParentPath(String fullPath, OfflineFolder folder) {
    String folderPath = folder.getPath();
    String newPrefixPath = folder.getUserFriendlyPath();

    // Swaps the folder path plus slash for the friendly prefix, then drops the last segment. For
    // example, path "/u/f", friendly "F/" and full "/u/f/a/b.txt" give "F/a/".
    String rebasedPath = fullPath.replace(folderPath + "/", newPrefixPath);

    StringBuilder res = new StringBuilder();
    for (int i = 0; i < rebasedPath.split("/").length - 1; i++) {
      res.append(rebasedPath.split("/")[i]).append("/");
    }
    return res.toString();
  }

  public static boolean isGifFile(String file) {
    // The check is case-sensitive on the text after the last dot; a name with no dot is compared
    // whole.
    String[] parts = file.split("\\.");
    String ext = parts[parts.length - 1];
    if (ext.equals("gif")) {
      return true;
    }
    return false;
  }

  public static boolean isNullOrEmpty(String line) {
    return (line == null || line.isEmpty());
  }

  /**
   * Gives the same result as getParentPath.
   */
  public static String getParentDirectoryPath(String path) {
    String[] parts = path.split("/");
    StringBuilder retval = new StringBuilder();
    for (int i = 0; i < parts.length - 1; i++) {
      retval.append(parts[i]).append("/");
    }
    return retval.toString();
  }

  public static String getTailAfterDelimiter(String path, String delimiter) {
    // split treats delimiter as a regex. If the delimiter occurs, the result is the delimiter
    // followed by every later piece joined, so "a:b:c" with ":" gives ":bc"; otherwise it is the
    // delimiter plus the last path segment.
    String[] parts = path.split(delimiter);
    if (parts.length > 1) {
      StringBuilder retval = new StringBuilder();
      retval.append(delimiter);
      for (int i = 1; i < parts.length; i++) {
        retval.append(parts[i]);
      }
      return retval.toString();
    } else {
      return (delimiter + path.split("/")[path.split("/").length - 1]);
    }
  }

  public static String getDisplayPath(String fullPath, boolean isFolder, AccountProperties account) {
    //case path null or empty
    if (isNullOrEmpty(fullPath) || fullPath.split("/").length < 2) {
      return "";
    } else { //1 is the position of the owner in path (after first "/")
      String[] parts = fullPath.split("/");
      if (parts[1].equals("SHARED")) {
        if (parts.length > 2 && parts[2].equals(AppState.getInstance().teamFolderAccount)) {
          parts[1] = "Team Folders";
          // Blanked so the empty check below skips the team account segment.
          parts[2] = "";
        } else {
          parts[1] = "Shared With Me";
        }
      } else {
        // Compared exactly with the trimmed account name, unlike getFolderLabel's case-insensitive
        // match.
        if (parts[1].equals(account.get("account").trim())) {
          parts[1] = "My Files";
        } else if (parts[1].equals("EXTERNAL")) {
          parts[1] = "Network Shares";
        }
      }
      StringBuilder res = new StringBuilder();
      // Files drop their own name. For example, "/SHARED/x/doc.txt" as a file gives "Shared With
      // Me/x/" when x isn't the team account.
      int len = isFolder ? parts.length : parts.length - 1;
      for (int i = 0; i < len; i++) {
        if (!parts[i].isEmpty()) {
          res.append(parts[i]).append("/");
        }
      }
      return res.toString();
    }
  }
}
