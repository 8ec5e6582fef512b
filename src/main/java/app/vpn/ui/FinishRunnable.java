/*
 * When run, finishes the client unless its autoStartState is 1, in which case the client stays
 * open.
 */
package app.vpn.ui;

import net.alrolin.openvpn.OpenVPNClient;

/**
 *  Helper class to handle activity finish.
 */
public final class FinishRunnable implements Runnable {
    public final OpenVPNClient client;

    public FinishRunnable(OpenVPNClient client) {
        this.client = client;
    }

    @Override
    public final void run() {
        if (client.autoStartState != 1) {
            client.finish();
        }
    }
}
