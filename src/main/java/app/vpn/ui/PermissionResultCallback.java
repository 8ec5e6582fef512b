/*
 * Receives the outcome of a single permission request. It opens the client's file chooser only
 * when the permission was granted, and a denial does nothing.
 */
package app.vpn.ui;

import androidx.activity.result.ActivityResultCallback;

import net.alrolin.openvpn.OpenVPNClient;

/**
 *  Helper class to handle activity permission result.
 */
public final class PermissionResultCallback implements ActivityResultCallback<Boolean> {
    public final OpenVPNClient client;

    public PermissionResultCallback(OpenVPNClient client) {
        this.client = client;
    }

    @Override
    public final void onActivityResult(final Boolean result) {
        if (result) { client.openFileChooser(); }
    }
}
