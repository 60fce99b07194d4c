/*
 * At process start, onCreate plants the FileLogger tree for Timber, then copies the content
 * resolver, files and cache directory paths and the package version code into the AppState
 * singleton. On API 26 and later it also registers one high-importance notification channel with
 * lights and vibration.
 */
package ch.penta.securebox;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

import ch.penta.securebox.logging.FileLogger;
import timber.log.Timber;

public class FileCloudApplication extends Application {

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // Create the NotificationChannel, only available on API 26+
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        String name = getString(R.string.app_name);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Notifications meant for this channel must be posted with this same id.
        String CHANNEL_ID = "fc_default_channel";
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mChannel.enableVibration(true);
        mChannel.setVibrationPattern(new long[]{100, 100});
        // If the service lookup returns null, the channel is simply not registered.
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Planted first, so Timber calls made during the rest of start-up already reach the file
        // logger.
        Timber.plant(new FileLogger(this));
        AppState.getInstance().contentResolver = this.getContentResolver();
        AppState.getInstance().filesDir = this.getFilesDir().getPath();
        AppState.getInstance().cacheDir = this.getCacheDir().getPath();
        try {
            // If the package lookup fails, appVersionCode keeps its previous value, null on a
            // fresh process.
            AppState.getInstance().appVersionCode = String.valueOf(this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0).versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // This guard lets the @RequiresApi method run only where its API level is met.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }
}
