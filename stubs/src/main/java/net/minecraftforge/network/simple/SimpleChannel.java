// Stand-in for Forge's network: a message channel. In this one-JVM host a message sent is encoded to bytes,
// decoded again and handed to its handler on the receiving side: the server, with the client's own player as sender,
// or the client, when the message is sent to the player it plays as. Messages sent to players are printed, and go
// through the player's connection as a custom payload packet on the channel's name.
package net.minecraftforge.network.simple;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {

	private final ResourceLocation name;
	private final Map<Class<?>, Message<?>> byClass = new ConcurrentHashMap<>();
	private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();
	/** Last bytes printed per receiver and message class, so that a message repeated unchanged prints once. */
	private static final Map<String, byte[]> LAST_PRINTED = new ConcurrentHashMap<>();
	private static final Set<String> FAILED_HANDLERS = ConcurrentHashMap.newKeySet();

	public SimpleChannel(ResourceLocation name, String protocolVersion) {
		this.name = name;
	}

	private static final class Message<M> {
		final int index;
		final Class<M> type;
		final Optional<NetworkDirection> direction;
		BiConsumer<M, FriendlyByteBuf> encoder;
		Function<FriendlyByteBuf, M> decoder;
		BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

		Message(int index, Class<M> type, Optional<NetworkDirection> direction) {
			this.index = index;
			this.type = type;
			this.direction = direction;
		}
	}

	public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
			Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
			Optional<NetworkDirection> networkDirection) {
		Message<M> m = new Message<>(index, messageType, networkDirection);
		m.encoder = encoder;
		m.decoder = decoder;
		m.consumer = messageConsumer;
		add(m);
	}

	private void add(Message<?> m) {
		if (byIndex.putIfAbsent(m.index, m) != null) {
			throw new IllegalArgumentException("Channel " + name + ": message index " + m.index + " used twice");
		}
		byClass.put(m.type, m);
	}

	public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
		return new MessageBuilder<>(this, new Message<>(id, type, Optional.of(direction)));
	}

	/** Both sides run in this JVM with the same channels. */
	public boolean isRemotePresent(Connection manager) {
		return true;
	}

	/**
	 * From the client to the server: handled as the player the client plays as. With no client player (a test sending
	 * as a client it did not start), the sender is the server's first player. A client not on the server sends nothing.
	 */
	public <M> void sendToServer(M message) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) return;
		LocalPlayer own = clientPlayer();
		List<ServerPlayer> players = server.getPlayerList().getPlayers();
		ServerPlayer sender = own != null ? server.getPlayerList().getPlayer(own.m_20148_()) : players.isEmpty() ? null : players.get(0);
		if (sender == null) return;
		deliver(message, NetworkDirection.PLAY_TO_SERVER, sender, null);
	}

	/** The player of the game client, when the host runs one. */
	private static LocalPlayer clientPlayer() {
		return FMLEnvironment.dist == Dist.CLIENT ? Minecraft.m_91087_().f_91074_ : null;
	}

	/** From the server to the players the target names: printed, then handled by the client that plays as the receiver. */
	public <M> void send(PacketDistributor.PacketTarget target, M message) {
		for (ServerPlayer receiver : target.receivers()) {
			deliver(message, NetworkDirection.PLAY_TO_CLIENT, null, receiver);
		}
	}

	/** The message as a game packet: a custom payload on the channel's name (to a client). */
	public <M> Packet<?> toVanillaPacket(M message, NetworkDirection direction) {
		if (direction != NetworkDirection.PLAY_TO_CLIENT) {
			throw new IllegalArgumentException("Channel " + name + ": only packets to the client are built here, not " + direction);
		}
		return new ClientboundCustomPayloadPacket(name, new FriendlyByteBuf(Unpooled.wrappedBuffer(encode(message))));
	}

	/** The message's bytes: its index, then what its encoder writes. */
	private <M> byte[] encode(M message) {
		Message<M> m = messageOf(message);
		FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
		out.writeByte(m.index & 0xff);
		if (m.encoder != null) m.encoder.accept(message, out);
		byte[] bytes = new byte[out.readableBytes()];
		out.getBytes(out.readerIndex(), bytes);
		out.release();
		return bytes;
	}

	@SuppressWarnings("unchecked")
	private <M> Message<M> messageOf(M message) {
		Message<M> m = (Message<M>) byClass.get(message.getClass());
		if (m == null) throw new IllegalArgumentException("Channel " + name + ": unregistered message " + message.getClass().getName());
		return m;
	}

	@SuppressWarnings("unchecked")
	private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender, ServerPlayer receiver) {
		Message<M> m = messageOf(message);
		byte[] bytes = encode(message);
		if (direction == NetworkDirection.PLAY_TO_CLIENT) {
			print(m, bytes, receiver);
			if (receiver != null && receiver.connection != null) {
				receiver.connection.m_9829_(new ClientboundCustomPayloadPacket(name, new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes))));
			}
			// Only the client of the player it was sent to handles it.
			LocalPlayer own = clientPlayer();
			if (receiver == null || own == null || !own.m_20148_().equals(receiver.m_20148_())) return;
		}
		FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
		int index = in.readUnsignedByte();
		Message<M> target = (Message<M>) byIndex.get(index);
		if (target.direction.isPresent() && target.direction.get() != direction) {
			// A message arrives only on the side its registered direction names.
			if (FAILED_HANDLERS.add(target.type.getName() + "|" + direction)) {
				System.out.println("[net] " + target.type.getSimpleName() + " on channel " + name + " received on the wrong side (" + direction + "): dropped");
			}
			return;
		}
		M decoded = target.decoder == null ? message : target.decoder.apply(in);
		NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
		if (target.consumer == null) return;
		try {
			target.consumer.accept(decoded, () -> context);
		} catch (RuntimeException | Error e) {
			if (direction == NetworkDirection.PLAY_TO_SERVER) throw e;
			// a failing client handler fails on the client only: reported once per message type
			if (FAILED_HANDLERS.add(target.type.getName())) {
				System.out.println("[net] client handler of " + target.type.getSimpleName() + " failed: " + e);
				e.printStackTrace(System.out);
			}
		}
	}

	private void print(Message<?> m, byte[] bytes, ServerPlayer receiver) {
		String who = receiver == null ? "connection" : receiver.m_36316_().getName();
		String key = who + "|" + name + "|" + m.type.getName();
		byte[] last = LAST_PRINTED.put(key, bytes);
		if (last != null && Arrays.equals(last, bytes)) return;
		System.out.println("[packet -> " + who + "] " + name + " " + m.type.getSimpleName() + " (" + (bytes.length - 1)
				+ " bytes) " + describe(bytes));
	}

	/** The readable text inside the message (the strings its encoder wrote), else nothing. */
	private static String describe(byte[] bytes) {
		String decoded = new String(bytes, 1, bytes.length - 1, StandardCharsets.UTF_8);
		StringBuilder text = new StringBuilder();
		StringBuilder run = new StringBuilder();
		for (int i = 0; i <= decoded.length(); i++) {
			char c = i < decoded.length() ? decoded.charAt(i) : '\0';
			if (c >= ' ' && c != '\uFFFD' && c != 0x7f && !Character.isISOControl(c)) {
				run.append(c);
			} else {
				if (run.length() >= 3) text.append(text.length() > 0 ? " | " : "").append(run);
				run.setLength(0);
			}
		}
		String out = text.toString();
		return out.length() > 300 ? out.substring(0, 300) + "..." : out;
	}

	public static class MessageBuilder<M> {

		private final SimpleChannel channel;
		private final Message<M> message;

		MessageBuilder(SimpleChannel channel, Message<M> message) {
			this.channel = channel;
			this.message = message;
		}

		public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
			message.encoder = encoder;
			return this;
		}

		public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
			message.decoder = decoder;
			return this;
		}

		/** The handler runs in the work it queues; the message counts as handled. */
		public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
			message.consumer = (msg, ctx) -> {
				ctx.get().enqueueWork(() -> handler.accept(msg, ctx));
				ctx.get().setPacketHandled(true);
			};
			return this;
		}

		public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
			message.consumer = handler;
			return this;
		}

		public void add() {
			channel.add(message);
		}
	}
}
