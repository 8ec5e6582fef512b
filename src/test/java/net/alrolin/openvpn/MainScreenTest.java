/*
 * Robolectric tests of the main screen with no profiles: the welcome view, the about screen,
 * bottom bar navigation with its storage permission check, and ad loading. JUnit makes a new
 * instance for each test, so each test launches its own screen through AppHost when the fields are
 * set up.
 */
package net.alrolin.openvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.misaki.nekovpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final AppHost host = new AppHost();
	/**
	 * Launched when the test is constructed, before any profile is saved, so every test starts
	 * from the empty state.
	 */
	private final OpenVPNClient c = host.launch(new Intent());
	private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

	private String started() {
		// Pops the next started activity, so each call checks one navigation, in order.
		return shadowOf(host.app).getNextStartedActivity().getComponent().getClassName();
	}

	private void nav(int id) {
		((BottomNavigationView) c.findViewById(R.id.bnv)).setSelectedItemId(id);
		host.pump();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void welcomeWithNoProfiles() {
		assertTrue(c.welcomeView.isShown());
		assertEquals("No profiles loaded", text(c, R.id.status));
		for (View v : new View[] {c.profileGroup, c.proxyGroup, c.usernameGroup, c.passwordGroup, c.buttonGroup})
			assertEquals(View.GONE, v.getVisibility());
		for (int id : new int[] {R.id.toolbar, R.id.bnv, R.id.adView})
			assertTrue(c.findViewById(id).isShown());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		shadowOf(c).clickMenuItem(R.id.main_info);
		final Intent i = shadowOf(host.app).getNextStartedActivity();
		assertEquals(OpenVPNAbout.class.getName(), i.getComponent().getClassName());
		final Activity a = Robolectric.buildActivity(OpenVPNAbout.class, i).setup().get();
		assertEquals("VPN Client", text(a, R.id.about_name));
		assertEquals("Version 2.3", text(a, R.id.about_version));
	}

	@Test
	public void bottomBarOpensScreensAndChooserOnlyWithPermission() {
		nav(R.id.nav_import);
		// Without the permission, import first starts the permission request, which Robolectric
		// records as an activity for result; answering that request with a denial must start no
		// chooser.
		final ShadowActivity.IntentForResult ask = shadowOf(c).getNextStartedActivityForResult();
		c.onRequestPermissionsResult(ask.requestCode, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		host.pump();
		assertNull(shadowOf(c).getNextStartedActivityForResult());
		shadowOf(host.app).grantPermissions(STORAGE);
		// Once the permission is granted, import opens the content chooser directly.
		nav(R.id.nav_import);
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(c).getNextStartedActivityForResult().intent.getAction());
		nav(R.id.nav_payload);
		assertEquals(OpenVPNPayload.class.getName(), started());
		nav(R.id.nav_proxy);
		assertEquals(OpenVPNAddProxy.class.getName(), started());
	}

	@Test
	public void bannerReloadsOnFailureAndFullScreenAdsStayEmpty() {
		final AdView ad = c.findViewById(R.id.adView);
		assertTrue(ad.isLoading());
		// The ad is destroyed and then given a failure; the listener must start another load, and
		// both full-screen ad fields stay null.
		ad.destroy();
		ad.getAdListener().onAdFailedToLoad(new LoadAdError(3, "no fill"));
		assertTrue(ad.isLoading());
		assertNull(c.interstitialAd);
		assertNull(c.connectedAd);
	}
}
