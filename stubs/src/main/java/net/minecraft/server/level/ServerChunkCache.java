// Stand-in for the game (Minecraft): the chunks of a server level and its generator. Every chunk is present (blocks
// live in the level); tickets that keep chunks loaded are kept by chunk, and packets about an entity go to the players
// who see it.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Either;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;

public class ServerChunkCache extends ChunkSource {
	public final ChunkMap f_8325_;
	private final ThreadedLevelLightEngine lightEngine;
	private final Map<Long, List<Ticket>> tickets = new HashMap<>();
	private final net.minecraft.world.level.chunk.ChunkGenerator generator;
	private final net.minecraft.world.level.levelgen.RandomState randomState = new net.minecraft.world.level.levelgen.RandomState();

	public ServerChunkCache(ServerLevel level) {
		super(level);
		this.f_8325_ = new ChunkMap(level);
		this.lightEngine = new ThreadedLevelLightEngine(this);
		this.generator = generator(level.m_46472_().m_135782_());
	}

	/**
	 * The dimension's generator, from the generator its data file (data/&lt;ns&gt;/dimension/&lt;path&gt;.json) names: a
	 * flat one ("minecraft:flat") with its layers, else a plain one.
	 */
	private static net.minecraft.world.level.chunk.ChunkGenerator generator(net.minecraft.resources.ResourceLocation dimension) {
		String file = "data/" + dimension.m_135827_() + "/dimension/" + dimension.m_135815_() + ".json";
		java.io.InputStream in = Thread.currentThread().getContextClassLoader() != null
				? Thread.currentThread().getContextClassLoader().getResourceAsStream(file) : ServerChunkCache.class.getClassLoader().getResourceAsStream(file);
		if (in != null) {
			try (java.io.Reader reader = new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)) {
				com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("generator");
				if (json != null && "minecraft:flat".equals(json.get("type").getAsString())) {
					List<net.minecraft.world.level.levelgen.flat.FlatLayerInfo> layers = new ArrayList<>();
					com.google.gson.JsonObject settings = json.getAsJsonObject("settings");
					if (settings != null && settings.has("layers")) {
						for (com.google.gson.JsonElement layer : settings.getAsJsonArray("layers")) {
							com.google.gson.JsonObject l = layer.getAsJsonObject();
							layers.add(new net.minecraft.world.level.levelgen.flat.FlatLayerInfo(l.get("height").getAsInt(),
									net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7745_(new net.minecraft.resources.ResourceLocation(l.get("block").getAsString())).m_49966_()));
						}
					}
					return new net.minecraft.world.level.levelgen.FlatLevelSource(new net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings(layers));
				}
			} catch (java.io.IOException | RuntimeException e) {
				com.mojang.logging.LogUtils.getLogger().error("Couldn't read the generator of {}", dimension, e);
			}
		}
		return new net.minecraft.world.level.chunk.ChunkGenerator() {
		};
	}

	public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T key) {
		synchronized (tickets) {
			tickets.computeIfAbsent(pos.m_45588_(), k -> new ArrayList<>()).add(new Ticket(type, distance, key));
		}
	}

	public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T key) {
		synchronized (tickets) {
			List<Ticket> atChunk = tickets.get(pos.m_45588_());
			if (atChunk == null) return;
			atChunk.remove(new Ticket(type, distance, key));
			if (atChunk.isEmpty()) tickets.remove(pos.m_45588_());
		}
	}

	/** Whether the chunk (a packed chunk position) ticks: every chunk does. */
	public boolean m_143239_(long chunk) {
		return true;
	}

	/** The player moved: the chunks it no longer sees are let go; which entities it sees follows at the next tick. */
	public void m_8385_(ServerPlayer player) {
		f_8325_.move(player);
	}

	/** A block changed; the players that see its chunk read the level's blocks, so nothing is queued for them. */
	public void blockChanged(BlockPos pos) {
	}

	/** Sends the packet to the entity, if it is a player, and to every other player that sees it. */
	public void m_8394_(Entity entity, Packet<?> packet) {
		if (entity instanceof ServerPlayer self && self.f_8906_ != null) self.f_8906_.m_9829_(packet);
		for (ServerPlayer player : f_8325_.m_183262_(new ChunkPos(entity.m_20183_()), false)) {
			if (player != entity && player.f_8906_ != null) player.f_8906_.m_9829_(packet);
		}
	}

	/** The level's terrain generator. */
	public net.minecraft.world.level.chunk.ChunkGenerator m_8481_() {
		return generator;
	}

	/** The random state the generator works with. */
	public net.minecraft.world.level.levelgen.RandomState m_214994_() {
		return randomState;
	}

	public ThreadedLevelLightEngine m_7827_() {
		return lightEngine;
	}

	/** The chunk at the status asked for: every chunk is present, so it is there at once. */
	public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(int x, int z, ChunkStatus status, boolean load) {
		return CompletableFuture.completedFuture(Either.left(m_62227_(x, z, load)));
	}

	private record Ticket(TicketType<?> type, int distance, Object key) {
	}
}
