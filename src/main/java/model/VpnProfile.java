/*
 * The constructor scans the profile text once, line by line, to set the flags that the screens
 * read. The text itself is kept whole and later passed to the core as its configuration.
 */
package model;

/**
 * One imported profile. The fields that the main screen reads come from the profile text's own
 * directives.
 */
public final class VpnProfile {
	public final String name;
	public final String content;
	/** Value of "setenv GROUP name": the username row then shows a fixed text. */
	public String group;
	/** True when the profile has no auth-user-pass directive. */
	public boolean noUsername = true;
	/** True when auth-user-pass names a file or an inline block: the credentials come with it. */
	public boolean credentialsIncluded;
	/** "setenv CLIENT_CERT 0": the profile authenticates without a client certificate. */
	public boolean disableClientCert;
	/** The password kept for this session when CONNECT asks to cache it; dropped on a reload. */
	public String cached;

	public VpnProfile(final String name, final String content) {
		this.name = name;
		this.content = content;
		// Splits on "\n" only. A trailing "\r" is removed by the trim below.
		for (final String line : content.split("\n")) {
			// The trim makes w[0] the directive even on indented lines. A blank line gives [""],
			// which matches nothing and cannot index out of range.
			final String[] w = line.trim().split("\\s+");
			if (w[0].equals("auth-user-pass")) {
				noUsername = false;
				// "auth-user-pass creds.txt" has two words, so it sets true, while a bare
				// "auth-user-pass" sets false. A later matching line overrides an earlier one.
				credentialsIncluded = w.length > 1;
			} else if (w[0].equals("<auth-user-pass>")) {
				noUsername = false;
				credentialsIncluded = true;
			} else if (w[0].equals("setenv") && w.length > 2) {
				if (w[1].equals("GROUP")) group = w[2];
				// Only the value "0" disables the client certificate, so "setenv CLIENT_CERT 1"
				// sets false. The last such line wins.
				if (w[1].equals("CLIENT_CERT")) disableClientCert = w[2].equals("0");
			}
		}
	}

	public boolean hasNoPassword() {
		return credentialsIncluded;
	}
}
