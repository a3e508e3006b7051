// Stand-in for Forge's network: what a message handler is given about the message it handles.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {

	public static class Context {

		private final NetworkDirection direction;
		private final ServerPlayer sender;

		public Context(NetworkDirection direction, ServerPlayer sender) {
			this.direction = direction;
			this.sender = sender;
		}

		public NetworkDirection getDirection() {
			return direction;
		}

		/** The player who sent the message, for messages to the server; null on the client side. */
		public ServerPlayer getSender() {
			return sender;
		}

		/** Runs the work at once: the host delivers messages on its main thread. */
		public CompletableFuture<Void> enqueueWork(Runnable runnable) {
			CompletableFuture<Void> f = new CompletableFuture<>();
			try {
				runnable.run();
				f.complete(null);
			} catch (RuntimeException | Error e) {
				f.completeExceptionally(e);
				throw e;
			}
			return f;
		}

		public void setPacketHandled(boolean packetHandled) {
		}

	}
}
