// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
	private final String host;
	private final int port;

	public ServerAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public static ServerAddress m_171864_(String address) {
		String s = address == null ? "" : address.trim();
		int colon = s.lastIndexOf(':');
		// An address with more than one colon, such as bracketed IPv6, keeps the default port
		// here, unlike the game, which splits off the port.
		if (colon > 0 && s.indexOf(':') == colon) {
			try {
				return new ServerAddress(s.substring(0, colon), Integer.parseInt(s.substring(colon + 1)));
			} catch (NumberFormatException e) {
				return new ServerAddress(s, 25565);
			}
		}
		return new ServerAddress(s, 25565);
	}

	public String m_171863_() {
		return host;
	}

	public int m_171866_() {
		return port;
	}

	@Override
	public String toString() {
		return port == 25565 ? host : host + ":" + port;
	}
}
