/*
 * Click handler for the warning dialog: it reads the parked state, sets warningState back to 1,
 * then finishes the screen only when a state was parked.
 */
package ui;

import android.content.DialogInterface;

import net.alrolin.openvpn.OpenVPNClient;

/**
 * Closes the warning dialog. An autostart that connected while it was open parked its state in
 * warningState (neither 1 nor 4); the screen then finishes as it would have on connect.
 */
public final class WarningDialogListener implements DialogInterface.OnClickListener {
	public final OpenVPNClient client;

	public WarningDialogListener(final OpenVPNClient client) {
		this.client = client;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		final int parked = client.warningState;
		// The reset comes before finish, so the state reads 1 on either path.
		client.warningState = 1;
		if (parked != 1 && parked != 4) {
			client.finish();
		}
	}
}
