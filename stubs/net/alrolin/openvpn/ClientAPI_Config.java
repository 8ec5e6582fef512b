// Stand-in for the VPN core's Java binding: connection settings.
package net.alrolin.openvpn;

/**
 * Holds only profile content and proxy settings; the core's Config has many more fields.
 */
public class ClientAPI_Config {
	public String content;
	public String proxyHost;
	public int proxyPort;
	public String proxyUsername;
	public String proxyPassword;
}
