/*
 * Shows an account-entry dialog built by DialogFactory and, when an account is submitted, asks the
 * server for device access. requestAccess checks the server URL, builds a Retrofit client with an
 * XML converter, and sends the request asynchronously with this fragment as its callback. A
 * progress dialog is shown before the call and dismissed in onResponse or onFailure. The outcome
 * goes to the host DialogCallback: onResult with an error string resource, or onConfirm with the
 * server, the account and a flag that is true when the server answers with result 2.
 */
package ch.penta.securebox.fragment;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Patterns;

import androidx.fragment.app.DialogFragment;

import ch.penta.securebox.R;
import ch.penta.securebox.util.DialogFactory;
import ch.penta.securebox.AppState;
import ch.penta.securebox.filelist.DialogCallback;
import ch.penta.securebox.retrofit.response.GenericCommandResponse;
import ch.penta.securebox.retrofit.service.RequestDeviceAccessService;

import kotlin.Unit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

import java.util.UUID;
import timber.log.Timber;

public class AccountRequestDialog extends DialogFragment implements Callback<GenericCommandResponse> {

    /**
     * Receives every outcome; the constructor sets it, and after recreation onCreate falls back to
     * the activity.
     */
    private DialogCallback host;
    private String serverUrl;
    /**
     * Stored by requestAccess so onResponse can pass the submitted account to onConfirm.
     */
    private String account;
    private com.afollestad.materialdialogs.MaterialDialog progressDialog;

    public AccountRequestDialog(String serverUrl, DialogCallback host) {
        this.serverUrl = serverUrl;
        this.host = host;
        // Kept in the arguments, so the dialog made again after a rotation or restore has it.
        Bundle arguments = new Bundle();
        arguments.putString("SERVER_URL_PARAM", serverUrl);
        setArguments(arguments);
    }

    /** Used when the framework makes the dialog again; onCreate takes back the URL and the host. */
    public AccountRequestDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The framework restores the arguments on recreation, so the URL survives even when only
        // the no-argument constructor ran.
        this.serverUrl = getArguments().getString("SERVER_URL_PARAM");
        // After recreation the host is null, so the activity must implement DialogCallback or this
        // cast throws ClassCastException.
        if (this.host == null) {
            this.host = (DialogCallback) getActivity();
        }
    }

    /**
     * Returns Unit because it is handed to the Kotlin DialogFactory as a function value; each path
     * returns Unit.INSTANCE.
     */
    private Unit requestAccess(String account) {
        // A URL that fails the pattern is reported as invalid before any client is built or
        // request sent.
        if (!Patterns.WEB_URL.matcher(this.serverUrl).matches()) {
            host.onResult(R.string.add_account_dca_invalid_URL, null);
            return Unit.INSTANCE;
        }

        this.account = account;

        Retrofit retrofit;
        // Retrofit throws IllegalArgumentException for a base URL it rejects even after the
        // pattern check, such as one whose path does not end with a slash; that case gets the same
        // invalid-URL result.
        try {
            retrofit = new Retrofit.Builder()
                    .baseUrl(this.serverUrl)
                    .addConverterFactory(SimpleXmlConverterFactory.create())
                    .build();
        } catch (IllegalArgumentException e) {
            host.onResult(R.string.add_account_dca_invalid_URL, null);
            return Unit.INSTANCE;
        }

        RequestDeviceAccessService service = retrofit.create(RequestDeviceAccessService.class);

        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The ID's hash fills the high 64 bits and the low bits stay 0, so a device sends the same
        // ID on every call; a hash of 1 gives "00000000-0000-0001-0000-000000000000".
        String remoteClientId = new UUID(androidId.hashCode(), 0).toString();
        String remoteClientDispName = "Android-" + android.os.Build.BRAND + "-" + android.os.Build.MODEL;

        Call<GenericCommandResponse> call = service.requestDeviceAccess(
                account,
                remoteClientId,
                "4",
                remoteClientDispName,
                "Android",
                AppState.getInstance().appVersionCode,
                Build.VERSION.RELEASE
        );

        Timber.e("Starting POST Request : Request device access");
        Timber.e("POST params : remoteClientId = " + remoteClientId + " remoteClientDispName = " + remoteClientDispName);

        progressDialog = DialogFactory.instance.createProgressDialog(getContext());
        progressDialog.show();

        // Runs the request off the main thread; Retrofit delivers onResponse or onFailure on the
        // Android main thread, where the progress dialog can be dismissed.
        call.enqueue(this);

        return Unit.INSTANCE;
    }

    @Override
    public void onFailure(Call<GenericCommandResponse> call, Throwable t) {
        progressDialog.dismiss();
        Timber.e("POST Request : Request Device Access - FAILED");
        // Covers network and conversion errors; the dialog fragment itself is not dismissed here.
        this.host.onResult(R.string.add_account_dca_failed_request, null);
    }

    @Override
    public void onResponse(Call<GenericCommandResponse> call, Response<GenericCommandResponse> response) {
        progressDialog.dismiss();

        // A non-2xx HTTP status is reported the same way as a transport failure.
        if (!response.isSuccessful()) {
            Timber.e("POST Request : Request Device Access - FAILED");
            this.host.onResult(R.string.add_account_dca_failed_request, null);
            return;
        }

        GenericCommandResponse.Command command = response.body().getCommand();
        Timber.e("POST Request : Request Device Access - SUCCESS");
        Timber.e("POST response : type : " + command.getType() + " result " + command.getResult() + " message : " + command.getMessage());

        // Result 0 is a rejection carrying the server's message; any other value confirms, for
        // example 1 gives onConfirm(url, account, false) and 2 gives true.
        if (command.getResult() == 0) {
            this.host.onResult(R.string.add_account_dca_request_rejected, command.getMessage());
        } else {
            this.host.onConfirm(serverUrl, account, command.getResult() == 2);
            // The fragment is dismissed only on confirmation, so after a rejection or failure it
            // stays in place.
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return DialogFactory.instance.createAccountRequestDialog(getContext(), account -> requestAccess(account));
    }

}
