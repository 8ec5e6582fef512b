// Stand-in for the ads SDK: full-screen ad callback; never called by the stand-in.
package com.google.android.gms.ads;

/**
 * The SDK's callback also has onAdFailedToShowFullScreenContent and onAdImpression; this stub
 * lacks them.
 */
public abstract class FullScreenContentCallback {
	public void onAdDismissedFullScreenContent() {
	}

	public void onAdShowedFullScreenContent() {
	}
}
