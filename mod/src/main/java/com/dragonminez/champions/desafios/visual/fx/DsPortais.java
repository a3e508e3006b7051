/*
 * Keeps client-side portal effects in a static list: receber adds a portal from each cue or marks
 * nearby ones for collapse on a fechar cue. tick prunes expired portals and spawns particles, and
 * desenhar draws the light streak, dark disc, vortex arms and rims. Both use visiveis, so only the
 * three portals nearest the player animate, and each extra one is reported to DsOrcamento. Times
 * are measured from the chegou value given to receber, so tick and desenhar must be passed times
 * on that same clock.
 */
package com.dragonminez.champions.desafios.visual.fx;

import com.dragonminez.champions.desafios.comum.DsCue;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Portais dimensionais.
 * Abertura: risco de luz vertical e depois um disco escuro de bordas coloridas
 * que cresce com vortex interno. Fechamento: colapso inverso. Cue {@code fechar}
 * colapsa na hora os portais a menos de 2.5 do ponto. Só os 3 portais mais
 * próximos do jogador são desenhados.
 */
@OnlyIn(Dist.CLIENT)
public final class DsPortais {

    private DsPortais() {
    }

    /** Ticks do portal totalmente aberto (cenário típico). */
    static final int NOMINAL = 30;
    /** Ticks do colapso. */
    static final int FECHA = 12;

    /**
     * Timing state for one portal: atraso is the number of ticks before the natural collapse
     * starts, and fechouEm stays -1 until a fechar cue forces the collapse.
     */
    static final class Portal {
        final Vec3 p;
        final float raio;
        final long chegou;
        final int atraso;
        final int cor;
        final int dono;
        long fechouEm = -1;

        Portal(Vec3 p, float raio, long chegou, int atraso, int cor, int dono) {
            this.p = p;
            this.raio = raio;
            this.chegou = chegou;
            this.atraso = atraso;
            this.cor = cor;
            this.dono = dono;
        }

        /**
         * Natural lifetime in ticks; with the default atraso of 30 this gives 42, and tick drops
         * the portal once more than 44 ticks have passed.
         */
        float fim() {
            return atraso + FECHA;
        }
    }

    private static final List<Portal> ABERTOS = new ArrayList<>();
    /**
     * Each new portal takes the next value as its dono, which is passed to every
     * DsParticulas.soltar call for that portal.
     */
    private static int seq = 1000;

    public static void limpar() {
        ABERTOS.clear();
    }

    public static void receber(DsCue c, long chegou) {
        if ("fechar".equals(c.id())) {
            for (Portal p : ABERTOS) {
                // Compares squared distance against 6.25 to avoid a square root; portals that are
                // already closing keep their first fechouEm, so a repeated cue does not restart
                // the collapse.
                if (p.p.m_82557_(c.origem()) < 2.5 * 2.5 && p.fechouEm < 0) {
                    p.fechouEm = chegou; // o colapso fica a cargo do desenho
                }
            }
            return;
        }
        // A zero or negative duration, radius or colour falls back to the defaults, and pure white
        // counts as no colour.
        int atraso = c.duracao() > 0 ? c.duracao() : NOMINAL;
        float raio = c.raio() > 0 ? c.raio() : 0.8f;
        int cor = c.cor() == 0 || c.cor() == 0xFFFFFF ? 0xB07CFF : c.cor();
        ABERTOS.add(new Portal(c.origem(), raio, chegou, atraso, cor, seq++));
    }

