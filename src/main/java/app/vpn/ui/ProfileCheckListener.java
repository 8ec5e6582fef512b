/*
 * Applies the profile checkbox to the payload screen. Profile mode is turned on only when the box
 * is checked and the "profile_pload" preference is true.
 */
package app.vpn.ui;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.misaki.nekovpn.R;

import net.alrolin.openvpn.OpenVPNPayload;

/**
 *  Helper class to handle check enabled profile listener.
 */
public final class ProfileCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final OpenVPNPayload payload;

    public ProfileCheckListener(OpenVPNPayload payload) {
        this.payload = payload;
    }

    @Override
    public final void onCheckedChanged(CompoundButton v, boolean isChecked) {
        // Reads the payload's own checkbox rather than isChecked. If the box is checked without
        // the preference, a toast is shown and control falls through to turn profile mode off.
        if (payload.useProfileCheck.isChecked()) {
            if(payload.prefs.getBoolean("profile_pload", false)) {
                payload.setProfileMode(true);
                return;
            } else {
                Toast.makeText(payload, payload.getString(R.string.use_profile), Toast.LENGTH_LONG).show();
            }
        }
        payload.setProfileMode(false);
    }
}
