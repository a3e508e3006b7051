// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** The game's own particle types the mod names, registered under their runtime names (nothing is drawn). */
public class ParticleTypes {
	public static final ParticleType<BlockParticleOption> f_123794_ = register("block", new ParticleType<BlockParticleOption>(false) {
	});
	public static final ParticleType<DustParticleOptions> f_123811_ = register("dust", new ParticleType<DustParticleOptions>(false) {
	});
	/**
	 * Each type from here on is registered under its field name with the final underscore cut, not
	 * under the id the game gives it. Every one is built with a false flag, whatever the game
	 * passes for that type.
	 */
	public static final SimpleParticleType f_123744_ = register("f_123744", new SimpleParticleType(false));
	public static final SimpleParticleType f_123745_ = register("f_123745", new SimpleParticleType(false));
	public static final SimpleParticleType f_123747_ = register("f_123747", new SimpleParticleType(false));
	public static final SimpleParticleType f_123748_ = register("f_123748", new SimpleParticleType(false));
	public static final SimpleParticleType f_123753_ = register("f_123753", new SimpleParticleType(false));
	public static final SimpleParticleType f_123755_ = register("f_123755", new SimpleParticleType(false));
	public static final SimpleParticleType f_123756_ = register("f_123756", new SimpleParticleType(false));
	public static final SimpleParticleType f_123759_ = register("f_123759", new SimpleParticleType(false));
	public static final SimpleParticleType f_123760_ = register("f_123760", new SimpleParticleType(false));
	public static final SimpleParticleType f_123762_ = register("f_123762", new SimpleParticleType(false));
	public static final SimpleParticleType f_123765_ = register("f_123765", new SimpleParticleType(false));
	public static final SimpleParticleType f_123766_ = register("f_123766", new SimpleParticleType(false));
	public static final SimpleParticleType f_123767_ = register("f_123767", new SimpleParticleType(false));
	public static final SimpleParticleType f_123769_ = register("f_123769", new SimpleParticleType(false));
	public static final SimpleParticleType f_123771_ = register("f_123771", new SimpleParticleType(false));
	public static final SimpleParticleType f_123772_ = register("f_123772", new SimpleParticleType(false));
	public static final SimpleParticleType f_123774_ = register("f_123774", new SimpleParticleType(false));
	public static final SimpleParticleType f_123777_ = register("f_123777", new SimpleParticleType(false));
	public static final SimpleParticleType f_123778_ = register("f_123778", new SimpleParticleType(false));
	public static final SimpleParticleType f_123783_ = register("f_123783", new SimpleParticleType(false));
	public static final SimpleParticleType f_123789_ = register("f_123789", new SimpleParticleType(false));
	public static final SimpleParticleType f_123790_ = register("f_123790", new SimpleParticleType(false));
	public static final SimpleParticleType f_123796_ = register("f_123796", new SimpleParticleType(false));
	public static final SimpleParticleType f_123797_ = register("f_123797", new SimpleParticleType(false));
	public static final SimpleParticleType f_123799_ = register("f_123799", new SimpleParticleType(false));
	public static final SimpleParticleType f_123809_ = register("f_123809", new SimpleParticleType(false));
	public static final SimpleParticleType f_123810_ = register("f_123810", new SimpleParticleType(false));
	public static final SimpleParticleType f_123812_ = register("f_123812", new SimpleParticleType(false));
	public static final SimpleParticleType f_123813_ = register("f_123813", new SimpleParticleType(false));
	public static final SimpleParticleType f_175821_ = register("f_175821", new SimpleParticleType(false));
	public static final SimpleParticleType f_175827_ = register("f_175827", new SimpleParticleType(false));
	public static final SimpleParticleType f_175828_ = register("f_175828", new SimpleParticleType(false));
	public static final SimpleParticleType f_175830_ = register("f_175830", new SimpleParticleType(false));
	public static final SimpleParticleType f_175833_ = register("f_175833", new SimpleParticleType(false));
	public static final SimpleParticleType f_235902_ = register("f_235902", new SimpleParticleType(false));

	private ParticleTypes() {
	}

	private static <T extends ParticleType<?>> T register(String id, T type) {
		return Registry.m_122965_(BuiltInRegistries.f_257034_, id, type);
	}
}
