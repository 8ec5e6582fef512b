/*
 * Holds named HTTP proxy entries and the chosen name in a private preferences file called
 * "proxies". The constructor parses the JSON map under the key "proxies" and the choice under
 * "selected". select only changes memory and sets modified, while save writes both keys back in
 * one edit and clears the flag, so a new choice is kept only after save is called. The "no proxy"
 * label is never stored in selected: select turns it into null, and getSelectedName turns null
 * back into it.
 */
package net.alrolin.openvpn;

import android.content.Context;
import android.content.SharedPreferences;

import com.misaki.nekovpn.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;

/** The HTTP proxies by name, and the chosen one, kept in the app's own storage. */
public final class ProxyManager {

	/**
	 * One proxy entry; username and password default to empty, and load as empty when the JSON
	 * leaves them out.
	 */
	public static final class ProxyEntry {
		public String host;
		public int port;
		public String username = "";
		public String password = "";
	}

	public final LinkedHashMap<String, ProxyEntry> proxies = new LinkedHashMap<>();
	/** The "no proxy" entry that the proxy spinner ends with. */
	public final String noneName;
	/**
	 * Set only when select actually changes the choice; save does nothing while this is false.
	 */
	public boolean modified;
	public final SharedPreferences store;
	public String selected;

	public ProxyManager(final Context context) {
		noneName = context.getString(R.string.proxy_none);
		store = context.getSharedPreferences("proxies", Context.MODE_PRIVATE);
		selected = store.getString("selected", null);
		try {
			final JSONObject all = new JSONObject(store.getString("proxies", "{}"));
			for (Iterator<String> names = all.keys(); names.hasNext(); ) {
				final String name = names.next();
				final JSONObject o = all.getJSONObject(name);
				final ProxyEntry entry = new ProxyEntry();
				entry.host = o.getString("host");
				entry.port = o.getInt("port");
				entry.username = o.optString("username");
				entry.password = o.optString("password");
				proxies.put(name, entry);
			}
		} catch (JSONException e) {
			// One malformed entry drops every entry, so the map is never left half loaded.
			proxies.clear();
		}
	}

	/** With orNone the "no proxy" name stands for no choice; without it that is null. */
	public String getSelectedName(final boolean orNone) {
		// A stored choice whose proxy no longer exists counts as no choice.
		final String name = selected != null && proxies.containsKey(selected) ? selected : null;
		return name == null && orNone ? noneName : name;
	}

	public boolean isDefault(final String name) {
		return noneName.equals(name);
	}

	public ProxyEntry getEntry(final String name) {
		return name == null ? null : proxies.get(name);
	}

	public void select(final String name) {
		final String choice = isDefault(name) ? null : name;
		// This comparison also works when either side is null; picking the current choice again
		// leaves modified untouched.
		if (choice == null ? selected != null : !choice.equals(selected)) {
			selected = choice;
			modified = true;
		}
	}

	/** Writes the proxies and the choice when something was modified. */
	public void save() {
		if (!modified) return;
		final JSONObject all = new JSONObject();
		try {
			for (final String name : proxies.keySet()) {
				final ProxyEntry e = proxies.get(name);
				all.put(name, new JSONObject().put("host", e.host).put("port", e.port)
						.put("username", e.username).put("password", e.password));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		store.edit().putString("proxies", all.toString()).putString("selected", selected).apply();
		modified = false;
	}
}
