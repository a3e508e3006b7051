// Stand-in for Forge's network: creates the mod's message channels and tests their versions when a client connects.
package net.minecraftforge.network;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

public class NetworkRegistry {

	/** The version a side reports for a channel it does not have. */
	private static final String ABSENT = "ABSENT";

	private record Versions(Supplier<String> version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
	}

	/** Each channel's version and the versions each side accepts, by channel name. */
	private static final Map<ResourceLocation, Versions> CHANNELS = new ConcurrentHashMap<>();

	static {
		MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, ClientPlayerNetworkEvent.LoggingIn.class,
				NetworkRegistry::testVersions);
	}

	private NetworkRegistry() {
	}

	public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
			Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
		CHANNELS.put(name, new Versions(networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions));
		return new SimpleChannel(name, networkProtocolVersion.get());
	}

	/**
	 * As Forge's handshake does, each side tests the other's version of every channel; both sides run the same
	 * channels here, so the client tests the channel's version against the client's predicate and the server against
	 * the server's. The server disconnects a client refused on any channel.
	 */
	private static void testVersions(ClientPlayerNetworkEvent.LoggingIn event) {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(event.getPlayer().m_20148_());
		if (player == null) return;
		List<String> refused = CHANNELS.entrySet().stream().filter(e -> {
			String version = e.getValue().version().get();
			return !e.getValue().clientAccepted().test(version) || !e.getValue().serverAccepted().test(version);
		}).map(e -> e.getKey() + " " + e.getValue().version().get()).sorted().toList();
		if (!refused.isEmpty()) {
			player.connection.m_9942_(Component.m_237113_("Connection closed - mismatched mod channel list: " + refused));
		}
	}

	public static Predicate<String> acceptMissingOr(String protocolVersion) {
		return v -> protocolVersion.equals(v) || ABSENT.equals(v);
	}

	public static class ChannelBuilder {

		private ResourceLocation channelName;
		private Supplier<String> networkProtocolVersion = () -> "1";
		private Predicate<String> clientAcceptedVersions = v -> true;
		private Predicate<String> serverAcceptedVersions = v -> true;

		public static ChannelBuilder named(ResourceLocation channelName) {
			ChannelBuilder builder = new ChannelBuilder();
			builder.channelName = channelName;
			return builder;
		}

		public ChannelBuilder networkProtocolVersion(Supplier<String> networkProtocolVersion) {
			this.networkProtocolVersion = networkProtocolVersion;
			return this;
		}

		public ChannelBuilder clientAcceptedVersions(Predicate<String> clientAcceptedVersions) {
			this.clientAcceptedVersions = clientAcceptedVersions;
			return this;
		}

		public ChannelBuilder serverAcceptedVersions(Predicate<String> serverAcceptedVersions) {
			this.serverAcceptedVersions = serverAcceptedVersions;
			return this;
		}

		public SimpleChannel simpleChannel() {
			return newSimpleChannel(channelName, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
		}
	}
}
