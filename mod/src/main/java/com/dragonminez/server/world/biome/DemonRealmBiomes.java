package com.dragonminez.server.world.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * The three layers of the Demon Realm, from the bottom up: the first, second and third demon
 * worlds. Each is data of the mod (data/dragonminez/worldgen/biome/&lt;name&gt;.json); the realm's
 * biome source stacks them by height.
 */
public final class DemonRealmBiomes {
	public static final ResourceKey<Biome> FIRST_DEMON_WORLD = key("first_demon_world");
	public static final ResourceKey<Biome> SECOND_DEMON_WORLD = key("second_demon_world");
	public static final ResourceKey<Biome> THIRD_DEMON_WORLD = key("third_demon_world");

	private DemonRealmBiomes() {}

	private static ResourceKey<Biome> key(String name) {
		return ResourceKey.m_135785_(Registries.f_256952_, ResourceLocation.fromNamespaceAndPath("dragonminez", name));
	}
}
