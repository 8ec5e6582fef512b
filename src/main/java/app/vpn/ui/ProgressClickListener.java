/*
 * Dialog handler that shows a non-cancelable progress dialog on the client. It then queues a
 * ProgressTask on the client's executorService, handing that task the dialog.
 */
package app.vpn.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.misaki.nekovpn.R;

import net.alrolin.openvpn.OpenVPNClient;

/**
 *  Helper class to handle progress dialog listener.
 */
public final class ProgressClickListener implements DialogInterface.OnClickListener {
    public final OpenVPNClient client;

    public ProgressClickListener(OpenVPNClient client) { this.client = client; }

    @Override

    public final void onClick(DialogInterface dialog, int which) {
        ProgressDialog progress = new ProgressDialog(client);
        progress.setTitle(client.getString(R.string.progress_title));
        progress.setMessage(client.getString(R.string.progress_message));
        progress.setIndeterminate(false);
        // Being non-cancelable, the dialog cannot be dismissed by the user; it is shown before the
        // task is queued, so it is already visible when the background work starts.
        progress.setCancelable(false);
        progress.show();
        client.executorService.execute(new ProgressTask(client, progress));
    }
}
