/*
 * Reacts to the result of an activity the client launched. Success starts the VPN connection. A
 * cancel either closes the client or prepares the connection again, depending on the client's
 * autoStartState.
 */
package app.vpn.ui;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import net.alrolin.openvpn.OpenVPNClient;

/**
 *  Helper class to handle activity result.
 */
public final class ActivityResultHandler implements ActivityResultCallback<ActivityResult> {
    public final OpenVPNClient client;

    public ActivityResultHandler(OpenVPNClient client) {
        this.client = client;
    }

    @Override
    public final void onActivityResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            client.startVpnConnection();
        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            // With autoStartState 2 a cancel closes the client. With 3 the state is first set to 2
            // before preparing again, so if that attempt is canceled too, this branch finishes the
            // client instead of retrying. Any other value does nothing.
            if (client.autoStartState == 2) {
                client.finish();
            } else if (client.autoStartState == 3) {
                client.autoStartState = 2;
                client.prepareAndConnect();
            }
        }
    }
}
