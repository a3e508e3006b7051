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

	/** An entity's move: the client's copy, unless this client moves it itself, glides to the new place. */
	public void m_7865_(net.minecraft.network.protocol.game.ClientboundMoveEntityPacket packet) {
		ClientLevel level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
		net.minecraft.world.entity.Entity entity = level == null ? null : packet.getEntity(level);
		if (entity == null || entity instanceof net.minecraft.client.player.LocalPlayer) return;
		entity.m_6453_(entity.m_20185_() + packet.getXa() / 4096.0D, entity.m_20186_() + packet.getYa() / 4096.0D,
				entity.m_20189_() + packet.getZa() / 4096.0D, packet.getyRot() * 360 / 256.0F, packet.getxRot() * 360 / 256.0F, 3, false);
		entity.m_6853_(packet.isOnGround());
	}

	/** An entity put at a position: the client's copy, unless this client moves it itself, goes there. */
	public void m_6008_(net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket packet) {
		ClientLevel level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
		net.minecraft.world.entity.Entity entity = level == null ? null : level.m_6815_(packet.getId());
		if (entity == null || entity instanceof net.minecraft.client.player.LocalPlayer) return;
		entity.m_6453_(packet.getX(), packet.getY(), packet.getZ(), packet.getyRot() * 360 / 256.0F, packet.getxRot() * 360 / 256.0F, 3, true);
		entity.m_6853_(packet.isOnGround());
	}

	/** Host use: a packet the server sent to this client's player, handled by its kind's handler. */
	public void receive(net.minecraft.network.protocol.Packet<?> packet) {
		if (packet instanceof net.minecraft.network.protocol.game.ClientboundRespawnPacket respawn) m_7992_(respawn);
		else if (packet instanceof net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket position) m_5682_(position);
	}

	/** The player is in another dimension: the client's player leaves its level for a new one of that dimension. */
	public void m_7992_(net.minecraft.network.protocol.game.ClientboundRespawnPacket packet) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
		net.minecraft.client.player.LocalPlayer player = mc.f_91074_;
		if (player == null || mc.f_91073_ == null || mc.f_91073_.m_46472_().equals(packet.getDimension())) return;
		mc.f_91073_.removeEntity(player);
		ClientLevel level = new ClientLevel(packet.getDimension());
		player.m_284535_(level);
		level.m_7967_(player);
		mc.m_91156_(level);
	}

	/** The server puts this client's player at a position; each value the packet names relative is added to the player's own. */
	public void m_5682_(net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket packet) {
		net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.m_91087_().f_91074_;
		if (player == null) return;
		java.util.Set<net.minecraft.world.entity.RelativeMovement> relative = packet.getRelativeArguments();
		player.m_19890_(packet.getX() + (relative.contains(net.minecraft.world.entity.RelativeMovement.X) ? player.m_20185_() : 0.0),
				packet.getY() + (relative.contains(net.minecraft.world.entity.RelativeMovement.Y) ? player.m_20186_() : 0.0),
				packet.getZ() + (relative.contains(net.minecraft.world.entity.RelativeMovement.Z) ? player.m_20189_() : 0.0),
				packet.getYRot() + (relative.contains(net.minecraft.world.entity.RelativeMovement.Y_ROT) ? player.m_146908_() : 0.0F),
				packet.getXRot() + (relative.contains(net.minecraft.world.entity.RelativeMovement.X_ROT) ? player.m_146909_() : 0.0F));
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
