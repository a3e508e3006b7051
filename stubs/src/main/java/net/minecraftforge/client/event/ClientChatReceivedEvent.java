// Stand-in for Forge's client events: a chat or system message arriving at the client; it can be replaced.
package net.minecraftforge.client.event;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class ClientChatReceivedEvent extends Event {

	private Component message;

	public ClientChatReceivedEvent(Component message, UUID sender) {
		this.message = message;
	}

	public Component getMessage() {
		return message;
	}

	public void setMessage(Component message) {
		this.message = message;
	}

	public static class System extends ClientChatReceivedEvent {

		private final boolean overlay;

		public System(Component message, boolean overlay) {
			super(message, new UUID(0L, 0L));
			this.overlay = overlay;
		}

		public boolean isOverlay() {
			return overlay;
		}
	}
}
