/*
 * When run, shows the given message as a long toast on the client, letting the toast be queued as
 * a Runnable.
 */
package app.vpn.ui;

import android.widget.Toast;

import net.alrolin.openvpn.OpenVPNClient;

/**
 *  Helper class to handle Toast message.
 */
public final class ToastRunnable implements Runnable {

    public final OpenVPNClient client;
    public final String message;

    public ToastRunnable(OpenVPNClient client, String message) {
        this.client = client;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(client, message, Toast.LENGTH_LONG).show();
    }
}
