/*
 * Exit dialog handler that marks the client to disconnect on destroy and then finishes it.
 */
package app.vpn.ui;

import android.content.DialogInterface;

import net.alrolin.openvpn.OpenVPNClient;

/**
 *  Helper class to handle exit dialog listener.
 */
public final class ExitClickListener implements DialogInterface.OnClickListener {
    public final OpenVPNClient client;

    public ExitClickListener(OpenVPNClient client) {
        this.client = client;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The flag is set before finish, so any check of it during the teardown that follows
        // already sees true.
        client.disconnectOnDestroy = true;
        client.finish();
    }
}
