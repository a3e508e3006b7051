// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class Fluids {
	public static final Fluid f_76191_ = Registry.m_122965_(BuiltInRegistries.f_257020_, "empty", new Fluid(true));
	public static final Fluid f_76193_ = Registry.m_122965_(BuiltInRegistries.f_257020_, "water", new Fluid(false));
	public static final Fluid f_76195_ = Registry.m_122965_(BuiltInRegistries.f_257020_, "lava", new Fluid(false));
	/**
	 * No flowing water is registered here, unlike Minecraft.
	 */
	public static final Fluid f_76194_ = Registry.m_122965_(BuiltInRegistries.f_257020_, "flowing_lava", new Fluid(false));

	private Fluids() {
	}
}
