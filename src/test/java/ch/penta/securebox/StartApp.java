/*
 * Boots the app against a file server and captures the first screen. There are two paths: with no
 * start.user, MainActivity is built from the launcher intent; otherwise openBrowser logs in and
 * the test waits for the dashboard list. The visible texts are then printed depth first, and the
 * decor view is drawn into a bitmap saved as a PNG. The graphics mode is native so that the
 * drawing produces real pixels.
 */
package ch.penta.securebox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ch.penta.securebox.activity.MainActivity;

/**
 * The README's start: the stand-in server over a folder, the app booted through its launcher
 * intent, the first screen's texts printed and its picture written to target/start.png. With
 * -Dstart.user and -Dstart.password it logs in through the app's own fields and shows the browser.
 * Not part of the test run (run it with -Dtest=StartApp).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Override
    protected String users() {
        // The users list is read from a path relative to the working directory. users() declares
        // no checked exceptions, so any read failure is rethrown unchecked.
        try {
            return new String(Files.readAllBytes(new File("stubs/fileserver/users.txt").toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected File servedFolder() throws Exception {
        // An empty start.folder counts as unset and falls back to the base class's folder.
        String folder = System.getProperty("start.folder");
        return folder != null && !folder.isEmpty() ? new File(folder) : super.servedFolder();
    }

    @Test
    public void start() throws Exception {
        System.out.println("File server: " + server.url() + " over " + root);
        String user = System.getProperty("start.user");
        Activity shown;
        if (user == null || user.isEmpty()) {
            shown = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup().get();
            // The first screen is ready once its server input field exists.
            waitFor("first screen", () -> shown.findViewById(R.id.serverInput) != null);
        } else {
            shown = openBrowser(user, System.getProperty("start.password", ""));
            // The dashboard is ready once its list holds at least one row.
            waitFor("dashboard", () -> {
                androidx.recyclerview.widget.RecyclerView list = shown.findViewById(R.id.fileListRecyclerview);
                return list != null && list.getChildCount() > 0;
            });
        }
        View content = shown.getWindow().getDecorView();
        print(content);
        // The bitmap takes the decor view's laid-out size, so the picture matches what the window
        // shows.
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName() + ", picture in " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
