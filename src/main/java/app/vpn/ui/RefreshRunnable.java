/*
 * One tick of the client's periodic refresh. If the stats update throws, the next tick is never
 * scheduled.
 */
package app.vpn.ui;

import net.alrolin.openvpn.OpenVPNClient;

/**
 *  Updates the client's traffic stats and schedules the next refresh.
 */
public final class RefreshRunnable implements Runnable {
    public final OpenVPNClient client;

    public RefreshRunnable(OpenVPNClient client) {
        this.client = client;
    }

    @Override
    public final void run() {
        client.updateTrafficStats();
        client.scheduleRefresh();
    }
}
