/*
 * Wraps the service's sendEvent call with code 0 and a null last argument, so it can be queued and
 * run later.
 */
package app.vpn.ui;

import net.alrolin.openvpn.OpenVPNService;

/**
 *  Reports a successful profile update.
 */
public final class ProfileUpdateRunnable implements Runnable {

    public final OpenVPNService service;

    public ProfileUpdateRunnable(OpenVPNService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.sendEvent(0, "PROFILE_UPDATE_SUCCESS", null);
    }
}
