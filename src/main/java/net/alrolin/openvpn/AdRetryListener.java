/*
 * Reloads a banner ad with the request it was first loaded with, each time a load fails.
 */
package net.alrolin.openvpn;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public final class AdRetryListener extends AdListener {
    public final AdView adView;
    public final AdRequest adRequest;

    public AdRetryListener(AdView adView, AdRequest adRequest) {
        this.adView = adView;
        this.adRequest = adRequest;
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError error) {
        // Retries at once with no delay or count, so each failure starts another load of the same
        // request.
        this.adView.loadAd(this.adRequest);
    }
}
