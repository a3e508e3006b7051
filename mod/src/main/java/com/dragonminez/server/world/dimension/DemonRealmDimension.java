package com.dragonminez.server.world.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * The Demon Realm: the world of the demons the campaign travels to (DemonRealmTravel sends
 * players there and back). Its level, type, biomes and terrain are data of the mod, under
 * data/dragonminez: dimension/demon_realm.json, dimension_type/demon_realm.json (y -64 to 767,
 * skylight, the demon_realm_effects sky) and the worldgen files named in DemonRealmBiomes and
 * DemonRealmGeneration.
 */
public final class DemonRealmDimension {
    public static final ResourceKey<Level> DEMON_REALM_KEY = ResourceKey.m_135785_(Registries.f_256858_,
        ResourceLocation.fromNamespaceAndPath("dragonminez", "demon_realm"));
    /** The type key reuses the level path; it lives in another registry. */
    public static final ResourceKey<DimensionType> DEMON_REALM_TYPE = ResourceKey.m_135785_(Registries.f_256787_,
        ResourceLocation.fromNamespaceAndPath("dragonminez", "demon_realm"));

    private DemonRealmDimension() {}
}
