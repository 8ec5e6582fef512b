// Stand-in for the VPN core's Java binding: byte counters of the transport.
package net.alrolin.openvpn;

/**
 * The core's TransportStats also counts packets and the last packet time; this stub keeps only
 * byte counts.
 */
public class ClientAPI_TransportStats {
	private long bytesIn;
	private long bytesOut;

	public ClientAPI_TransportStats(long bytesIn, long bytesOut) {
		this.bytesIn = bytesIn;
		this.bytesOut = bytesOut;
	}

	public long getBytesIn() {
		return bytesIn;
	}

	public long getBytesOut() {
		return bytesOut;
	}
}
