// Stand-in for the game (Minecraft): a level on the server: its server, its players, its clock and spawn point.
// Entities and blocks are kept by Level; each tick advances the clock and ticks every entity.
package net.minecraft.server.level;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class ServerLevel extends Level {
	private static final Logger LOGGER = LogUtils.getLogger();

	private final MinecraftServer server;
	private final Set<Class<?>> failedTicks = new HashSet<>();
	private final BlockPos spawnPos = new BlockPos(0, 64, 0);
	private final float spawnAngle = 0.0F;

	public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
		super(dimension, false);
		this.server = server;
	}

	public MinecraftServer m_7654_() {
		return server;
	}

	public MinecraftServer getServer() {
		return m_7654_();
	}

	@Override
	public List<ServerPlayer> m_6907_() {
		List<ServerPlayer> out = new ArrayList<>();
		for (Entity e : allEntities()) if (e instanceof ServerPlayer p) out.add(p);
		return out;
	}

	@Override
	public List<ServerPlayer> players() {
		return m_6907_();
	}

	public void m_8834_(ServerPlayer player) {
		m_7967_(player);
	}

	public void m_143261_(ServerPlayer player) {
		removeEntity(player);
	}

	public Iterable<Entity> m_8583_() {
		return allEntities();
	}

	public Iterable<Entity> getAllEntities() {
		return m_8583_();
	}

	public long m_7328_() {
		return 0L;
	}

	public BlockPos m_220360_() {
		return spawnPos;
	}

	public BlockPos getSharedSpawnPos() {
		return m_220360_();
	}

	public float m_220361_() {
		return spawnAngle;
	}

	/** Particles are not shown here; returns how many players would have seen them. */
	public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
		return m_6907_().size();
	}

	public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y, double z,
			int count, double dx, double dy, double dz, double speed) {
		return player.m_9236_() == this;
	}

	/** One tick: the clock advances and every entity in the level ticks. */
	public void tickLevel() {
		setGameTime(m_46467_() + 1);
		setDayTime(m_46468_() + 1);
		for (Entity entity : allEntities()) {
			if (entity.m_213877_() || entity.m_20159_()) continue;
			try {
				entity.m_8119_();
			} catch (RuntimeException e) {
				if (failedTicks.add(entity.getClass())) LOGGER.error("Ticking entity {} failed", entity, e);
			}
		}
	}

	@Nullable
	@Override
	public String toString() {
		return "ServerLevel[" + m_46472_().m_135782_() + "]";
	}
}
