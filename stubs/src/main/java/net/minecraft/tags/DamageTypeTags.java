// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public interface DamageTypeTags {
	TagKey<DamageType> f_268738_ = create("bypasses_invulnerability");
	TagKey<DamageType> BYPASSES_INVULNERABILITY = f_268738_;
	TagKey<DamageType> f_268745_ = create("is_fall");
	TagKey<DamageType> f_268415_ = create("is_explosion");
	TagKey<DamageType> f_268490_ = create("bypasses_armor");
	TagKey<DamageType> BYPASSES_EFFECTS = create("bypasses_effects");
	TagKey<DamageType> BYPASSES_RESISTANCE = create("bypasses_resistance");

	private static TagKey<DamageType> create(String name) {
		return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(name));
	}
}
