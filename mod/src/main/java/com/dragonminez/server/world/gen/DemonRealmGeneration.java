package com.dragonminez.server.world.gen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * The Demon Realm's terrain: its noise settings (y -64 up to 768) and the noises that shape it
 * (the abyss below, mesas and hills, rocks and their height, floating islands, pillars,
 * stalactites, crags and the cloud billows between the layers). All are data of the mod under
 * data/dragonminez/worldgen/noise_settings and worldgen/noise.
 */
public final class DemonRealmGeneration {
    public static final ResourceKey<NoiseGeneratorSettings> DEMON_REALM_NOISE_SETTINGS = ResourceKey.m_135785_(
        Registries.f_256932_, ResourceLocation.fromNamespaceAndPath("dragonminez", "demon_realm"));

    public static final ResourceKey<NormalNoise.NoiseParameters> ABYSS = noise("demon_realm/abyss");
    public static final ResourceKey<NormalNoise.NoiseParameters> MESA = noise("demon_realm/mesa");
    public static final ResourceKey<NormalNoise.NoiseParameters> HILLS = noise("demon_realm/hills");
    public static final ResourceKey<NormalNoise.NoiseParameters> ROCKS = noise("demon_realm/rocks");
    public static final ResourceKey<NormalNoise.NoiseParameters> ROCK_HEIGHT = noise("demon_realm/rock_height");
    public static final ResourceKey<NormalNoise.NoiseParameters> ISLANDS = noise("demon_realm/islands");
    public static final ResourceKey<NormalNoise.NoiseParameters> PILLARS = noise("demon_realm/pillars");
    public static final ResourceKey<NormalNoise.NoiseParameters> STALACTITES = noise("demon_realm/stalactites");
    public static final ResourceKey<NormalNoise.NoiseParameters> CRAGS = noise("demon_realm/crags");
    public static final ResourceKey<NormalNoise.NoiseParameters> CLOUD_BILLOW = noise("demon_realm/cloud_billow");

    private DemonRealmGeneration() {}

    private static ResourceKey<NormalNoise.NoiseParameters> noise(String path) {
        return ResourceKey.m_135785_(Registries.f_256865_, ResourceLocation.fromNamespaceAndPath("dragonminez", path));
    }
}
