// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.damagesource;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the damage types; the runtime names are matched to meanings from how the mod's callers test them. */
public interface DamageTypes {
	/**
	 * Holds only some of the game's damage types: keys such as player_explosion, thorns or
	 * fireball are absent, and ALL is a list of exactly the keys declared here.
	 */
	ResourceKey<DamageType> f_268468_ = create("in_fire");
	ResourceKey<DamageType> f_268450_ = create("lightning_bolt");
	ResourceKey<DamageType> f_268631_ = create("on_fire");
	ResourceKey<DamageType> f_268546_ = create("lava");
	ResourceKey<DamageType> f_268576_ = create("hot_floor");
	ResourceKey<DamageType> f_268612_ = create("in_wall");
	ResourceKey<DamageType> f_268613_ = create("cramming");
	ResourceKey<DamageType> f_268722_ = create("drown");
	ResourceKey<DamageType> f_268585_ = create("starve");
	ResourceKey<DamageType> f_268671_ = create("fall");
	ResourceKey<DamageType> f_268724_ = create("fell_out_of_world");
	ResourceKey<DamageType> f_268433_ = create("generic");
	ResourceKey<DamageType> f_268515_ = create("magic");
	ResourceKey<DamageType> f_268434_ = create("wither");
	ResourceKey<DamageType> f_268444_ = create("freeze");
	ResourceKey<DamageType> f_268441_ = create("stalagmite");
	ResourceKey<DamageType> f_268493_ = create("falling_block");
	ResourceKey<DamageType> f_268469_ = create("falling_anvil");
	ResourceKey<DamageType> f_268752_ = create("falling_stalactite");
	ResourceKey<DamageType> f_268566_ = create("mob_attack");
	ResourceKey<DamageType> f_268511_ = create("mob_attack_no_aggro");
	ResourceKey<DamageType> f_268464_ = create("player_attack");
	ResourceKey<DamageType> f_268440_ = create("trident");
	ResourceKey<DamageType> f_268530_ = create("mob_projectile");
	ResourceKey<DamageType> f_268739_ = create("arrow");
	ResourceKey<DamageType> f_268565_ = create("explosion");
	ResourceKey<DamageType> f_268731_ = create("indirect_magic");
	ResourceKey<DamageType> f_286973_ = create("outside_border");
	ResourceKey<DamageType> f_286979_ = create("generic_kill");

	List<ResourceKey<DamageType>> ALL = List.of(f_268468_, f_268450_, f_268631_, f_268546_, f_268576_, f_268612_, f_268613_, f_268722_, f_268585_,
			f_268671_, f_268724_, f_268433_, f_268515_, f_268434_, f_268444_, f_268441_, f_268493_, f_268469_, f_268752_, f_268566_, f_268511_,
			f_268464_, f_268440_, f_268530_, f_268739_, f_268565_, f_268731_, f_286973_, f_286979_);

	private static ResourceKey<DamageType> create(String name) {
		return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(name));
	}
}
