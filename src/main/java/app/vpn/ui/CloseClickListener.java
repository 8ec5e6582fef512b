/*
 * Closes the payload screen by calling finish on the held OpenVPNPayload when the attached view is
 * clicked.
 */
package app.vpn.ui;

import android.view.View;

import net.alrolin.openvpn.OpenVPNPayload;

/**
 *  Helper class to handle close click listener.
 */
public final class CloseClickListener implements View.OnClickListener {

    public final OpenVPNPayload payload;

    public CloseClickListener(OpenVPNPayload payload) {
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        payload.finish();
    }
}
