/*
 * Abstract base of the main screen. While bound it registers itself as a status client of
 * OpenVPNService, and its getters return the service's state or null before the bind. It sends
 * commands to the service as intents and shows dialogs. setupViews starts both the bind and the
 * update check. The check's worker thread stores update and latestVersion before it posts the
 * dialog, and the dialog and ProgressTask read them later on the UI thread.
 */
package net.alrolin.openvpn;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AlertDialog;

import com.misaki.nekovpn.R;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.vpn.ui.ShowUpdateDialogRunnable;
import model.ConnectionStatus;
import model.VpnProfile;
import ui.AppPrefs;

/** The main screen's link to OpenVPNService: state, profiles, proxies, dialogs and the update check. */
public abstract class OpenVPNClientBase extends BaseVpnActivity {
	/** The version that the update server offers. */
	public double latestVersion;
	/** The update server's document: version, details and the profiles to download. */
	public JSONObject update;

	/** Shows the service's state; run when the service is bound. */
	public abstract void refreshStatus();

	/** A status event from the service, on the main thread. */
	public abstract void onVpnStatus(ConnectionStatus status);

	/** The intent that the service's notification opens. */
	public abstract PendingIntent createPendingIntent(int requestCode);

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder binder) {
		super.onServiceConnected(name, binder);
		// Removing first keeps a single copy when the connection is delivered again after a
		// rebind. deliver uses the head of clients as the default sender, so the earliest
		// registered client fills that role.
		service.clients.remove(this);
		service.clients.addLast(this);
		refreshStatus();
	}

	@Override
	public void releaseService() {
		// Runs before super clears service, because afterwards the reference is gone.
		if (service != null) service.clients.remove(this);
		super.releaseService();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Proxies or profiles may have changed on another screen.
		reloadProfiles(false);
	}

	/**
	 * False until the bind completes.
	 */
	public boolean isConnected() {
		return service != null && service.active;
	}

	/**
	 * Null before binding, so callers must check.
	 */
	public OpenVPNService.ProfileList getProfileList() {
		return service == null ? null : service.profiles;
	}

	/** The profile of the current connection. */
	public VpnProfile getSelectedProfile() {
		return service == null ? null : service.activeProfile;
	}

	public ProxyManager getProxyManager() {
		// A new manager on every call; nothing is cached here.
		return new ProxyManager(this);
	}

	/**
	 * Only a positive button; a null listener just closes the dialog.
	 */
	public void showDialog(final String title, final String message, final DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this, R.style.AlertDialogTheme).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, listener).show();
	}

	/** Asks the service to disconnect; with stopService it also stops itself. */
	public void disconnect(final boolean stopService) {
		// Sent through startService rather than the bound reference, so it works before the bind
		// completes. The service posts it to its main-thread handler.
		startService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.ACTION_DISCONNECT)
				.putExtra(OpenVPNService.PREFIX + "STOP", stopService));
	}

	/** With sync the choices just made are written to disk before it returns. */
	public void saveSelection(final boolean sync) {
		// With sync false this method has no effect.
		if (sync) new AppPrefs(this).commit();
	}

	/** Shows the profiles and proxies again, read anew from storage with fromStorage. */
	public void reloadProfiles(final boolean fromStorage) {
		// Does nothing before the bind; onServiceConnected calls refreshStatus itself once bound.
		if (service != null) {
			if (fromStorage) service.loadProfiles();
			refreshStatus();
		}
	}

	public void setupViews() {
		bindVpnService();
		checkForUpdate();
	}

	/**
	 * Accepts the Done and Go editor actions, or a hardware Enter key on its down event only, so
	 * one press is not handled on both down and up.
	 */
	public boolean isEnterKey(final int actionId, final KeyEvent event) {
		return actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
				|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN);
	}

	/**
	 * Asks the server that the "update_url" setting names (none by default) for its document, off
	 * the main thread, and offers a version above the one last installed.
	 */
	public void checkForUpdate() {
		final AppPrefs prefs = new AppPrefs(this);
		final String url = prefs.getString("update_url", "");
		// With no URL set, no thread is started.
		if (url.isEmpty()) return;
		new Thread(() -> {
			try {
				// Runs on the worker thread, because Android throws NetworkOnMainThreadException
				// for network use on the main thread.
				final JSONObject doc = new JSONObject(fetch(new URL(url)));
				final double version = doc.getDouble("version");
				// With "2.0" stored, an offer of 2.5 is shown and an offer of 2 is not. The
				// default "0" lets any positive version through before the first update is
				// installed.
				if (version > Double.parseDouble(prefs.getString("update_version", "0"))) {
					// Both fields are set before the dialog is posted, which reads latestVersion;
					// ProgressTask later reads update.
					update = doc;
					latestVersion = version;
					runOnUiThread(new ShowUpdateDialogRunnable((OpenVPNClient) this, new StringBuilder(doc.optString("details"))));
				}
			} catch (Exception e) {
				Log.w("OpenVPNClient", "update check: " + e);
			}
		}, "update").start();
	}

	public static String fetch(final URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			// Reads the whole body into memory and decodes it as UTF-8, ignoring any charset the
			// server declares. try-with-resources closes the stream even when reading fails.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
