// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the game's own biomes the mod names, under their runtime names. */
public abstract class Biomes {
	public static final ResourceKey<Biome> f_151784_ = register("f_151784");
	public static final ResourceKey<Biome> f_151785_ = register("f_151785");
	public static final ResourceKey<Biome> f_186754_ = register("f_186754");
	public static final ResourceKey<Biome> f_186756_ = register("f_186756");
	public static final ResourceKey<Biome> f_186757_ = register("f_186757");
	public static final ResourceKey<Biome> f_186759_ = register("f_186759");
	public static final ResourceKey<Biome> f_186760_ = register("f_186760");
	public static final ResourceKey<Biome> f_186761_ = register("f_186761");
	public static final ResourceKey<Biome> f_186764_ = register("f_186764");
	public static final ResourceKey<Biome> f_186765_ = register("f_186765");
	public static final ResourceKey<Biome> f_186769_ = register("f_186769");
	public static final ResourceKey<Biome> f_220595_ = register("f_220595");
	public static final ResourceKey<Biome> f_271432_ = register("f_271432");
	public static final ResourceKey<Biome> f_48149_ = register("f_48149");
	public static final ResourceKey<Biome> f_48151_ = register("f_48151");
	public static final ResourceKey<Biome> f_48152_ = register("f_48152");
	public static final ResourceKey<Biome> f_48157_ = register("f_48157");
	public static final ResourceKey<Biome> f_48158_ = register("f_48158");
	public static final ResourceKey<Biome> f_48159_ = register("f_48159");
	public static final ResourceKey<Biome> f_48166_ = register("f_48166");
	public static final ResourceKey<Biome> f_48170_ = register("f_48170");
	public static final ResourceKey<Biome> f_48173_ = register("f_48173");
	public static final ResourceKey<Biome> f_48175_ = register("f_48175");
	public static final ResourceKey<Biome> f_48179_ = register("f_48179");
	public static final ResourceKey<Biome> f_48182_ = register("f_48182");
	public static final ResourceKey<Biome> f_48194_ = register("f_48194");
	public static final ResourceKey<Biome> f_48202_ = register("f_48202");
	public static final ResourceKey<Biome> f_48203_ = register("f_48203");
	public static final ResourceKey<Biome> f_48205_ = register("f_48205");
	public static final ResourceKey<Biome> f_48206_ = register("f_48206");
	public static final ResourceKey<Biome> f_48207_ = register("f_48207");
	public static final ResourceKey<Biome> f_48208_ = register("f_48208");
	public static final ResourceKey<Biome> f_48212_ = register("f_48212");
	public static final ResourceKey<Biome> f_48215_ = register("f_48215");
	public static final ResourceKey<Biome> f_48217_ = register("f_48217");

	/** Every key above, so the stand-in's biome registry can hold one biome per key. */
	public static final List<ResourceKey<Biome>> ALL = List.of(f_151784_, f_151785_, f_186754_, f_186756_, f_186757_, f_186759_, f_186760_, f_186761_, f_186764_, f_186765_, f_186769_, f_220595_, f_271432_, f_48149_, f_48151_, f_48152_, f_48157_, f_48158_, f_48159_, f_48166_, f_48170_, f_48173_, f_48175_, f_48179_, f_48182_, f_48194_, f_48202_, f_48203_, f_48205_, f_48206_, f_48207_, f_48208_, f_48212_, f_48215_, f_48217_);

	private static ResourceKey<Biome> register(String name) {
		// Each key's location is the field's own name, not the biome name the game uses, so it
		// equals only keys built from these same strings.
		return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(name));
	}
}
