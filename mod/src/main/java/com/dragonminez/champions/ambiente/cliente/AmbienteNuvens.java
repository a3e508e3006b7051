/*
 * Serves as the overworld's special effects, deciding each frame from the ambient and sky-scene
 * state whether the vanilla clouds, rain and snow are drawn. Clouds are hidden when any covering
 * scene reports it, and the cloud height is resolved from that same check. Rain and snow depend
 * only on the space sky. The lightmap colours pass through two scene adjusters in turn.
 */
package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ceusala.cliente.CeuSalaCliente;
import com.dragonminez.champions.dragon.invocacao.InvocacaoCena;
import com.dragonminez.champions.planetabills.cenario.cliente.CenarioBillsCliente;
import com.dragonminez.champions.transformation.client.CenaDivinaCeu;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Overworld special effects: hides the vanilla clouds while an ambient theme or another
 * sky scene covers them, hides rain/snow in the space sky, and adjusts the lightmap.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus =
        Mod.EventBusSubscriber.Bus.MOD)
public final class AmbienteNuvens extends DimensionSpecialEffects.OverworldEffects {

    /**
     * LOWEST priority makes this handler run after the handlers with higher priority on the same
     * event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void registrar(RegisterDimensionSpecialEffectsEvent e) {
        e.register(new ResourceLocation("minecraft", "overworld"), new AmbienteNuvens());
    }

    @Override
    public boolean renderClouds(ClientLevel level, int t, float pt,
                                PoseStack p, double cx, double cy, double cz, Matrix4f mat) {
        return nuvensDoJogoEscondidas(); // true = cancelled; false = vanilla renders them
    }

    /** True when any sky scene covers the vanilla clouds. */
    static boolean nuvensDoJogoEscondidas() {
        // The 0.35 threshold means a theme fading in or out, say at k of 0.2, still shows vanilla
        // clouds. intensidade() is 0 for the "natal" and sky themes, so those depend on their own
        // flags listed below.
        return AmbienteCliente.intensidade() > 0.35f
                || InvocacaoCena.escondeNuvensVanilla() || NatalNoite.esconderNuvens()
                || CeuSalaCliente.esconderNuvens()
                || EspacoCeu.esconderVanilla() || CenaDivinaCeu.esconderVanilla()
                || CenarioBillsCliente.esconderNuvens();
    }

    /** Cloud height, resolved by {@link NuvensDoPack}. */
    @Override
    public float m_108871_() {
        // Uses the same check as renderClouds, so the reported height and the cloud visibility
        // stay in step.
        return NuvensDoPack.altura(nuvensDoJogoEscondidas(), super.m_108871_());
    }

    @Override
    public boolean renderSnowAndRain(ClientLevel level, int t, float pt,
                                     LightTexture lt, double cx, double cy, double cz) {
        // True makes the game skip drawing vanilla rain and snow.
        return EspacoCeu.esconderVanilla();
    }

    @Override
    public boolean tickRain(ClientLevel level, int t, Camera camera) {
        // True skips the vanilla rain tick as well, so rain effects stop along with the drawing.
        return EspacoCeu.esconderVanilla();
    }

    @Override
    public void adjustLightmapColors(ClientLevel level, float partialTick, float skyDarken,
                                     float blockTint, float skyLight, int pixelX, int pixelY,
                                     Vector3f colors) {
        // Both adjusters change the same colors vector, so the second one works on the first one's
        // output.
        CenarioBillsCliente.ajustarLuz(level, skyDarken, skyLight, colors);
        CeuSalaCliente.ajustarLuz(level, skyDarken, skyLight, colors);
    }

}
