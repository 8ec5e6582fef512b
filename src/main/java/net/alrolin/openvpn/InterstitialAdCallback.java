/*
 * Ties an ad's full-screen events back to the callback that loaded it. Only dismissal is handled;
 * every other event keeps the library's empty default.
 */
package net.alrolin.openvpn;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/** Once a shown ad is dismissed, tells its load callback that no ad is loaded any more. */
public class InterstitialAdCallback extends FullScreenContentCallback {
	public final InterstitialAdLoadCallback loadCallback;

	public InterstitialAdCallback(final InterstitialAdLoadCallback loadCallback) {
		this.loadCallback = loadCallback;
	}

	@Override
	public void onAdDismissedFullScreenContent() {
		// The error passed is null, so the load callback must accept a null LoadAdError.
		loadCallback.onAdFailedToLoad(null);
	}
}
