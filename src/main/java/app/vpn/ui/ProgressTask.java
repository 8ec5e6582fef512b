/*
 * Downloads every profile that the update document lists, in the document's order, on the thread
 * that runs this task. The fetched texts are collected in memory, and they reach the service only
 * after every download has succeeded. The service call, the version record and the dialog close
 * then run together on the UI thread. One failure drops the whole batch, so no partly downloaded
 * update is ever saved.
 */
package app.vpn.ui;

import android.app.ProgressDialog;

import com.misaki.nekovpn.R;

import net.alrolin.openvpn.OpenVPNClient;
import net.alrolin.openvpn.OpenVPNClientBase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Downloads the profiles of the offered update (names and URLs, relative to the update setting's
 * URL), moving the dialog's progress, and hands them to the service. A failure closes the dialog
 * and tells the user.
 */
public final class ProgressTask implements Runnable {
    public final OpenVPNClient client;
    public final ProgressDialog progress;

    public ProgressTask(OpenVPNClient client, ProgressDialog progress) {
        this.client = client;
        this.progress = progress;
    }

    @Override
    public final void run() {
        try {
            // An empty or unparsable setting throws here and takes the failure path below.
            final URL base = new URL(client.prefs.getString("update_url", ""));
            final JSONArray list = client.update.getJSONArray("profiles");
            final Map<String, String> downloaded = new LinkedHashMap<>();
            for (int i = 0; i < list.length(); i++) {
                final JSONObject entry = list.getJSONObject(i);
                // Each entry's URL is resolved against the setting's URL, so a relative path keeps
                // that URL's scheme and host. A repeated name keeps its first position in the map
                // but takes the later content.
                downloaded.put(entry.getString("name"), OpenVPNClientBase.fetch(new URL(base, entry.getString("url"))));
                // The multiplication comes first so the last step always reaches 100: with 3
                // profiles the bar reads 33, 66 and 100. An empty list never enters the loop, so
                // nothing divides by zero.
                progress.setProgress((i + 1) * 100 / list.length());
            }
            client.runOnUiThread(() -> {
                client.service.updateProfiles(downloaded);
                // Stored as the double's string, such as "2.0", which checkForUpdate parses back
                // and compares, so this version is not offered again.
                client.prefs.setString("update_version", String.valueOf(client.latestVersion));
                progress.dismiss();
            });
        } catch (Exception e) {
            progress.dismiss();
            client.postStatusMessage(client.getString(R.string.update_failed) + ": " + e);
        }
    }
}
