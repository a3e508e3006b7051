/*
 * Draws the client-side visuals of patrol rifts each frame from the list PatrulhaCliente.fendas()
 * returns, using only coloured quads and no textures. render sets up blending and depth state,
 * then walks every rift twice into one BufferBuilder: first with standard blending for the dark
 * body, then additively for the glow, flushing each batch through desenharBuffer. desenhar chooses
 * what to draw from the rift's phase and delegates to racha, focos and fragmentos, all of which
 * end in quadMundo emitting four position-colour vertices. Random generators are seeded from the
 * rift id or focus coordinates, so shapes stay still between frames and match across both passes,
 * while motion comes from wall-clock time and the rift's tempo. Logging out calls
 * PatrulhaCliente.limpar.
 */
package com.dragonminez.champions.mundo.patrulha.cliente;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Efeitos das fendas da patrulha. Tudo procedural, sem textura: faixas coloridas desenhadas em
 * DOIS lotes (primeiro com blend padrão para o corpo escuro; depois aditivo para o brilho).
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class PatrulhaFx {

    /**
     * Colours are packed as 0xRRGGBB with no alpha byte; alpha is always passed separately per
     * vertex, and quadMundo and mistura split the channels with shifts.
     */
    private static final int CIANO = 0x7FD8FF;
    private static final int CIANO_CLARO = 0xD8F6FF;
    private static final int SALMAO = 0xFF8A6A;
    private static final int ROXO = 0xA88BFF;
    private static final int OURO = 0xF2C46B;

    private PatrulhaFx() {}

    @SubscribeEvent
    public static void sair(ClientPlayerNetworkEvent.LoggingOut evento) {
        PatrulhaCliente.limpar();
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent evento) {
        // The event fires once per render stage, so without this filter the rifts would be drawn
        // several times per frame.
        if (evento.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        List<PatrulhaCliente.Fenda> fendas = PatrulhaCliente.fendas();
        if (fendas.isEmpty()) {
            return;
        }

        Camera cam = evento.getCamera();
        Vec3 zero = cam.m_90583_();
        PoseStack ps = evento.getPoseStack();
        ps.m_85836_();
        // The negated camera position is applied to the pose before its matrix is read, which is
        // why quadMundo can be fed absolute world coordinates.
        ps.m_85837_(-zero.f_82479_, -zero.f_82480_, -zero.f_82481_);
        Matrix4f matriz = ps.m_85850_().m_252922_();

        RenderSystem.enableBlend();
        RenderSystem.disableCull();
        // Depth writes are switched off so overlapping translucent quads of one rift do not hide
        // each other, and culling is off so quads show whichever way their vertices wind; both are
        // restored after the second pass.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        // A single timestamp is shared by both passes, so the pulsing in the dark pass and the
        // glow pass stays in step.
        long agora = System.currentTimeMillis();

        // Passada 1 — corpo escuro das fendas com blend padrão.
        RenderSystem.defaultBlendFunc();
        // Each pass must begin its own batch because desenharBuffer ends the previous one; the
        // vertex format must match the position-colour vertices quadMundo writes.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (PatrulhaCliente.Fenda f : fendas) {
            desenhar(buffer, matriz, zero, f, agora, false);
        }
        desenharBuffer(buffer);

        // Passada 2 — brilho e fragmentos em blend aditivo.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (PatrulhaCliente.Fenda f : fendas) {
            desenhar(buffer, matriz, zero, f, agora, true);
        }
        desenharBuffer(buffer);

        // Restores the state changed above in reverse, returning blending to its default before
        // turning it off.
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        ps.m_85849_();
    }

    /** Descarrega o lote: descarta se estiver vazio, senão desenha. */
    private static void desenharBuffer(BufferBuilder buffer) {
        BufferBuilder.RenderedBuffer renderizado = buffer.m_231175_();
        if (renderizado.m_231199_()) {
            renderizado.m_231200_();
        } else {
            BufferUploader.m_231202_(renderizado);
        }
    }

    private static void desenhar(BufferBuilder buffer, Matrix4f matriz, Vec3 cp,
                                 PatrulhaCliente.Fenda f, long agora, boolean luz) {
        double dx = f.x() - cp.f_82479_;
        double dz = f.z() - cp.f_82481_;

        // Distância horizontal: some aos poucos nos últimos 40 blocos antes do limite de 200.
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > 200.0) {
            return;
        }
        float fade = (float) Math.max(0.0, Math.min(1.0, (200.0 - dist) / 40.0));

        long t = f.tempo();
        // tempo() is read as milliseconds and turned into seconds; the opening, closing and
        // fragment timings below are all measured against this value.
        float seg = t / 1000.0f;
        // A shared sine wave with a period of 2π·420 ms, about 2.64 s, drives the boss pulse and
        // the colour swings.
        float onda = (float) Math.sin(agora / 420.0);

        // Seeding from the id means the scattered "sinais" cracks land in the same place on every
        // frame and in both passes.
        Random aleatorio = new Random(f.id().hashCode());
        boolean maior = "maior".equals(f.classe());

        // Perpendicular horizontal à linha de visão: a fenda fica sempre de frente para a câmera.
        double rx = -dz;
        double rz = dx;
        // The floor of 1e-4 avoids dividing by zero when the camera stands directly over the
        // rift's x and z.
        double rl = Math.max(1e-4, Math.sqrt(rx * rx + rz * rz));
        rx /= rl;
        rz /= rl;

        switch (f.fase()) {
            case "sinais" -> {
                // Signals have no dark body; they appear only in the additive pass.
                if (!luz) {
                    return;
                }
                for (int k = 0; k < 6; k++) {
                    double ox = (aleatorio.nextDouble() - 0.5) * 18.0;
                    double oz = (aleatorio.nextDouble() - 0.5) * 18.0;
                    double oy = 22.0 + aleatorio.nextDouble() * 12.0;
                    // Flicker runs between 0.25 and 0.60, and the k·1.7 offset desynchronises the
                    // six cracks.
                    float pisca = 0.25f + 0.35f * (float) (0.5 + 0.5 * Math.sin(agora / 300.0 + k * 1.7));
                    racha(buffer, matriz, f.x() + ox, f.y() + oy, f.z() + oz, rx, rz,
                            2.2 + aleatorio.nextDouble() * 2.5, 0.05, 4, aleatorio.nextLong(),
                            CIANO, pisca * fade, true, 0.25);
                }
            }
            case "aberta", "escalada", "chefe" -> {
                // Rasga de baixo para cima em ~0.6s.
                float abre = Math.min(1f, seg / 0.6f);
                // Cubic ease-out: at seg 0.3, abre is 0.5, which becomes 1 - 0.5³ = 0.875, so a
                // major rift is already 14 × 0.875 = 12.25 blocks tall.
                abre = 1f - (1f - abre) * (1f - abre) * (1f - abre);
                double h = (maior ? 14.0 : 9.0) * abre;
                double w = (maior ? 1.5 : 1.0)
                        * ("chefe".equals(f.fase()) ? 1.18 + 0.06 * onda : 1.0)
                        * (0.25 + 0.75 * abre);
                // "escalada" leans towards salmon by 0.5 to 1.0, "chefe" towards gold by 0.05 to
                // 0.45, and any other phase stays plain cyan.
                int cor = "escalada".equals(f.fase())
                        ? mistura(CIANO, SALMAO, (0.75f + 0.25f * onda))
                        : "chefe".equals(f.fase())
                                ? mistura(CIANO, OURO, (0.25f + 0.2f * onda)) : CIANO;
                // The seed is the id hash in both passes, so the dark body and the glow outline
                // trace the same zigzag.
                racha(buffer, matriz, f.x(), f.y() + 0.2, f.z(), rx, rz, h, w, 14,
                        f.id().hashCode(), cor, fade, luz, maior ? 1.4 : 1.0);
                focos(buffer, matriz, f, rx, rz, fade, luz, agora);
            }
            case "eco" -> {
                racha(buffer, matriz, f.x(), f.y() + 0.2, f.z(), rx, rz, 6.0, 0.7 + 0.05 * onda,
                        10, f.id().hashCode(), ROXO, fade * 0.9f, luz, 0.9);
                focos(buffer, matriz, f, rx, rz, fade, luz, agora);
            }
            case "consequencia" -> {
                // Only victories get an aftermath, and nothing is drawn after 40 s.
                if (!f.vitoria() || seg > 40.0f) {
                    return;
                }
                // A fenda se fecha em 1.6s; os fragmentos somem nos 8s finais.
                float selo = Math.max(0f, 1f - seg / 1.6f);
                if (selo > 0f) {
                    racha(buffer, matriz, f.x(), f.y() + 0.2, f.z(), rx, rz,
                            (maior ? 14.0 : 9.0) * selo,
                            (maior ? 1.5 : 1.0) * selo * selo, 14,
                            f.id().hashCode(), CIANO_CLARO, fade, luz, 1.2);
                }
                if (luz) {
                    // Fragment alpha is full until 32 s and then falls linearly, e.g. (40 - 36) /
                    // 8 = 0.5 at 36 s.
                    fragmentos(buffer, matriz, f, rx, rz, seg, fade * Math.min(1f, (40.0f - seg) / 8.0f));
                }
            }
            // Unknown phases draw nothing.
            default -> {
            }
        }
    }

    /** Rachas menores nos focos, que encolhem e clareiam conforme o progresso. */
    private static void focos(BufferBuilder buffer, Matrix4f matriz, PatrulhaCliente.Fenda f,
                              double rx, double rz, float fade, boolean luz, long agora) {
        // The counter only offsets each focus's pulse phase by one radian.
        int i = 0;
        for (PatrulhaCliente.Foco fo : f.focos()) {
            float p = fo.progresso();
            float pulso = 0.55f + 0.25f * (float) Math.sin(agora / 260.0 + i++);
            int cor = "eco".equals(f.fase())
                    ? mistura(ROXO, CIANO_CLARO, p) : mistura(CIANO, CIANO_CLARO, p);
            // As progress p goes from 0 to 1, height shrinks from 2.2 to 1.1 and width from 0.32
            // to 0.128, while alpha gains up to 0.4 × p; the seed comes from the focus position,
            // so each focus keeps its shape.
            racha(buffer, matriz, fo.x(), fo.y() + 0.05, fo.z(), rx, rz,
                    2.2 * (1.0 - 0.5 * p), 0.32 * (1.0 - 0.6 * p), 6,
                    (long) (fo.x() * 31 + fo.z()), cor, fade * (pulso + 0.4f * p), luz, 0.5);
        }
    }

    /**
     * Racha procedural ao longo da perpendicular (rx,rz), em segmentos em zigue-zague. Sem luz:
     * corpo escuro quase opaco. Com luz: véu largo que se apaga para fora, bordas brilhantes e
     * filete claro por dentro das bordas.
     */
    private static void racha(BufferBuilder buffer, Matrix4f matriz, double x, double y, double z,
                              double rx, double rz, double h, double w, int n,
                              long semente, int cor, float alfa, boolean luz, double brilho) {
        // Skips invisible cracks, such as a rift just starting to close or one at the edge of the
        // fade. Every caller passes n of 4 or more, which the i / n division below needs.
        if (h <= 0.05 || alfa <= 0.01) {
            return;
        }
        Random aleatorio = new Random(semente);
        double[] cx = new double[n + 1];
        double[] ww = new double[n + 1];
        double[] yy = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            double s = (double) i / n;
            yy[i] = y + h * s;
            // Centres alternate sides to make the zigzag; both endpoints are pulled to a fifth of
            // their offset so the tips meet near the axis.
            cx[i] = (i % 2 == 0 ? -1 : 1) * w * (0.35 + 0.55 * aleatorio.nextDouble())
                    * (i == 0 || i == n ? 0.2 : 1.0);
            // sin(πs)^0.75 is zero at both ends and 1 in the middle, e.g. at i = 7 of n = 14, so
            // each crack tapers to points.
            ww[i] = w * Math.pow(Math.sin(Math.PI * s), 0.75) * (0.55 + 0.45 * aleatorio.nextDouble());
        }

        for (int i = 0; i < n; i++) {
            // Left edge l and right edge d of segment i, at the segment's bottom (index i) and top
            // (index i + 1).
            double l0 = cx[i] - ww[i], l1 = cx[i + 1] - ww[i + 1];
            double d0 = cx[i] + ww[i], d1 = cx[i + 1] + ww[i + 1];
            if (!luz) {
                // Corpo escuro, quase opaco.
                quad(buffer, matriz, x, z, rx, rz, l0, yy[i], d0, yy[i], d1, yy[i + 1], l1, yy[i + 1],
                        0x05080F, 0.9f * alfa, 0.9f * alfa, 0.9f * alfa, 0.9f * alfa);
            } else {
                // The first two vertices lie on the crack edge with alpha 0.30 and the outer two
                // are offset by g with alpha 0, so the veil fades outwards; brilho only widens it.
                double g = 0.9 * brilho;
                // Véu largo que se apaga para fora.
                quad(buffer, matriz, x, z, rx, rz, l0, yy[i], l1, yy[i + 1], l1 - g, yy[i + 1], l0 - g, yy[i],
                        cor, 0.30f * alfa, 0.30f * alfa, 0.0f, 0.0f);
                quad(buffer, matriz, x, z, rx, rz, d0, yy[i], d1, yy[i + 1], d1 + g, yy[i + 1], d0 + g, yy[i],
                        cor, 0.30f * alfa, 0.30f * alfa, 0.0f, 0.0f);
                // Bordas brilhantes.
                double t1 = 0.11, t2 = 0.04;
                // Edge strips extend outwards by 0.11, brighter on the inner side (0.95) than the
                // outer (0.60).
                quad(buffer, matriz, x, z, rx, rz, l0, yy[i], l1, yy[i + 1], l1 - t1, yy[i + 1], l0 - t1, yy[i],
                        cor, 0.95f * alfa, 0.95f * alfa, 0.60f * alfa, 0.60f * alfa);
                quad(buffer, matriz, x, z, rx, rz, d0, yy[i], d1, yy[i + 1], d1 + t1, yy[i + 1], d0 + t1, yy[i],
                        cor, 0.95f * alfa, 0.95f * alfa, 0.60f * alfa, 0.60f * alfa);
                // Filete ciano claro por dentro das bordas.
                quad(buffer, matriz, x, z, rx, rz, l0 + t2, yy[i], l1 + t2, yy[i + 1], l1, yy[i + 1], l0, yy[i],
                        CIANO_CLARO, 0.80f * alfa, 0.80f * alfa, 0.80f * alfa, 0.80f * alfa);
                quad(buffer, matriz, x, z, rx, rz, d0 - t2, yy[i], d1 - t2, yy[i + 1], d1, yy[i + 1], d0, yy[i],
                        CIANO_CLARO, 0.80f * alfa, 0.80f * alfa, 0.80f * alfa, 0.80f * alfa);
            }
        }
    }

    /** Fragmentos de luz que descem em ciclos ao redor da fenda fechada. */
    private static void fragmentos(BufferBuilder buffer, Matrix4f matriz, PatrulhaCliente.Fenda f,
                                   double rx, double rz, float seg, float alfa) {
        // The random draws per fragment are the same on every frame; only seg moves the fragments,
        // so each keeps its offset, height and phase.
        if (alfa <= 0.01) {
            return;
        }
        Random aleatorio = new Random(f.id().hashCode() * 7L);
        for (int k = 0; k < 28; k++) {
            double ox = (aleatorio.nextDouble() - 0.5) * 14.0;
            double oz = (aleatorio.nextDouble() - 0.5) * 14.0;
            double alt = 6.0 + aleatorio.nextDouble() * 9.0;
            double fase = aleatorio.nextDouble() * 3.5;
            // ciclo goes from 0 to 1 every 3.5 s and height falls from alt to the rift's base;
            // e.g. seg 1.0 with fase 2.5 gives ciclo 0, the top of the fall.
            double ciclo = ((seg + fase) % 3.5) / 3.5;
            double py = f.y() + alt * (1.0 - ciclo);
            // Fades in over the first sixth of the cycle and out over the last quarter; at ciclo
            // 0.5, min(3, 2) is clamped to full alpha.
            float a = alfa * (float) Math.min(1.0, Math.min(ciclo * 6.0, (1.0 - ciclo) * 4.0));
            double s = 0.09 + aleatorio.nextDouble() * 0.06;
            double px = f.x() + ox;
            double pz = f.z() + oz;
            // Diamond facing the camera: left and right on the perpendicular, top and bottom 1.6 ×
            // s up and down, with the side vertices brighter.
            quadMundo(buffer, matriz,
                    px - rx * s, py, pz - rz * s,
                    px, py + s * 1.6, pz,
                    px + rx * s, py, pz + rz * s,
                    px, py - s * 1.6, pz,
                    CIANO_CLARO, a, a * 0.6f, a, a * 0.6f);
        }
    }

    /** Quad com deslocamentos ao longo de (rx,rz) a partir de (x,z). */
    private static void quad(BufferBuilder buffer, Matrix4f matriz, double x, double z,
                             double rx, double rz,
                             double o0, double y0, double o1, double y1,
                             double o2, double y2, double o3, double y3, int cor,
                             float a0, float a1, float a2, float a3) {
        // Offsets move only horizontally along (rx, rz), and each vertex gets its own y, so the
        // quads are vertical strips turned towards the camera.
        quadMundo(buffer, matriz, x + rx * o0, y0, z + rz * o0, x + rx * o1, y1, z + rz * o1,
                x + rx * o2, y2, z + rz * o2, x + rx * o3, y3, z + rz * o3, cor, a0, a1, a2, a3);
    }

    private static void quadMundo(BufferBuilder buffer, Matrix4f matriz,
                                  double x0, double y0, double z0, double x1, double y1, double z1,
                                  double x2, double y2, double z2, double x3, double y3, double z3,
                                  int cor, float a0, float a1, float a2, float a3) {
        // Splits the channels into 0–1 floats; each of the four vertices shares the colour and
        // gets its own alpha.
        float cr = ((cor >> 16) & 0xFF) / 255.0f;
        float cg = ((cor >> 8) & 0xFF) / 255.0f;
        float cb = (cor & 0xFF) / 255.0f;
        buffer.m_252986_(matriz, (float) x0, (float) y0, (float) z0).m_85950_(cr, cg, cb, a0).m_5752_();
        buffer.m_252986_(matriz, (float) x1, (float) y1, (float) z1).m_85950_(cr, cg, cb, a1).m_5752_();
        buffer.m_252986_(matriz, (float) x2, (float) y2, (float) z2).m_85950_(cr, cg, cb, a2).m_5752_();
        buffer.m_252986_(matriz, (float) x3, (float) y3, (float) z3).m_85950_(cr, cg, cb, a3).m_5752_();
    }

    private static int mistura(int inicio, int fim, float t) {
        // t is clamped, so callers may pass pulsing values outside 0–1. Example: halfway from
        // CIANO to SALMAO, red is 127 + (255 - 127) × 0.5 = 191.
        t = Math.max(0f, Math.min(1f, t));
        int r = Math.round(((inicio >> 16) & 0xFF) + (((fim >> 16) & 0xFF) - ((inicio >> 16) & 0xFF)) * t);
        int g = Math.round(((inicio >> 8) & 0xFF) + (((fim >> 8) & 0xFF) - ((inicio >> 8) & 0xFF)) * t);
        int bl = Math.round((inicio & 0xFF) + ((fim & 0xFF) - (inicio & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }
}
