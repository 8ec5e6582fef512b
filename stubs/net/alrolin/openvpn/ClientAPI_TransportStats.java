// Stand-in for the VPN core's Java binding: byte counters of the transport.
package net.alrolin.openvpn;

public class ClientAPI_TransportStats {
	private long bytesIn;
	private long bytesOut;
	private long lastPacketReceived;

	public ClientAPI_TransportStats(long bytesIn, long bytesOut, long lastPacketReceived) {
		this.bytesIn = bytesIn;
		this.bytesOut = bytesOut;
		this.lastPacketReceived = lastPacketReceived;
	}

	public long getBytesIn() {
		return bytesIn;
	}

	public long getBytesOut() {
		return bytesOut;
	}

	public long getLastPacketReceived() {
		return lastPacketReceived;
	}
}
