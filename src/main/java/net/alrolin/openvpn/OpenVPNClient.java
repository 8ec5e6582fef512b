/*
 * Main VPN client screen: it shows the profile list, an optional proxy choice, credential fields,
 * connect and disconnect buttons, and the status reported by OpenVPNService. Status reaches the
 * screen either from refreshStatus, which replays what the service last stored, or from
 * onVpnStatus for live events. Both go through applyStatus, which calls populateProfiles to
 * rebuild the views, choose a profile and possibly start a connection. Connecting runs
 * prepareAndConnect and then startVpnConnection, which packs the profile, credentials, preferences
 * and built header lines into a CONNECT intent for the service. Autostart by profile name from the
 * launching intent is carried between these calls in stateFlags, pendingProfile and
 * autoStartState. Banner and interstitial ads are loaded in onCreate, and one interstitial is
 * shown when a connection comes up.
 */
package net.alrolin.openvpn;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.misaki.nekovpn.R;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import ui.PasswordUtil;
import ui.AppPrefs;
import app.vpn.ui.SpinnerHelper;
import ui.ConfirmExitListener;
import app.vpn.ui.ExitClickListener;
import ui.WarningDialogListener;
import app.vpn.ui.ToastRunnable;
import app.vpn.ui.RenameProfileListener;
import app.vpn.ui.RemoveProxyListener;
import app.vpn.ui.PermissionResultCallback;
import app.vpn.ui.ActivityResultHandler;
import app.vpn.ui.ImportProfileCallback;
import app.vpn.ui.RefreshRunnable;
import app.vpn.ui.FinishRunnable;
import app.vpn.ui.DeleteProfileListener;

import model.VpnProfile;
import model.ConnectionStatus;
import model.TrafficStats;

import util.ByteFormatter;

