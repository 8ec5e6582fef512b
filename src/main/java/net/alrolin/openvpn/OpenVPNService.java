/*
 * Takes two inputs: start intents and bound clients. onStartCommand posts each intent to the
 * main-thread handler, where the actions are dispatched. connect stops any running core, builds a
 * config from the stored profile, the intent's extras and an optional proxy entry, and runs the
 * core on its own thread. Core events come back through sendEvent, which builds a ConnectionStatus
 * and posts deliver to the main thread. deliver updates active, connected, the notification and
 * the remembered statuses, then calls every registered client. The profile list is rebuilt from
 * disk after every change to the files.
 */
package net.alrolin.openvpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.misaki.nekovpn.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.vpn.ui.IntentRunnable;
import app.vpn.ui.ProfileImportRunnable;
import app.vpn.ui.ProfileUpdateRunnable;
import model.ConnectionStatus;
import model.VpnProfile;

/**
 * Keeps the profiles (files/profiles/NAME.ovpn), runs the VPN core on its own thread and sends each
 * event to the bound clients as a ConnectionStatus on the main thread.
 */
public class OpenVPNService extends VpnService {
	/**
	 * Every action and extra name shares this prefix.
	 */
	public static final String PREFIX = "net.alrolin.openvpn.";
	public static final String ACTION_DISCONNECT = PREFIX + "DISCONNECT";

	public static final class ProfileList extends ArrayList<VpnProfile> {
		/**
		 * A linear search by exact name; a null name finds nothing. Names are unique because they
		 * come from file names.
		 */
		public VpnProfile findProfile(final String name) {
			for (final VpnProfile profile : this) {
				if (profile.name.equals(name)) return profile;
			}
			return null;
		}
	}

	public final class LocalBinder extends Binder {
		public OpenVPNService getService() {
			return OpenVPNService.this;
		}
	}

	public final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Registered clients in order of registration; the head is the default sender in deliver.
	 */
	public final ArrayDeque<OpenVPNClientBase> clients = new ArrayDeque<>();
	public final ProfileList profiles = new ProfileList();
	/** The last connection status; the last profile event, which goes stale after 10 s. */
	public ConnectionStatus lastStatus, secondaryStatus;
	public ClientAPI_OpenVPNClient client;
	public Thread coreThread;
	public VpnProfile activeProfile;
	/**
	 * Kept so the credentials screen can resend it and PROXY_NEED_CREDS can read its extras.
	 */
	public Intent lastConnect;
	/** active: the core thread runs; connected: it reported CONNECTED, at connectTime. */
	public boolean active, connected;
	public long connectTime;
	public File dir;

	@Override
	public void onCreate() {
		super.onCreate();
		dir = new File(getFilesDir(), "profiles");
		dir.mkdirs();
		loadProfiles();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// The system binds with VpnService.SERVICE_INTERFACE and gets the platform binder. Any
		// other bind, such as an activity's, gets the LocalBinder.
		return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : new LocalBinder();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent is ignored. START_NOT_STICKY means the system does not recreate a killed
		// service just to deliver a null intent.
		if (intent != null) handler.post(new IntentRunnable(this, intent, true));
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The core is stopped before the service goes away.
		stopCore();
		super.onDestroy();
	}

	public void handleIntent(final Intent intent, final boolean fromStart) {
		final String name = intent.getStringExtra(PREFIX + "PROFILE");
		// String.valueOf turns a null action into "null", so the switch does not throw and falls
		// through to default.
		switch (String.valueOf(intent.getAction())) {
			case PREFIX + "CONNECT":
				connect(intent);
				break;
			case ACTION_DISCONNECT:
				stopCore();
				// STOP defaults to false, which only disconnects.
				if (intent.getBooleanExtra(PREFIX + "STOP", false)) stopSelf();
				break;
			case PREFIX + "DELETE_PROFILE":
				// The event is sent only when the profile existed and its file was actually
				// deleted.
				if (profiles.findProfile(name) != null && profileFile(name).delete()) {
					loadProfiles();
					sendEvent(0, "PROFILE_DELETE_SUCCESS", name);
				}
				break;
			case PREFIX + "RENAME_PROFILE":
				final String to = intent.getStringExtra(PREFIX + "NEW_PROFILE");
				// A rename needs an existing source, a non-blank target that is not in use, and a
				// successful file rename; otherwise nothing is sent.
				if (profiles.findProfile(name) != null && to != null && !to.trim().isEmpty()
						&& profiles.findProfile(to) == null && profileFile(name).renameTo(profileFile(to))) {
					loadProfiles();
					// The new name goes out as both info and profileOverride, so clients can
					// select it.
					sendProfileEvent(0, "PROFILE_RENAME_SUCCESS", to, to, null);
				}
				break;
			case PREFIX + "ACTION_IMPORT_PROFILE_VIA_PATH":
				// These extras are read without the prefix. The name becomes the file's base name,
				// and an existing profile of that name is replaced.
				final String fileName = intent.getStringExtra(".FILENAME");
				if (saveProfile(fileName, intent.getStringExtra(".CONTENT"))) {
					loadProfiles();
					handler.post(new ProfileImportRunnable(this, fileName));
				}
				break;
			default:
				Log.w("OpenVPNService", "unknown action " + intent.getAction());
		}
	}

