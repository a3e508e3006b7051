/*
 * Declares keys for a space level and a planet-surface level, plus matching dimension types, all
 * in the "dragonminez" namespace. The bootstrap method registers the two dimension types. Both are
 * built by one helper, so they differ only in skylight, the natural flag and the effects location.
 */
package com.dragonminez.server.world.dimension;

import java.util.OptionalLong;

import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstapContext;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public final class CosmosDimension {

    /**
     * These level keys reuse the same paths as the type keys below, but they are keyed against a
     * different registry and type, so they stay distinct.
     */
    public static final ResourceKey<Level> SPACE_KEY = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dragonminez", "space"));
    public static final ResourceKey<Level> SURFACE_KEY = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dragonminez", "planet_surface"));

    public static final ResourceKey<DimensionType> SPACE_TYPE = ResourceKey.m_135785_(Registries.f_256787_,
            ResourceLocation.fromNamespaceAndPath("dragonminez", "space"));
    public static final ResourceKey<DimensionType> SURFACE_TYPE = ResourceKey.m_135785_(Registries.f_256787_,
            ResourceLocation.fromNamespaceAndPath("dragonminez", "planet_surface"));

    private CosmosDimension() {}

    public static void bootstrap(BootstapContext<DimensionType> context) {
        // Space gets no skylight and champions_space effects, while the surface gets skylight and
        // its own effects.
        context.m_255272_(SPACE_TYPE, type(false, ResourceLocation.fromNamespaceAndPath("dragonminez", "champions_space")));
        context.m_255272_(SURFACE_TYPE, type(true, ResourceLocation.fromNamespaceAndPath("dragonminez", "planet_surface_effects")));
    }

    // "natural" sets both the skylight and the natural flag of the dimension type
    private static DimensionType type(boolean natural, ResourceLocation effects) {
        // With no fixed time, the day cycle runs. Min Y -64 and height 384 give a build range from
        // -64 to 319. Ambient light is zero, and monster spawning tests against a constant light
        // level of 0.
        return new DimensionType(OptionalLong.empty(), natural, false, false, natural, 1.0D, false, false, -64, 384, 384, BlockTags.f_13058_, effects, 0.0F, new DimensionType.MonsterSettings(false, false, ConstantInt.m_146483_(0), 0));
    }
}
