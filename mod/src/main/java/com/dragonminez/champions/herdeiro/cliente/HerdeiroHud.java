/*
 * Draws the Herdeiro cycle HUD after the GUI renders each frame, centred on the reticle. It reads
 * the shared state in HerdeiroCliente.HUD and skips the frame unless the client is registered, the
 * state's fade is above 0.01 and the overlay frame allows drawing. It then asks HerdeiroHudPintor
 * for a box, reserves it through ChampionsOverlayFrame, and paints either the full HUD or, for the
 * "anjo" tree when the box was not placed, only the ring. Failures in the optional integrations
 * are absorbed so the HUD degrades instead of breaking the render event.
 */
package com.dragonminez.champions.herdeiro.cliente;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.hud.ChampionsCrosshair;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/** Desenha o HUD do ciclo do Herdeiro em volta da mira. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class HerdeiroHud {

    private HerdeiroHud() {}

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post evento) {
        if (!HerdeiroCliente.registrado()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) return;
        HerdeiroHudEstado e = HerdeiroCliente.HUD;
        long agora = System.currentTimeMillis();
        // visivel returns a fade factor in 0..1, so a nearly faded HUD is not drawn at all.
        if (e.visivel(agora) <= 0.01f) return;
        try {
            try {
                if (!ChampionsOverlayFrame.visible()) return;
            } catch (LinkageError ignorada) {
                // If the overlay frame class cannot be linked, the options flag f_92062_ decides
                // instead.
                if (mc.f_91066_.f_92062_) return;
            }
            GuiGraphics g = evento.getGuiGraphics();
            int w = g.m_280182_(), h = g.m_280206_();
            // Defaults to the screen centre and is overridden only when ChampionsCrosshair returns
            // a non-null reticle position.
            float cx = w / 2f, cy = h / 2f;
            try {
                float[] reticula = ChampionsCrosshair.reticle();
                if (reticula != null) {
                    cx = reticula[0];
                    cy = reticula[1];
                }
            } catch (LinkageError ignorada) {
            }
            int alvo = alvo(mc, e, agora);
            int[] caixa = HerdeiroHudPintor.caixa(e, cx, cy, agora);
            // Starts true so the full HUD is still drawn when placeExact cannot be linked; it
            // becomes false only when placeExact returns null.
            boolean encaixou = true;
            try {
                encaixou = ChampionsOverlayFrame.placeExact("herdeiro_ciclo", caixa[0], caixa[1], caixa[2], caixa[3]) != null;
            } catch (LinkageError ignorada) {
            }
            boolean reduzir = false;
            try {
                // Reduced motion stays off if FightCamera throws or is unavailable.
                reduzir = FightCamera.reducedMotion();
            } catch (RuntimeException | LinkageError ignorada) {
            }
            PincelGui p = new PincelGui(g, 1f, agora);
            if (encaixou) {
                HerdeiroHudPintor.desenhar(p, e, mc.f_91074_.m_19879_(), alvo, cx, cy, agora, reduzir);
            } else if ("anjo".equals(e.arvore)) {
                HerdeiroHudPintor.soAnel(p, e, cx, cy, agora, reduzir);
            }
        } catch (RuntimeException | LinkageError ex) {
            // Any runtime or linkage error skips this frame's drawing and is logged as a warning
            // instead of propagating out of the event.
            LoggerFactory.getLogger("DMZ/Herdeiro").warn("HUD do ciclo: {}", ex.toString());
        }
    }

    /** Ao destruir, só existe alvo se houver ruína; não use hitbox sem ruína. */
    static int alvo(Minecraft mc, HerdeiroHudEstado e, long agora) {
        // Only the "destruicao" tree has targets; every other tree gets -1.
        if (!"destruicao".equals(e.arvore)) return -1;
        Entity playerAlvo = mc.f_91076_;
        // The f_91076_ entity wins outright when it carries a live ruin.
        if (playerAlvo != null && e.ruina(playerAlvo.m_19879_(), agora) != null) return playerAlvo.m_19879_();
        Camera cam = mc.f_91063_.m_109153_();
        Vec3 o = cam.m_90583_();
        Vector3f dv = cam.m_253058_();
        double alcance = 48.0;
        // The ray runs 48 blocks along the camera look vector, for example from (0,0,0) looking
        // along +z it ends at (0,0,48).
        Vec3 fim = o.m_82520_(dv.x() * (float) alcance, dv.y() * (float) alcance, dv.z() * (float) alcance);
        int melhor = -1;
        double melhorD = Double.MAX_VALUE;
        // alvosComRuina returns a copy, so ruina may drop expired entries while this loop runs.
        for (int id : e.alvosComRuina()) {
            if (e.ruina(id, agora) == null) continue;
            var ent = mc.f_91073_.m_6815_(id);
            if (ent == null || ent.m_213877_() || ent == mc.f_91074_) continue;
            // Each box is grown by 0.35 on every side and clipped against the ray, and the nearest
            // entry point by squared distance wins.
            var hit = ent.m_20191_().m_82400_(0.35D).m_82371_(o, fim);
            if (hit.isEmpty()) continue;
            double d = hit.get().m_82557_(o);
            if (d < melhorD) {
                melhorD = d;
                melhor = id;
            }
        }
        // Stays -1 when no ruin-bearing entity crosses the ray.
        return melhor;
    }
}
