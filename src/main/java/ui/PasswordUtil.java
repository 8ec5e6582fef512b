/*
 * Reads saved profile passwords from the default preferences using AES in CBC mode with PKCS5
 * padding. loadKeys makes 32 random bytes once, stores them Base64-encoded, and splits them into
 * the key and IV fields. decrypt calls loadKeys on every call, so the fields never need loading
 * beforehand. Stored values must be Base64 of ciphertext made with the same key, IV and
 * transformation, as ProfilesTest.savePassword does.
 */
package ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Saved passwords, stored encrypted under prefKey("auth", profile). The key material (AES key and
 * IV) is made once and kept under "auth.key".
 */
public final class PasswordUtil {
	public final SharedPreferences preferences;
	public final String transformation = "AES/CBC/PKCS5Padding";
	public SecretKey secretKey;
	public String storedKey;
	public AlgorithmParameterSpec parameterSpec;

	public PasswordUtil(final Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String prefKey(final String kind, final String name) {
		return kind + "." + name;
	}

	public void loadKeys() {
		storedKey = preferences.getString("auth.key", null);
		if (storedKey == null) {
			final byte[] material = new byte[32];
			new SecureRandom().nextBytes(material);
			storedKey = Base64.encodeToString(material, Base64.NO_WRAP);
			preferences.edit().putString("auth.key", storedKey).apply();
		}
		final byte[] material = Base64.decode(storedKey, Base64.NO_WRAP);
		// Bytes 0 to 15 become a 128-bit AES key and bytes 16 to 31 become the IV.
		secretKey = new SecretKeySpec(Arrays.copyOf(material, 16), "AES");
		parameterSpec = new IvParameterSpec(Arrays.copyOfRange(material, 16, 32));
	}

	/** Drops the key material; with forget, the stored key too, so saved passwords no longer decrypt. */
	public void reset(final boolean forget) {
		secretKey = null;
		storedKey = null;
		parameterSpec = null;
		if (forget) preferences.edit().remove("auth.key").apply();
	}

	/** Null for null, or when the text does not decrypt with the stored key. */
	public String decrypt(final String encrypted) {
		if (encrypted == null) return null;
		try {
			// Reloading here undoes reset(false); after reset(true) it makes fresh material
			// instead, so older values no longer decrypt and give null.
			loadKeys();
			final Cipher cipher = Cipher.getInstance(transformation);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
			return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.e("PasswordUtil", "de", e);
			return null;
		}
	}

	public void remove(final String name) {
		// Removes one profile's password; the shared key material stays.
		preferences.edit().remove(prefKey("auth", name)).apply();
	}
}
