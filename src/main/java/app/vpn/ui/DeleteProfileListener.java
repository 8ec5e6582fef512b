/*
 * Dialog button handler that asks OpenVPNService to delete a profile, sending the profile name as
 * an extra on a DELETE_PROFILE intent.
 */
package app.vpn.ui;

import android.content.DialogInterface;
import android.content.Intent;

import net.alrolin.openvpn.BaseVpnActivity;
import net.alrolin.openvpn.OpenVPNService;

/**
 *  Helper class to handle delete profile listener.
 */
public final class DeleteProfileListener implements DialogInterface.OnClickListener {

    public final BaseVpnActivity context;
    public final String profileName;

    public DeleteProfileListener(BaseVpnActivity context, String profileName) {
        this.context = context;
        this.profileName = profileName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The deletion itself happens in the service. The button index in which is ignored, so any
        // button this listener is attached to triggers the delete.
        context.startService(new Intent(context, OpenVPNService.class).setAction("net.alrolin.openvpn.DELETE_PROFILE")
                .putExtra("net.alrolin.openvpn.PROFILE", profileName));
    }
}
