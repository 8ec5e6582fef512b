/*
 * Adds no behaviour: dismissing the connected ad reports to its load callback that no ad is
 * loaded.
 */
package net.alrolin.openvpn;

import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/** The connected ad's callback: as InterstitialAdCallback. */
public final class ConnectedAdCallback extends InterstitialAdCallback {
	public ConnectedAdCallback(final InterstitialAdLoadCallback loadCallback) {
		super(loadCallback);
	}
}
