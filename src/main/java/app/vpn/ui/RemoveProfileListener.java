package app.vpn.ui;

import android.content.DialogInterface;

import net.alrolin.openvpn.OpenVPNClient;
import net.alrolin.openvpn.ProxyManager;

/**
 *  Helper class to handle remove profile listener.
 */
public final class RemoveProfileListener implements DialogInterface.OnClickListener {

    public final OpenVPNClient client;
    public final ProxyManager profiles;
    public final String profileName;

    public RemoveProfileListener(OpenVPNClient client, ProxyManager profiles, String profileName) {
        this.client = client;
        this.profiles = profiles;
        this.profileName = profileName;
    }

    @Override
    public final void onClick(final DialogInterface dialog, int which) {
        if (profiles != null) {
            if (!profiles.isDefault(profileName)) {
                profiles.proxies.remove(profileName);
                // The selection is cleared because it may point at the removed entry.
                profiles.select(null);
                profiles.modified = true;
            }
            profiles.save();
            client.reloadProfiles(false);
        }
    }
}
