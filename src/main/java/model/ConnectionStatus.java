/*
 * A plain value that OpenVPNService.sendProfileEvent fills in and deliver passes to every
 * registered client. Only isStale computes anything.
 */
package model;

import android.os.SystemClock;

/** A status of the service as the clients show it. */
public final class ConnectionStatus {
	/**
	 * Bit 0x8 is added for events whose name starts with PROFILE_.
	 */
	public int flags;
	/**
	 * 0 when no string resource matches the event name in lower case.
	 */
	public int resId;
	public String name;
	public String info;
	/** The client that the event concerns. */
	public Object sender;
	/** A profile to select when the status is applied. */
	public String profileOverride;
	/** 1 or more replaces the status line text. */
	public int priority;
	/**
	 * 30 for CONNECTING and 0 for every other event.
	 */
	public int progress;
	/** elapsedRealtime after which the status no longer describes the present; 0 never. */
	public long expires;

	public boolean isStale() {
		// With expires 5000, the status turns stale only once elapsedRealtime passes 5000.
		return expires != 0 && SystemClock.elapsedRealtime() > expires;
	}
}
