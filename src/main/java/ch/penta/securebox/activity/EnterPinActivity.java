package ch.penta.securebox.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ch.penta.securebox.PrefsWrapper;
import ch.penta.securebox.R;
import ch.penta.securebox.fingerprint.FingerprintAuthCallback;
import ch.penta.securebox.fingerprint.FingerprintListener;

/**
 * App lock screen. In create mode a new PIN is typed twice and stored as LOCK_PATTERN with
 * IS_LOCKED in the lock preferences. Otherwise the typed PIN (or an enrolled fingerprint) must
 * match the stored one. RESULT_OK on success; leaving create mode gives 42.
 */
public class EnterPinActivity extends AppCompatActivity implements FingerprintListener {

    private static final String CREATE_PIN_EXTRA = "CREATE_PIN_EXTRA";
    static final int RESULT_PIN_NOT_SET = 42;

    private TextView title;
    private EditText pinInput;
    private TextView message;

    private boolean createPin;
    /** First entry of a new PIN; null until it has been typed once. */
    private String firstPin;
    private SharedPreferences prefs;
    /** The fingerprint request of a PIN check; cancelled when the screen is destroyed. */
    private FingerprintAuthCallback fingerprint;

    public static Intent createIntent(Context context, boolean createPin) {
        Intent intent = new Intent(context, EnterPinActivity.class);
        intent.putExtra(CREATE_PIN_EXTRA, createPin);
        return intent;
    }

    private void onPinEntered() {
        String pin = pinInput.getText().toString();
        pinInput.setText("");
        if (pin.isEmpty()) {
            return;
        }
        if (!createPin) {
            if (pin.equals(prefs.getString("LOCK_PATTERN", ""))) {
                unlock();
            } else {
                message.setText(R.string.enter_pin_wrong);
            }
        } else if (firstPin == null) {
            firstPin = pin;
            title.setText(R.string.enter_pin_repeat);
            message.setText("");
        } else if (firstPin.equals(pin)) {
            prefs.edit().putString("LOCK_PATTERN", pin).apply();
            prefs.edit().putBoolean("IS_LOCKED", true).apply();
            setResult(RESULT_OK);
            finish();
        } else {
            // Two different entries: start again from the first one.
            firstPin = null;
            title.setText(R.string.enter_pin_new);
            message.setText(R.string.enter_pin_mismatch);
        }
    }

    private void unlock() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Offered only when checking a PIN on a device with a sensor and an enrolled finger.
     */
    private void startFingerprint() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        FingerprintManager manager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints()) {
            fingerprint = new FingerprintAuthCallback(this);
            fingerprint.setListener(this);
            fingerprint.startAuthentication(manager, null);
        }
    }

    @Override
    public void onHelp(CharSequence helpString) {
        message.setText(helpString);
    }

    @Override
    public void onFailed() {
        message.setText(R.string.enter_pin_fingerprint_failed);
    }

    @Override
    public void onError(CharSequence errString) {
        if (!isFinishing()) {
            message.setText(errString);
        }
    }

    @Override
    public void onSucceeded() {
        unlock();
    }

    /**
     * A new PIN can be abandoned. A PIN check cannot: the app goes to the background and this
     * screen stays on top.
     */
    @Override
    public void onBackPressed() {
        if (createPin) {
            setResult(RESULT_PIN_NOT_SET);
            finish();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        if (fingerprint != null) {
            fingerprint.stopAuthentication();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_pin);
        createPin = getIntent().getBooleanExtra(CREATE_PIN_EXTRA, false);
        prefs = new PrefsWrapper(this, getSharedPreferences("WEfewetgSecureBox", MODE_PRIVATE));
        title = findViewById(R.id.enter_pin_title);
        pinInput = findViewById(R.id.enter_pin_input);
        message = findViewById(R.id.enter_pin_message);
        Button okButton = findViewById(R.id.enter_pin_button);
        okButton.setOnClickListener(v -> onPinEntered());
        pinInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onPinEntered();
                return true;
            }
            return false;
        });

        if (createPin) {
            title.setText(R.string.enter_pin_new);
        } else if (!prefs.getBoolean("IS_LOCKED", false)) {
            // No lock is set, so there is nothing to check.
            unlock();
        } else {
            title.setText(R.string.enter_pin_current);
            startFingerprint();
        }
    }
}
