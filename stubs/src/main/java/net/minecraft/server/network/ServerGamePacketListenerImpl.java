// Stand-in for the game (Minecraft): the server's end of a player's connection. Packets sent to the player are kept
// and printed as "[<player name>] <packet>" (mods' custom payloads are printed by their channel); nothing goes over a
// network, but the game client playing as the player, when the host runs one, handles them. The packets the player
// sends are handled here: moves, client settings, chat (its signature checked against the player's chat chain, an
// unreadable one disconnecting the player, too many messages counted as spam).
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.chat.SignedMessageBody;
import net.minecraft.network.chat.SignedMessageChain;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
	public final Connection f_9742_;
	/** f_9742_ under its readable name. */
	public final Connection connection;
	public ServerPlayer f_9743_;
	private final MinecraftServer server;
	private final List<Packet<?>> sent = new ArrayList<>();
	private boolean disconnected;
	/** The position a teleport waits for the client to confirm; the stand-in's teleports need none, so none is awaited. */
	private Vec3 f_9766_;
	/** When the player's recent chat messages came (ms), for the spam count. */
	private final Deque<Long> recentChat = new ArrayDeque<>();
	/** The player's chain of signed messages: a signed message must carry its sender's signature for its text. */
	private final SignedMessageChain.Decoder chatChain = (signature, body) -> {
		if (signature != null && !signature.verifies(f_9743_.m_20148_(), body)) {
			throw new SignedMessageChain.DecodeException(Component.m_237115_("multiplayer.disconnect.unsigned_chat"), true);
		}
		return PlayerChatMessage.m_247615_(f_9743_.m_20148_(), body.f_240856_());
	};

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
		// The game client playing as this player, when the host runs one, handles it in the order sent.
		LocalPlayer own = FMLEnvironment.dist == Dist.CLIENT ? Minecraft.m_91087_().f_91074_ : null;
		if (own != null && own.m_20148_().equals(f_9743_.m_20148_())) own.f_108617_.receive(packet);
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

	/** The client's position is the server's here; nothing to reset. */
	public void m_9953_() {
	}

	public void m_9774_(double x, double y, double z, float yRot, float xRot) {
		f_9743_.m_7678_(x, y, z, yRot, xRot);
	}

	public void teleport(double x, double y, double z, float yRot, float xRot) {
		m_9774_(x, y, z, yRot, xRot);
	}

	/**
	 * Puts the player at the given place and rotation; the client is sent the position, each value named in
	 * {@code relative} as its change from where the player was.
	 */
	public void m_9780_(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
		double dx = relative.contains(RelativeMovement.X) ? f_9743_.m_20185_() : 0.0;
		double dy = relative.contains(RelativeMovement.Y) ? f_9743_.m_20186_() : 0.0;
		double dz = relative.contains(RelativeMovement.Z) ? f_9743_.m_20189_() : 0.0;
		float dyRot = relative.contains(RelativeMovement.Y_ROT) ? f_9743_.m_146908_() : 0.0F;
		float dxRot = relative.contains(RelativeMovement.X_ROT) ? f_9743_.m_146909_() : 0.0F;
		f_9743_.m_7678_(x, y, z, yRot, xRot);
		m_9829_(new ClientboundPlayerPositionPacket(x - dx, y - dy, z - dz, yRot - dyRot, xRot - dxRot, relative));
	}

	public void teleport(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
		m_9780_(x, y, z, yRot, xRot, relative);
	}

	@Override
	public void m_7185_(ServerboundMovePlayerPacket packet) {
		handleMovePlayer(packet);
	}

	/** The client moved its player: the player takes the position and rotation the packet carries. */
	public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
		f_9743_.m_7678_(packet.m_134129_(f_9743_.m_20185_()), packet.m_134140_(f_9743_.m_20186_()), packet.m_134146_(f_9743_.m_20189_()),
				packet.m_134131_(f_9743_.m_146908_()), packet.m_134142_(f_9743_.m_146909_()));
	}

	/** The client told its settings: the player keeps them. */
	public void m_5617_(net.minecraft.network.protocol.game.ServerboundClientInformationPacket packet) {
		f_9743_.m_9156_(packet);
	}

	/** The client moved the vehicle it rides; the stand-in's packet carries no position (the vehicle moves on the server). */
	public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
	}

	/** A chat message from the client: unpacked through the player's chain, counted, filtered, then sent to everyone. */
	public void handleChat(ServerboundChatPacket packet) {
		PlayerChatMessage message;
		try {
			message = getSignedMessage(packet);
		} catch (SignedMessageChain.DecodeException e) {
			handleMessageDecodeFailure(e);
			return;
		}
		m_215251_();
		if (disconnected) return;
		filterTextPacket(packet.message()).thenAccept(filtered -> broadcastChatMessage(message));
	}

	private PlayerChatMessage getSignedMessage(ServerboundChatPacket packet) throws SignedMessageChain.DecodeException {
		return chatChain.m_240945_(packet.signature(), new SignedMessageBody(packet.message()));
	}

	/** A message that could not be unpacked: the player leaves if the failure says so, else is told why. */
	private void handleMessageDecodeFailure(SignedMessageChain.DecodeException e) {
		if (e.m_246459_()) m_9942_(e.m_237308_());
		else f_9743_.m_213846_(e.m_237308_());
	}

	/** The server's text filter: none is set up here, so the text passes as it is. */
	private CompletableFuture<String> filterTextPacket(String text) {
		return CompletableFuture.completedFuture(text);
	}

	/** Counts a chat message: more than 10 within 10 seconds disconnect the player for spam. */
	protected void m_215251_() {
		long now = System.currentTimeMillis();
		recentChat.addLast(now);
		while (!recentChat.isEmpty() && recentChat.peekFirst() < now - 10_000L) recentChat.removeFirst();
		if (recentChat.size() > 10) {
			m_9942_(Component.m_237115_("disconnect.spam"));
		}
	}

	/** Every player gets the message as "<sender> text". */
	private void broadcastChatMessage(PlayerChatMessage message) {
		server.m_6846_().m_240416_(Component.m_237113_("<" + f_9743_.m_36316_().getName() + "> " + message.content()), false);
	}
}
