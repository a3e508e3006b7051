// Stand-in for the game (Minecraft): a boss bar on the server: the players who see it and whether it is shown.
// Nothing is drawn here.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
	private final Set<ServerPlayer> players = new LinkedHashSet<>();
	private final Collection<ServerPlayer> unmodifiablePlayers = Collections.unmodifiableSet(players);
	private boolean visible = true;

	public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
		super(UUID.randomUUID(), name, color, overlay);
	}

	public void m_6543_(ServerPlayer player) {
		players.add(player);
	}

	public void m_6539_(ServerPlayer player) {
		players.remove(player);
	}

	public void m_7706_() {
		players.clear();
	}

	public boolean m_8323_() {
		return visible;
	}

	public void m_8321_(boolean visible) {
		this.visible = visible;
	}

	/** The players who see the bar (a live view). */
	public Collection<ServerPlayer> m_8324_() {
		return unmodifiablePlayers;
	}
}
