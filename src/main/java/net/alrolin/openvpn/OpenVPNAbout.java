/*
 * Shows a fixed layout whose version line is filled from the installed package's versionName.
 */
package net.alrolin.openvpn;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.misaki.nekovpn.R;

/** The app's name and version. */
public final class OpenVPNAbout extends AppCompatActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about);
		String version;
		try {
			// Flag 0 asks only for the basic package info, which includes versionName.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup of the app's own package is not expected to fail; "?" keeps the screen
			// usable if it does.
			version = "?";
		}
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
	}
}
