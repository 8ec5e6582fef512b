/*
 * Handles the confirm button of a remove-proxy dialog. The named proxy is dropped unless the
 * manager calls it the default, and the manager is saved either way. The client then redraws its
 * lists.
 */
package app.vpn.ui;

import android.content.DialogInterface;

import net.alrolin.openvpn.OpenVPNClient;
import net.alrolin.openvpn.ProxyManager;

/**
 *  Helper class to handle remove proxy listener.
 */
public final class RemoveProxyListener implements DialogInterface.OnClickListener {

    public final OpenVPNClient client;
    public final ProxyManager proxyManager;
    public final String proxyName;

    public RemoveProxyListener(OpenVPNClient client, ProxyManager proxyManager, String proxyName) {
        this.client = client;
        this.proxyManager = proxyManager;
        this.proxyName = proxyName;
    }

    @Override
    public final void onClick(final DialogInterface dialog, int which) {
        // With no manager the click does nothing at all.
        if (proxyManager != null) {
            // A default proxy is kept, but the save and the redraw still run.
            if (!proxyManager.isDefault(proxyName)) {
                proxyManager.proxies.remove(proxyName);
                // The selection is cleared because it may point at the removed entry.
                proxyManager.select(null);
                proxyManager.modified = true;
            }
            proxyManager.save();
            // With false the client is asked only to redraw, not to read the profile files again.
            client.reloadProfiles(false);
        }
    }
}
