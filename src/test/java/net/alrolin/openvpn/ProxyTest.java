/*
 * Drives the proxy feature of the client screen under Robolectric. The first test adds, edits,
 * selects, strips credentials from and deletes proxies through the add form, the spinner and its
 * context menu. It checks the screen, a fresh ProxyManager and the proxy name in the connect
 * intent. The second runs a loopback HTTP proxy thread that logs each request's headers in seen,
 * so it can check the CONNECT request, the credentials prompt and the stored credentials. The
 * third advances the main looper's clock past the prompt's expiry, and stop() shuts down the core
 * and the proxy socket after each test.
 */
package net.alrolin.openvpn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.misaki.nekovpn.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ui.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
	/**
	 * Intent extra with the chosen proxy name, read from both the connect intent and the
	 * credentials prompt's intent.
	 */
	private static final String PROXY = "net.alrolin.openvpn.PROXY_NAME";
	private final AppHost host = new AppHost();
	/**
	 * Written by the proxy thread and read by the test thread; each entry is one request's header
	 * lines, each ending in "\n" because readLine drops the CR.
	 */
	private final List<String> seen = new CopyOnWriteArrayList<>();
	private ServerSocket server;
	private volatile boolean refuse;

	@After
	public void stop() throws IOException {
		host.service.stopCore();
		// Closing makes the blocked accept() throw, which ends the proxy thread; server stays null
		// in tests that never call proxy().
		if (server != null) server.close();
	}

	private OpenVPNClient launch(String profile) {
		host.service.saveProfile("p", profile);
		host.service.loadProfiles();
		return host.launch(new Intent());
	}

	private Intent started(Class<?> cls) {
		final Intent[] found = new Intent[1];
		host.await(() -> {
			// Drains the started-activity queue and keeps the last match; intents of other classes
			// are consumed here and are gone for later calls.
			for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	private static OpenVPNAddProxy form(Intent i) {
		return Robolectric.buildActivity(OpenVPNAddProxy.class, i).setup().get();
	}

	private static OpenVPNAddProxy save(OpenVPNAddProxy a, String... v) {
		// Values fill the fields in this order, so passing three values leaves username and
		// password as they were.
		final EditText[] f = {a.name, a.host, a.port, a.username, a.password};
		for (int k = 0; k < v.length; k++) f[k].setText(v[k]);
		a.findViewById(R.id.proxy_save).performClick();
		return a;
	}

	private static List<Object> items(Spinner s) {
		final List<Object> l = new ArrayList<>();
		for (int i = 0; i < s.getCount(); i++) l.add(s.getItemAtPosition(i));
		return l;
	}

	private static Menu menu(OpenVPNClient c) {
		// Built straight from the spinner, so item enabled states can be read without a long
		// press.
		final ContextMenuBuilder m = new ContextMenuBuilder(c);
		c.proxySpinner.createContextMenu(m);
		return m;
	}

	// Connects a profile without remote, which fails at once, and returns the CONNECT intent.
	private Intent connect(OpenVPNClient c) {
		c.connectButton.performClick();
		// Waits until a core thread exists and has ended, so lastConnect is read only after the
		// attempt is over.
		host.await(() -> host.service.coreThread != null && !host.service.coreThread.isAlive());
		host.pump();
		return host.service.lastConnect;
	}

	@Test
	public void proxiesAreAddedEditedChosenAndDeleted() {
		OpenVPNClient c = launch("client\n");
		((BottomNavigationView) c.findViewById(R.id.bnv)).setSelectedItemId(R.id.nav_proxy);
		final Intent add = started(OpenVPNAddProxy.class);
		// An empty name, and then a blank host, must both keep the form open; only the complete
		// entry below finishes it.
		assertFalse(save(form(add), "", "10.0.0.1", "8080").isFinishing());
		assertFalse(save(form(add), "B", " ", "8080").isFinishing());
		assertTrue(save(form(add), "A", "10.0.0.1", "8080").isFinishing());
		save(form(add), "B", "10.0.0.2", "3128");
		c = host.launch(new Intent());
		// Entries keep insertion order with "No proxy" appended last and selected by default; that
		// choice disables edit and delete and sends no proxy name.
		assertEquals(List.of("A", "B", "No proxy"), items(c.proxySpinner));
		assertEquals("No proxy", c.proxySpinner.getSelectedItem());
		Menu m = menu(c);
		assertFalse(m.findItem(R.string.proxy_context_edit).isEnabled());
		assertFalse(m.findItem(R.string.proxy_context_delete).isEnabled());
		assertNull(connect(c).getStringExtra(PROXY));

		c.proxySpinner.setSelection(1);
		host.pump();
		c = host.launch(new Intent());
		assertEquals("B", c.proxySpinner.getSelectedItem());
		assertEquals("B", connect(c).getStringExtra(PROXY));

		c.onContextItemSelected(menu(c).findItem(R.string.proxy_context_edit));
		final OpenVPNAddProxy e = form(started(OpenVPNAddProxy.class));
		assertEquals("10.0.0.2", e.host.getText().toString());
		// Saving B as C replaces the entry in place, keeps A first, stores port 3129 and moves the
		// selection to C.
		save(e, "C", "10.0.0.3", "3129", "u", "pw");
		ProxyManager pm = new ProxyManager(host.app);
		assertEquals(List.of("A", "C"), new ArrayList<>(pm.proxies.keySet()));
		assertEquals(3129, pm.getEntry("C").port);
		c = host.launch(new Intent());
		assertEquals("C", c.proxySpinner.getSelectedItem());

		m = menu(c);
		// Enabled only while the entry has credentials: C got "u" and "pw", both are empty
		// afterwards, and the item turns off.
		assertTrue(m.findItem(R.string.proxy_context_forget_creds).isEnabled());
		c.onContextItemSelected(m.findItem(R.string.proxy_context_forget_creds));
		pm = new ProxyManager(host.app);
		assertEquals("", pm.getEntry("C").username + pm.getEntry("C").password);
		assertFalse(menu(c).findItem(R.string.proxy_context_forget_creds).isEnabled());
		// Delete asks for confirmation first; the positive button removes C, and the selection
		// falls back to "No proxy".
		c.onContextItemSelected(menu(c).findItem(R.string.proxy_context_delete));
		host.pump();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertEquals(List.of("A"), new ArrayList<>(new ProxyManager(host.app).proxies.keySet()));
		assertEquals(List.of("A", "No proxy"), items(c.proxySpinner));
		assertEquals("No proxy", c.proxySpinner.getSelectedItem());
	}

	// A loopback HTTP proxy: 407 without credentials, 200 (tunnel held open) with user:pass, 403 when refusing.
	private int proxy() throws IOException {
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				// Serves one connection at a time; any IOException from accept, a read or a write,
				// timeouts included, ends the whole loop.
				while (true) try (Socket s = server.accept()) {
					s.setSoTimeout(15000);
					final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
					String req = "";
					for (String l; (l = in.readLine()) != null && !l.isEmpty(); ) req += l + "\n";
					seen.add(req);
					// readLine strips CRLF and the request line always comes first, so "\n" on
					// both sides matches only a whole header line.
					final boolean ok = req.contains("\nProxy-Authorization: Basic " + b64("user:pass") + "\n");
					final String code = refuse ? "403 Forbidden" : ok ? "200 Connection established" : "407 Proxy Authentication Required";
					s.getOutputStream().write(("HTTP/1.1 " + code + "\r\n\r\n").getBytes(UTF_8));
					// Holds the tunnel open by reading until the client closes its side.
					if (code.startsWith("200")) while (in.read() >= 0) ;
				}
			} catch (IOException closed) {
			}
		}).start();
		return server.getLocalPort();
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(UTF_8));
	}

	@Test
	public void aConnectionGoesThroughTheProxyWithCredentialsFromThePrompt() throws IOException {
		// P points at the loopback proxy with no credentials, and is selected and saved before the
		// client launches.
		final ProxyManager pm = new ProxyManager(host.app);
		final ProxyManager.ProxyEntry p = new ProxyManager.ProxyEntry();
		p.host = "127.0.0.1";
		p.port = proxy();
		pm.proxies.put("P", p);
		pm.select("P");
		pm.save();
		final AppPrefs prefs = new AppPrefs(host.app);
		// These settings are expected to add an X-Online-Host header naming example.test to the
		// CONNECT request, as checked below.
		prefs.setBoolean("USEKEY_START", true);
		prefs.setString("URL_HOST_KEY", "example.test");
		prefs.setBoolean("ONLINE_HOST_KEY", true);
		final OpenVPNClient c = launch("remote vpn.test 443\n");
		c.connectButton.performClick();
		// With no credentials the proxy answers 407, which must open the credentials prompt for P.
		final Intent i = started(OpenVPNProxyCreds.class);
		assertEquals("P", i.getStringExtra(PROXY));
		assertTrue(seen.get(0), seen.get(0).startsWith("CONNECT vpn.test:443 HTTP/1.1\n"));
		assertTrue(seen.get(0).contains("\nX-Online-Host: example.test\n"));
		assertFalse(seen.get(0).contains("Proxy-Authorization"));

		final OpenVPNProxyCreds creds = Robolectric.buildActivity(OpenVPNProxyCreds.class, i).setup().get();
		host.pump();
		creds.username.setText("user");
		creds.password.setText("pass");
		creds.findViewById(R.id.creds_ok).performClick();
		host.await(() -> host.service.connected);
		assertTrue(creds.isFinishing());
		assertEquals("Connected", c.statusText.getText().toString());
		assertTrue(seen.get(1).contains("\nProxy-Authorization: Basic " + b64("user:pass") + "\n"));
		final ProxyManager.ProxyEntry stored = new ProxyManager(host.app).getEntry("P");
		assertEquals("user:pass", stored.username + ":" + stored.password);

		c.disconnectButton.performClick();
		host.await(() -> !host.service.active);
		// Refusing now gives 403 even though P holds valid credentials, and that must show as
		// "Proxy error".
		refuse = true;
		c.connectButton.performClick();
		host.await(() -> "Proxy error".equals(c.statusText.getText().toString()));
	}

	@Test
	public void anUnansweredPromptExpiresAndCloses() {
		final OpenVPNClient c = launch("client\n");
		final OpenVPNProxyCreds creds = Robolectric.buildActivity(OpenVPNProxyCreds.class, new Intent().putExtra(PROXY, "P")).setup().get();
		host.pump();
		// One second short of EXPIRY_MS the prompt stays open; a further EXPIRY_MS passes the
		// deadline, after which it finishes and reports the expiry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OpenVPNProxyCreds.EXPIRY_MS - 1000));
		assertFalse(creds.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OpenVPNProxyCreds.EXPIRY_MS));
		host.pump();
		assertTrue(creds.isFinishing());
		assertEquals("Proxy credentials request expired", c.statusText.getText().toString());
	}
}
