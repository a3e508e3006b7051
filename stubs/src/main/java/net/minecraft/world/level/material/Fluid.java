// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public class Fluid {
	private final boolean empty;
	private final FluidState defaultState;

	public Fluid(boolean empty) {
		this.empty = empty;
		this.defaultState = new FluidState(this, true);
	}

	public FluidState m_76145_() {
		return defaultState;
	}

	public boolean m_6212_(Fluid other) {
		return other == this;
	}

	public boolean m_205067_(TagKey<Fluid> tag) {
		return BuiltInRegistries.f_257020_.m_263177_(this).m_203656_(tag);
	}

	public boolean is(TagKey<Fluid> tag) {
		return m_205067_(tag);
	}

	/**
	 * Lava always waits 30 ticks here; Minecraft gives it 10 in ultra-warm dimensions.
	 */
	public int m_6718_(net.minecraft.world.level.LevelReader level) {
		return this == Fluids.f_76195_ || this == Fluids.f_76194_ ? 30 : 5;
	}

	public FluidState m_76068_(boolean falling) {
		return defaultState;
	}

	protected boolean m_6759_() {
		return empty;
	}
}
