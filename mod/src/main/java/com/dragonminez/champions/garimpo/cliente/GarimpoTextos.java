package com.dragonminez.champions.garimpo.cliente;

import com.dragonminez.champions.garimpo.cliente.fx.GxCena;
import com.dragonminez.champions.garimpo.cliente.hud.GarimpoHudPintor;
import com.dragonminez.champions.garimpo.rede.GarimpoEstadoS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoMapaS2C;
import com.dragonminez.champions.garimpo.rede.GarimpoPortaisS2C;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Texto no mundo, desenhado depois do nível: <b>placas</b> dos portais, <b>nomes das docas</b>
 * e <b>ganhos</b> que sobem e somem. Usa a vista e a projeção da cena ({@link GarimpoRender}).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class GarimpoTextos {
    private GarimpoTextos() {
    }

    /**
     * One shared buffer collects every label from placas, docas and ganhos, and it is flushed once
     * after all three have queued their text.
     */
    private static final MultiBufferSource.BufferSource TEXTO = MultiBufferSource.m_109898_(new BufferBuilder(4096));

    /**
     * Set by agendar and cleared by depois, so text is drawn only on frames that scheduled it. The
     * eye origin comes from the scene, so every position here is relative to the same origin as
     * GarimpoRender.VISTA.
     */
    private static boolean agendado;
    private static double ox, oy, oz;

    static void agendar(GxCena cena) {
        agendado = true;
        ox = cena.ox;
        oy = cena.oy;
        oz = cena.oz;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void depois(RenderLevelStageEvent event) {
        // LOW priority and AFTER_LEVEL put the labels on top of the finished world while still
        // depth-testing against it.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !agendado) return;
        // nada na passada de sombra do Iris (nem se a checagem falhar)
        try {
            // If the check throws or its class cannot be linked, the frame is skipped. The flag
            // stays set, so the next stage tries again.
            if (IrisCompat.isRenderingShadowPass()) return;
        } catch (RuntimeException | LinkageError e) {
            return;
        }
        // Cleared before drawing, so a frame that throws is not retried.
        agendado = false;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // The game's projection and sorting are saved here, and the finally block restores them
        // even when drawing throws.
        Matrix4f projSalva = RenderSystem.getProjectionMatrix();
        VertexSorting ordemSalva = RenderSystem.getVertexSorting();
        PoseStack mv = RenderSystem.getModelViewStack();
        mv.m_85836_();
        try {
            // The model-view stays at identity because each label's matrix already starts from
            // VISTA.
            mv.m_166856_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(new Matrix4f(GarimpoRender.PROJ), VertexSorting.f_276450_);
            RenderSystem.enableDepthTest();
            // Depth test on but no depth writes: terrain hides labels, but labels never occlude
            // each other or later passes.
            RenderSystem.depthMask(false);
            placas(mc);
            docas(mc);
            ganhos(mc);
            TEXTO.m_109911_();
        } catch (RuntimeException e) {
            GarimpoCliente.LOG.debug("texto do Garimpo: {}", e.toString());
        } finally {
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projSalva, ordemSalva);
            RenderSystem.depthMask(true);
        }
    }

    /**
     * Placa acima de cada portal da dimensão atual (exceto os de estado 3): nível no título
     * e, abaixo, a faixa, quem está dentro e o relógio de abertura ou de fechamento.
     */
    private static void placas(Minecraft mc) {
        String diaAtual = mc.f_91073_.m_46472_().m_135782_().toString();
        long agora = GarimpoCliente.agora();
        ResourceLocation fonte = ChampionsMenuTheme.font();
        for (GarimpoPortaisS2C.Portal p : GarimpoCliente.portais) {
            if (!diaAtual.equals(p.dim()) || p.estado() == 3) continue;
            // All plate sizes scale from R, with a floor of 3. For R=10 the title is about 0.94
            // blocks tall and may be at most 15.6 blocks wide (H).
            double R = Math.max(3.0f, p.raioAnel());
            // mesmo frame do anel (raio na horizontal + eixo vertical), com um leve respiro
            // pra fora do plano e acima do anel.
            double yaw = Math.toRadians(p.yaw());
            double cye = Math.cos(yaw), ssn = Math.sin(yaw), ssnN = -Math.sin(yaw), csn = Math.cos(yaw);
            double wx = p.x(), wz = p.z(), wy = p.y() + 1.32 * R;
            double d2 = (wx - ox) * (wx - ox) + (wy - oy) * (wy - oy) + (wz - oz) * (wz - oz);
            if (Math.sqrt(d2) > 600.0) continue;
            // a placa vira para o lado do plano do anel em que a vista está
            boolean basta = (ox - wx) * ssnN + (oz - wz) * csn >= 0;
            double rdx = basta ? cye : -cye, rdz = basta ? ssn : -ssn;
            double udx = basta ? ssnN : -ssnN, udz = basta ? csn : -csn;
            double fy = 0.06;
            Matrix4f M = new Matrix4f(GarimpoRender.VISTA)
                    .translate((float) (wx - ox + udx * fy), (float) (wy - oy), (float) (wz - oz + udz * fy));
            // Matrix4f takes columns: right (rdx,0,rdz), up (0,1,0), normal (udx,0,udz).
            M.mul(new Matrix4f((float) rdx, 0, (float) rdz, 0, 0, 1, 0, 0,
                    (float) udx, 0, (float) udz, 0, 0, 0, 0, 1));
            double H = R * 0.17 * 4.6 * 2.0;
            // letreiro com o nível do portal
            String nivel = Component.m_237115_("garimpo.nivel." + Math.max(1, p.nivelOrdem())).getString();
            MutableComponent l1 = Component.m_237110_("garimpo.hud.placa.titulo", nivel)
                    .m_130938_(s -> s.m_131150_(fonte));
            // faixa do portal e o momento da entrada (sem quórum, antes de abrir, ou até fechar)
            String faixa = p.faixaLang().isEmpty() ? "" : Component.m_237115_(p.faixaLang()).getString();
            GarimpoEstadoS2C est = GarimpoCliente.estado;
            String status;
            if (!p.quorum()) {
                status = Component.m_237115_("garimpo.hud.espaco.sem_quorum").getString();
            } else if (est != null && est.fase <= 2 && est.inicioMs > 0L) {
                status = Component.m_237110_("garimpo.hud.placa.dentro", faixa, p.noAnel()).getString()
                        + " · " + Component.m_237110_("garimpo.hud.placa.abre",
                        GarimpoHudPintor.relogio(GarimpoCliente.local(est.inicioMs) - agora)).getString();
            } else {
                long fecha = GarimpoCliente.local(p.fechaEntradaMs());
                status = Component.m_237110_("garimpo.hud.placa.dentro", faixa, p.dentro()).getString()
                        + (fecha > agora ? " · " + Component.m_237110_("garimpo.hud.placa.fecha",
                        GarimpoHudPintor.relogio(fecha - agora)).getString() : "");
            }
            MutableComponent l2 = Component.m_237113_(status).m_130938_(s -> s.m_131150_(fonte));
            int a = 255, rgb = 0xFF000000 | p.cor();
            linha(mc.f_91062_, l1, M, R * 0.17 * 0.32, H, R * 0.17 * 0.55, (a << 24) | (rgb & 0xFFFFFF));
            // status: abaixo, mais fino e claro
            linha(mc.f_91062_, l2, M, -R * 0.17 * 0.42, H, R * 0.17 * 0.32, (a << 24) | 0xE4EDF3);
        }
    }

    /**
     * Nome de cada <b>doca</b> acima dela, voltado para a vista; esmaece entre 70 e 100
     * blocos e segue o alcance de {@link GarimpoRender#alcance}.
     */
    private static void docas(Minecraft mc) {
        if (!GarimpoCliente.naDimensao() || GarimpoCliente.mapa == null) return;
        ResourceLocation fonte = ChampionsMenuTheme.font();
        double blurLonge = GarimpoRender.longe(mc);
        for (GarimpoMapaS2C.Doca d : GarimpoCliente.mapa.docas) {
            double cx = d.x(), cy = d.y() + 8.1, cz = d.z();
            double dx = cx - ox, dy = cy - oy, dz = cz - oz;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double dh = Math.sqrt(dx * dx + dz * dz);
            double presenca = GarimpoRender.alcance(mc, cx, cz, ox, oz, blurLonge);
            // Linear fade between 70 and 100 blocks: at 85 blocks visibility is half of presenca.
            double visivel = presenca * (1.0 - Math.max(0.0, Math.min(1.0, (dist - 70.0) / 30.0)));
            // Straight above or below the dock, dh is near zero and the horizontal facing below
            // would divide by it.
            if (visivel <= 0.03 || dh < 0.001) continue;
            double bx = -dx / dh, bz = -dz / dh;
            // base perpendicular ao raio olho→doca, no plano horizontal
            double px = bz, pz = -bx;
            Matrix4f M = new Matrix4f(GarimpoRender.VISTA).translate((float) (dx + bx * 0.04), (float) dy, (float) (dz + bz * 0.04));
            M.mul(new Matrix4f((float) px, 0, (float) pz, 0, 0, 1, 0, 0, (float) bx, 0, (float) bz, 0, 0, 0, 0, 1));
            // The name may be at most about 3.6 blocks wide (0.5·2·4.2·0.86), with a cap height of
            // 0.55.
            double H = 0.5, E = 4.2;
            MutableComponent nome = Component.m_237113_(Component.m_237110_("garimpo.hud.doca", GarimpoHud.nomeCurtoDoca(d.id(), d.idx())).getString().toUpperCase(Locale.ROOT)).m_130938_(s -> s.m_131150_(fonte));
            int a = (int) Math.round(255 * visivel), rgb = 0x9FE8FF;
            linha(mc.f_91062_, nome, M, -H * 0.55, H * 2.0 * E * 0.86, H * 2.2 * 0.5, (a << 24) | rgb);
        }
    }

    /** Ganhos subindo e sumindo, sempre de frente para a câmera. */
    private static void ganhos(Minecraft mc) {
        long agora = GarimpoCliente.agora();
        ResourceLocation fonte = ChampionsMenuTheme.font();
        // sobe de ALTO até ALTO + ALEM em T_SUBIDA segundos, desacelerando
        final double T_SUBIDA = 1.4, ALEM = 1.3, ALTO = 1.2;
        for (GarimpoCliente.Ganho g : GarimpoCliente.ganhos) {
            // Gains timed in the future or older than 1.4 s are skipped here, not removed.
            double te = (agora - g.ms) / 1000.0;
            if (te < 0.0 || te > T_SUBIDA) continue;
            // Cubic ease-out: at k=0.5, eb=0.875, so the text already sits about 2.34 above its
            // point.
            double k = Math.min(1.0, te / T_SUBIDA), eb = 1.0 - Math.pow(1.0 - k, 3.0);
            double up = ALTO + ALEM * eb;
            double wx = g.x, wy = g.y + up, wz = g.z;
            // A gain at x=0, y=0, z=0 is never drawn.
            if (wx == 0 && wy == up && wz == 0) continue;
            double dx = wx - ox, dy = wy - oy, dz = wz - oz;
            // billboard: translada no mundo e desfaz a rotação da vista ⇒ de frente ao olho
            Matrix4f M = new Matrix4f(GarimpoRender.VISTA).translate((float) dx, (float) dy, (float) dz);
            Matrix4f vInv = new Matrix4f(GarimpoRender.VISTA).invert();
            vInv.m30(0); vInv.m31(0); vInv.m32(0);   // só a rotação (posição já no translate acima)
            M.mul(vInv);
            // alfa: entra em 0,15 s e some nos últimos 0,35 s
            int a = (int) Math.round(255 * Math.min(1.0, Math.min(te / 0.15, (T_SUBIDA - te) / 0.35)));
            if (a <= 4) continue;
            MutableComponent comp = Component.m_237113_(g.texto).m_130938_(s -> s.m_131150_(fonte));
            linha(mc.f_91062_, comp, M, 0.0, 6.0, 0.35, (a << 24) | (g.cor & 0xFFFFFF));
        }
    }

    /** Uma linha centrada no plano local da placa (horizontal p/ a direita; -Y local = acima). */
    private static void linha(Font fonte, Component texto, Matrix4f mundo,
                              double yTopo, double alturaRegiao, double altura, int rgb) {
        int w = fonte.m_92852_(texto);
        if (w <= 0) return;
        // Scale fits the cap height to altura over an 8-unit glyph, shrunk if the width would pass
        // 92% of alturaRegiao. A 100-unit-wide gain at 0.35 keeps s≈0.044, since the width cap
        // allows 0.055.
        double s = Math.min(altura / 8.0, alturaRegiao * 0.92 / w);
        // centrado na horizontal; escala Y negativa deixa o glifo de pé
        fonte.m_272077_(texto, -w / 2.0F, 0f, rgb, false,
                new Matrix4f(mundo).translate(0f, (float) (yTopo + altura / 2.0), 0f)
                        .scale((float) s, (float) -s, (float) s),
                TEXTO, Font.DisplayMode.NORMAL, 0, 15728880);
    }
}
