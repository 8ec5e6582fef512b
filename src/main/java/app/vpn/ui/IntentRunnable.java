package app.vpn.ui;

import android.content.Intent;

import net.alrolin.openvpn.OpenVPNService;

/**
 *  Helper class to hand an intent to the service.
 */
public final class IntentRunnable implements Runnable {
    public final OpenVPNService service;
    public final Intent intent;
    public final boolean flag;

    public IntentRunnable(OpenVPNService service, Intent intent, boolean flag) {
        this.service = service;
        this.intent = intent;
        this.flag = flag;
    }

    @Override
    public final void run() {
        service.handleIntent(intent, flag);
    }
}
