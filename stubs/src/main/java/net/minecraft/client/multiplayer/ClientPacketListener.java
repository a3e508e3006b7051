// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;

/** The client's side of the connection: its connection, player list, command tree, and the commands sent. */
public class ClientPacketListener {
	private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
	private final List<String> sentCommands = new ArrayList<>();
	private final Connection connection = new Connection(PacketFlow.CLIENTBOUND);
	private final CommandDispatcher<SharedSuggestionProvider> commands = new CommandDispatcher<>();
	/** Where the commands the client sends go: the server, once the host has connected the client to it. */
	private java.util.function.Consumer<String> server = command -> {
	};

	/** Host use: the client is connected; the commands it sends run on the server. */
	public void connectTo(java.util.function.Consumer<String> server) {
		this.server = server;
	}

	public Connection m_104910_() {
		return connection;
	}

	public CommandDispatcher<SharedSuggestionProvider> m_105146_() {
		return commands;
	}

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

	/** Sends a command (without its "/") to the server, which runs it as the player. */
	public void m_246623_(String command) {
		sentCommands.add(command);
		server.accept(command);
	}

	/** Sends a command without signing it: sent like any command. */
	public boolean m_246979_(String command) {
		m_246623_(command);
		return true;
	}
}
