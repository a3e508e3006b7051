/*
 * After each login, preloads a fixed set of textures and warms several effect renderers once. This
 * happens on the first render-tick START that has a level loaded and where minecraft.execute runs
 * tasks immediately. loggingIn only sets the pending flag, while renderTick does the work and
 * clears the flag, so a later login repeats the warm-up.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.champions.transformation.client.TransformacaoFxDraw;
import com.dragonminez.champions.transformation.client.TransformacaoImpacto;
import com.dragonminez.client.render.shader.KiBloomRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.cache.texture.AutoGlowingTexture;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ChampionsUltimateWarmup {
    static final String[] TEXTURES = {
            "ultimate/plasma_flow_v1",
            "ultimate/corona_plumes_v1",
            "ultimate/final_flash_flow_v1",
            "ultimate/final_flash_plumes_v1",
            "entity/races/aura/god_aura",
            "entity/races/aura/god_cross",
            "entity/races/aura/kakarot_aura",
            "entity/races/aura/kakarot_cross",
            "entity/races/aura/sparking_effects"
    };
    static final ResourceLocation DRAGON =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/skills/sp_dragonfist.png");
    /**
     * Set on login and cleared once the warm-up has run; only the render tick reads it.
     */
    private static boolean pending;

    private ChampionsUltimateWarmup() {
    }

    @SubscribeEvent
    public static void loggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        pending = true;
    }

    @SubscribeEvent
    public static void renderTick(TickEvent.RenderTickEvent event) {
        if (!pending || event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        // Only warm up when the task would run immediately on this thread
        final boolean[] direto = {false};
        // If the task is queued instead of run, it sets the local flag later, where nothing reads
        // it, and pending stays set for the next frame.
        minecraft.execute(() -> direto[0] = true);
        if (!direto[0]) {
            return;
        }
        // Cleared only after every check has passed, so a frame that bails out is retried on the
        // next one.
        pending = false;

        for (String name : TEXTURES) {
            // Each name maps to dragonminez:textures/<name>.png, so ultimate/plasma_flow_v1
            // becomes dragonminez:textures/ultimate/plasma_flow_v1.png.
            minecraft.m_91097_().m_118506_(
                    ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/" + name + ".png"));
        }
        minecraft.m_91097_().m_118506_(DRAGON);

        AutoGlowingTexture.getRenderType(DRAGON);
        KiBloomRenderer.warmUp();
        GalacticDraw.aquecer();
        TravessiaFxDraw.aquecer();
        TransformacaoFxDraw.aquecer();
        TransformacaoImpacto.aquecer();
    }
}
