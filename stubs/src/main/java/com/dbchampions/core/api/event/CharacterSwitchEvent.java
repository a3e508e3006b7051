// Replacement for the core mod's API: posted on the Forge bus around a character switch.
package com.dbchampions.core.api.event;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public abstract class CharacterSwitchEvent extends Event {
	private final ServerPlayer player;

	protected CharacterSwitchEvent(ServerPlayer player) {
		this.player = player;
	}

	public ServerPlayer getPlayer() {
		return player;
	}

	/** After the new slot's data was restored. */
	public static class Post extends CharacterSwitchEvent {
		public Post(ServerPlayer player) {
			super(player);
		}
	}
}
