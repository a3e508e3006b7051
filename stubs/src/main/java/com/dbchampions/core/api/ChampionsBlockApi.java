// Replacement for the core mod's API: hooks other mods register for a player's use of the core's blocks.
package com.dbchampions.core.api;

import com.dbchampions.core.api.model.BaseCoreSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * A right click on a base core's block (the core's own position) by a player runs the registered hooks, in
 * registration order, with an {@link Interaction} (action INTERACT, kind CORE) until one marks it handled; a handled
 * click does nothing else, and the held item is used up by one unless a hook switched that off.
 */
public final class ChampionsBlockApi {
	private static final Map<String, Consumer<Object>> HOOKS = new LinkedHashMap<>();
	private static boolean listening;

	private ChampionsBlockApi() {
	}

	public static synchronized void register(String id, Consumer<Object> hook) {
		if (!listening) {
			listening = true;
			MinecraftForge.EVENT_BUS.addListener(ChampionsBlockApi::clicked);
		}
		HOOKS.put(id, hook);
	}

	public static synchronized boolean unregister(String id) {
		return HOOKS.remove(id) != null;
	}

	private static void clicked(PlayerInteractEvent.RightClickBlock e) {
		if (!(e.getEntity() instanceof ServerPlayer player) || e.getPos() == null) return;
		BaseCoreSnapshot core = ChampionsBaseCoreApi.at(player.m_9236_().m_46472_().m_135782_().toString(), e.getPos());
		if (core == null) return;
		List<Consumer<Object>> hooks;
		synchronized (ChampionsBlockApi.class) {
			hooks = new ArrayList<>(HOOKS.values());
		}
		Interaction interaction = new Interaction(player, e.getPos());
		for (Consumer<Object> hook : hooks) {
			hook.accept(interaction);
			if (interaction.handled) break;
		}
		if (!interaction.handled) return;
		if (interaction.consumeItem) player.m_21205_().m_41774_(1);
		e.setCanceled(true);
	}

	/** One use of a core block, as the hooks read it. */
	public static final class Interaction {
		private final ServerPlayer player;
		private final BlockPos position;
		private boolean consumeItem = true;
		private boolean handled;

		Interaction(ServerPlayer player, BlockPos position) {
			this.player = player;
			this.position = position;
		}

		public String getAction() {
			return "INTERACT";
		}

		public String getKind() {
			return "CORE";
		}

		public ServerPlayer getPlayer() {
			return player;
		}

		public BlockPos getPosition() {
			return position;
		}

		public void setConsumeItem(boolean consumeItem) {
			this.consumeItem = consumeItem;
		}

		public void setHandled(boolean handled) {
			this.handled = handled;
		}
	}
}
