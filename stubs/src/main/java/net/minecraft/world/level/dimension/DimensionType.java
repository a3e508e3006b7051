// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record DimensionType(boolean f_63836_, boolean f_63837_, boolean f_63838_, double f_63840_, int f_156647_, int f_156648_) {
	public static final ResourceKey<DimensionType> OVERWORLD_KEY = ResourceKey.m_135785_(Registries.f_256787_, new ResourceLocation("overworld"));

	public boolean m_63935_() {
		return f_63836_;
	}

	public boolean hasSkyLight() {
		return m_63935_();
	}

	public boolean m_63956_() {
		return f_63837_;
	}

	public boolean hasCeiling() {
		return m_63956_();
	}

	public boolean m_63951_() {
		return f_63838_;
	}

	public boolean ultraWarm() {
		return m_63951_();
	}

	public double m_63959_() {
		return f_63840_;
	}

	public double coordinateScale() {
		return m_63959_();
	}

	public int m_156648_() {
		return f_156647_;
	}

	public int minY() {
		return f_156647_;
	}

	public int m_156649_() {
		return f_156648_;
	}

	public int height() {
		return f_156648_;
	}
}
