/*
 * Robolectric tests of OpenVPNPayload, the form that turns a host and header choices into
 * http-proxy-option lines. open selects the payload item in the main screen's bottom bar and
 * builds the activity from the intent that was started. The form stores its choices in the same
 * AppPrefs that the main screen reads when it connects.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.misaki.nekovpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ui.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class PayloadTest {
	private final AppHost host = new AppHost();

	private ActivityController<OpenVPNPayload> open(OpenVPNClient c) {
		((BottomNavigationView) c.findViewById(R.id.bnv)).setSelectedItemId(R.id.nav_payload);
		// Uses the recorded start intent, so the screen opens just as the bottom bar requested it.
		final ActivityController<OpenVPNPayload> p = Robolectric.buildActivity(OpenVPNPayload.class,
				shadowOf(host.app).getNextStartedActivity()).setup();
		host.pump();
		return p;
	}

	@Test
	public void theFormBecomesTheConnectionsPayloadLinesAndResets() {
		host.service.saveProfile("p", "client\n");
		host.service.loadProfiles();
		final OpenVPNClient c = host.launch(new Intent());
		ActivityController<OpenVPNPayload> ctl = open(c);
		OpenVPNPayload p = ctl.get();
		p.hostInput.setText("example.test");
		p.firstOption.setChecked(true);
		p.fourthOption.setChecked(true);
		p.firstGetSpinner.setSelection(1);
		p.secondGetSpinner.setSelection(2);
		// Use profile is accepted here only because profile "p" is loaded.
		p.useProfileCheck.performClick();
		host.pump();
		assertTrue(p.useProfileCheck.isChecked());
		p.findViewById(R.id.payload_close).performClick();
		assertTrue(p.isFinishing());
		// The payload activity is torn down before connecting, so the lines must come from the
		// stored settings, not from the live form.
		ctl.pause().stop().destroy();
		c.connectButton.performClick();
		host.await(() -> host.service.lastConnect != null);
		// The expected CONTENT holds one line per choice in this order: Host header, GET, POST,
		// X-Online-Host, Keep-Alive, then a blank line.
		final String x = "http-proxy-option EXT2 ";
		assertEquals(x + "Host: example.test\n" + x + "\"GET http://example.test HTTP/1.0\"\n"
				+ x + "\"POST http://example.test HTTP/1.0\"\n" + x + "X-Online-Host: example.test\n"
				+ x + "Connection Keep-Alive\n\n", host.service.lastConnect.getStringExtra("net.alrolin.openvpn.CONTENT"));

		// Reopening the form shows every choice restored from preferences.
		p = open(c).get();
		assertEquals("example.test", p.hostInput.getText().toString());
		assertTrue(p.useProfileCheck.isChecked() && p.firstOption.isChecked() && p.fourthOption.isChecked());
		assertEquals(2, p.secondGetSpinner.getSelectedItemPosition());
		p.findViewById(R.id.payload_reset).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertEquals("", p.hostInput.getText().toString());
		for (int i = 0; i < p.options.length; i++) assertEquals(i == 0, p.options[i].isChecked());
		assertEquals(0, p.firstGetSpinner.getSelectedItemPosition() + p.secondGetSpinner.getSelectedItemPosition());
		final AppPrefs prefs = p.prefs;
		assertEquals("", prefs.getString("URL_HOST_KEY", null));
		assertTrue(prefs.getBoolean("USE_HOST", false));
		assertFalse(prefs.getBoolean("ONLINE_HOST_KEY", true) || prefs.getBoolean("KEEP_ALIVE_KEY", true));
		assertEquals(0, prefs.getInt("get1", 9) + prefs.getInt("get2", 9));
		assertFalse(prefs.getBoolean("USE_GET", true) || prefs.getBoolean("USE_POST", true));
	}

	@Test
	public void useProfileNeedsALoadedProfile() {
		// No profile is saved here, so the check is refused with a toast and USEKEY_START is
		// stored as false.
		final OpenVPNPayload p = open(host.launch(new Intent())).get();
		p.useProfileCheck.performClick();
		assertEquals("Load a profile first", ShadowToast.getTextOfLatestToast());
		assertFalse(p.useProfileCheck.isChecked() || p.prefs.getBoolean("USEKEY_START", true));
	}
}
