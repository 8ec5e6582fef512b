/*
 * Robolectric tests of profile handling on the main screen and in the service: importing files,
 * the profile spinner and its stored choice, saved credentials, and the context menu's rename,
 * delete and forget. Helpers seed profiles through the service, import through a fake content
 * provider, and send service actions directly, with AppHost.pump delivering each resulting intent.
 * names() renders the service's list as name=content pairs joined by commas.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.misaki.nekovpn.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.stream.Collectors;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.vpn.ui.SpinnerHelper;
import ui.PasswordUtil;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
	private static final String P = "net.alrolin.openvpn.";
	private final AppHost host = new AppHost();

	// Serves content://files/NAME: DISPLAY_NAME is NAME, the bytes those of the cache file NAME.
	public static class Docs extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			final MatrixCursor m = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			m.addRow(new Object[] {u.getLastPathSegment()});
			return m;
		}
		public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), u.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private void importFile(OpenVPNClient c, String name, String text) throws Exception {
		Files.write(new File(host.app.getCacheDir(), name).toPath(), text.getBytes());
		((BottomNavigationView) c.findViewById(R.id.bnv)).setSelectedItemId(R.id.nav_import);
		host.pump();
		final ShadowActivity.IntentForResult r = shadowOf(c).getNextStartedActivityForResult();
		shadowOf(c).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/" + name)));
		host.pump();
	}

	private String names() {
		return host.service.profiles.stream().map(p -> p.name + "=" + p.content).collect(Collectors.joining(","));
	}

	private OpenVPNClient launch(String... nameText) {
		// Arguments alternate name and profile text; all profiles are saved before a single
		// loadProfiles.
		for (int i = 0; i < nameText.length; i += 2) host.service.saveProfile(nameText[i], nameText[i + 1]);
		host.service.loadProfiles();
		return host.launch(new Intent());
	}

	private void savePassword(String name, String pw) throws Exception {
		// Encrypts with PasswordUtil's own key, IV and transformation and commits, so the main
		// screen's decrypt reads the value back.
		final PasswordUtil u = new PasswordUtil(host.app);
		u.loadKeys();
		final Cipher ci = Cipher.getInstance(u.transformation);
		ci.init(Cipher.ENCRYPT_MODE, u.secretKey, u.parameterSpec);
		u.preferences.edit().putString(u.prefKey("auth", name), Base64.encodeToString(ci.doFinal(pw.getBytes()), Base64.NO_WRAP)).commit();
	}

	private void menu(OpenVPNClient c, int id, String name) {
		// The context item carries the profile name in the MENU_KEY extra, which is where the
		// screen's menu handler looks for it.
		c.onContextItemSelected(new RoboMenuItem(id).setIntent(new Intent().putExtra(P + "MENU_KEY", name)));
		host.pump();
	}

	private void confirm(String newName) {
		final AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// A null newName leaves the dialog's field as it is, as for the delete confirmation.
		if (newName != null) ((EditText) d.findViewById(R.id.rename_profile_name)).setText(newName);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	private void send(OpenVPNClient c, String action, String name, String to) {
		// These intents join the queue that AppHost.pump hands to onStartCommand, so nothing
		// happens until the next pump.
		c.startService(new Intent(c, OpenVPNService.class).setAction(P + action).putExtra(P + "PROFILE", name).putExtra(P + "NEW_PROFILE", to));
	}

	private void select(OpenVPNClient c, int position) {
		c.profileSpinner.setSelection(position);
		host.pump();
	}

	private static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	@Test
	public void importsThroughTheBottomBar() throws Exception {
		Robolectric.setupContentProvider(Docs.class, "files");
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		final OpenVPNClient c = host.launch(new Intent());
		// Korea.ovpn becomes profile Korea and is selected at once, which hides the welcome view.
		importFile(c, "Korea.ovpn", "remote k 1\n");
		assertEquals("Korea=remote k 1\n", names());
		assertEquals("Korea", c.profileSpinner.getSelectedItem());
		assertFalse(shown(c.welcomeView));
		importFile(c, "Japan.ovpn", "remote j 2\n");
		// notes.txt adds no profile, and the list comes back in name order even though Korea was
		// imported first.
		importFile(c, "notes.txt", "remote n 3\n");
		assertEquals("Japan=remote j 2\n,Korea=remote k 1\n", names());
		assertEquals("Japan", c.profileSpinner.getSelectedItem());
		assertEquals(2, c.profileSpinner.getCount());
		// Importing an existing name replaces its content instead of adding a second entry.
		importFile(c, "Korea.ovpn", "remote k 4\n");
		assertEquals("Japan=remote j 2\n,Korea=remote k 4\n", names());
	}

	@Test
	public void choiceIsListedStoredAndFillsCredentials() throws Exception {
		// Three kinds of profile: auth-user-pass with no file asks for credentials, while the one
		// with a file and the one without the option ask for none.
		OpenVPNClient c = launch("Japan-AIS", "auth-user-pass\n", "Korea", "remote k\n", "Thai", "auth-user-pass creds.txt\n");
		final SpinnerHelper.FlagSpinnerAdapter a = (SpinnerHelper.FlagSpinnerAdapter) c.profileSpinner.getAdapter();
		assertEquals(3, a.getCount());
		// The closed row and the drop-down row for the selected position show different flag
		// images, and only the selected drop-down title takes the accent colour.
		final View row = a.getView(0, null, c.profileSpinner), drop = a.getDropDownView(0, null, c.profileSpinner);
		assertTrue(shown(row.findViewById(R.id.spinner_image)));
		assertFalse(shown(row.findViewById(R.id.spinner_image_selected)));
		assertTrue(shown(drop.findViewById(R.id.spinner_image_selected)));
		final int accent = ContextCompat.getColor(c, R.color.colorAccent);
		assertEquals(accent, ((TextView) drop.findViewById(R.id.spinner_title)).getCurrentTextColor());
		assertNotEquals(accent, ((TextView) a.getDropDownView(1, null, c.profileSpinner).findViewById(R.id.spinner_title)).getCurrentTextColor());
		assertTrue(shown(c.usernameGroup) && shown(c.passwordGroup));
		select(c, 2);
		assertFalse(shown(c.usernameGroup) || shown(c.passwordGroup));
		select(c, 1);
		assertFalse(shown(c.usernameGroup) || shown(c.passwordGroup));
		// Picking a profile stores it under "profile", and the next launch selects it again.
		assertEquals("Korea", c.prefs.getString("profile", null));
		// A username saved under username.NAME and the encrypted auth entry are both filled in
		// when that profile is picked.
		c.prefs.setString("username.Japan-AIS", "ann");
		savePassword("Japan-AIS", "secret");
		c = host.launch(new Intent());
		assertEquals("Korea", c.profileSpinner.getSelectedItem());
		select(c, 0);
		assertEquals("ann", c.usernameField.getText().toString());
		assertEquals("secret", c.passwordField.getText().toString());
	}

	@Test
	public void menuRenamesDeletesAndForgetsPassword() throws Exception {
		savePassword("A", "pw");
		final OpenVPNClient c = launch("A", "auth-user-pass\n", "B", "remote b\n");
		// A is shown first, so its saved password is in the field right after launch.
		assertEquals("pw", c.passwordField.getText().toString());
		menu(c, R.string.profile_context_forget_creds, "A");
		assertEquals("", c.passwordField.getText().toString());
		menu(c, R.string.profile_context_menu_rename, "A");
		// Rename moves the content to C and keeps it selected.
		confirm("C");
		assertEquals("C", c.profileSpinner.getSelectedItem());
		assertEquals("B=remote b\n,C=auth-user-pass\n", names());
		// Gone or taken names change nothing.
		send(c, "DELETE_PROFILE", "A", null);
		send(c, "RENAME_PROFILE", "A", "D");
		send(c, "RENAME_PROFILE", "C", "B");
		host.pump();
		assertEquals("B=remote b\n,C=auth-user-pass\n", names());
		menu(c, R.string.profile_context_menu_delete, "C");
		confirm(null);
		// Deleting the selected profile selects the remaining one; deleting the last leaves an
		// empty list and shows the welcome view.
		assertEquals("B", c.profileSpinner.getSelectedItem());
		menu(c, R.string.profile_context_menu_delete, "B");
		confirm(null);
		assertEquals("", names());
		assertTrue(shown(c.welcomeView));
	}
}
