package com.dragonminez.champions.natal.cliente.jogo;

import com.dragonminez.champions.client.EventoBarraAcao;
import com.dragonminez.champions.natal.cliente.menu.NatalPintor;
import com.dragonminez.champions.natal.comum.NatalAbate;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.render.util.IrisCompat;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Vagas de lascas ganhas: textos que sobem do ponto no mundo e somem em poucos segundos, desenhados no overlay.
 *
 * <p>A projecao usa a matriz de projecao e a rotacao da camera guardadas no estagio AFTER_SKY do render do mundo.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NatalAbates {

    private NatalAbates() {}

    static final NatalAbate.Vagas VAGAS = new NatalAbate.Vagas();

    @SubscribeEvent
    public static void registrar(RegisterGuiOverlaysEvent e) {
        e.registerBelowAll("natal_abates", NatalAbates::desenhar);
    }

    private static long avisadoNaVirada = Long.MIN_VALUE;
    private static long avisadoEmMs = Long.MIN_VALUE;

    /** Pacote de lascas ganhas: abre uma vaga na posicao recebida e toca o som. */
    static void receber(String payload) {
        // Packets may arrive off the game thread. In that case this reschedules itself through
        // execute, so VAGAS and the sound are only touched from the thread that passes this check.
        var mc = Minecraft.m_91087_();
        if (!mc.m_18695_()) {
            mc.execute(() -> receber(payload));
            return;
        }
        try {
            var o = JsonParser.parseString(payload).getAsJsonObject();
            // Missing n, m or r count as 0. Missing x, y or z throws, and the whole packet is
            // dropped by the catch below.
            int n = o.has("n") ? o.get("n").getAsInt() : 0;
            int moeda = o.has("m") ? o.get("m").getAsInt() : 0;
            int tier = o.has("r") ? o.get("r").getAsInt() : 0;
            boolean flavor = o.has("t") && o.get("t").getAsBoolean();
            // A flavor packet still opens a slot with zero shards. Only a packet with no shards
            // and no flavor is discarded.
            if (n <= 0 && !flavor) {
                return;
            }
            VAGAS.por(o.get("x").getAsDouble(), o.get("y").getAsDouble(), o.get("z").getAsDouble(), n, moeda, tier, flavor, Util.m_137550_());
            if (n > 0) {
                // The first float is 1.55 for tier 0 and 1.25 for every other tier. No sound plays
                // for flavor-only slots.
                NatalSom.tocar(NatalSom.Gancho.LASCAS, tier == 0 ? 1.55f : 1.25f, .12f);
            }
            // A flavor packet with coin 0 is the one that triggers the daily-cap notice.
            if (flavor && moeda == 0) {
                avisoDoLimite();
            }
        } catch (RuntimeException e) {
            // payload malformado e ignorado
        }
    }

    /** Avisa uma vez por virada (ou a cada 20h, sem virada conhecida) que o teto de lascas do dia foi atingido. */
    static void avisoDoLimite() {
        long virada = NatalClienteMenu.DADOS.proximaVirada;
        long agora = System.currentTimeMillis();
        // With a known turnover, the notice repeats only when proximaVirada changes. Without one,
        // it waits 20h (72,000,000 ms) since the last notice.
        boolean aindaNaVirada = virada > 0 ? virada == avisadoNaVirada
                : avisadoEmMs != Long.MIN_VALUE && agora - avisadoEmMs <= 20L * 3600_000L;
        if (aindaNaVirada) {
            return;
        }
        // Both fields are written even when virada is 0 or negative, so either rule can apply on
        // the next call.
        avisadoNaVirada = virada;
        avisadoEmMs = agora;
        EventoBarraAcao.mostrar(Component.m_237115_("natal.aviso.teto_lascas.dia"));
    }

    /* matrizes e o estado da ultima projecao */
    private static final Matrix4f PROJ = new Matrix4f();
    /**
     * Shared scratch state. projetar overwrites V, sx, sy and dist, and its caller reads them
     * right after each call.
     */
    private static final Matrix4f VISTA = new Matrix4f();
    private static final Matrix4f PV = new Matrix4f();
    private static final Matrix3f ROT = new Matrix3f();
    private static final Vector4f V = new Vector4f();

    /**
     * MIN_VALUE makes the 250ms check in desenhar fail until a camera has been stored.
     */
    private static long cameraEm = Long.MIN_VALUE;
    private static double sx, sy, dist;

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
    public static final class Mundo {

        private Mundo() {}

        /* Guarda projecao e rotacao da camera depois do ceu, para o overlay projetar as vagas. */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void estagio(RenderLevelStageEvent e) {
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
                return;
            }
            // With no live slots the camera is not stored and cameraEm goes stale. Drawing resumes
            // at the next AFTER_SKY after a slot appears.
            if (NatalAbates.VAGAS.vivas() == 0) {
                return;
            }
            /* a passagem de sombra dos shaders nao tem a camera do jogador */
            try {
                if (IrisCompat.isRenderingShadowPass()) {
                    return;
                }
            } catch (RuntimeException | LinkageError ignored) {
                // sem Iris: segue com a camera normal
            }
            PROJ.set(e.getProjectionMatrix());
            // The inverted inverse rotation gives the view rotation only, with no translation.
            // projetar therefore subtracts the camera position before transforming.
            ROT.set(RenderSystem.getInverseViewRotationMatrix()).invert();
            PV.set(PROJ).mul(VISTA.set(ROT));
            cameraEm = Util.m_137550_();
        }

        @SubscribeEvent
        public static void saiu(ClientPlayerNetworkEvent.LoggingOut _e) {
            // The slots and the stored camera are cleared so nothing from the old world is drawn
            // in the next one.
            VAGAS.limpar();
            cameraEm = Long.MIN_VALUE;
        }
    }

    /** Projeta o ponto na tela; falso se esta atras da camera ou fora do quadro com folga. */
    static boolean projetar(double wx, double wy, double wz, int largura, int altura) {
        Vec3 top = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // The point is made camera-relative because PV carries rotation but no translation.
        double dx = wx - top.f_82479_, dy = wy - top.f_82480_, dz = wz - top.f_82481_;
        dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        V.set((float) dx, (float) dy, (float) dz, 1f);
        PV.transform(V);
        // w at or below .05 means the point is behind or nearly on the camera plane, and dividing
        // by w there would blow up.
        if (V.w() <= .05f) {
            return false;
        }
        double nx = V.x() / V.w(), ny = V.y() / V.w();
        // The 1.2 margin lets a text anchored just outside the frame still draw its visible part.
        if (nx < -1.2D || nx > 1.2D || ny < -1.2D || ny > 1.2D) {
            return false;
        }
        // NDC to pixels with y flipped. For example, nx = ny = 0 gives the screen center, and ny =
        // 1 gives sy = 0 (top edge).
        sx = (nx * .5D + .5D) * largura;
        sy = (1D - (ny * .5D + .5D)) * altura;
        return true;
    }

    static void desenhar(ForgeGui g, GuiGraphics gg, float pticks, int largura, int altura) {
        if (VAGAS.vivas() == 0) {
            return;
        }
        try {
            var mc = Minecraft.m_91087_();
            long agora = Util.m_137550_();
            if (mc.f_91066_.f_92062_ || mc.f_91073_ == null || mc.f_91074_ == null) {
                return;
            }
            /* camera guardada ha mais de 250ms nao bate com a de agora: nao desenha */
            if (cameraEm == Long.MIN_VALUE || agora - cameraEm > 250L) {
                return;
            }
            PincelGui pincel = null;
            // A negative age from VAGAS.tempo marks a slot to skip.
            for (int i = 0; i < 16; i++) {
                double era = VAGAS.tempo(i, agora);
                if (era < 0) {
                    continue;
                }
                int tier = VAGAS.rank[i];
                double dura = NatalAbate.dura(tier);
                // The anchor rises by sobe(era, dura) before projection, so the text drifts upward
                // over its lifetime.
                if (!projetar(VAGAS.x[i], VAGAS.y[i] + NatalAbate.sobe(era, dura), VAGAS.z[i], largura, altura)) {
                    continue;
                }
                float persp = NatalAbate.distancia(dist);
                if (persp < 0f) {
                    continue;
                }
                boolean lapide = VAGAS.zero(i);
                // The brush is created only once some slot is actually visible.
                if (pincel == null) {
                    pincel = new PincelGui(gg, 1f, agora);
                }
                // Zero-shard slots (lapide) are drawn at 75% of the normal alpha.
                NatalPintor.abate(pincel, (float) sx, (float) sy, VAGAS.texto[i], VAGAS.moeda[i], tier, lapide,
                        NatalAbate.alfa(era, dura) * (lapide ? .75f : 1f), NatalAbate.escala(tier, lapide, era) * persp);
            }
        } catch (RuntimeException e) {
            // um quadro perdido nao derruba o overlay
        } catch (LinkageError e) {
            // API ausente nesta versao: nao desenha
        }
    }
}
