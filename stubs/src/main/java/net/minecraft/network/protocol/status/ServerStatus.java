// Stand-in for the game (Minecraft): what a server tells the client that pings it; here only its player counts.
package net.minecraft.network.protocol.status;

public class ServerStatus {
	/** How many players the server takes, and how many are on. */
	public static class Players {
		private final int max;
		private final int online;

		public Players(int max, int online) {
			this.max = max;
			this.online = online;
		}

		public int f_271503_() {
			return max;
		}

		public int f_271178_() {
			return online;
		}
	}
}
