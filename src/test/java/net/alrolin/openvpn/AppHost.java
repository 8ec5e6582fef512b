/*
 * Robolectric test helper that stands in for the system around OpenVPNClient and OpenVPNService.
 * The constructor creates the service and registers its binder for bindService. launch sets up the
 * activity and records it as current, which pump needs to answer consent requests. pump alternates
 * between running the main looper, delivering queued startService intents and answering the VPN
 * consent request until none of these has work left. await repeats pump until a condition holds,
 * for work done on other threads.
 */
package net.alrolin.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/**
 * The host's part, as Android does it, for the start and the tests: creates OpenVPNService, lets
 * bindService reach it, hands each Intent passed to startService to onStartCommand and accepts
 * the VPN consent request as the system dialog does when the user agrees.
 */
public final class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final OpenVPNService service = Robolectric.setupService(OpenVPNService.class);
	public boolean consent = true;
	public Activity current;
	/**
	 * Counts start calls, so each onStartCommand gets a new start id, beginning at 1.
	 */
	private int startId;

	public AppHost() {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
				service.onBind(new Intent(app, OpenVPNService.class)));
	}

	public OpenVPNClient launch(final Intent intent) {
		final ActivityController<OpenVPNClient> controller = Robolectric.buildActivity(OpenVPNClient.class, intent).setup();
		current = controller.get();
		pump();
		return controller.get();
	}

	/** Runs the main thread until nothing is left to hand to the service. */
	public void pump() {
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			final Intent started = shadowOf(app).getNextStartedService();
			if (started != null) {
				service.onStartCommand(started, 0, ++startId);
				// Loop again so that work posted by onStartCommand runs before the next intent is
				// delivered.
				continue;
			}
			final ShadowActivity activity = current == null ? null : shadowOf(current);
			final ShadowActivity.IntentForResult request = activity == null ? null : activity.peekNextStartedActivityForResult();
			// prepare returns an intent only while consent is still needed, and only a pending
			// request equal to that intent is answered; other started activities stay queued.
			final Intent consentIntent = VpnService.prepare(app);
			if (request != null && consentIntent != null && request.intent.filterEquals(consentIntent)) {
				activity.getNextStartedActivityForResult();
				activity.receiveResult(request.intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
				continue;
			}
			return;
		}
	}

	/** Pumps until the condition holds, for work on other threads; fails after 10 s. */
	public void await(final BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 10000;
		while (true) {
			pump();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
