/*
 * Handles the result of a file picker. It reads the chosen file's display name through the content
 * resolver and accepts only names ending in ".ovpn". It then forwards the name without that
 * extension, together with the file's full text, to OpenVPNService for import. Read or
 * service-start failures are logged and shown through the client's status message, while other
 * files are only logged.
 */
package app.vpn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import com.misaki.nekovpn.R;

import net.alrolin.openvpn.OpenVPNClient;
import net.alrolin.openvpn.OpenVPNService;

/**
 *  Helper class to handle import profile.
 */
public final class ImportProfileCallback implements ActivityResultCallback<ActivityResult> {
    public final OpenVPNClient client;

    public ImportProfileCallback(OpenVPNClient client) {
        this.client = client;
    }

    /**
     * Silences the lint warning that getColumnIndex may return -1 for the DISPLAY_NAME column.
     */
    @SuppressLint("Range")
    @Override
    public final void onActivityResult(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            // result.getData() is the Intent returned by the picker; requireNonNull throws if it
            // is absent, outside the try that reports failures.
            Uri source = Objects.requireNonNull(result.getData()).getData();
            try (Cursor cursor = client.getContentResolver().query(source, null, null, null, null, null)) {
                // Only the first row is read; an empty cursor ends the method with nothing
                // imported and nothing reported.
                if (cursor.moveToFirst()) {
                    String fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    // Only ".ovpn" files are accepted; the cut below drops that extension.
                    if (fileName.endsWith(".ovpn")) {
                        // Drop the five-character extension
                        fileName = fileName.substring(0, fileName.length() - 5);
                        Log.d("OpenVPNClient", fileName);
                        try(ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                            // The whole file is copied into memory, decoded as UTF-8 and sent to the
                            // service to be imported.
                            client.getContentResolver().openInputStream(source).transferTo(stream);
                            byte[] data = stream.toByteArray();
                            String profileContent = new String(data, StandardCharsets.UTF_8);
                            // For example, "office.ovpn" is sent as "office" under ".FILENAME",
                            // with the decoded text under ".CONTENT".
                            client.startService(new Intent(client, OpenVPNService.class)
                                    .setAction("net.alrolin.openvpn.ACTION_IMPORT_PROFILE_VIA_PATH")
                                    .putExtra(".FILENAME", fileName)
                                    .putExtra(".CONTENT", profileContent));
                        } catch (Exception e) {
                            // Any exception from reading, decoding or starting the service lands
                            // here. The status message appends the exception's toString to the
                            // localized failure text.
                            Log.d("OpenVPNClient", e.getMessage(), e);
                            client.postStatusMessage(client.getString(R.string.profile_import_failed) + ": " + e);
                        }
                    } else {
                        // The suffix check is case-sensitive, so "office.OVPN" also ends here; the
                        // user gets no status message.
                        Log.d("OpenVPNClient", "Selected file not supported");
                    }
                }
            }
        }
    }
}
