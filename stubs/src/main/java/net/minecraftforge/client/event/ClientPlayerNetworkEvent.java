// Stand-in for Forge's client events: the client's player joining, leaving, or being replaced (respawn).
package net.minecraftforge.client.event;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {

	private final LocalPlayer player;
	private final Connection connection;

	/**
	 * The game mode argument is dropped here, unlike Forge, which keeps it for
	 * getMultiPlayerGameMode.
	 */
	protected ClientPlayerNetworkEvent(MultiPlayerGameMode multiPlayerGameMode, LocalPlayer player, Connection connection) {
		this.player = player;
		this.connection = connection;
	}

	public LocalPlayer getPlayer() {
		return player;
	}

	public Connection getConnection() {
		return connection;
	}

	public static class LoggingIn extends ClientPlayerNetworkEvent {

		public LoggingIn(MultiPlayerGameMode controller, LocalPlayer player, Connection networkManager) {
			super(controller, player, networkManager);
		}
	}

	public static class LoggingOut extends ClientPlayerNetworkEvent {

		public LoggingOut(MultiPlayerGameMode controller, LocalPlayer player, Connection networkManager) {
			super(controller, player, networkManager);
		}
	}

	public static class Clone extends ClientPlayerNetworkEvent {

		private final LocalPlayer oldPlayer;

		public Clone(MultiPlayerGameMode pc, LocalPlayer oldPlayer, LocalPlayer newPlayer, Connection networkManager) {
			super(pc, newPlayer, networkManager);
			this.oldPlayer = oldPlayer;
		}

		public LocalPlayer getOldPlayer() {
			return oldPlayer;
		}

		public LocalPlayer getNewPlayer() {
			return super.getPlayer();
		}
	}
}
