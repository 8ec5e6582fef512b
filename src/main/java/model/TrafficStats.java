/*
 * A plain holder; the byte counts are long so they can exceed int range.
 */
package model;

/** Duration in seconds and bytes moved on the current connection. */
public final class TrafficStats {
	public int duration;
	public long bytesIn;
	public long bytesOut;
}
