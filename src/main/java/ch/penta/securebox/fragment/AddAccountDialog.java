/*
 * Asks for a device code through a DialogFactory dialog and turns it, with the account and server
 * given at creation, into a saved server account. The three values are kept in the fragment
 * arguments and read back in onCreate. On a non-empty code, addAccount builds AccountProperties,
 * wraps them in a ServerAccount and hands it to MainActivity.saveAccountAndOpen, then the dialog
 * is dismissed.
 */
package ch.penta.securebox.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import ch.penta.securebox.R;
import ch.penta.securebox.activity.MainActivity;
import ch.penta.securebox.util.DialogFactory;
import ch.penta.securebox.AccountProperties;
import ch.penta.securebox.ServerAccount;

import kotlin.Unit;

public class AddAccountDialog extends DialogFragment {

    private boolean adminApproval;
    private String account;
    private String server;

    public AddAccountDialog(boolean adminApproval, String account, String server) {
        this.adminApproval = adminApproval;
        this.account = account;
        this.server = server;
        // Kept in the arguments, so the dialog made again after a rotation or restore has them.
        Bundle arguments = new Bundle();
        arguments.putBoolean("ADMIN_APPROVAL_PARAM", adminApproval);
        arguments.putString("ACCOUNT_PARAM", account);
        arguments.putString("SERVER_PARAM", server);
        setArguments(arguments);
    }

    /** Used when the framework makes the dialog again; onCreate takes back its values. */
    public AddAccountDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores all three values, covering both a fresh dialog and one recreated through the
        // no-argument constructor.
        this.adminApproval = getArguments().getBoolean("ADMIN_APPROVAL_PARAM");
        this.account = getArguments().getString("ACCOUNT_PARAM");
        this.server = getArguments().getString("SERVER_PARAM");
    }

    private Unit submitAccount(String deviceCode) {
        // An empty code only shows a toast; the dialog is not dismissed, so the user can enter it
        // again.
        if (deviceCode.isEmpty()) {
            Toast
                    .makeText(getActivity(), getString(R.string.incomplete_account_info), Toast.LENGTH_SHORT)
                    .show();
        } else {
            addAccount(account, server, deviceCode, adminApproval);
            dismiss();
        }

        return Unit.INSTANCE;
    }

    private void addAccount(String account, String server, String deviceCode, boolean adminApproval) {
        AccountProperties properties = new AccountProperties();
        properties.put("account", account);
        properties.put("server", server);
        properties.put("devicecodetoken", deviceCode);
        // The "adminapproval" key is present only when the flag is true; otherwise it is absent.
        if (adminApproval) {
            properties.put("adminapproval", "admin");
        }

        ServerAccount serverAccount = new ServerAccount(properties);
        // Fixed values, set the same way for every account added here.
        serverAccount.setIsAdmin("0");
        serverAccount.setOs("TONIDO_CLOUD");
        // The host activity must be MainActivity, or this cast throws ClassCastException.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.saveAccountAndOpen(serverAccount);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The admin-approval flag is passed to the factory along with the callback that receives
        // the entered code.
        return DialogFactory.instance.createDeviceCodeDialog(getContext(), this.adminApproval, deviceCode -> submitAccount(deviceCode));
    }
}
