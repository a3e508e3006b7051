// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A kind of dimension: fixed time, sky light, ceiling, heat, whether it is natural, coordinate scale, beds and respawn
 * anchors, the build range (lowest Y, height, logical height), what burns forever, the sky effects, ambient light and
 * monster spawning.
 */
public record DimensionType(java.util.OptionalLong fixedTime, boolean f_63836_, boolean f_63837_, boolean f_63838_, boolean natural, double f_63840_,
		boolean bedWorks, boolean respawnAnchorWorks, int f_156647_, int f_156648_, int logicalHeight,
		net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> infiniburn, ResourceLocation effectsLocation, float ambientLight,
		MonsterSettings monsterSettings) {
	/** How monsters spawn in the dimension. */
	public record MonsterSettings(boolean piglinSafe, boolean hasRaids, net.minecraft.util.valueproviders.IntProvider monsterSpawnLightTest,
			int monsterSpawnBlockLightLimit) {
	}

	public static final ResourceKey<DimensionType> OVERWORLD_KEY = ResourceKey.m_135785_(Registries.f_256787_, new ResourceLocation("overworld"));

	/** The folder a dimension saves in under the world folder: the overworld in it, the nether in DIM-1, the end in DIM1, others under dimensions/. */
	public static java.nio.file.Path m_196975_(ResourceKey<net.minecraft.world.level.Level> dimension, java.nio.file.Path worldFolder) {
		if (dimension == net.minecraft.world.level.Level.f_46428_) return worldFolder;
		if (dimension == net.minecraft.world.level.Level.f_46430_) return worldFolder.resolve("DIM1");
		if (dimension == net.minecraft.world.level.Level.f_46429_) return worldFolder.resolve("DIM-1");
		ResourceLocation id = dimension.m_135782_();
		return worldFolder.resolve("dimensions").resolve(id.m_135827_()).resolve(id.m_135815_());
	}

	public boolean f_223549_() {
		return f_63836_;
	}

	public boolean m_63967_() {
		return fixedTime.isPresent();
	}

	/** Fraction of the day (0 at sunrise side of noon cycle) for a day time in ticks. */
	public float m_63904_(long dayTime) {
		double d = (dayTime / 24000.0 - 0.25) % 1.0;
		if (d < 0) d += 1.0;
		double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
		return (float) (d * 2.0 + e) / 3.0F;
	}

	public int height() {
		return f_156648_;
	}
}
