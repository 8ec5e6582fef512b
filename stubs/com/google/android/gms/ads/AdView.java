// Stand-in for the ads SDK: a banner view that never fills an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdListener listener;
	private boolean loading;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public AdListener getAdListener() {
		return listener;
	}

	/**
	 * Only sets a flag; the SDK's loadAd requests an ad and reports to the listener, which this
	 * never calls.
	 */
	public void loadAd(AdRequest request) {
		loading = true;
	}

	public boolean isLoading() {
		return loading;
	}

	public void destroy() {
		loading = false;
	}
}
