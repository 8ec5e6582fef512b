// Stand-in for the ads SDK: banner listener; never called by the stand-in.
package com.google.android.gms.ads;

/**
 * The SDK's AdListener also has onAdClicked, onAdClosed and onAdOpened; this stub lacks them.
 */
public abstract class AdListener {
	public void onAdFailedToLoad(LoadAdError error) {
	}

	public void onAdLoaded() {
	}
}
