/*
 * Click handler for the exit dialog's button; it only finishes the activity, and ConnectTest
 * expects the service to stay active afterwards.
 */
package ui;

import android.content.DialogInterface;

import net.alrolin.openvpn.OpenVPNClient;

/** Closes the main screen and leaves the connection as it is. */
public final class ConfirmExitListener implements DialogInterface.OnClickListener {
	public final OpenVPNClient client;

	public ConfirmExitListener(final OpenVPNClient client) {
		this.client = client;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		client.finish();
	}
}
