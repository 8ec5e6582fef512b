/*
 * Edits the proxy payload settings. onCreate copies every stored value into its widget. They are
 * written back at two moments: the checkboxes and the host in onPause through updatePayload, and
 * the spinner positions and the profile switch as soon as they change. options is parallel to
 * OPTION_KEYS, so index i of one belongs to index i of the other. Each spinner change also
 * rewrites every USE_<method> flag from both stored positions.
 */
package net.alrolin.openvpn;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.misaki.nekovpn.R;

import app.vpn.ui.CloseClickListener;
import app.vpn.ui.ProfileCheckListener;
import app.vpn.ui.ResetFormListener;
import ui.AppPrefs;

/**
 * The settings from which CONNECT builds its http-proxy-option lines: the host, the header
 * options (keys in OPTION_KEYS order) and two request methods (positions "get1", "get2", each
 * setting USE_<method>).
 */
public final class OpenVPNPayload extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
	/**
	 * The order must match the options array built in onCreate.
	 */
	public static final String[] OPTION_KEYS = {"USE_HOST", "ONLINE_HOST_KEY", "FORWARD_HOST_KEY",
			"FORWARDED_FOR_KEY", "KEEP_ALIVE_KEY", "USE_FONT", "USE_BACK"};
	public AppPrefs prefs;
	public CheckBox useProfileCheck, defaultOption, firstOption, secondOption, thirdOption, fourthOption, fifthOption, sixthOption;
	public CheckBox[] options;
	public EditText hostInput;
	public Spinner firstGetSpinner, secondGetSpinner;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_payload);
		prefs = new AppPrefs(this);
		useProfileCheck = findViewById(R.id.use_profile);
		hostInput = findViewById(R.id.host_input);
		// The assignments inside the initializer fill the named fields and the array at once, in
		// OPTION_KEYS order.
		options = new CheckBox[] {
				defaultOption = findViewById(R.id.option_default), firstOption = findViewById(R.id.option_first),
				secondOption = findViewById(R.id.option_second), thirdOption = findViewById(R.id.option_third),
				fourthOption = findViewById(R.id.option_fourth), fifthOption = findViewById(R.id.option_fifth),
				sixthOption = findViewById(R.id.option_sixth)};
		firstGetSpinner = findViewById(R.id.get_first);
		secondGetSpinner = findViewById(R.id.get_second);
		for (int i = 0; i < options.length; i++) {
			// i == 0 makes USE_HOST checked when it was never stored; the other options default to
			// unchecked.
			options[i].setChecked(prefs.getBoolean(OPTION_KEYS[i], i == 0));
		}
		hostInput.setText(prefs.getString("URL_HOST_KEY", ""));
		// The listener is attached only afterwards. A Spinner may still report its initial
		// selection once laid out, which only stores the same positions again.
		firstGetSpinner.setSelection(prefs.getInt("get1", 0));
		secondGetSpinner.setSelection(prefs.getInt("get2", 0));
		useProfileCheck.setChecked(prefs.getBoolean("USEKEY_START", false));
		useProfileCheck.setOnCheckedChangeListener(new ProfileCheckListener(this));
		firstGetSpinner.setOnItemSelectedListener(this);
		secondGetSpinner.setOnItemSelectedListener(this);
		findViewById(R.id.payload_close).setOnClickListener(new CloseClickListener(this));
		findViewById(R.id.payload_reset).setOnClickListener(v -> new AlertDialog.Builder(this, R.style.AlertDialogTheme)
				.setMessage(R.string.reset_confirm).setNegativeButton(R.string.dialog_negative, null)
				.setPositiveButton(R.string.dialog_positive, new ResetFormListener(this)).show());
	}

	public void setProfileMode(final boolean on) {
		// setChecked also fires the change listener set in onCreate when the state actually
		// changes.
		useProfileCheck.setChecked(on);
		prefs.setBoolean("USEKEY_START", on);
	}

	/** Stores the host and the header options. */
	public void updatePayload() {
		for (int i = 0; i < options.length; i++) {
			prefs.setBoolean(OPTION_KEYS[i], options[i].isChecked());
		}
		prefs.setString("URL_HOST_KEY", hostInput.getText().toString());
	}

	@Override
	protected void onPause() {
		// Saving before super.onPause stores the checkboxes and host however the screen is left.
		updatePayload();
		super.onPause();
	}

	/** Stores the method position and which methods the two spinners choose (position 0: none). */
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// One listener serves both spinners, told apart by identity.
		prefs.setInt(parent == firstGetSpinner ? "get1" : "get2", position);
		final String[] methods = getResources().getStringArray(R.array.request_methods);
		// Both positions are read back from storage, so the flags reflect both spinners and not
		// only the one that changed.
		final int get1 = prefs.getInt("get1", 0), get2 = prefs.getInt("get2", 0);
		// Starts at 1 because position 0 stands for no method and gets no flag. With four entries,
		// get1 = 2 and get2 = 3 set the flags of entries 2 and 3 true and entry 1 false. The same
		// method in both spinners turns on only that one.
		for (int i = 1; i < methods.length; i++) {
			prefs.setBoolean("USE_" + methods[i], i == get1 || i == get2);
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {}
}
