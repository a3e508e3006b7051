// Stand-in for the game (Minecraft): the server's end of a player's connection. Packets sent to the player are kept
// and printed as "[<player name>] <packet>" (mods' custom payloads are printed by their channel); nothing goes over a
// network.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
	public final Connection f_9742_;
	/** f_9742_ under its readable name. */
	public final Connection connection;
	public ServerPlayer f_9743_;
	private final MinecraftServer server;
	private final List<Packet<?>> sent = new ArrayList<>();
	private boolean disconnected;

	public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
		this.server = server;
		this.f_9742_ = connection;
		this.connection = connection;
		this.f_9743_ = player;
		player.f_8906_ = this;
		player.connection = this;
	}

	public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
		this(server, new Connection(PacketFlow.SERVERBOUND), player);
	}

	/** Sends the packet; a mod's custom payload goes to the connection only (its channel prints it already). */
	public void m_9829_(Packet<?> packet) {
		if (packet instanceof net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket) {
			f_9742_.send(packet);
			return;
		}
		sent.add(packet);
		f_9742_.send(packet);
		System.out.println("[" + f_9743_.m_36316_().getName() + "] " + packet);
	}

	public void send(Packet<?> packet) {
		m_9829_(packet);
	}

	/** The player is told why and leaves the server. */
	public void m_9942_(Component reason) {
		if (disconnected) return;
		disconnected = true;
		System.out.println("[" + f_9743_.m_36316_().getName() + "] disconnected: " + reason.getString());
		f_9743_.m_9230_();
		server.m_6846_().m_11286_(f_9743_);
		f_9742_.channel().close();
	}

	public void disconnect(Component reason) {
		m_9942_(reason);
	}

	/** The client's position is the server's here; nothing to reset. */
	public void m_9953_() {
	}

	public void m_9774_(double x, double y, double z, float yRot, float xRot) {
		f_9743_.m_7678_(x, y, z, yRot, xRot);
	}

	public void teleport(double x, double y, double z, float yRot, float xRot) {
		m_9774_(x, y, z, yRot, xRot);
	}

	/** Moves the player; each value named in {@code relative} is added to the player's current one. */
	public void m_9780_(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
		f_9743_.m_7678_(
				relative.contains(RelativeMovement.X) ? f_9743_.m_20185_() + x : x,
				relative.contains(RelativeMovement.Y) ? f_9743_.m_20186_() + y : y,
				relative.contains(RelativeMovement.Z) ? f_9743_.m_20189_() + z : z,
				relative.contains(RelativeMovement.Y_ROT) ? f_9743_.m_146908_() + yRot : yRot,
				relative.contains(RelativeMovement.X_ROT) ? f_9743_.m_146909_() + xRot : xRot);
	}

	public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
		m_9780_(x, y, z, yRot, xRot, relative);
	}

	/** The client moved its player: the player takes the position and rotation the packet carries. */
	@Override
	public void m_7185_(ServerboundMovePlayerPacket packet) {
		f_9743_.m_7678_(packet.m_134129_(f_9743_.m_20185_()), packet.m_134140_(f_9743_.m_20186_()), packet.m_134146_(f_9743_.m_20189_()),
				packet.m_134131_(f_9743_.m_146908_()), packet.m_134142_(f_9743_.m_146909_()));
	}

	/** The client told its settings: the player keeps them. */
	public void m_5617_(net.minecraft.network.protocol.game.ServerboundClientInformationPacket packet) {
		f_9743_.m_9156_(packet);
	}
}
