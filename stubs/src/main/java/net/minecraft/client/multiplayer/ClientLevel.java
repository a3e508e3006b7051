// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The level as the client sees it: a client-side level of the world stand-in, under a plain daylight sky. */
public class ClientLevel extends Level {
	private final DimensionSpecialEffects effects = new DimensionSpecialEffects.OverworldEffects();
	private final ClientChunkCache chunkSource = new ClientChunkCache(this);
	private final ClientLevelData levelData = new ClientLevelData();
	/** f_46441_ under its readable name. */
	public final net.minecraft.util.RandomSource random = f_46441_;

	public ClientLevel(ResourceKey<Level> dimension) {
		super(dimension, true);
	}

	/** The game clock, as the server's time packets keep it: that of the server's level of this dimension. */
	@Override
	public long m_46467_() {
		net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
		net.minecraft.server.level.ServerLevel level = server == null ? null : server.m_129880_(m_46472_());
		return level == null ? super.m_46467_() : level.m_46467_();
	}

	/** An entity joining the client's level goes in under its id, as the server's packets add it. */
	@Override
	public boolean m_7967_(Entity entity) {
		if (entity == null || entity.m_213877_()) return false;
		m_104739_(entity.m_19879_(), entity);
		return m_6815_(entity.m_19879_()) == entity;
	}

	/** Adds an entity under the id the server gave it, in place of any entity holding that id. */
	private void m_104739_(int id, Entity entity) {
		Entity old = m_6815_(id);
		if (old != null && old != entity) removeEntity(old);
		super.m_7967_(entity);
	}

	@Override
	public List<AbstractClientPlayer> m_6907_() {
		List<AbstractClientPlayer> out = new ArrayList<>();
		for (Entity e : allEntities()) if (e instanceof AbstractClientPlayer p) out.add(p);
		return out;
	}

	public ClientChunkCache m_7726_() {
		return chunkSource;
	}

	public Iterable<Entity> m_104735_() {
		return allEntities();
	}

	public Iterable<Entity> entitiesForRendering() {
		return m_104735_();
	}

	public DimensionSpecialEffects m_104583_() {
		return effects;
	}

	public float m_104805_(float partialTick) {
		return 1.0F;
	}

	/** The colour of the clouds: white by day, darker as the sun goes down. */
	public Vec3 m_104808_(float partialTick) {
		float light = net.minecraft.util.Mth.m_14036_(net.minecraft.util.Mth.m_14089_(m_46942_(partialTick) * ((float) Math.PI * 2F)) * 2.0F + 0.5F, 0.0F, 1.0F);
		return new Vec3(light * 0.9F + 0.1F, light * 0.9F + 0.1F, light * 0.85F + 0.15F);
	}

	public Vec3 m_171660_(Vec3 cameraPos, float partialTick) {
		return new Vec3(0.5, 0.7, 1.0);
	}

	public boolean m_194173_() {
		return true;
	}

	public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
			float volume, float pitch, boolean distanceDelay) {
		m_7785_(x, y, z, sound, source, volume, pitch, distanceDelay);
	}

	public ClientLevelData m_6106_() {
		return levelData;
	}

	/** What the client knows of its level: here, where the horizon lies. */
	public static class ClientLevelData {
		/** The height of the horizon: sea level, as in a normal (not flat) world. */
		public double m_171687_(Level level) {
			return 63.0;
		}
	}
}
