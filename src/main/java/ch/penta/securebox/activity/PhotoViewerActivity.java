package ch.penta.securebox.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.AppState;
import ch.penta.securebox.CookieStore;
import ch.penta.securebox.PrefsWrapper;
import ch.penta.securebox.R;
import ch.penta.securebox.adapter.PhotoPagerAdapter;
import ch.penta.securebox.components.SnackbarHelper;
import ch.penta.securebox.net.HttpRequestTask;
import ch.penta.securebox.util.FileUtils;

import com.google.android.material.snackbar.Snackbar;

import java.net.CookieHandler;
import java.util.HashMap;

/*
 * This activity displays a photo in full screen mode.
 */

public class PhotoViewerActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, HttpRequestTask.ResultListener {

    /**
     * A new adapter is created in setupPager on every resume that passes the lock check.
     */
    private PhotoPagerAdapter pagerAdapter = null;
    private int currentIndex;
    private ViewPager pager;
    @BindView(R.id.photo_preview_title)
    TextView toolbarTitle;
    @BindView(R.id.photo_preview_close_button)
    ImageView closeButton;

    private int startIndex;
    /**
     * Only filled from the intent extras. After recreation from saved state it stays null.
     */
    private byte[] photoBytes;
    private ProgressDialog progressDialog;

    private AccountProperties photoData;

    /*
     * An event handler when the close button of the toolbar is clicked
     */
    private void onCloseClicked(View view) {
        onBackPressed();
    }

    // On every resume, asks for the PIN when the app lock applies
    private void checkLockAndShow() {
        if (AppState.getInstance().lockCheckPending) {
            SharedPreferences prefs = new PrefsWrapper(this, this.getSharedPreferences("WEfewetgSecureBox", MODE_PRIVATE));
            boolean locked = prefs.getBoolean("IS_LOCKED", false);
            if (locked) {
                // The pause caused by the PIN screen then clears lockCheckPending, so returning from that
                // screen does not ask again.
                AppState.getInstance().expectedPause = true;
                Intent intent = EnterPinActivity.createIntent(this, false);
                startActivityForResult(intent, 0);
            } else {
                setupPager();
            }
        } else {
            setupPager();
        }
    }

    /*
     * Shows the name of the given photo in the toolbar
     */
    @SuppressWarnings("unchecked")
    private void showPhoto(int index) {
        currentIndex = index;
        if (AppState.getInstance().viewerImages == null || AppState.getInstance().viewerImages.isEmpty()) {
            SnackbarHelper.MessageBar.make(findViewById(android.R.id.content), 3, getString(R.string.generic_error)).show();
            onBackPressed();
        } else {
            // index must be below the size of viewerImages; otherwise get throws
            // IndexOutOfBoundsException.
            HashMap<String, String> photo = AppState.getInstance().viewerImages.get(index);
            toolbarTitle.setText(photo.get("name"));
        }
    }

    private void setupPager() {
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager(), currentIndex, photoBytes);
        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
        pager.setCurrentItem(currentIndex);
    }

    /**
     * Flags the app state before navigating back
     */
    @Override
    public void onBackPressed() {
        // The pause that follows clears lockCheckPending, so the screen returned to does not ask for the
        // PIN.
        AppState.getInstance().expectedPause = true;
        super.onBackPressed();
    }

    /**
     * On create the view and if a saveinstancestate is not null, then set the current photo index
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws an AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.photo_viewer_activity_pager);
        ButterKnife.bind(this);

        postponeEnterTransition();

        CookieHandler.setDefault(CookieStore.getInstance().cookieManager);

        if (savedInstanceState != null) {
            // After recreation, both indices start from the saved current photo.
            currentIndex = startIndex = savedInstanceState.getInt("CURRENT_PHOTO_NO");
        } else {
            Bundle extras = getIntent().getExtras();
            // Extras must be present. A missing "startindex" key gives 0.
            startIndex = extras.getInt("startindex");
            photoBytes = extras.getByteArray("photosbytes");
            currentIndex = startIndex;
        }

        // Cleared so the first resume, right after opening, does not ask for the PIN.
        AppState.getInstance().lockCheckPending = false;
        closeButton.setOnClickListener((View view) -> onCloseClicked(view));
        showPhoto(startIndex);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        showPhoto(position);
    }

    @Override
    public void onPause() {
        if (AppState.getInstance().expectedPause) {
            AppState.getInstance().lockCheckPending = false;
            AppState.getInstance().expectedPause = false;
        } else {
            AppState.getInstance().lockCheckPending = true;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkLockAndShow();
    }

    /**
     * On retaining the instance, retain the last state photo
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CURRENT_PHOTO_NO", currentIndex);
    }

    @Override
    public void onResult(boolean success, HttpRequestTask task) {
        if (success) {
            // Dismisses only while the dialog is showing and the activity is not finishing.
            if (progressDialog.isShowing() && !isFinishing()) {
                progressDialog.dismiss();
            }

            // Works on a clone, so setting "path" does not change photoData.
            AccountProperties properties = (AccountProperties) photoData.clone();
            properties.put("path", task.downloadPath);

            FileUtils.openFile(properties, this);
        } else {
            progressDialog.dismiss();
            Snackbar sb = Snackbar.make(findViewById(android.R.id.content), getString(R.string.failed_open_with), Snackbar.LENGTH_LONG);

            sb.setAction("OK", (View view) -> {

            });

            sb.setActionTextColor(Color.RED);
            sb.show();
        }

    }
}