    public static void tick(long agora) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        // A forced collapse lasts 6 ticks in desenhar, so removal after 8 ticks leaves a small
        // margin; a natural collapse gets 2 ticks past fim().
        ABERTOS.removeIf(p -> agora - p.chegou > p.fim() + 2
                || (p.fechouEm >= 0 && agora - p.fechouEm > 8));
        for (Portal p : visiveis(mc.f_91074_.m_20182_())) {
            float t = agora - p.chegou;
            // u is the fraction of the open time that has elapsed; inward-drifting particles spawn
            // only while u is between 0.3 and 1.
            float u = t / p.atraso;
            // The centre is raised by raio+0.25 so the disc's lower edge sits just above the cue
            // origin.
            Vec3 centro = p.p.m_82520_(0, p.raio + 0.25, 0);
            // Partículas atraídas para o centro durante a abertura.
            if (u > 0.3 && u < 1f) {
                for (int k = 0; k < 2; k++) {
                    double a = DsParticulas.aleatorio().m_188500_() * Math.PI * 2;
                    double r = p.raio * (1.6 + DsParticulas.aleatorio().m_188500_());
                    Vec3 de = centro.m_82520_(Math.cos(a) * r, Math.sin(a) * r * 0.8,
                            Math.sin(a * 1.7) * 0.3);
                    DsParticulas.soltar(p.dono, 40, (byte) 0,
                            de, centro.m_82546_(de).m_82490_(0.08), 12, 0.18f,
                            DsDesenho.argb(0.9f, p.cor), 0f, 0.05f);
                }
            }
            // Estouro de partículas quando o portal começa a fechar.
            if (t >= p.atraso && t < p.atraso + 2) {
                // The burst fires during the ticks where t is in [atraso, atraso+2), when the
                // natural collapse begins.
                for (int k = 0; k < 10; k++) {
                    Vec3 v = new Vec3(DsParticulas.aleatorio().m_188583_(),
                            DsParticulas.aleatorio().m_188583_() * 0.6,
                            DsParticulas.aleatorio().m_188583_()).m_82490_(0.12);
                    DsParticulas.soltar(p.dono, 40,
                            (byte) 0, centro, v, 10, 0.22f,
                            DsDesenho.argb(1f, DsDesenho.mix(p.cor, 0xFFFFFF, 0.4f)), 0.004f, 0.12f);
                }
            }
        }
    }

    /**
     * Sorts a copy by squared distance, so ABERTOS keeps its order; the returned subList is a view
     * of that copy.
     */
    private static List<Portal> visiveis(Vec3 de) {
        List<Portal> l = new ArrayList<>(ABERTOS);
        l.sort(Comparator.comparingDouble(p -> p.p.m_82557_(de)));
        if (l.size() > 3) {
            for (int i = 3; i < l.size(); i++) {
                DsOrcamento.descartou(DsOrcamento.Item.PORTAL);
            }
            return l.subList(0, 3);
        }
        return l;
    }

    public static void desenhar(PoseStack ps, Camera cam, float agora) {
        if (ABERTOS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        List<Portal> vis = visiveis(mc.f_91074_.m_20182_());
        DsOrcamento.vivos(DsOrcamento.Item.PORTAL, vis.size());
        DsDesenho.Pincel veu = new DsDesenho.Pincel(ps, cam, DsDesenho.veu());
        DsDesenho.Pincel luz = new DsDesenho.Pincel(ps, cam, DsDesenho.luz());
        Vec3 olho = cam.m_90583_();
        for (Portal p : vis) {
            float t = agora - p.chegou;
            // Stretches the opening animation in proportion to atraso; for atraso 60, esc is 2,
            // the streak grows over 8 ticks and the disc opens from t=32 to t=44.
            float esc = p.atraso / (float) NOMINAL; // atraso longo → animação mais lenta
            // At the default scale the disc stays closed until t=16 and is fully open at t=22,
            // after the streak reaches full size at t=4.
            float abre = clamp((t - 16f * esc) / (6f * esc));
            float risca = clamp(t / (4f * esc));
            // A forced collapse takes 6 ticks from fechouEm; otherwise the collapse runs over
            // FECHA ticks once t passes atraso.
            float fecha = p.fechouEm >= 0 ? clamp((agora - p.fechouEm) / 6f)
                    : clamp((t - p.atraso) / FECHA);
            // Squaring fecha makes the shrink start slowly: at fecha 0.5 the disc is still at 0.75
            // of its open size.
            float tam = abre * (1f - fecha * fecha);
            Vec3 c = p.p.m_82520_(0, p.raio + 0.25, 0);
            // The normal is kept horizontal and points toward the camera, so the disc turns only
            // about the vertical axis; when the camera is directly overhead the normal falls back
            // to +Z.
            Vec3 n = new Vec3(olho.f_82479_ - c.f_82479_, 0, olho.f_82481_ - c.f_82481_);
            if (n.m_82556_() < 1e-6) {
                n = new Vec3(0, 0, 1);
            }
            n = n.m_82541_();
            Vec3 lado = new Vec3(-n.f_82481_, 0, n.f_82479_);
            // Risco de luz vertical.
            float aRisca = risca * (1f - abre) + (1f - tam) * (fecha > 0 ? 1f - fecha : 0f) * 0.6f;
            if (aRisca > 0.01) {
                double h = p.raio * 2.4 * (0.4 + 0.6 * risca);
                luz.fita(new Vec3[]{c.m_82520_(0, -h / 2, 0), c, c.m_82520_(0, h / 2, 0)},
                        new float[]{0.04f, 0.16f, 0.04f},
                        new int[]{DsDesenho.argb(0f, 0xFFFFFF), DsDesenho.argb(aRisca, 0xF4ECFF),
                                DsDesenho.argb(0f, 0xFFFFFF)}, true);
                luz.brilho(c, 0.5 + 0.5 * risca, DsDesenho.argb(0.35f * aRisca, p.cor));
            }
            // Skipping tiny discs also skips the vortex, rims and glow, but the streak above is
            // still drawn.
            if (tam <= 0.01) {
                continue;
            }
            double r = p.raio * tam;
            veu.disco(c, n, r, DsDesenho.argb(0.92f, 0x0C0614),
                    DsDesenho.argb(0.75f, DsDesenho.mix(0x0C0614, p.cor, 0.35f)), 28);
            // Vortex: 4 braços de fita em espiral dentro do disco.
            float giro = agora * 0.18f;
            for (int braco = 0; braco < 4; braco++) {
                Vec3[] pts = new Vec3[9];
                float[] lg = new float[9];
                int[] cs = new int[9];
                for (int k = 0; k < 9; k++) {
                    double s = k / 8.0;
                    // The four arms are a quarter turn apart and each curls 2.6 radians while
                    // moving out from 12% to 94% of the radius; giro spins them all over time.
                    double ang = giro + braco * Math.PI / 2 + s * 2.6;
                    double rr = r * (0.12 + 0.82 * s);
                    pts[k] = c.m_82549_(lado.m_82490_(Math.cos(ang) * rr))
                            .m_82520_(0, Math.sin(ang) * rr, 0)
                            .m_82549_(n.m_82490_(0.01));
                    lg[k] = (float) (0.05 + 0.1 * s);
                    cs[k] = DsDesenho.argb((float) (0.15 + 0.5 * s) * tam,
                            DsDesenho.mix(0xFFFFFF, p.cor, (float) s));
                }
                luz.fita(pts, lg, cs, true);
            }
            // Bordas luminosas + brilho perto do início do fechamento.
            luz.anel(c, n, r * 0.9, r * 1.08, DsDesenho.argb(0.85f * tam, DsDesenho.mix(p.cor, 0xFFFFFF, 0.3f)),
                    DsDesenho.argb(0f, p.cor), 32);
            luz.anel(c, n, r * 1.0, r * 1.5, DsDesenho.argb(0.25f * tam, p.cor),
                    DsDesenho.argb(0f, p.cor), 32);
            // Peaks at t=atraso and falls linearly to zero 4 ticks either side, so the flash
            // brackets the start of the natural collapse.
            float sai = 1f - clamp(Math.abs(t - p.atraso) / 4f);
            if (sai > 0) {
                luz.brilho(c, r * 2.2, DsDesenho.argb(0.45f * sai, DsDesenho.mix(p.cor, 0xFFFFFF, 0.5f)));
            }
        }
    }

    private static float clamp(float x) {
        return Math.max(0f, Math.min(1f, x));
    }
}
