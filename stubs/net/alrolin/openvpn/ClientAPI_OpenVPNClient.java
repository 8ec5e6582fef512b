// Stand-in for the VPN core's Java binding: a plain TCP session to the remote, optionally via an HTTP proxy; no tun, no VPN protocol.
package net.alrolin.openvpn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class ClientAPI_OpenVPNClient {
	private final ClientAPI_Config config;
	private final AtomicLong bytesIn = new AtomicLong();
	private final AtomicLong bytesOut = new AtomicLong();
	private volatile Socket sock;
	private volatile boolean stopped;

	public ClientAPI_OpenVPNClient(ClientAPI_Config config) {
		this.config = config;
	}

	protected void event(ClientAPI_Event ev) {
	}

	/**
	 * Blocks until the session ends, like the core's connect, but returns nothing where the core
	 * returns a status, so failures show only as events.
	 */
	public void connect() {
		String host = null;
		int port = 1194, ping = 0;
		List<String> headers = new ArrayList<>();
		for (String raw : (config.content == null ? "" : config.content).split("\n")) {
			String l = raw.trim();
			if (l.isEmpty() || l.startsWith("#") || l.startsWith(";"))
				continue;
			String[] p = l.split("\\s+", 3);
			if (p[0].equals("remote") && host == null && p.length > 1) {
				host = p[1];
				port = p.length > 2 ? num(p[2].split("\\s+")[0], 1194) : 1194;
			} else if (p[0].equals("dev") && p.length > 1 && p[1].startsWith("tap")) {
				event(new ClientAPI_Event("TAP_NOT_SUPPORTED", null, true));
				return;
			} else if (p[0].equals("ping") && p.length > 1) {
				ping = num(p[1], 0);
			} else if (p[0].equals("http-proxy-option") && p.length > 2 && p[1].equals("EXT2")) {
				String v = p[2];
				if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\""))
					v = v.substring(1, v.length() - 1);
				if (!v.isEmpty())
					headers.add(v);
			}
		}
		if (host == null) {
			event(new ClientAPI_Event("TRANSPORT_ERROR", "no remote", true));
			return;
		}
		String target = host + ":" + port, err = null, info = null;
		boolean proxy = config.proxyHost != null && !config.proxyHost.isEmpty(), connected = false;
		event(new ClientAPI_Event("CONNECTING", target, false));
		Socket s = new Socket();
		sock = s;
		try {
			if (stopped)
				s.close();
			s.connect(proxy ? new InetSocketAddress(config.proxyHost, config.proxyPort) : new InetSocketAddress(host, port), 10000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			if (proxy) {
				err = "PROXY_ERROR";
				StringBuilder req = new StringBuilder("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n");
				for (String h : headers)
					req.append(h).append("\r\n");
				if (config.proxyUsername != null && !config.proxyUsername.isEmpty())
					req.append("Proxy-Authorization: Basic ").append(Base64.getEncoder().encodeToString((config.proxyUsername + ":" + (config.proxyPassword == null ? "" : config.proxyPassword)).getBytes(StandardCharsets.UTF_8))).append("\r\n");
				s.setSoTimeout(10000);
				send(out, req.append("\r\n").toString());
				String status = line(in), h = status;
				while (h != null && !h.isEmpty())
					h = line(in);
				String[] p = status == null ? new String[0] : status.split(" ");
				String code = p.length > 1 ? p[1] : "";
				info = status == null ? "no answer" : status;
				if (!code.equals("200")) {
					if (code.equals("407"))
						err = "PROXY_NEED_CREDS";
					return;
				}
				err = info = null;
			}
			connected = true;
			event(new ClientAPI_Event("CONNECTED", target, false));
			send(out, "HELLO\n");
			s.setSoTimeout(ping > 0 ? ping * 1000 : 1000);
			byte[] buf = new byte[8192];
			while (!stopped) {
				int n;
				try {
					n = in.read(buf);
				} catch (SocketTimeoutException e) {
					if (ping > 0)
						send(out, "PING\n");
					continue;
				}
				if (n < 0)
					break;
				got(n);
			}
		} catch (IOException e) {
			if (!connected) {
				err = err == null ? "TRANSPORT_ERROR" : err;
				info = e.getMessage() != null ? e.getMessage() : e.toString();
			}
		} finally {
			close(s);
			if (err == null || stopped)
				event(new ClientAPI_Event("DISCONNECTED", null, false));
			else
				event(new ClientAPI_Event(err, info, true));
		}
	}

	public void stop() {
		stopped = true;
		close(sock);
	}

	public ClientAPI_TransportStats transport_stats() {
		return new ClientAPI_TransportStats(bytesIn.get(), bytesOut.get());
	}

	private void got(int n) {
		bytesIn.addAndGet(n);
	}

	private void send(OutputStream out, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		out.write(b);
		out.flush();
		bytesOut.addAndGet(b.length);
	}

	private String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) >= 0;) {
			got(1);
			if (c == '\n')
				return b.toString();
			if (c != '\r')
				b.append((char) c);
		}
		return b.length() > 0 ? b.toString() : null;
	}

	private static int num(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static void close(Socket s) {
		try {
			if (s != null)
				s.close();
		} catch (IOException e) {
		}
	}
}
