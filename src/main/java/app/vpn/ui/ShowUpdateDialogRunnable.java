/*
 * Offers an update from the UI thread, where checkForUpdate posts it. The details text becomes the
 * message. The negative button only closes the dialog. The positive button hands over to
 * ProgressClickListener, which goes on using the client's update document.
 */
package app.vpn.ui;

import androidx.appcompat.app.AlertDialog;

import com.misaki.nekovpn.R;

import net.alrolin.openvpn.OpenVPNClient;

/**
 *  Shows the update dialog with the given details.
 */
public final class ShowUpdateDialogRunnable implements Runnable {

    public final OpenVPNClient client;
    public final StringBuilder details;

    public ShowUpdateDialogRunnable(OpenVPNClient client, StringBuilder details) {
        this.client = client;
        this.details = details;
    }

    @Override
    public final void run() {
        // Must run on the UI thread, since the dialog is created and shown right here.
        AlertDialog.Builder builder = new AlertDialog.Builder(client, R.style.AlertDialogTheme);
        // Double's string form always has a decimal part, e.g. 2 gives "2.0" and 1.5 gives "1.5".
        builder.setTitle(String.format("%s %s", client.getString(R.string.dialog_title), client.latestVersion));
        // details is read when run() executes, so text appended before then is included.
        builder.setMessage(details.toString());
        // A null listener still closes the dialog, because AlertDialog buttons dismiss by default.
        builder.setNegativeButton(R.string.dialog_negative, null);
        builder.setPositiveButton(R.string.dialog_positive, new ProgressClickListener(client));
        builder.create().show();
    }
}
