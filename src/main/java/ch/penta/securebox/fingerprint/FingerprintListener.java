/*
 * Receives the outcomes of a fingerprint attempt, as forwarded by FingerprintAuthCallback.
 */
package ch.penta.securebox.fingerprint;

public interface FingerprintListener {
    void onHelp(CharSequence helpString);

    void onFailed();

    void onError(CharSequence errString);

    void onSucceeded();
}
