/*
 * onCreate binds the service and arms the expiry timer. OK cancels the timer, writes the typed
 * credentials into the named proxy entry and sends the service's last CONNECT intent again. The
 * bind is needed only to reach that intent. onDestroy cancels the timer and unbinds.
 */
package net.alrolin.openvpn;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.misaki.nekovpn.R;

import app.vpn.ui.ProxyExpiredRunnable;

/**
 * Asks for the credentials that the proxy (extra PROXY_NAME) wants, stores them in its entry and
 * connects again. Left alone for EXPIRY_MS it reports the expiry and closes.
 */
public final class OpenVPNProxyCreds extends BaseVpnActivity implements View.OnClickListener {
	/**
	 * One minute.
	 */
	public static final long EXPIRY_MS = 60000;
	/**
	 * Uses the main looper, so the expiry runs on the UI thread.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final ProxyExpiredRunnable expiry = new ProxyExpiredRunnable(this);
	public EditText username, password;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_proxy_creds);
		username = findViewById(R.id.creds_username);
		password = findViewById(R.id.creds_password);
		findViewById(R.id.creds_ok).setOnClickListener(this);
		bindVpnService();
		handler.postDelayed(expiry, EXPIRY_MS);
	}

	@Override
	public void onClick(final View v) {
		// Cancelled first, so the expiry cannot fire after the user has answered.
		handler.removeCallbacks(expiry);
		final ProxyManager proxyManager = new ProxyManager(this);
		final ProxyManager.ProxyEntry entry = proxyManager.getEntry(getIntent().getStringExtra("net.alrolin.openvpn.PROXY_NAME"));
		if (entry != null) {
			entry.username = username.getText().toString();
			entry.password = password.getText().toString();
			proxyManager.modified = true;
			proxyManager.save();
		}
		// Nothing reconnects if the bind has not completed or there was no connect, though the
		// credentials are still saved. The resent intent keeps any PROXY_USERNAME or
		// PROXY_PASSWORD extras it had, and connect prefers those over the entry just saved.
		if (service != null && service.lastConnect != null) startService(service.lastConnect);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Also cancelled here, so the expiry cannot run against a destroyed activity.
		handler.removeCallbacks(expiry);
		releaseService();
		super.onDestroy();
	}
}
