/*
 * Tests the update offer against a loopback HttpServer. offer() serves a path-to-body map, points
 * update_url at it and launches the client, which is expected to show an offer dialog. One test
 * accepts the offer and checks the progress dialog, the downloaded profiles in document order and
 * that the installed version is not offered again. The other stops the server before accepting and
 * checks the failure toast. stop() relies on offer() having run, since server is set there.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import ui.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The Japan url is relative and is served at "/japan.ovpn", so it must resolve against the
	 * directory of "/update.json"; the Korea url is an absolute path.
	 */
	private static final String DOC = "{\"version\": 2.5, \"details\": \"Two new servers\", \"profiles\": ["
			+ "{\"name\": \"Japan\", \"url\": \"japan.ovpn\"}, {\"name\": \"Korea\", \"url\": \"/p/korea.ovpn\"}]}";
	private HttpServer server;
	private AppHost host;

	@After
	public void stop() {
		server.stop(0);
	}

	/** Serves the files on a loopback port, points the update setting at it and opens the offer. */
	private AlertDialog offer(final Map<String, String> files) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Lookup is by path only; a missing path gets 404 with length -1, which tells
			// HttpServer there is no body.
			final String body = files.get(exchange.getRequestURI().getPath());
			final byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		host = new AppHost();
		// The port is known only once the server has started, so the setting is written after
		// start() and before launch.
		new AppPrefs(host.app).setString("update_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json");
		host.launch(new Intent());
		host.await(() -> ShadowDialog.getLatestDialog() != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void anOfferedUpdateDownloadsTheProfilesOnce() throws Exception {
		final AlertDialog dialog = offer(Map.of("/update.json", DOC, "/japan.ovpn", "remote 127.0.0.1 1194\n",
				"/p/korea.ovpn", "remote 127.0.0.1 1195\nauth-user-pass\n"));
		assertEquals("Update available: 2.5", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
		assertEquals("Two new servers", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		final OpenVPNClient client = (OpenVPNClient) host.current;
		host.await(() -> !progress.isShowing() && client.profileSpinner.getCount() == 2);
		assertEquals("Japan", client.getProfileList().get(0).name);
		assertTrue(client.getProfileList().get(1).content.contains("1195"));
		assertEquals("Profiles updated", client.statusText.getText().toString());

		// reset() forgets earlier dialogs, so the null check below sees only what the relaunch
		// shows; a fixed sleep stands in for a wait, since an absence cannot be awaited.
		ShadowDialog.reset();
		host.launch(new Intent());
		Thread.sleep(500);
		host.pump();
		assertNull("the installed version is not offered again", ShadowDialog.getLatestDialog());
	}

	@Test
	public void aFailedDownloadClosesTheDialogAndTellsTheUser() throws IOException {
		final AlertDialog dialog = offer(Map.of("/update.json", DOC));
		// Stopping after the offer is shown lets update.json load but makes the profile downloads
		// fail.
		server.stop(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		final Dialog progress = ShadowDialog.getLatestDialog();
		host.await(() -> !progress.isShowing() && ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Profile update failed"));
		assertFalse(host.service.profiles.size() > 0);
	}
}
