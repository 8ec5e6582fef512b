/*
 * Reports a finished import by sending a PROFILE_IMPORT_SUCCESS profile event through the service.
 * The profile name is passed as both name arguments, with code 0 and null last.
 */
package app.vpn.ui;

import net.alrolin.openvpn.OpenVPNService;

/**
 *  Helper class to handle import profile callback.
 */
public final class ProfileImportRunnable implements Runnable {

    public final OpenVPNService service;

    public final String profileName;

    public ProfileImportRunnable(OpenVPNService service, String profileName) {
        this.service = service;
        this.profileName = profileName;
    }

    @Override
    public final void run() {
        service.sendProfileEvent(0, "PROFILE_IMPORT_SUCCESS", profileName, profileName, null);
    }
}
