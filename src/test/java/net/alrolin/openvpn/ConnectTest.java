/*
 * Robolectric tests that drive OpenVPNClient through AppHost against real loopback sockets. They
 * cover connecting with credentials, consent refused or unavailable, a refused server,
 * disconnecting, autostart and status dialogs, plus ByteFormatter units. Each test saves a profile
 * through the service, launches the screen, clicks, and then awaits service fields, because the
 * core works on other threads. close stops the core before closing the sockets it may still hold.
 */
package net.alrolin.openvpn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import util.ByteFormatter;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private final AppHost host = new AppHost();
	private final List<Closeable> open = new ArrayList<>();

	@After
	public void close() throws IOException {
		host.service.stopCore();
		for (Closeable c : open) c.close();
	}

	private ServerSocket server() throws IOException {
		// Port 0 takes a free loopback port; the 10 s accept timeout makes a missing connection
		// fail the test instead of hanging it.
		final ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		s.setSoTimeout(10000);
		open.add(s);
		return s;
	}

	private String remote(final int port) {
		return "remote 127.0.0.1 " + port + "\n";
	}

	/**
	 * Profiles are reloaded before launch so the screen lists "p" when it starts.
	 */
	private OpenVPNClient start(final String profile) {
		host.service.saveProfile("p", profile);
		host.service.loadProfiles();
		return host.launch(new Intent());
	}

	private static String texts(final View v) {
		// Walks the view tree depth first and joins the text of every TextView, each followed by
		// "|", so a dialog reads as title|message|.
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		final StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	private static String dialog() {
		final Dialog d = ShadowDialog.getLatestDialog();
		// Returns "" when no dialog was shown or the latest one is dismissed, so contains checks
		// fail cleanly.
		return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
	}

	private static void assertShown(final boolean shown, final View... views) {
		for (View v : views) assertEquals(shown ? View.VISIBLE : View.GONE, v.getVisibility());
	}

	@Test
	public void connectShowsStatsAndSavesCredentials() throws Exception {
		final ServerSocket srv = server();
		final OpenVPNClient c = start(remote(srv.getLocalPort()) + "auth-user-pass\n");
		c.usernameField.setText("ann");
		c.passwordField.setText("secret");
		c.connectButton.performClick();
		host.await(() -> host.service.connected);
		// The core's connection already waits in the backlog, so accepting after connected is
		// fine; its first six bytes must be HELLO followed by a newline.
		final Socket s = srv.accept();
		open.add(s);
		final byte[] hello = new byte[6];
		new DataInputStream(s.getInputStream()).readFully(hello);
		assertEquals("HELLO\n", new String(hello, UTF_8));
		assertEquals("Connected", c.statusText.getText().toString());
		assertShown(true, c.bytesGroup, c.disconnectButton);
		assertShown(false, c.connectButton);
		// Out reads 0 or 6 B depending on whether the refresh ran before or after the hello was
		// counted.
		assertTrue(c.statusDetail.getText().toString().matches("Duration 0:00:00  In 0 B  Out [06] B"));
		assertEquals("ann", c.prefs.getString("username.p", null));
		// The password is stored encrypted under "auth.p" and must decrypt back through the same
		// PasswordUtil.
		final String enc = c.passwordUtil.preferences.getString(c.passwordUtil.prefKey("auth", "p"), null);
		assertNotEquals("secret", enc);
		assertEquals("secret", c.passwordUtil.decrypt(enc));
		s.getOutputStream().write("abc".getBytes(UTF_8));
		// The server's three bytes must show up in the core's transport counters before the screen
		// is checked.
		host.await(() -> host.service.client.transport_stats().getBytesIn() == 3);
		// The refresh runs each second from the core's start, a little before CONNECTED
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(c.statusDetail.getText().toString().matches("Duration 0:00:0[12]  In 3 B  Out 6 B"));
	}

	@Test
	public void consentRefusedOrMissing() {
		final OpenVPNClient c = start("dev tun\n");
		// The first attempt is refused at the consent request, so no connect intent is sent and
		// the service stays inactive.
		host.consent = false;
		c.connectButton.performClick();
		host.pump();
		assertNull(host.service.lastConnect);
		assertFalse(host.service.active);
		// With activity checking on, the consent request resolves to no activity and fails, so the
		// second attempt reports the missing permission even though consent is now true.
		shadowOf(host.app).checkActivities(true);
		host.consent = true;
		c.connectButton.performClick();
		host.pump();
		assertTrue(dialog().contains("VPN permission missing"));
		assertNull(host.service.lastConnect);
	}

	@Test
	public void refusedServerEndsInError() throws IOException {
		// The port is closed before use, so the connect is refused and the core must end in
		// TRANSPORT_ERROR with the service inactive.
		final ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		final OpenVPNClient c = start(remote(closed.getLocalPort()));
		c.connectButton.performClick();
		host.await(() -> host.service.lastStatus != null && "TRANSPORT_ERROR".equals(host.service.lastStatus.name) && !host.service.active);
		assertEquals("Connection failed", c.statusText.getText().toString());
		assertShown(true, c.connectButton);
		assertShown(false, c.bytesGroup, c.disconnectButton);
	}

	@Test
	public void disconnectByButtonAndByExit() throws IOException {
		final ServerSocket srv = server();
		host.service.saveProfile("p", remote(srv.getLocalPort()) + "auth-user-pass\n");
		host.service.loadProfiles();
		// Built by hand rather than through launch, so the controller is kept for destroying the
		// activity at the end.
		final ActivityController<OpenVPNClient> ctl = Robolectric.buildActivity(OpenVPNClient.class, new Intent()).setup();
		host.current = ctl.get();
		host.pump();
		final OpenVPNClient c = ctl.get();
		c.usernameField.setText("ann");
		c.passwordField.setText("pw");
		// Enter in the last visible field connects as the button does
		assertTrue(c.onEditorAction(c.passwordField, EditorInfo.IME_ACTION_DONE, null));
		host.await(() -> host.service.connected);
		// The entered password reaches the service as the PASSWORD extra of the connect intent.
		assertEquals("pw", host.service.lastConnect.getStringExtra(OpenVPNService.PREFIX + "PASSWORD"));
		c.disconnectButton.performClick();
		host.await(() -> !host.service.active);
		assertShown(true, c.connectButton);
		c.connectButton.performClick();
		host.await(() -> host.service.connected);
		c.onBackPressed();
		final Button exit = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Exit", exit.getText().toString());
		// Exit finishes the screen but leaves the service active; the test then expects the
		// service to go inactive only once the activity is destroyed.
		exit.performClick();
		host.pump();
		assertTrue(c.isFinishing());
		assertTrue(host.service.active);
		ctl.pause().stop().destroy();
		host.await(() -> !host.service.active);
	}

	@Test
	public void autostartConnectsAndFinishes() throws IOException {
		final String key = "net.alrolin.openvpn.AUTOSTART_PROFILE_NAME";
		host.service.saveProfile("auto", remote(server().getLocalPort()));
		host.service.loadProfiles();
		// An unknown autostart name shows "Profile not found" and sends no connect; a known name
		// connects, and the screen finishes on its own.
		host.launch(new Intent().putExtra(key, "nope"));
		assertTrue(dialog().contains("Profile not found"));
		assertNull(host.service.lastConnect);
		final OpenVPNClient c = host.launch(new Intent().putExtra(key, "auto"));
		host.await(() -> host.service.connected && c.isFinishing());
		assertEquals("auto", host.service.activeProfile.name);
	}

	@Test
	public void statusDialogs() {
		// A tap profile fails with TAP_NOT_SUPPORTED; sendEvent then injects further events
		// straight into the service to check which dialog each event name shows.
		final OpenVPNClient c = start("dev tap\n");
		c.connectButton.performClick();
		host.await(() -> host.service.lastStatus != null && "TAP_NOT_SUPPORTED".equals(host.service.lastStatus.name) && !host.service.active);
		assertTrue(dialog().contains("TAP not supported"));
		host.service.sendEvent(0, "TUN_IFACE_CREATE", null);
		host.pump();
		assertTrue(dialog().contains("Tunnel error"));
		host.service.sendEvent(0, "WARN_MSG", "careful");
		host.pump();
		assertTrue(dialog().contains("Warning|careful|"));
	}

	@Test
	public void byteFormatterUnits() {
		assertEquals("1023 B", ByteFormatter.format(1023));
		assertEquals("1.5 KB", ByteFormatter.format(1536));
		assertEquals("5.0 MB", ByteFormatter.format(5L << 20));
	}
}
