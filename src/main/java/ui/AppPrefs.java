/*
 * Wraps the default shared preferences. Each getter passes the caller's default through, and each
 * setter opens its own editor and applies one value, so a read right after a set sees the new
 * value while the disk write happens later.
 */
package ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app's settings, shared by the main screen and the payload screen. */
public final class AppPrefs {
	public final SharedPreferences preferences;

	public AppPrefs(final Context context) {
		// PasswordUtil opens this same default file, so its "auth." keys sit beside these
		// settings.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean contains(final String key) {
		return preferences.contains(key);
	}

	public String getString(final String key, final String def) {
		return preferences.getString(key, def);
	}

	public boolean getBoolean(final String key, final boolean def) {
		return preferences.getBoolean(key, def);
	}

	public int getInt(final String key, final int def) {
		return preferences.getInt(key, def);
	}

	public void setString(final String key, final String value) {
		preferences.edit().putString(key, value).apply();
	}

	public void setBoolean(final String key, final boolean value) {
		preferences.edit().putBoolean(key, value).apply();
	}

	public void setInt(final String key, final int value) {
		preferences.edit().putInt(key, value).apply();
	}

	/** Writes what was set to disk before returning. */
	public void commit() {
		preferences.edit().commit();
	}
}
