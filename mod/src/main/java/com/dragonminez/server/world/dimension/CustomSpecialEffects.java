package com.dragonminez.server.world.dimension;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The skies of the mod's worlds on the client, registered under the effects ids their dimension
 * types name: Namek (dragonminez:namek), the Sacred World of the Kai (dragonminez:sacredkaiplanet)
 * and the cosmos planet surfaces (dragonminez:planet_surface_effects). Each is the normal sky
 * with clouds at 192, its fog tinted toward the world's colour as daylight fades it.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CustomSpecialEffects {
    private CustomSpecialEffects() {}

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        event.register(ResourceLocation.fromNamespaceAndPath("dragonminez", "namek"), new NamekEffects());
        event.register(ResourceLocation.fromNamespaceAndPath("dragonminez", "sacredkaiplanet"), new SacredKaiEffects());
        event.register(ResourceLocation.fromNamespaceAndPath("dragonminez", "planet_surface_effects"), new PlanetSurfaceEffects());
    }

    /** A normal sky whose fog blends the vanilla fog with a tint, more of the tint by day. */
    abstract static class TintedEffects extends DimensionSpecialEffects {
        private final Vec3 tint;

        TintedEffects(Vec3 tint) {
            super(192.0F, true, DimensionSpecialEffects.SkyType.NORMAL, false, false);
            this.tint = tint;
        }

        @Override
        public Vec3 m_5927_(Vec3 fogColor, float brightness) {
            double day = Math.max(0.0D, Math.min(1.0D, brightness));
            Vec3 shaded = fogColor.m_82542_(day * 0.94D + 0.06D, day * 0.94D + 0.06D, day * 0.91D + 0.09D);
            return shaded.m_82490_(0.5D).m_82549_(tint.m_82490_(0.5D * day));
        }

        @Override
        public boolean m_5781_(int x, int z) {
            return false;
        }
    }

    /** Namek's green sky. */
    public static class NamekEffects extends TintedEffects {
        public NamekEffects() {
            super(new Vec3(0.45D, 0.85D, 0.55D));
        }
    }

    /** The Kai world's pale rose sky. */
    public static class SacredKaiEffects extends TintedEffects {
        public SacredKaiEffects() {
            super(new Vec3(0.95D, 0.75D, 0.90D));
        }
    }

    /** A cosmos planet surface: the vanilla sky, shaded by the planet's atmosphere on the client. */
    public static class PlanetSurfaceEffects extends TintedEffects {
        public PlanetSurfaceEffects() {
            super(new Vec3(0.75D, 0.85D, 1.0D));
        }
    }
}
