/*
 * One screen both adds and edits a proxy. onCreate fills the fields when the extra names an
 * existing entry. The save button checks the required fields, removes the old entry, stores the
 * new one under the typed name, saves the manager and closes. A selection that pointed at the
 * edited proxy follows it to its new name.
 */
package net.alrolin.openvpn;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.misaki.nekovpn.R;

/** Adds a proxy, or edits the one that the PROXY_NAME extra names. */
public final class OpenVPNAddProxy extends AppCompatActivity implements View.OnClickListener {
	public EditText name, host, port, username, password;
	/**
	 * Name from the intent's extra; null when adding.
	 */
	public String editing;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_add_proxy);
		name = findViewById(R.id.proxy_name);
		host = findViewById(R.id.proxy_host);
		port = findViewById(R.id.proxy_port);
		username = findViewById(R.id.proxy_username);
		password = findViewById(R.id.proxy_password);
		findViewById(R.id.proxy_save).setOnClickListener(this);
		editing = getIntent().getStringExtra("net.alrolin.openvpn.PROXY_NAME");
		// The form is filled only when an entry with that name is found; otherwise it stays empty.
		final ProxyManager.ProxyEntry entry = new ProxyManager(this).getEntry(editing);
		if (entry != null) {
			name.setText(editing);
			host.setText(entry.host);
			port.setText(String.valueOf(entry.port));
			username.setText(entry.username);
			password.setText(entry.password);
		}
	}

	/** Saves and closes; a proxy without name, host or port is not saved. */
	@Override
	public void onClick(final View v) {
		final String newName = name.getText().toString().trim();
		final String newHost = host.getText().toString().trim();
		final String newPort = port.getText().toString().trim();
		// Returns without any message, and the screen stays open.
		if (newName.isEmpty() || newHost.isEmpty() || newPort.isEmpty()) return;
		final ProxyManager proxyManager = new ProxyManager(this);
		if (editing != null) {
			// The old name goes first, so a rename leaves nothing behind. When the name is
			// unchanged, the put below stores the entry under it again.
			proxyManager.proxies.remove(editing);
			// Keeps a selected proxy selected across a rename.
			if (editing.equals(proxyManager.selected)) proxyManager.select(newName);
		}
		final ProxyManager.ProxyEntry entry = new ProxyManager.ProxyEntry();
		entry.host = newHost;
		entry.port = Integer.parseInt(newPort);
		// Username and password are not trimmed and may be empty.
		entry.username = username.getText().toString();
		entry.password = password.getText().toString();
		// An existing entry with the new name is replaced.
		proxyManager.proxies.put(newName, entry);
		proxyManager.modified = true;
		proxyManager.save();
		finish();
	}
}
