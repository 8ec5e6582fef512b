/*
 * Runs the app from a plain main method. main hands the nested App class to JUnitCore so the
 * Robolectric runner sets it up, prints each failure's trace to stderr and exits with 0 on
 * success, otherwise 1. App applies pref.* system properties as string settings, launches the main
 * activity, waits, and dumps its view tree, plus the latest dialog's, through print.
 */
package net.alrolin.openvpn;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ui.AppPrefs;

/** Starts the app under Robolectric, its host here, and prints what the main screen shows. */
public final class Start {
	public static void main(final String[] args) {
		// Set before JUnitCore runs, so Robolectric reads it when the runner starts.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		final Result result = JUnitCore.runClasses(App.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static final class App {
		@Test
		public void run() throws InterruptedException {
			final AppHost host = new AppHost();
			// -Dpref.NAME=VALUE sets a string setting first, e.g. pref.update_url.
			System.getProperties().stringPropertyNames().stream().filter(n -> n.startsWith("pref."))
					.forEach(n -> new AppPrefs(host.app).setString(n.substring(5), System.getProperty(n)));
			final OpenVPNClient client = host.launch(new Intent());
			Thread.sleep(1000);
			host.pump();
			print(client.getWindow().getDecorView(), "");
			// A dialog has its own window, so its views are not under the activity's decor view.
			if (ShadowDialog.getLatestDialog() != null) print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "");
		}
	}

	/** Each visible view with its id and text, indented by depth. */
	public static void print(final View view, final String indent) {
		// Hidden or gone views are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) return;
		final String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		final String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
