/*
 * Applies only on planet surfaces, meaning the level's m_104583_ is PlanetSurfaceEffects and
 * ChampionsCosmosClientState has a surface context. There, terrain fog outside any fluid is capped
 * at a 240-unit horizon, and the fog colour is replaced by PlanetSurfaceSky's horizon colour.
 */
package com.dragonminez.champions.client;

import com.dragonminez.server.world.dimension.CustomSpecialEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ChampionsCosmosSurfaceFog {
    private static final float HORIZON = 240.0f;

    private ChampionsCosmosSurfaceFog() {
    }

    private static boolean onSurface() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ != null
                && minecraft.f_91073_.m_104583_() instanceof CustomSpecialEffects.PlanetSurfaceEffects
                && ChampionsCosmosClientState.surfaceContext() != null;
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN
                || event.getType() != FogType.NONE || !onSurface()) {
            return;
        }
        // The far plane only shrinks, never grows. At 240 the near plane becomes 91.2; an existing
        // far plane of 160 stays 160 with a near plane of 60.8.
        float far = Math.min(event.getFarPlaneDistance(), HORIZON);
        event.setFarPlaneDistance(far);
        event.setNearPlaneDistance(far * 0.38f);
        // Forge applies plane changes from RenderFog only when the event is cancelled.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        if (event.getCamera().m_167685_() != FogType.NONE || !onSurface()) {
            return;
        }
        float[] horizon = PlanetSurfaceSky.horizonColor();
        event.setRed(horizon[0]);
        event.setGreen(horizon[1]);
        event.setBlue(horizon[2]);
    }
}
