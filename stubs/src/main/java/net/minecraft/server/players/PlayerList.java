// Stand-in for the game (Minecraft): the players online, by UUID and name, and who is an operator.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new ArrayList<>();
	private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
	private final Map<UUID, Integer> ops = new LinkedHashMap<>();
	private int maxPlayers = 20;

	public PlayerList(MinecraftServer server) {
		this.server = server;
	}

	/** Launcher use: the player joins: listed, and put in its level. The first player to join a server with no operators
	 * becomes an operator of level 4, as the owner of a single-player world is. */
	public void addPlayer(ServerPlayer player) {
		if (playersByUUID.containsKey(player.m_20148_())) return;
		if (ops.isEmpty() && players.isEmpty()) op(player.m_36316_(), 4);
		players.add(player);
		playersByUUID.put(player.m_20148_(), player);
		server.m_129927_().m_10991_(player.m_36316_());
		player.m_284548_().m_8834_(player);
	}

	public void m_11261_(net.minecraft.network.Connection connection, ServerPlayer player) {
		addPlayer(player);
	}

	/** The player leaves: unlisted, and taken out of its level. */
	public void m_11286_(ServerPlayer player) {
		players.remove(player);
		playersByUUID.remove(player.m_20148_());
		player.m_284548_().m_143261_(player);
	}

	public List<ServerPlayer> m_11314_() {
		return players;
	}

	public List<ServerPlayer> getPlayers() {
		return m_11314_();
	}

	@Nullable
	public ServerPlayer m_11259_(UUID id) {
		return playersByUUID.get(id);
	}

	@Nullable
	public ServerPlayer getPlayer(UUID id) {
		return m_11259_(id);
	}

	/** The online player of that name, ignoring case. */
	@Nullable
	public ServerPlayer m_11255_(String name) {
		for (ServerPlayer p : players) {
			if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
		}
		return null;
	}

	@Nullable
	public ServerPlayer getPlayerByName(String name) {
		return m_11255_(name);
	}

	public int m_11309_() {
		return players.size();
	}

	public int getPlayerCount() {
		return m_11309_();
	}

	public String[] m_11291_() {
		String[] names = new String[players.size()];
		for (int i = 0; i < names.length; i++) names[i] = players.get(i).m_36316_().getName();
		return names;
	}

	public String[] getPlayerNamesArray() {
		return m_11291_();
	}

	/** Launcher use: makes the profile an operator of the given level (1 to 4). */
	public void op(GameProfile profile, int level) {
		ops.put(profile.getId(), level);
	}

	public void m_5750_(GameProfile profile) {
		ops.remove(profile.getId());
	}

	/** The profile's permission level: its operator level, else 0. */
	public int getPermissionLevel(GameProfile profile) {
		return ops.getOrDefault(profile.getId(), 0);
	}

	public void m_240416_(Component message, boolean overlay) {
		server.m_213846_(message);
		for (ServerPlayer p : new ArrayList<>(players)) p.m_240418_(message, overlay);
	}

	public void broadcastSystemMessage(Component message, boolean overlay) {
		m_240416_(message, overlay);
	}

}
