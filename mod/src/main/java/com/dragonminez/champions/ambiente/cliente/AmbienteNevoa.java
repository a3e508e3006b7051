package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.AmbienteTema;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tints the fog and shortens its distance by the ambient intensity, mixing the theme's
 * fog with its day/night horizon, lightning flash and countdown drama.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmbienteNevoa {
    private AmbienteNevoa() {}

    /** False under water/lava/snow fog or with darkness/blindness, where the vanilla fog stays. */
    static boolean livre(ViewportEvent e) {
        // The theme only acts when the camera is in no special fog.
        if (e.getCamera().m_167685_() != FogType.NONE) return false;
        if (e.getCamera().m_90592_() instanceof LivingEntity le
                && (le.m_21023_(MobEffects.f_19610_)
                    || le.m_21023_(MobEffects.f_216964_))) return false;
        return true;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void cor(ViewportEvent.ComputeFogColor e) {
        AmbienteTema t = AmbienteCliente.tema();
        float k = AmbienteCliente.intensidade();
        if (t == null || k <= 0.001f || !livre(e)) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        float celsol = mc.f_91073_.m_46490_((float) e.getPartialTick());
        // dia is 0 when the cosine is at or below -0.12, 1 at or above 0.32, and smooth in
        // between.
        float dia = AmbienteDraw.suave(-0.12f, 0.32f, (float) Math.cos(celsol));
        // Horizon colour between night and day.
        float[] hor = AmbienteCeu.mix(t.horizonte, t.horizonteDia, dia * 0.8f);
        // Drama darkens the fog by up to 50%.
        float atenua = 1f - 0.5f * AmbienteCliente.drama();
        // Theme fog moves 45% toward the horizon, plus a quarter of the lightning tint times
        // flash. Drama 1 then halves the result.
        float r = (AmbienteDraw.lerp(t.nevoa[0], hor[0], 0.45f) + t.raio[0] * AmbienteCeu.flash * 0.25f) * atenua;
        float g = (AmbienteDraw.lerp(t.nevoa[1], hor[1], 0.45f) + t.raio[1] * AmbienteCeu.flash * 0.25f) * atenua;
        float b = (AmbienteDraw.lerp(t.nevoa[2], hor[2], 0.45f) + t.raio[2] * AmbienteCeu.flash * 0.25f) * atenua;
        // Each channel is capped at 1, then blended by k, so k = 0.5 lands halfway from the
        // vanilla colour.
        e.setRed(AmbienteDraw.lerp(e.getRed(), Math.min(1f, r), k));
        e.setGreen(AmbienteDraw.lerp(e.getGreen(), Math.min(1f, g), k));
        e.setBlue(AmbienteDraw.lerp(e.getBlue(), Math.min(1f, b), k));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void distancia(ViewportEvent.RenderFog e) {
        AmbienteTema t = AmbienteCliente.tema();
        float k = AmbienteCliente.intensidade();
        if (t == null || k <= 0.001f || !livre(e)) return;
        if (e.getType() != FogType.NONE) return;
        float longe = e.getFarPlaneDistance(), perto = e.getNearPlaneDistance();
        // Drama pulls the far plane in by up to 22%.
        float drama = AmbienteCliente.drama();
        // Far plane 192 with nevoaLonge 0.5 and drama 1 gives 192 × 0.5 × 0.78 ≈ 74.9.
        float alvoLonge = longe * t.nevoaLonge * (1f - 0.22f * drama);
        // The near target also scales from the far plane, not from the near one.
        float alvoPerto = longe * t.nevoaPerto;
        // Sky fog is left untouched.
        boolean ceu = e.getMode() == FogRenderer.FogMode.FOG_SKY;
        if (ceu) return;
        // Math.min means the theme can only shorten the fog, never lengthen it.
        e.setFarPlaneDistance(AmbienteDraw.lerp(longe, Math.min(longe, alvoLonge), k));
        e.setNearPlaneDistance(AmbienteDraw.lerp(perto, Math.min(perto, alvoPerto), k));
        e.setCanceled(true); // required for the new distances to apply
    }

}
