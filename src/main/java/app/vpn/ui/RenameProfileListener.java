/*
 * Rename dialog handler that reads the new name from the dialog's text field. It sends that name
 * together with the current one to OpenVPNService as a RENAME_PROFILE intent.
 */
package app.vpn.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import net.alrolin.openvpn.OpenVPNClient;
import net.alrolin.openvpn.OpenVPNService;

/**
 *  Helper class to handle rename profile listener.
 */
public final class RenameProfileListener implements DialogInterface.OnClickListener {

    public final OpenVPNClient client;
    public final String profileName;
    public final EditText input;

    public RenameProfileListener(OpenVPNClient client, String profileName, EditText input) {
        this.client = client;
        this.profileName = profileName;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The text is read at click time, not at construction, so the latest input is used. It is
        // sent exactly as typed, and the rename itself happens in the service.
        String newName = input.getText().toString();
        client.startService(new Intent(client, OpenVPNService.class).setAction("net.alrolin.openvpn.RENAME_PROFILE")
                .putExtra("net.alrolin.openvpn.PROFILE", profileName).putExtra("net.alrolin.openvpn.NEW_PROFILE", newName));
    }

}