	public File profileFile(final String name) {
		return new File(dir, name + ".ovpn");
	}

	public void loadProfiles() {
		profiles.clear();
		// Only .ovpn files are listed.
		final File[] files = dir.listFiles((d, n) -> n.endsWith(".ovpn"));
		// Files sort by path, which is case-sensitive, so "Zeta" comes before "alpha".
		Arrays.sort(Objects.requireNonNull(files));
		for (final File file : files) {
			try {
				final String name = file.getName();
				// Drops the five characters of ".ovpn", so "home.ovpn" becomes "home".
				profiles.add(new VpnProfile(name.substring(0, name.length() - 5),
						new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
			} catch (IOException e) {
				Log.e("OpenVPNService", "read " + file, e);
			}
		}
	}

	/** Stores a profile, replacing one of the same name. */
	public boolean saveProfile(final String name, final String content) {
		try {
			// Files.write with no options creates the file or truncates an existing one.
			Files.write(profileFile(name).toPath(), content.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			Log.e("OpenVPNService", "write " + name, e);
			return false;
		}
	}

	/** Stores the profiles that an update downloaded. */
	public void updateProfiles(final Map<String, String> downloaded) {
		for (final Map.Entry<String, String> profile : downloaded.entrySet()) {
			// A failed write is logged inside saveProfile and skipped, and the list is still
			// reloaded.
			saveProfile(profile.getKey(), profile.getValue());
		}
		loadProfiles();
		handler.post(new ProfileUpdateRunnable(this));
	}

	/** Starts the core for the CONNECT intent's profile, through its proxy if it names one. */
	public void connect(final Intent intent) {
		// The running core stops first, so a CONNECT for a missing profile still disconnects.
		stopCore();
		final VpnProfile profile = profiles.findProfile(intent.getStringExtra(PREFIX + "PROFILE"));
		if (profile == null) return;
		final ClientAPI_Config config = new ClientAPI_Config();
		// The CONTENT extra is appended after the profile text, so its directives come last. A
		// missing extra adds only a newline.
		config.content = profile.content + "\n" + Objects.toString(intent.getStringExtra(PREFIX + "CONTENT"), "");
		final ProxyManager.ProxyEntry proxy = new ProxyManager(this).getEntry(intent.getStringExtra(PREFIX + "PROXY_NAME"));
		if (proxy != null) {
			config.proxyHost = proxy.host;
			config.proxyPort = proxy.port;
			// Extras override the stored proxy credentials; without them the entry's values are
			// used.
			config.proxyUsername = Objects.toString(intent.getStringExtra(PREFIX + "PROXY_USERNAME"), proxy.username);
			config.proxyPassword = Objects.toString(intent.getStringExtra(PREFIX + "PROXY_PASSWORD"), proxy.password);
		}
		// Set on every connect, so a connect without the flag clears any cached password.
		profile.cached = intent.getBooleanExtra(PREFIX + "CACHE_PASSWORD", false)
				? intent.getStringExtra(PREFIX + "PASSWORD") : null;
		// Both are set before the thread starts, so events and PROXY_NEED_CREDS find them.
		lastConnect = intent;
		activeProfile = profile;
		final ClientAPI_OpenVPNClient core = new ClientAPI_OpenVPNClient(config) {
			@Override
			protected void event(final ClientAPI_Event ev) {
				// Runs on the core thread; sendEvent posts the delivery to the main thread.
				sendEvent(0, ev.name, ev.info);
			}
		};
		client = core;
		coreThread = new Thread(() -> {
			// These two events bracket connect, which returns when the session ends, and deliver
			// turns them into active true and false.
			sendEvent(0, "CORE_THREAD_ACTIVE", null);
			core.connect();
			sendEvent(0, "CORE_THREAD_INACTIVE", null);
		}, "core");
		coreThread.start();
	}

	public void stopCore() {
		if (coreThread != null) {
			// Waits at most 2 s for the thread. After that the reference is dropped even if the
			// thread has not finished.
			client.stop();
			try {
				coreThread.join(2000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that join cleared.
				Thread.currentThread().interrupt();
			}
			coreThread = null;
		}
	}

	public void sendEvent(final int flags, final String name, final String info) {
		sendProfileEvent(flags, name, info, null, null);
	}

	/**
	 * Turns an event into a ConnectionStatus: the string resource of the event's name in lower
	 * case, priority 1 for those that the status line shows, flag 0x8 (rebuild the profile views)
	 * for profile events. The sender is the given client, or else the one at the head of clients.
	 */
	public void sendProfileEvent(final int flags, final String name, final String info,
			final String profileOverride, final OpenVPNClientBase sender) {
		final ConnectionStatus status = new ConnectionStatus();
		// "PROFILE_DELETE_SUCCESS" with flags 0 gives 0x8.
		status.flags = flags | (name.startsWith("PROFILE_") ? 0x8 : 0);
		status.name = name;
		status.info = info;
		status.profileOverride = profileOverride;
		// "CONNECTED" looks up the string named "connected"; the result is 0 when there is none.
		status.resId = getResources().getIdentifier(name.toLowerCase(Locale.ROOT), "string", getPackageName());
		// Events without a resource, the CORE_THREAD events and WARN_MSG get priority 0 even when
		// a resource exists for them. Every other event gets priority 1.
		status.priority = status.resId == 0 || name.startsWith("CORE_THREAD") || name.equals("WARN_MSG") ? 0 : 1;
		status.progress = name.equals("CONNECTING") ? 30 : 0;
		// Posted so that deliver and every client run on the main thread, even for events raised
		// on the core thread.
		handler.post(() -> deliver(status, sender));
	}

	public void deliver(final ConnectionStatus status, final OpenVPNClientBase sender) {
		// The default sender is chosen at delivery time, not when the event was posted.
		status.sender = sender != null ? sender : clients.peekFirst();
		final NotificationManagerCompat notifications = NotificationManagerCompat.from(this);
		switch (status.name) {
			case "CORE_THREAD_ACTIVE":
				active = true;
				break;
			case "CONNECTED":
				connected = true;
				connectTime = SystemClock.elapsedRealtime();
				// Repeated on every CONNECTED; re-creating an existing channel id only updates
				// that channel.
				notifications.createNotificationChannel(new NotificationChannelCompat.Builder("vpn",
						NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.app_name)).build());
				final NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "vpn")
						.setSmallIcon(android.R.drawable.ic_lock_lock).setOngoing(true)
						.setContentTitle(getString(R.string.connected)).setContentText(activeProfile.name);
				if (status.sender != null) {
					// The cast holds because deliver only ever receives an OpenVPNClientBase or
					// null as its sender.
					notification.setContentIntent(((OpenVPNClientBase) status.sender).createPendingIntent(0));
				}
				// Id 1 is reused, so CORE_THREAD_INACTIVE cancels this same notification.
				notifications.notify(1, notification.build());
				break;
			case "CORE_THREAD_INACTIVE":
				active = false;
				connected = false;
				notifications.cancel(1);
				break;
			case "PROXY_NEED_CREDS":
				// Only when the CONNECT intent allowed the dialog; otherwise the request just
				// reaches the clients. NEW_TASK is required to start an activity from a service
				// context.
				if (lastConnect.getBooleanExtra(PREFIX + "PROXY_ALLOW_CREDS_DIALOG", false)) {
					startActivity(new Intent(this, OpenVPNProxyCreds.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putExtra(PREFIX + "PROXY_NAME", lastConnect.getStringExtra(PREFIX + "PROXY_NAME")));
				}
				break;
		}
		if (status.name.startsWith("PROFILE_")) {
			// Delivered at 50000 ms elapsed, the event turns stale after 60000.
			status.expires = SystemClock.elapsedRealtime() + 10000;
			secondaryStatus = status;
		} else if (status.priority >= 1) {
			lastStatus = status;
		}
		// Iterates a copy, so a client can register or unregister during its callback without a
		// ConcurrentModificationException.
		for (final OpenVPNClientBase c : new ArrayList<>(clients)) {
			c.onVpnStatus(status);
		}
	}
}
