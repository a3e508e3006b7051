/*
 * Connects the director to Forge client events. Each render tick's START phase opens a new frame,
 * and logging out ends the director. Level rendering is split between a highest-priority handler
 * and a lowest-priority one, and both fetch the current Quadro only while the director is active
 * and no Iris shadow pass runs. The early handler moves the near plane at AFTER_SKY, draws the
 * palco and saves depth at AFTER_CUTOUT_BLOCKS, builds the mask, restores the palco and paints the
 * sky, then draws the scene. The late handler finishes with the palco store, rain, rays, end of
 * frame and the post step. Viewport handlers hide the block outline, add roll and shake, and blend
 * fog.
 */
package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.dragonminez.champions.ultimates.divinas.diretor.Quadro;
import com.dragonminez.client.clash.BeamClashCinematicCamera;
import com.dragonminez.client.render.util.IrisCompat;

import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHighlightEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Liga o diretor aos eventos de desenho, câmera e névoa do cliente. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DiretorEventos {

    private DiretorEventos() {}

    @SubscribeEvent
    public static void quadroNovo(TickEvent.RenderTickEvent evento) {
        // Only the START phase counts, so novoQuadro runs once per rendered frame, before any
        // stage event of that frame.
        if (evento.phase == TickEvent.Phase.START) DiretorCliente.novoQuadro();
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        DiretorCliente.encerrar();
    }

    private static Quadro quadro(RenderLevelStageEvent evento) {
        // Null while the director is inactive or during an Iris shadow pass, so callers skip
        // director drawing for shadow maps; otherwise the frame is resolved at the event's partial
        // tick.
        if (!DiretorCliente.ativo() || IrisCompat.isRenderingShadowPass()) return null;
        return DiretorCliente.quadro(evento.getPartialTick());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void cedo(RenderLevelStageEvent evento) {
        // Shadow passes are skipped entirely here, including the AFTER_SKY call to noMundo(true).
        if (IrisCompat.isRenderingShadowPass()) return;
        RenderLevelStageEvent.Stage fase = evento.getStage();
        // noMundo(true) is set whether or not the director is active; tarde clears it at
        // AFTER_LEVEL.
        if (fase == RenderLevelStageEvent.Stage.AFTER_SKY) DiretorCorpos.noMundo(true);

        Quadro quadro = quadro(evento);
        if (quadro != null) principal(evento, fase, quadro);

        // sem palco cobrindo a vista, a cena também é desenhada nas vistas ao redor
        if (fase == momento() && (quadro == null || DiretorPalco.cobertura(quadro) <= 0.0)) {
            // The frame is fetched again inside each view callback instead of reusing quadro,
            // which may be null here; a null frame skips only that view, and errors and time are
            // reported per view.
            DiretorCliente.aoRedor(v -> {
                var camera = DiretorCliente.quadro(evento.getPartialTick());
                if (camera == null) return;
                long t0 = System.nanoTime();
                try {
                    if (DiretorTela.iris()) DiretorCliente.mc().m_91385_().m_83947_(false);
                    doMundo(evento, camera);
                } catch (RuntimeException e) {
                    DiretorCliente.falha("o desenho", e);
                } finally {
                    DiretorCliente.gastou(t0);
                }
            });
        }
    }

    /** a fase em que a cena do diretor é desenhada: AFTER_LEVEL com Iris, AFTER_WEATHER sem */
    private static RenderLevelStageEvent.Stage momento() {
        return DiretorTela.iris() ? RenderLevelStageEvent.Stage.AFTER_LEVEL
                : RenderLevelStageEvent.Stage.AFTER_WEATHER;
    }

    /** a cena: fundo do mundo, camadas de fundo, peças e energia, camadas da frente */
    private static void doMundo(RenderLevelStageEvent evento, Quadro q) {
        // The world backdrop and the pieces with energy each depend on their own flag, but both
        // layer passes always run, so back layers go under and front layers go over whatever is
        // drawn between them.
        if (DiretorCliente.comMundo()) DiretorMundo.fundo(evento, q);
        DiretorCamadas.desenharFundo(evento, q);
        if (DiretorCliente.comPecas()) {
            DiretorPecas.desenhar(evento, q);
            DiretorMundo.energia(evento, q);
        }
        DiretorCamadas.desenharFrente(evento, q);
    }

    private static void principal(RenderLevelStageEvent evento, RenderLevelStageEvent.Stage fase, Quadro quadro) {
        // Timing starts before the stage dispatch, and gastou runs in finally, so time is recorded
        // even when a stage throws; a RuntimeException goes to falha instead of breaking the level
        // render.
        long t0 = System.nanoTime();
        try {
            // The branches follow the order in which these stages fire within a frame: depth is
            // saved before the mask is built, and voltar runs after the palco was drawn.
            if (fase == RenderLevelStageEvent.Stage.AFTER_SKY) {
                DiretorLente.perto(evento);
            } else if (fase == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
                DiretorPalco.desenhar(evento, quadro);
                DiretorTela.guardarProfundidade(quadro);
            } else if (fase == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                DiretorTela.fazerMascara();
            } else if (fase == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
                DiretorPalco.voltar(evento, quadro);
                DiretorTela.ceu(evento, quadro);
            } else if (fase == momento()) {
                if (DiretorTela.iris()) DiretorCliente.mc().m_91385_().m_83947_(false);
                doMundo(evento, quadro);
            }
        } catch (RuntimeException e) {
            DiretorCliente.falha("o desenho", e);
        } finally {
            DiretorCliente.gastou(t0);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tarde(RenderLevelStageEvent evento) {
        RenderLevelStageEvent.Stage fase = evento.getStage();
        // fim marks the entity and particle stages; apart from these, only AFTER_LEVEL and
        // AFTER_WEATHER are handled, and every other stage returns at once.
        boolean fim = fase == RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || fase == RenderLevelStageEvent.Stage.AFTER_PARTICLES;
        if (!fim && fase != RenderLevelStageEvent.Stage.AFTER_LEVEL
                && fase != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Quadro quadro = quadro(evento);
        // topo is AFTER_LEVEL; with Iris this is also the scene stage, while without Iris the
        // scene stage is AFTER_WEATHER.
        boolean topo = fase == RenderLevelStageEvent.Stage.AFTER_LEVEL;
        // Surrounding views get rays and the end of frame only when the palco leaves the view
        // uncovered and no shadow pass is running, the same coverage rule cedo uses.
        if (!fim && !IrisCompat.isRenderingShadowPass() && (quadro == null || DiretorPalco.cobertura(quadro) <= 0.0)) {
            DiretorCliente.aoRedor(v -> {
                var camera = DiretorCliente.quadro(evento.getPartialTick());
                if (camera == null) return;
                try {
                    if (topo == DiretorTela.iris() && DiretorCliente.comMundo()) DiretorMundo.raios(evento, camera);
                    if (topo)
                        DiretorCliente.fimDoQuadro();
                } catch (RuntimeException e) {
                    DiretorCliente.falha("o desenho", e);
                }
            });
        }
        // Cleared before the null check, so the flag set at AFTER_SKY is reset even when there is
        // no frame.
        if (topo) DiretorCorpos.noMundo(false);
        if (quadro == null) return;
        long t0 = System.nanoTime();
        try {
            if (fim) {
                // AFTER_ENTITIES stores the palco state and AFTER_PARTICLES calls semChuva; at
                // AFTER_WEATHER, comChuva runs before the rays.
                if (fase == RenderLevelStageEvent.Stage.AFTER_ENTITIES) DiretorPalco.guardar(quadro);
                else DiretorPalco.semChuva(quadro);
            } else {
                if (!topo) DiretorPalco.comChuva();
                // topo == iris() picks a single stage for rays: AFTER_LEVEL with Iris and
                // AFTER_WEATHER without, the same stage momento() picks for the scene.
                if (topo == DiretorTela.iris() && DiretorCliente.comMundo()) DiretorMundo.raios(evento, quadro);
                if (topo) {
                    // The frame ends before pos, so the post step is the last director work at
                    // AFTER_LEVEL.
                    DiretorCliente.fimDoQuadro();
                    DiretorTela.pos(evento, quadro);
                }
            }
        } catch (RuntimeException e) {
            DiretorCliente.falha("o desenho", e);
        } finally {
            DiretorCliente.gastou(t0);
        }
    }

    // ─── a mira: some enquanto o palco cobre a vista ───

    @SubscribeEvent
    public static void mira(RenderHighlightEvent.Block evento) {
        if (!DiretorCliente.ativo()) return;
        // Cancels the block outline whenever the palco covers any of the view, that is, when
        // coverage is above zero.
        if (DiretorPalco.cobertura(DiretorCliente.quadro(evento.getPartialTick())) > 0.0) evento.setCanceled(true);
    }

    // ─── a lente: rolo, tremor e névoa ───

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void rolo(ViewportEvent.ComputeCameraAngles evento) {
        // External shake is applied even while the director is inactive; only the roll below
        // requires an active director.
        tremorDeFora(evento);
        if (!DiretorCliente.ativo()) return;
        // Roll is scaled by the director weight of the beam-clash camera, and results within 0.001
        // of zero are dropped.
        double rolo = DiretorCliente.rolo((float) evento.getPartialTick()) * BeamClashCinematicCamera.diretorPeso();
        if (Math.abs(rolo) > 0.001) evento.setRoll(evento.getRoll() + (float) rolo);
    }

    /** soma o tremor de fora (yaw, pitch, rolo) aos ângulos da câmera, salvo no modo reduzido */
    private static void tremorDeFora(ViewportEvent.ComputeCameraAngles evento) {
        if (DiretorCliente.reduzido()) return;
        Vec3 fora = DiretorCliente.tremorDeFora(
                (float) evento.getPartialTick(), evento.getCamera().m_90583_());
        // A negligible offset leaves the angles untouched; otherwise the x, y and z components are
        // added to yaw, pitch and roll.
        if (fora.m_82556_() < 1.0e-8) return;
        evento.setYaw(evento.getYaw() + (float) fora.f_82479_);
        evento.setPitch(evento.getPitch() + (float) fora.f_82480_);
        evento.setRoll(evento.getRoll() + (float) fora.f_82481_);
    }

    /** A névoa do quadro, só quando o diretor é dono do céu e a câmera não está dentro de um
     *  fluido; null se não houver ou se for fraca demais. */
    private static Quadro.Nevoa nevoa(ViewportEvent evento) {
        if (!DiretorCliente.ativo() || !DiretorCliente.donoDoCeu()) return null;
        // Fog from a liquid or powder snow around the camera is left to the game.
        if (evento.getCamera().m_167685_() != FogType.NONE) return null;
        Quadro quadro = DiretorCliente.quadro((float) evento.getPartialTick());
        if (quadro == null) return null;
        Quadro.Nevoa n = quadro.mundo().nevoa();
        // A strength at or below 0.003 counts as no fog, so the handlers leave the event as it is.
        return n == null || n.forca() <= 0.003 ? null : n;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void nevoaLonge(ViewportEvent.RenderFog evento) {
        // Only terrain fog is blended; sky fog always yields null here.
        Quadro.Nevoa n = evento.getMode() == FogRenderer.FogMode.FOG_TERRAIN
                ? nevoa(evento)
                : null;
        if (n == null) {
            // com o palco cobrindo a vista, a névoa do terreno vai para longe
            if (evento.getMode() == FogRenderer.FogMode.FOG_TERRAIN
                    && DiretorCliente.ativo()
                    && DiretorPalco.cobertura(DiretorCliente.quadro((float) evento.getPartialTick())) >= 0.5) {
                // With coverage of at least 0.5, terrain fog is pushed out to 512 and 1024 and the
                // event is cancelled so these values take effect.
                evento.setNearPlaneDistance(512.0F);
                evento.setFarPlaneDistance(1024.0F);
                evento.setCanceled(true);
            }
            return;
        }
        float k = (float) n.forca();
        // Linear blend toward the frame's fog by strength k: a near distance of 0, perto of 20 and
        // k of 0.5 give 10.
        evento.setNearPlaneDistance(evento.getNearPlaneDistance()
                + ((float) n.perto() - evento.getNearPlaneDistance()) * k);
        // The far target is capped at the current far distance, so fog can only come closer: far
        // 200, longe 80 and k 0.5 give 140, while longe 300 leaves 200.
        evento.setFarPlaneDistance(evento.getFarPlaneDistance()
                + (Math.min(evento.getFarPlaneDistance(), (float) n.longe()) - evento.getFarPlaneDistance()) * k);
        evento.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void nevoaCor(ViewportEvent.ComputeFogColor evento) {
        Quadro.Nevoa n = nevoa(evento);
        if (n == null) return;
        // cor is packed as 0xRRGGBB, so 0xFF8000 yields r 1.0, g about 0.502 and b 0.0; each
        // channel is then blended by k in the same way as the distances.
        float k = (float) n.forca(), r = (n.cor() >> 16 & 0xFF) / 255f, g = (n.cor() >> 8 & 0xFF) / 255f,
                b = (n.cor() & 0xFF) / 255f;
        evento.setRed(evento.getRed() + (r - evento.getRed()) * k);
        evento.setGreen(evento.getGreen() + (g - evento.getGreen()) * k);
        evento.setBlue(evento.getBlue() + (b - evento.getBlue()) * k);
    }
}
