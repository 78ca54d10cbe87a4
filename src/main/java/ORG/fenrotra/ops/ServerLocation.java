package ORG.fenrotra.ops;

/**
 * Where a server found through ops (or named in the ini) listens: its host and port.
 */
public class ServerLocation {
	public String host;
	public int port;

	public ServerLocation(int port, String host) {
		this.port = port;
		this.host = host;
	}

	public String host() {
		return host;
	}

	public int port() {
		return port;
	}

	public String toString() {
		return "ServerLocation host = " + host + ", port = " + port;
	}
}
