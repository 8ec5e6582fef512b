// Stand-in for the VPN core's Java binding: an event reported by the client.
package net.alrolin.openvpn;

/**
 * Lacks the fatal flag; the core's Event carries both error and fatal.
 */
public class ClientAPI_Event {
	public String name;
	public String info;
	public boolean error;

	public ClientAPI_Event(String name, String info, boolean error) {
		this.name = name;
		this.info = info;
		this.error = error;
	}
}
