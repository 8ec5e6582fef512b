/*
 * Wraps a call to OpenVPNService.handleIntent so it can be queued as a Runnable and run later,
 * passing the intent and the fromStart flag through unchanged.
 */
package app.vpn.ui;

import android.content.Intent;

import net.alrolin.openvpn.OpenVPNService;

/**
 *  Helper class to hand an intent to the service.
 */
public final class IntentRunnable implements Runnable {
    public final OpenVPNService service;
    public final Intent intent;
    public final boolean fromStart;

    public IntentRunnable(OpenVPNService service, Intent intent, boolean fromStart) {
        this.service = service;
        this.intent = intent;
        this.fromStart = fromStart;
    }

    @Override
    public final void run() {
        service.handleIntent(intent, fromStart);
    }
}