public class OpenVPNClient
extends OpenVPNClientBase
implements NavigationBarView.OnItemSelectedListener,
View.OnClickListener, AdapterView.OnItemSelectedListener,
TextView.OnEditorActionListener {

	public static final int DEFAULT_FLAGS = 0x0;
	/**
	 * Built with no looper argument during activity construction, so it is bound to the main
	 * thread; it only carries the delayed refreshTask.
	 */
	public final Handler handler = new Handler ();
	public final ExecutorService executorService = Executors.newSingleThreadExecutor();
	/**
	 * Launched by openFileChooser; the picked document is passed to ImportProfileCallback.
	 * Launchers are registered as field initialisers because androidx requires registration before
	 * the activity is started.
	 */
	public final ActivityResultLauncher<Intent> importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ImportProfileCallback(this));
	/**
	 * Launched from the bottom bar's import item with the storage read permission; the grant
	 * result goes to PermissionResultCallback.
	 */
	public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
			new PermissionResultCallback(this));
	/**
	 * Main-thread executor set in onCreate; applyStatus posts FinishRunnable through it rather
	 * than running it inline.
	 */
	public Executor executor;
	/**
	 * Connection state seen by the last populateProfiles call; a rebuild without the reload flag
	 * happens only when this differs from the new state.
	 */
	public boolean wasConnected = false;
	/**
	 * Each is null until its load succeeds and is set back to null when a load fails; connectedAd
	 * is shown by applyStatus when the status becomes connected.
	 */
	public InterstitialAd interstitialAd, connectedAd;
	public AppPrefs prefs;
	public View profileGroup;
	public View proxyGroup;
	public View usernameGroup;
	public View passwordGroup;
	public View buttonGroup;
	public View bytesGroup;
	public View welcomeView;
	public NestedScrollView scrollView;
	public Spinner profileSpinner;
	public Spinner proxySpinner;
	public EditText usernameField;
	public EditText passwordField;
	public Button connectButton;
	public Button disconnectButton;
	public PasswordUtil passwordUtil;
	public TextView statusText;
	public TextView statusDetail;
	public ProgressBar progressBar;
	public boolean disconnectOnDestroy = false;
	/**
	 * Bit 0x1 is set by refreshStatus and bit 0x2 by onStart; handleAutostart acts only once both
	 * are set, so both the service status and the started activity are in place.
	 */
	public int stateFlags = 0;
	/**
	 * Set to 4 when a warning dialog is shown; while it is 4, a connected status copies
	 * autoStartState into it instead of posting FinishRunnable.
	 */
	public int warningState = 1;
	/**
	 * 1 means no autostart is under way (set by onClick, and by applyStatus when finish-on-connect
	 * is off); populateProfiles sets 2 when it starts an autostart connection, and onStart turns 2
	 * into 3.
	 */
	public int autoStartState = 1;
	/**
	 * Profile name from an autostart request that waits to be connected; populateProfiles consumes
	 * it, and only while disconnected.
	 */
	public String pendingProfile;
	public double scale;
	public final RefreshRunnable refreshTask = new RefreshRunnable(this);
	/**
	 * Parallel arrays filled in onCreate: group i holds field i, password first, and
	 * onEditorAction relies on that order.
	 */
	public View[] inputGroups;
	public TextView[] inputFields;

	/**
	 * Launched by prepareAndConnect with the system VPN consent intent; ActivityResultHandler
	 * receives the outcome.
	 */
	public final ActivityResultLauncher<Intent> vpnPermissionLauncher =
			registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
					new ActivityResultHandler(this));

	/**
	 * Marks that status has been seen, gives autostart a chance, then shows the service's last
	 * primary status. If that is missing or stale, it shows a made-up Disconnected status when
	 * profiles exist, and otherwise hides the status text and lets populateProfiles show the
	 * welcome view. A fresh secondary status is applied last, so its text and progress win over
	 * the primary's. The return value of handleAutostart is ignored here; the forced reload inside
	 * applyStatus consumes any pending profile anyway.
	 */
	@Override
	public final void refreshStatus() {
		stateFlags |= 0x1;
		// Does nothing until onStart has also set bit 0x2.
		handleAutostart(isConnected());
		final boolean connected = isConnected();
		final OpenVPNService service = this.service;
		ConnectionStatus connectionStatus = service == null ? null : service.lastStatus;
		if (connectionStatus == null || connectionStatus.isStale()) {
			final OpenVPNService.ProfileList profileList = getProfileList();
			if ((profileList == null ? 0 : profileList.size()) > 0) {
				// Passing updateToasts as true makes applyStatus add the reload flag 0x10000, so
				// the profile views are rebuilt even when the connection state has not changed.
				ConnectionStatus vpnStatus = new ConnectionStatus();
				vpnStatus.flags = 0x2;
				vpnStatus.resId = R.string.disconnected;
				vpnStatus.name = "DISCONNECTED";
				vpnStatus.info = "";
				applyStatus(vpnStatus, true, connected, true);
			} else {
				hideViews(statusText);
				// With no profiles, a forced rebuild reaches the branch that shows the welcome
				// view and hides the profile group.
				populateProfiles(connected, 0x10000, null);
				updateProgress(0);
			}
		} else {
			applyStatus(connectionStatus, true, connected, true);
		}
		final OpenVPNService service2 = this.service;
		connectionStatus = service2 == null ? null : service2.secondaryStatus;
		if (connectionStatus != null && !connectionStatus.isStale()) {
			applyStatus(service2.secondaryStatus, true, connected, true);
		}
	}

	/**
	 * Reads the AUTOSTART_PROFILE_NAME extra and removes it, so one intent triggers autostart at
	 * most once. When disconnected and the profile exists, it stores the name in pendingProfile
	 * and returns true so the caller can rebuild and connect. An unknown name shows a dialog
	 * instead. When already connected to a different profile, it stores the name and disconnects;
	 * the next populateProfiles call made while disconnected then picks it up. It returns false in
	 * every case except the first.
	 */
	public final boolean handleAutostart(final boolean connected) {
		if ((stateFlags & 0x3) == 0x3) {
			final Intent intent = getIntent();
			final String profileName = intent.getStringExtra("net.alrolin.openvpn.AUTOSTART_PROFILE_NAME");
			if (profileName != null) {
				pendingProfile = null;
				intent.removeExtra("net.alrolin.openvpn.AUTOSTART_PROFILE_NAME");
				if (!connected) {
					final OpenVPNService.ProfileList profileList = getProfileList();
					if (profileList != null && null != profileList.findProfile(profileName)) {
						pendingProfile = profileName;
						return true;
					}
					showDialog(getString(R.string.profile_not_found), profileName, null);
				} else if (!getSelectedProfile().name.equals(profileName)) {
					pendingProfile = profileName;
					disconnect(false);
				}
			}
		}
		return false;
	}

	public final void applyStatus(final ConnectionStatus vpnStatus,
							 final boolean updateToasts,
							 final boolean connected,
							 final boolean isPrimary) {
		// Adds 0x20000 when the status has a sender and either flag 0x10 is set or the sender is
		// another object. For example, flags 0x2 from this activity stay 0x2, while flags 0x2 from
		// another sender become 0x20002. That bit stops populateProfiles from saving the chosen
		// profile to preferences.
		final int flags = vpnStatus.flags
				| (vpnStatus.sender == null
				|| ((vpnStatus.flags & 0x10) == 0 && vpnStatus.sender == this) ? 0 : 0x20000);
		// Live events without flag 0x8 and without a profile override rebuild only on core-thread
		// start or stop, without the reload flag. Replayed statuses, flagged events and overrides
		// force a reload and can name the profile to select.
		if (!updateToasts && (flags & 0x8) == 0 && vpnStatus.profileOverride == null) {
			if (vpnStatus.resId == R.string.core_thread_active) {
				populateProfiles(true, flags, null);
			} else if (vpnStatus.resId == R.string.core_thread_inactive) {
				populateProfiles(false, flags, null);
			}
		} else {
			populateProfiles(connected, flags | 0x10000, vpnStatus.profileOverride);
		}
		if (vpnStatus.resId == R.string.connected) {
			scrollView.fullScroll(View.FOCUS_UP);
			// Shows a preloaded ad if there is one; otherwise it only starts loading one, which is
			// then used the next time a connected status arrives.
			if (connectedAd != null) {
				connectedAd.show(this);
			} else {
				AdRequest adRequest = new AdRequest.Builder().build();
				loadConnectedAd(adRequest);
			}
		} else if (vpnStatus.resId == R.string.tap_not_supported) {
			// These dialogs are only for live events from onVpnStatus, not for statuses replayed
			// by refreshStatus, so reopening the screen does not show them again.
			if (!isPrimary) {
				showDialog(getString(R.string.tap_unsupported_title), getString(R.string.tap_unsupported_error), null);
			}
		} else if (vpnStatus.resId == R.string.tun_iface_create) {
			if (!isPrimary) {
				showDialog(getString(R.string.tun_ko_title), getString(R.string.tun_ko_error), null);
			}
		} else if (vpnStatus.resId == R.string.warn_msg) {
			warningState = 4;
			showDialog(getString(R.string.warning_title), vpnStatus.info, new WarningDialogListener(this));
		}
		// The status line changes only for statuses with priority 1 or more; lower ones leave the
		// previous text in place.
		if (vpnStatus.priority >= 1) {
			showViews(statusText);
			statusText.setText(vpnStatus.resId);
		}
		updateProgress(vpnStatus.progress);
		updateTrafficStats();
		// Only during an autostart: if finish-on-connect is enabled, the activity finishes through
		// FinishRunnable, unless a warning dialog is pending, in which case autoStartState is
		// copied into warningState. If the preference is disabled, autostart mode simply ends.
		if (vpnStatus.resId == R.string.connected && autoStartState != 1) {
			if (prefs.getBoolean("autostart_finish_on_connect", false)) {
				if (warningState == 4) {
					warningState = autoStartState;
				} else {
					executor.execute(new FinishRunnable(this));
				}
			} else {
				autoStartState = 1;
			}
		}
	}

	/**
	 * Collects the selected profile, proxy, credentials, preferences and header lines into a
	 * CONNECT intent and starts OpenVPNService with it. Callers go through prepareAndConnect, so
	 * VPN consent has already been given.
	 */
	public final void startVpnConnection() {
		final String profileName = getSelectedProfileName();
		final OpenVPNService.ProfileList list = getProfileList();
		final VpnProfile selectedProfile = list == null ? null : list.findProfile(profileName);
		// This marker is sent as the EPKI alias when the profile disables client certificates;
		// otherwise no alias is sent.
		final String epki = (selectedProfile != null && selectedProfile.disableClientCert) ? "DISABLE_CLIENT_CERT" : null;
		final String profileKey = getSelectedProfileName();
		ProxyManager proxyManager;
		// A proxy is sent only while the proxy group is visible, which populateProfiles allows
		// only when disconnected and proxies exist.
		final String proxyName = (proxyGroup.getVisibility() == View.VISIBLE &&
				(proxyManager = getProxyManager()) != null) ? proxyManager.getSelectedName(false) : null;
		final String username;
		if (usernameGroup.getVisibility() == View.VISIBLE) {
			username = usernameField.getText().toString();
			if (username.length() > 0) {
				// Stored under username.<profile>, the same key populateProfiles reads to refill
				// the field; an empty entry leaves any saved name untouched.
				prefs.setString("username." + profileKey, username);
			}
		} else {
			username = null;
		}
		final String password;
		if (passwordGroup.getVisibility() == View.VISIBLE) {
			password = passwordField.getText().toString();

			// The password is encrypted with the keys held by passwordUtil and stored as NO_WRAP
			// Base64 under the profile's auth key. Any failure is logged and resets the key store,
			// and the previously stored value is kept. The plain password is still sent in the
			// intent either way.
			final SharedPreferences.Editor editor = passwordUtil.preferences.edit();

			final String authKey = passwordUtil.prefKey("auth", profileKey);

			String encrypted = null;
			if (password != null) {
				passwordUtil.loadKeys();

				if (passwordUtil.secretKey != null && passwordUtil.storedKey != null) try {
					final Cipher cipher = Cipher.getInstance(passwordUtil.transformation);
					cipher.init(Cipher.ENCRYPT_MODE, passwordUtil.secretKey, passwordUtil.parameterSpec);

					encrypted = Base64.encodeToString(
							cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
				} catch (Exception e) {
					Log.e("PasswordUtil", "en", e);
					passwordUtil.reset(true);
				}
			}
			// The editor is committed only when encryption produced a value.
			if (encrypted != null) {
				editor.putString(authKey, encrypted);
				editor.apply();
			}
		} else {
			password = null;
		}
		// The fields are cleared only after their values have been copied into locals, so the
		// intent still gets them.
		usernameField.setText("");
		passwordField.setText("");
		// onCreate seeds these keys when they are missing, so null only appears if they were
		// removed later.
		final String proto = prefs.getString("vpn_proto", null);
		final String ipv6 = prefs.getString("ipv6", null);
		final String connTimeout = prefs.getString("conn_timeout", null);
		final String compressionMode = prefs.getString("compression_mode", null);
		statusDetail.setText("");
		// Extra config lines built from the stored header options
		String content,host,frontLine,backLine,pullLine,redirectLine,onlineHostLine,forwardHostLine,forwardedForLine,keepAliveLine,getLine,postLine,putLine,headLine,traceLine,optionsLine,patchLine,propatchLine,deleteLine;
		// quote holds a double quote, used to quote the request lines below.
		final String quote = "\"";
		host = prefs.getString("URL_HOST_KEY",null);
		// Default body when USE_HOST is off: two quote characters and a newline. USE_HOST defaults
		// to true, which replaces it with a Host line.
		content = quote+quote+"\n";
		frontLine = prefs.getBoolean("USE_FONT",false) ? "http-proxy-option EXT2 Upgrade-Insecure-Requests: 2\n" : "";
		backLine = prefs.getBoolean("USE_BACK",false) ? "http-proxy-option EXT2 Upgrade-Insecure-Requests: 1\n" : "";
		pullLine = prefs.getBoolean("PULL_KEY",false) ? "pull\n" : "";
		redirectLine = prefs.getBoolean("REDIRECT_KEY",false) ? "redirect-gateway def1\n" : "";
		onlineHostLine = prefs.getBoolean("ONLINE_HOST_KEY",false) ? "http-proxy-option EXT2 X-Online-Host: "+host+"\n" : "";
		forwardHostLine = prefs.getBoolean("FORWARD_HOST_KEY",false) ? "http-proxy-option EXT2 X-Forward-Host: "+host+"\n" : "";
		forwardedForLine = prefs.getBoolean("FORWARDED_FOR_KEY",false) ? "http-proxy-option EXT2 X-Forwarded-For: "+host+"\n" : "";
		keepAliveLine = prefs.getBoolean("KEEP_ALIVE_KEY",false) ? "http-proxy-option EXT2 Connection Keep-Alive\n" : "";
		content = prefs.getBoolean("USE_HOST",true) ? "Host: "+host+"\n" : content;
		getLine = prefs.getBoolean("USE_GET",false) ? "http-proxy-option EXT2 "+quote+"GET http://"+host+" HTTP/1.0"+quote+"\n" : "";
		postLine = prefs.getBoolean("USE_POST",false) ? "http-proxy-option EXT2 "+quote+"POST http://"+host+" HTTP/1.0"+quote+"\n" : "";
		putLine = prefs.getBoolean("USE_PUT",false) ? "http-proxy-option EXT2 "+quote+"PUT @"+host+" HTTP/1.0"+quote+"\n" : "";
		headLine = prefs.getBoolean("USE_HEAD",false) ? "http-proxy-option EXT2 "+quote+"HEAD @"+host+" HTTP/1.0"+quote+"\n" : "";
		traceLine = prefs.getBoolean("USE_TRACE",false) ? "http-proxy-option EXT2 "+quote+"TRACE @"+host+" HTTP/1.0"+quote+"\n" : "";
		optionsLine = prefs.getBoolean("USE_OPTIONS",false) ? "http-proxy-option EXT2 "+quote+"OPTIONS @"+host+" HTTP/1.0"+quote+"\n" : "";
		patchLine = prefs.getBoolean("USE_PATCH",false) ? "http-proxy-option EXT2 "+quote+"PATCH @"+host+" HTTP/1.0"+quote+"\n" : "";
		propatchLine = prefs.getBoolean("USE_PROPATCH",false) ? "http-proxy-option EXT2 "+quote+"PROPATCH @"+host+" HTTP/1.0"+quote+"\n" : "";
		deleteLine = prefs.getBoolean("USE_DELETE",false) ? "http-proxy-option EXT2 "+quote+"DELETE @"+host+" HTTP/1.0"+quote+"\n" : "";
		content = prefs.getBoolean("USEKEY_START",false) ? "http-proxy-option EXT2 "+content+getLine+postLine+putLine+headLine+traceLine+optionsLine+patchLine+propatchLine+deleteLine+onlineHostLine+forwardHostLine+forwardedForLine+keepAliveLine+frontLine+backLine+pullLine+redirectLine+"\n" : "";
		final Intent startService = new Intent (this, OpenVPNService.class)
				.setAction("net.alrolin.openvpn.CONNECT")
				.putExtra("net.alrolin.openvpn.PROFILE", profileKey)
				.putExtra("net.alrolin.openvpn.GUI_VERSION", "com.example.vpnclient 2.3-13")

				.putExtra("net.alrolin.openvpn.PROXY_NAME", proxyName)
				.putExtra("net.alrolin.openvpn.PROXY_USERNAME", (String) null)
				.putExtra("net.alrolin.openvpn.CONTENT",content)
				.putExtra("net.alrolin.openvpn.PROXY_PASSWORD", (String) null)
				.putExtra("net.alrolin.openvpn.PROXY_ALLOW_CREDS_DIALOG", true)

				.putExtra("net.alrolin.openvpn.SERVER", (String) null)
				.putExtra("net.alrolin.openvpn.PROTO", proto)
				.putExtra("net.alrolin.openvpn.IPv6", ipv6)
				.putExtra("net.alrolin.openvpn.CONN_TIMEOUT", connTimeout)

				.putExtra("net.alrolin.openvpn.USERNAME", username)
				.putExtra("net.alrolin.openvpn.PASSWORD", password)
				.putExtra("net.alrolin.openvpn.CACHE_PASSWORD", false)

				.putExtra("net.alrolin.openvpn.PK_PASSWORD", (String) null)
				.putExtra("net.alrolin.openvpn.RESPONSE", (String) null)

				.putExtra("net.alrolin.openvpn.EPKI_ALIAS", epki)
				.putExtra("net.alrolin.openvpn.COMPRESSION_MODE", compressionMode);
			final OpenVPNService service = this.service;
			if (service != null) {
				// Removing before addFirst keeps a single entry for this activity and moves it to
				// the front of the service's client deque before the connect request arrives.
				service.clients.remove(this);
				service.clients.addFirst(this);
			}
			startService(startService);
	}

	/**
	 * Cancelling first leaves at most one pending refreshTask, which then runs one second later.
	 */
	public final void scheduleRefresh() {
		cancelRefresh();
		handler.postDelayed(refreshTask, 1000L);
	}

	/**
	 * With a single profile, its name is used whatever the spinner shows; with several, the
	 * spinner's value is used. With no list or an empty list, the result is the literal
	 * UNDEFINED_PROFILE rather than null.
	 */
	public final String getSelectedProfileName() {
		final OpenVPNService.ProfileList vpnProfileList = getProfileList();
		final String profileName = (vpnProfileList != null && vpnProfileList.size() > 0) ?
				(vpnProfileList.size () == 1 ? vpnProfileList.get (0).name :
						SpinnerHelper.getSelectedValue(profileSpinner)) : null;
		return ((profileName == null) ? "UNDEFINED_PROFILE" : profileName);
	}

	@Override
	public final void onVpnStatus(final ConnectionStatus vpnStatus) {
		// Live events pass updateToasts and isPrimary as false, so applyStatus can show the error
		// dialogs and rebuilds only for selected events.
		applyStatus(vpnStatus, false, isConnected(), false);
	}

	public final void cancelRefresh() {
		handler.removeCallbacks(refreshTask);
	}

	public final void hideViews(final View... views) {
		for (final View view : views) {
			view.setVisibility(View.GONE);
		}
	}

	public final void showViews(final View... views) {
		for (final View view : views) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only while connected. The elapsed time is whole seconds since the service's connectTime,
	 * clamped at 0; byte counts come from the core client's transport stats, and all three are 0
	 * until the service reports connected. For example, 3725 seconds prints as 1:02:05.
	 */
	public final void updateTrafficStats() {
		if (isConnected()) {
			TrafficStats stats = null;
			final OpenVPNService service = this.service;
			if (service != null) {
				stats = new TrafficStats();
				final ClientAPI_TransportStats transportStats = service.client.transport_stats();
				if (service.connected) {
					stats.duration = (int) ((SystemClock.elapsedRealtime() - service.connectTime) / 1000);
					if (stats.duration < 0) stats.duration = 0;
					stats.bytesIn = transportStats.getBytesIn();
					stats.bytesOut = transportStats.getBytesOut();
				} else {
					stats.duration = 0;
					stats.bytesIn = 0;
					stats.bytesOut = 0;
				}
			}
			final String formatString = String.format (Locale.ENGLISH, getString(R.string.duration),
					String.format("%d:%02d:%02d", stats.duration / 3600, stats.duration / 60 % 60, stats.duration % 60),
					ByteFormatter.format(stats.bytesIn),
					ByteFormatter.format(stats.bytesOut));

			statusDetail.setText(formatString);
		}
	}

	public final void prepareAndConnect() {
		// prepare returns null when consent has already been given, so the connection starts at
		// once; otherwise the consent screen is launched and ActivityResultHandler continues from
		// there.
		final Intent vpnPermissionIntent = VpnService.prepare(this);
		if (vpnPermissionIntent != null) {
			try {
				vpnPermissionLauncher.launch(vpnPermissionIntent);
			} catch (ActivityNotFoundException anfe) {
				showDialog(
						getString(R.string.vpn_permission_dialog_missing_title),
						getString(R.string.vpn_permission_dialog_missing_text),
						null
				);
			}
		} else {
			startVpnConnection();
		}
	}

	/**
	 * Rebuilds the profile, proxy, credential and button views, but only when flag 0x10000 is set
	 * or the connection state changed. Flag 0x20000 stops the chosen profile from being saved, and
	 * 0x40000 prefers the spinner's current item over the saved preference. onItemSelected passes
	 * 0x50000, which is reload plus prefer-spinner. It records the connection state every time
	 * and, if an autostart profile was picked and needs no input, starts connecting at the end.
	 */
	public final void populateProfiles(final boolean connected, final int flags, final String name) {
		final boolean reload = (flags & 0x10000) != 0;
		boolean done = false;
		if (reload || connected != wasConnected) {
			usernameField.setText("");
			passwordField.setText("");
			OpenVPNService.ProfileList profileList;
			final String profileName;
			// A pending autostart profile is taken only while disconnected and is cleared here, so
			// it is used once; done marks that a connect should follow, provided the profile is
			// found and nothing is missing.
			if (!connected && pendingProfile != null) {
				profileName = pendingProfile;
				pendingProfile = null;
				done = true;
			} else {
				profileName = name;
			}
			VpnProfile profile = null;
			profileList = getProfileList();
			int whyUse = 0;
			if (profileList != null && profileList.size() > 0) {
				final String[] profileNames = new String[profileList.size()];
				for (int i = 0; i < profileList.size(); i++) {
					profileNames[i] = profileList.get(i).name;
				}
				SpinnerHelper.setItems(
						this,
						profileSpinner,
						profileNames
				);
				// Profile choice, in order: the service's profile while connected (2); the named
				// or pending profile (3); the spinner item when 0x40000 is set (5) or the saved
				// profile preference (4); and finally the first profile (6). For example, a
				// disconnected rebuild with flags 0x50000 and no name ends at 5.
				if (connected) {
					profile = getSelectedProfile();
					whyUse = 0x2;
				} else {
					whyUse = 0x1;
				}
				if (profile == null && profileName != null) {
					profile = profileList.findProfile(profileName);
					// A pending name that matches no profile cancels the autostart connect.
					if (profile == null) done = false;
					whyUse = 0x3;
				}
				if (profile == null) {
					if ((flags & 0x40000) != 0) {
						profile = profileList.findProfile(SpinnerHelper.getSelectedValue(profileSpinner));
						whyUse = 0x5;
					} else {
						profile = profileList.findProfile(prefs.getString("profile", null));
						whyUse = 0x4;
					}
				}
				if (profile == null) {
					whyUse = 0x6;
					profile = profileList.get(0);
				}
				// Case 4 already matches the stored preference, so there is nothing to write; case
				// 5 is skipped when reselecting because the spinner already shows that item.
				if (whyUse != 0x4 && (flags & 0x20000) == 0) {
					prefs.setString("profile", profile.name);
					saveSelection (true);
				}
				if (whyUse != 0x5) {
					SpinnerHelper.selectItem(profileSpinner, profile.name);
				}

				prefs.setBoolean("profile_pload", true);
				hideViews(welcomeView);
				showViews(profileGroup);
				// The profile cannot be changed while a connection is up.
				profileSpinner.setEnabled(!connected);
			} else {
				prefs.setBoolean("profile_pload", false);
				showViews(welcomeView);
				hideViews(profileGroup);
			}
			if (profile != null) {
				// A forced reload drops the profile's cached data.
				if (reload) profile.cached = null;
				final ProxyManager proxyManager = getProxyManager();
				if (!connected && proxyManager.proxies.size() > 0) {
					final int size = proxyManager.proxies.size();
					// one extra slot at the end for the "no proxy" entry
					final String[] proxyNames = proxyManager.proxies.keySet().toArray(new String[size + 1]);
					proxyNames[size] = proxyManager.noneName;
					SpinnerHelper.setItems(
							this,
							proxySpinner,
							proxyNames);
					final String selectedProxy = proxyManager.getSelectedName(true);
					if (selectedProxy != null) {
						SpinnerHelper.selectItem(proxySpinner, selectedProxy);
					}
					showViews(proxyGroup);
				} else {
					hideViews(proxyGroup);
				}
				final View missingInput;
				if (connected) {
					hideViews(usernameGroup, passwordGroup);
					missingInput = null;
				} else {
					final String group = profile.group;
					final boolean groupDefined = group != null && group.length() > 0;
					View missing = null;
					final boolean noUser = profile.noUsername;
					final boolean noPw = profile.hasNoPassword();
					// The username is hidden when the profile needs none and has no group, or when
					// it has no password at all. With a group, the field shows a fixed app string
					// and cannot be edited or focused.
					if ((noUser && !groupDefined) || noPw) {
						hideViews(usernameGroup);
					} else {
						if (groupDefined) {
							usernameField.setText(getString(R.string.app));
							usernameField.setEnabled(false);
							usernameField.setFocusable(false);
							usernameField.setFocusableInTouchMode(false);
						} else {
							usernameField.setEnabled(true);
							usernameField.setFocusable(true);
							usernameField.setFocusableInTouchMode(true);
							// Reads the key written by startVpnConnection; with no saved name, the
							// username field is marked as the missing input.
							final String userName = prefs.getString("username." + profile.name, null);
							if (userName == null) {
								missing = usernameField;
							} else {
								usernameField.setText(userName);
							}
						}
						showViews(usernameGroup);
					}
					if (noUser || noPw) {
						hideViews(passwordGroup);
					} else {
						showViews(passwordGroup);
						String password = null;
						try {
							// A ClassCastException means the stored entry has an unexpected type;
							// the password store is then reset and the field is left empty.
							password = passwordUtil.decrypt(passwordUtil.preferences.getString(passwordUtil.prefKey("auth", profile.name), null));
						} catch (ClassCastException e) {
							passwordUtil.reset(true);
						}
						if (password != null) {
							passwordField.setText(password);
						} else if (missing == null) {
							missing = passwordField;
						}
					}
					missingInput = missing;
				}
				showViews(buttonGroup);
				if (connected) {
					showViews(bytesGroup, disconnectButton);
					hideViews(connectButton);
				} else {
					showViews(connectButton);
					hideViews(bytesGroup, disconnectButton);
				}
				// Any missing credential cancels an autostart connect, so the user has to fill it
				// in first.
				if (missingInput != null) done = false;
				final boolean useKeyboard = prefs.getBoolean("auto_keyboard", false);
				if (missingInput != null) {
					missingInput.requestFocus();
					if (useKeyboard) {
						final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.showSoftInput(missingInput, InputMethodManager.SHOW_IMPLICIT);
						}
					}
				} else {
					scrollView.requestFocus();
					if (useKeyboard) {
						final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						if (imm != null) {
							// Closes the soft keyboard from every input field's window, because
							// the focused field is not known here.
							for (final TextView field : inputFields) {
								imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
							}
						}
					}
				}
			} else {
				hideViews(proxyGroup, usernameGroup, passwordGroup, bytesGroup, buttonGroup);
				showViews(statusText);
				statusText.setText(R.string.no_profiles_loaded);
			}
			// Periodic refresh of traffic stats runs only while connected.
			if (connected) {
				scheduleRefresh();
			} else {
				cancelRefresh();
			}
		}
		wasConnected = connected;
		// Autostart is marked as under way before the connect, so applyStatus can later apply the
		// finish-on-connect preference.
		if (done) {
			autoStartState = 2;
			prepareAndConnect();
		}
	}

	/**
	 * Asks before leaving; the negative button only closes the dialog, and ConfirmExitListener and
	 * ExitClickListener handle the other two choices.
	 */
	@Override
	public final void onBackPressed() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.AlertDialogTheme);
		builder.setTitle(R.string.confirm);
		builder.setMessage(R.string.exit_confirm);
		builder.setNegativeButton(R.string.dialog_negative, null);
		builder.setPositiveButton(R.string.dialog_positive, new ConfirmExitListener(this));
		builder.setNeutralButton(R.string.click_exit, new ExitClickListener(this));
		builder.show();
	}

	/**
	 * Item ids are the string resource ids given to addMenuItem, and the profile or proxy name
	 * comes back through getMenuKey. Every handled id returns true; unknown ids return false.
	 */
	@Override
	public final boolean onContextItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == R.string.profile_context_cancel || id == R.string.proxy_context_cancel) {
			return true;
		}
		if (id == R.string.profile_context_forget_creds) {
			final OpenVPNService.ProfileList list = getProfileList();
			if (list != null) {
				final VpnProfile profile = list.findProfile(getMenuKey(item));
				if (profile != null) {
					passwordUtil.remove(profile.name);
					// Reloads so the password field is shown again and becomes the missing input.
					populateProfiles(isConnected(), 0x10000, null);
				}
			}
			return true;
		}
		else if (id == R.string.profile_context_menu_change_profile) {
			profileSpinner.performClick();
			return true;
		}
		else if (id == R.string.profile_context_menu_delete) {
			final String profileName = getMenuKey(item);
			if (profileName != null) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this,
						R.style.AlertDialogTheme);
				builder.setTitle(R.string.delete_profile_confirm_title);
				builder.setMessage(profileName);
				builder.setPositiveButton(R.string.delete_profile_confirm_yes, new DeleteProfileListener(this, profileName));
				builder.setNegativeButton(R.string.delete_profile_confirm_cancel, null);
				builder.show();
			}
			return true;
		}
		else if (id == R.string.profile_context_menu_rename) {
			final String profileName = getMenuKey(item);
			if (profileName != null) {
				final View dialogView = getLayoutInflater().inflate(R.layout.layout_dialog_rename, null);
				final EditText rename = dialogView.findViewById(R.id.rename_profile_name);
				rename.setText(profileName);
				rename.selectAll();
				final AlertDialog.Builder builder = new AlertDialog.Builder(this,
						R.style.AlertDialogTheme);
				builder.setTitle(R.string.rename_profile_title);
				builder.setView(dialogView);
				builder.setPositiveButton(R.string.rename_profile_yes, new RenameProfileListener(this, profileName, rename));
				builder.setNegativeButton(R.string.rename_profile_cancel, null);
				builder.show();
			}
			return true;
		}
		else if (id == R.string.proxy_context_change_proxy) {
			proxySpinner.performClick();
			return true;
		}
		else if (id == R.string.proxy_context_delete) {
			final String proxyName = getMenuKey(item);
			final ProxyManager proxyManager = getProxyManager();
			final AlertDialog.Builder builder = new AlertDialog.Builder(this,
					R.style.AlertDialogTheme);
			builder.setTitle(R.string.proxy_delete_confirm_title);
			builder.setMessage(proxyName);
			builder.setPositiveButton(R.string.proxy_delete_confirm_yes, new RemoveProxyListener(this, proxyManager, proxyName));
			builder.setNegativeButton(R.string.proxy_delete_confirm_cancel, null);
			builder.show();
			return true;
		}
		else if (id == R.string.proxy_context_edit) {
			final String proxyName = getMenuKey(item);
			if (proxyName != null) startActivity(
					new Intent(this, OpenVPNAddProxy.class).putExtra("net.alrolin.openvpn.PROXY_NAME", proxyName));
			return true;
		}
		else if (id == R.string.proxy_context_forget_creds) {
			final String proxyName = getMenuKey(item);
			final ProxyManager proxyManager = getProxyManager();
			if (proxyManager != null) {
				final ProxyManager.ProxyEntry entry = proxyManager.getEntry(proxyName);
				if (entry != null) {
					entry.username = "";
					entry.password = "";
					// save runs even when the entry is not found; modified is set only when
					// credentials were actually cleared.
					proxyManager.modified = true;
				}
				proxyManager.save();
			}
			return true;
		}
		return false;
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		executor = ContextCompat.getMainExecutor(this);
		passwordUtil = new PasswordUtil(this);
		prefs = new AppPrefs(this);
		// Defaults are written only for missing keys, so values the user changed are kept.
		if (!prefs.contains("vpn_proto")) {
			prefs.setString("vpn_proto", "adaptive");
		}
		if (!prefs.contains("ipv6")) {
			prefs.setString("ipv6", "default");
		}
		if (!prefs.contains("conn_timeout")) {
			prefs.setString("conn_timeout", "0");
		}
		if (!prefs.contains("compression_mode")) {
			prefs.setString("compression_mode", "yes");
		}
		if (!prefs.contains("tls_version_min_override")) {
			prefs.setString("tls_version_min_override", "default");
		}
		if (!prefs.contains("auto_keyboard")) {
			prefs.setBoolean("auto_keyboard", true);
		}
		if (!prefs.contains("google_dns_fallback")) {
			prefs.setBoolean("google_dns_fallback", true);
		}
		if (!prefs.contains("autostart_finish_on_connect")) {
			prefs.setBoolean("autostart_finish_on_connect", true);
		}
		setContentView(R.layout.layout_main);
		// Permits every operation on the main thread, so main-thread disk or network calls are not
		// flagged.
		final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		welcomeView = findViewById(R.id.layout_welcome);
		scrollView = findViewById(R.id.main_scroll_view);
		profileGroup = findViewById(R.id.profile_group);
		proxyGroup = findViewById(R.id.proxy_group);
		usernameGroup = findViewById(R.id.username_group);
		passwordGroup = findViewById(R.id.password_group);
		bytesGroup = findViewById(R.id.bytes_group);
		buttonGroup = findViewById(R.id.button_group);
		profileSpinner = findViewById(R.id.profile);
		proxySpinner = findViewById(R.id.proxy);
		usernameField = findViewById(R.id.username);
		passwordField = findViewById(R.id.password);
		statusText = findViewById(R.id.status);
		statusDetail = findViewById(R.id.status_detail);
		progressBar = findViewById(R.id.progress);
		connectButton = findViewById(R.id.connect);
		disconnectButton = findViewById(R.id.disconnect);

		BottomNavigationView navigation = findViewById(R.id.bnv);
		navigation.setOnItemSelectedListener(this);

		connectButton.setOnClickListener(this);
		disconnectButton.setOnClickListener(this);

		profileSpinner.setOnItemSelectedListener(this);
		proxySpinner.setOnItemSelectedListener(this);

		registerForContextMenu(profileSpinner);
		registerForContextMenu(proxySpinner);

		usernameField.setOnEditorActionListener(this);
		passwordField.setOnEditorActionListener(this);
		// Password comes first, so onEditorAction sees the password field as the last field
		// whenever its group is visible.
		inputGroups = new View[] { passwordGroup, usernameGroup };
		inputFields = new TextView[] { passwordField, usernameField };
		setupViews();
		setSupportActionBar(findViewById(R.id.toolbar));
		AdView adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		// The banner retries after every failure; both interstitials are preloaded with the same
		// request.
		adView.setAdListener(new AdRetryListener(adView, adRequest));
		adView.loadAd(adRequest);
		loadInterstitialAd(adRequest);
		loadConnectedAd(adRequest);
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final View v,
										  final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final int id = v.getId();
		final boolean connected = isConnected();
		final int cancelId;
		if (!connected && (id == R.id.profile)) {
			final String profileName = getSelectedProfileName();
			final OpenVPNService.ProfileList list = getProfileList();
			final VpnProfile profile = list == null ? null : list.findProfile(profileName);
			if (profile != null) {
				menu.setHeaderTitle(profile.name);
				final ArrayAdapter<?> profileSpinnerAdapter = (ArrayAdapter<?>) profileSpinner.getAdapter();
				final int count = profileSpinnerAdapter == null ? 0 : profileSpinnerAdapter.getCount();
				addMenuItem (menu, R.string.profile_context_menu_change_profile, count > 1, null);
				addMenuItem (menu, R.string.profile_context_menu_delete, true, profile.name);
				addMenuItem (menu, R.string.profile_context_menu_rename, true, profile.name);
				addMenuItem (menu, R.string.profile_context_forget_creds, true, profile.name);
			} else {
				menu.setHeaderTitle(R.string.profile_context_none_selected);
			}
			cancelId = R.string.profile_context_cancel;
		}
		else if (isConnected() || id != R.id.proxy) {
			return;
		}
		else {
			final ProxyManager proxyManager = getProxyManager();
			if (proxyManager != null) {
				final String name = proxyManager.getSelectedName(true);
				final boolean isDefaultProxy = proxyManager.isDefault(name);
				menu.setHeaderTitle(name);
				final ArrayAdapter<?> proxySpinnerAdapter = (ArrayAdapter<?>) proxySpinner.getAdapter();
				final int count = proxySpinnerAdapter == null ? 0 : proxySpinnerAdapter.getCount();
				addMenuItem (menu, R.string.proxy_context_change_proxy, count > 1, null);
				addMenuItem (menu, R.string.proxy_context_edit, !isDefaultProxy, name);
				addMenuItem (menu, R.string.proxy_context_delete, !isDefaultProxy, name);
				final ProxyManager.ProxyEntry creds = proxyManager.getEntry(name);
				final boolean hasNameAndPass = (creds != null) && (creds.username.length() > 0);
				addMenuItem (menu, R.string.proxy_context_forget_creds, hasNameAndPass, name);
			} else {
				menu.setHeaderTitle(R.string.proxy_context_none_selected);
			}
			cancelId = R.string.proxy_context_cancel;
		}
		addMenuItem (menu, cancelId, true, null);
	}

	@Override
	public final void onDestroy() {
		// Stops the pending refresh before the service is released; a disconnect happens only when
		// disconnectOnDestroy is set.
		cancelRefresh();
		releaseService();
		if (disconnectOnDestroy) {
			disconnect(true);
		}
		super.onDestroy();
	}

	@Override
	public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		TextView nextFocus = null;
		// The target is the first visible field in password-then-username order, which is the last
		// field shown. Enter there presses Connect if it is visible and consumes the action; other
		// fields return false and keep the default behaviour.
		for (int i = 0; i < inputGroups.length; i++) {
			if (inputGroups[i].getVisibility() == View.VISIBLE) {
				nextFocus = inputFields[i];
				break;
			}
		}
		if (v == nextFocus) {
			if (isEnterKey(actionId, event) && connectButton.getVisibility() == View.VISIBLE) {
				onClick(connectButton);
			}
			return true;
		}
		return false;
	}

	@Override
	public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		final int viewId = parent.getId();
		if (viewId == R.id.profile) {
			final boolean connected = isConnected();
			// 0x50000 forces a rebuild and keeps the user's spinner choice instead of the saved
			// preference.
			populateProfiles(connected, 0x50000, null);
		} else if (viewId == R.id.proxy) {
			final ProxyManager proxyManager = getProxyManager();
			if (proxyManager != null) {
				ArrayAdapter<?> proxySpinnerAdapter = (ArrayAdapter<?>) proxySpinner.getAdapter();
				// With no adapter, null is passed to select.
				proxyManager.select(proxySpinnerAdapter == null ? null : (String) proxySpinnerAdapter.getItem(position));
				proxyManager.save();
				saveSelection(true);
			}
		}
	}

	@Override
	public final void onNothingSelected (final AdapterView<?> parent) {}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.main_info) {
			startActivity(new Intent(this, OpenVPNAbout.class));
		}
		// Returns true for every item, including ones it does not handle.
		return true;
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Sets the started bit that handleAutostart needs. An autostart that began before the stop
		// moves from state 2 to 3. A true result forces a rebuild that consumes pendingProfile and
		// connects.
		stateFlags |= 0x2;
		if (autoStartState == 2) {
			autoStartState = 3;
		}
		final boolean connected = isConnected();
		if (connected) {
			scheduleRefresh();
		}
		if (handleAutostart(connected)) {
			populateProfiles(connected, 0x10000, null);
		}
	}

	@Override
	public final void onStop() {
		// The refresh stops while the activity is hidden; onStart schedules it again if connected.
		cancelRefresh();
		super.onStop();
	}

	public final String getMenuKey(final MenuItem item) {
		// Throws NullPointerException for items added without a key, since those have no intent
		// attached.
		return Objects.requireNonNull(item.getIntent()).getStringExtra("net.alrolin.openvpn.MENU_KEY");
	}

	public final void loadInterstitialAd(AdRequest adRequest) {
		// The ad is kept only on success and cleared on failure; the content callback receives the
		// load callback object, not the activity.
		InterstitialAd.load(this, "INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
			@Override
			public final void onAdLoaded(InterstitialAd interstitialAd) {
				OpenVPNClient.this.interstitialAd = interstitialAd;
				interstitialAd.setFullScreenContentCallback(new InterstitialAdCallback(this));
			}

			@Override
			public final void onAdFailedToLoad(LoadAdError error) {
				OpenVPNClient.this.interstitialAd = null;
			}
		});
	}

	public final void loadConnectedAd(AdRequest adRequest) {
		// Same pattern as loadInterstitialAd, but for the ad that applyStatus shows on connect.
		InterstitialAd.load(this, "CONNECTED_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
			@Override
			public final void onAdLoaded(InterstitialAd connectedAd) {
				OpenVPNClient.this.connectedAd = connectedAd;
				connectedAd.setFullScreenContentCallback(new ConnectedAdCallback(this));
			}

			@Override
			public final void onAdFailedToLoad(LoadAdError error) {
				OpenVPNClient.this.connectedAd = null;
			}
		});
	}

	/**
	 * The resource id is both the item id and its title. A non-null intentKey is attached as the
	 * MENU_KEY extra for getMenuKey.
	 */
	public final void addMenuItem (final ContextMenu menu, final int id, final boolean enabled, final String intentKey) {
		final MenuItem item = menu.add(0, id, 0, id).setEnabled(enabled);
		if (intentKey != null) {
			item.setIntent(new Intent ().putExtra("net.alrolin.openvpn.MENU_KEY", intentKey));
		}
	}

	@Override
	public final PendingIntent createPendingIntent(int requestCode) {
		// FLAG_CANCEL_CURRENT replaces any earlier intent with the same request code;
		// FLAG_IMMUTABLE is added from API 23, which newer Android versions require. The intent
		// reopens this activity with its current intent.
		final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
				: PendingIntent.FLAG_CANCEL_CURRENT;
		return PendingIntent.getActivity(this, requestCode, getIntent(), flags);
	}

	public void onClick(final View v) {
		// A manual click cancels any pending autostart and ends autostart mode.
		pendingProfile = null;
		autoStartState = 1;
		final int id = v.getId();
		if (id == R.id.connect) {
			prepareAndConnect();
		} else if (id == R.id.disconnect) {
			disconnect(false);
		}
	}

	/** The bottom bar: import a profile (after the storage permission), the payload screen, a new proxy. */
	@Override
	public final boolean onNavigationItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.nav_import) {
			permissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
		} else if (id == R.id.nav_payload) {
			startActivity(new Intent(this, OpenVPNPayload.class));
		} else if (id == R.id.nav_proxy) {
			startActivity(new Intent(this, OpenVPNAddProxy.class));
		}
		// Returning false leaves the bar's selected item unchanged.
		return false;
	}

	@Override
	public final boolean onCreateOptionsMenu (final Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public final void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets handleAutostart read the new autostart extra on the
		// next start or status refresh.
		setIntent(intent);
	}

	public final void postStatusMessage(final String message) {
		// Posted through runOnUiThread, so it can be called from any thread.
		runOnUiThread(new ToastRunnable(this, message));
	}

	public final void updateProgress(final int progress) {
		// The bar is shown only for values 1 to 98; 0 and 99 or above hide it, so a finished or
		// idle state shows no bar.
		if (progress > 0 && progress < 99) {
			showViews(progressBar);
			progressBar.setProgress(progress);
		} else {
			hideViews(progressBar);
		}
	}

	public final void openFileChooser() {
		// Asks for any openable document of any type; the chosen document goes to
		// ImportProfileCallback through importLauncher.
		final Intent i = new Intent(Intent.ACTION_GET_CONTENT)
				.addCategory(Intent.CATEGORY_OPENABLE)
				.putExtra(DocumentsContract.EXTRA_INITIAL_URI, "/storage/emulated/0")
				.putExtra("android.content.extra.SHOW_ADVANCED", true)
				.setType("*/*");
		importLauncher.launch(i);
	}
}
