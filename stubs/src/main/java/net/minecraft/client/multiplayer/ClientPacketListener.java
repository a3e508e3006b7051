// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The client's side of the connection: keeps the player list and the commands sent (for the host to run). */
public class ClientPacketListener {
	private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
	private final List<String> sentCommands = new ArrayList<>();

	public Collection<PlayerInfo> m_105142_() {
		return playerInfoMap.values();
	}

	public PlayerInfo m_104949_(UUID id) {
		return playerInfoMap.get(id);
	}

	public PlayerInfo m_104938_(String name) {
		for (PlayerInfo info : playerInfoMap.values()) {
			if (info.m_105312_().getName().equals(name)) {
				return info;
			}
		}
		return null;
	}

	public void addPlayer(PlayerInfo info) {
		playerInfoMap.put(info.m_105312_().getId(), info);
	}

	public void m_246623_(String command) {
		sentCommands.add(command);
	}
}
