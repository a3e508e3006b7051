package com.dragonminez.server.world.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * The Hyperbolic Time Chamber: an endless white plain with heavy gravity (see GravityLogic),
 * where the mod's training sends players. Defined as data of the mod:
 * data/dragonminez/dimension/time_chamber.json and dimension_type/time_chamber.json (always
 * noon, no weather of its own, no mobs).
 */
public final class HTCDimension {
    public static final ResourceKey<Level> HTC_KEY = ResourceKey.m_135785_(Registries.f_256858_,
        ResourceLocation.fromNamespaceAndPath("dragonminez", "time_chamber"));
    public static final ResourceKey<DimensionType> HTC_TYPE = ResourceKey.m_135785_(Registries.f_256787_,
        ResourceLocation.fromNamespaceAndPath("dragonminez", "time_chamber"));

    private HTCDimension() {}
}
