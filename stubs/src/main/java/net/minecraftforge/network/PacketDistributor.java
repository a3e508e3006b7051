// Stand-in for Forge's network: names the receivers of a message sent from the server. With one JVM and the
// players of the running server, "tracking" and "near" reach every player of the server.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {

	public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(p -> List.of(p));
	public static final PacketDistributor<Void> ALL = new PacketDistributor<>(v -> players());
	public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(e -> {
		List<ServerPlayer> out = players();
		out.remove(e);
		return out;
	});
	public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(e -> {
		List<ServerPlayer> out = players();
		if (e instanceof ServerPlayer p && !out.contains(p)) out.add(p);
		return out;
	});
	/** The players on those connections. */
	public static final PacketDistributor<List<Connection>> NMLIST = new PacketDistributor<>(list -> {
		List<ServerPlayer> out = new ArrayList<>();
		for (ServerPlayer p : players()) {
			if (p.connection != null && list.contains(p.connection.f_9742_)) out.add(p);
		}
		return out;
	});

	private final Resolver<T> resolver;

	private PacketDistributor(Resolver<T> resolver) {
		this.resolver = resolver;
	}

	public PacketTarget with(Supplier<T> input) {
		return new PacketTarget(() -> resolver.receivers(input.get()));
	}

	public PacketTarget noArg() {
		return new PacketTarget(() -> resolver.receivers(null));
	}

	private static List<ServerPlayer> players() {
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		return server == null ? new ArrayList<>() : new ArrayList<>(server.getPlayerList().getPlayers());
	}

	private interface Resolver<T> {
		List<ServerPlayer> receivers(T input);
	}

	/** The receivers of one send: players of the server. */
	public static class PacketTarget {

		private final Supplier<List<ServerPlayer>> receivers;

		PacketTarget(Supplier<List<ServerPlayer>> receivers) {
			this.receivers = receivers;
		}

		public List<ServerPlayer> receivers() {
			return receivers.get();
		}
	}
}
