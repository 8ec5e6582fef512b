/*
 * Sends PROXY_CONTEXT_EXPIRED through the credentials screen's service, then closes that screen.
 */
package app.vpn.ui;

import net.alrolin.openvpn.OpenVPNProxyCreds;
import net.alrolin.openvpn.OpenVPNService;

/**
 *  Reports an expired proxy context and closes the credentials screen.
 */
public final class ProxyExpiredRunnable implements Runnable {

    public final OpenVPNProxyCreds creds;

    public ProxyExpiredRunnable(final OpenVPNProxyCreds creds) {
        this.creds = creds;
    }

    @Override
    public final void run() {
        OpenVPNService service = creds.service;
        // creds.service may be null; the event is then skipped, but finish still runs, so the
        // screen closes either way.
        if (service != null) {
            service.sendEvent(0, "PROXY_CONTEXT_EXPIRED", null);
        }
        creds.finish();
    }
}
