/*
 * Wraps FingerprintManager authentication for one screen. startAuthentication cancels any earlier
 * request and then, only when USE_FINGERPRINT is granted, starts a new one tied to a fresh
 * CancellationSignal. Every system callback is passed on to a single FingerprintListener.
 * setListener must be called before authentication starts, because the callbacks call the listener
 * without a null check.
 */
package ch.penta.securebox.fingerprint;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;

@TargetApi(23)
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

    /**
     * Used only for the permission check.
     */
    private Context context;
    private FingerprintListener listener;
    private CancellationSignal cancellationSignal;

    public FingerprintAuthCallback(Context context) {
        this.context = context;
    }

    public void setListener(FingerprintListener listener) {
        this.listener = listener;
    }

    public void startAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        // A request still listening is cancelled before a new one replaces it.
        stopAuthentication();
        // The signal is created before the permission check, so even when authentication is
        // refused a later stopAuthentication still has a signal to cancel.
        cancellationSignal = new CancellationSignal();

        // Authentication is only started when the fingerprint permission is granted
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // With flags 0 and a null Handler, the framework delivers this object's callbacks on the
        // main looper.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    /** Cancels the active request, so the sensor stops listening for the screen that started it. */
    public void stopAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Only the message text reaches the listener; errMsgId is not passed on.
        listener.onError(errString);
    }

    @Override
    public void onAuthenticationFailed() {
        listener.onFailed();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        listener.onHelp(helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        listener.onSucceeded();
    }
}
