/*
 * Draws a scripted stone-spitting scene, only for scenes whose tipo() is 0, by recomputing every
 * shape from the scene time u on each frame. luz runs four stages in time windows set by the
 * chained constants: an inhale glow from u=1 to 8, a stone jet from CUSPE=7 to 13, an impact
 * splash from GOLPE=9, and a spike crust that cracks from RACHA=18 and ends at FIM=24. aoMarco
 * runs separately on the IMPACTO mark and adds sparks, sound and camera shake. Random-looking
 * values are hashed from one per-scene seed, so each frame redraws the same layout, and soEfeito
 * thins out or skips the costly parts.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.guarda;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinatura;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import java.util.Arrays;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Dabura, {@code almas.dabura_cuspe}: inspira pela boca, cospe um jato de pedra
 * até o alvo e, no impacto, uma crosta de espinhos brota do chão, racha e
 * estoura em lascas.
 */
final class CuspePedra implements AlmaAssinatura {

    /**
     * Packed RGB colours without alpha; DsDesenho.argb supplies the alpha where each one is used.
     */
    private static final int ROSA = 0xC8324A;
    private static final int PO = 0xB8B2A4;
    private static final int PALIDO = 0xD8D4CA;
    private static final int ESCURO = 0x4A4650;

    /** Início do jato. */
    private static final float CUSPE = 7;
    /** O jato alcança o alvo. */
    private static final float GOLPE = CUSPE + 2;
    /** Os espinhos começam a tremer e rachar. */
    private static final float RACHA = GOLPE + 9;
    /** Os espinhos estouram em lascas. */
    private static final float ESTOURA = RACHA + 1.5f;
    /** Fim da cena. */
    private static final float FIM = ESTOURA + 4.5f;

    /** Espinhos da crosta. */
    private static final int ESPINHOS = 13;

    /**
     * Returns null for any other scene type, so the clip name is only given for tipo 0.
     */
    @Override public String clipe(AlmaCenaInfo c) { return c.tipo() == 0 ? "almas.dabura_cuspe" : null; }

    /** Ponto da boca: na altura da cabeça, um pouco à frente. */
    private static Vec3 boca(AlmaCenaInfo c, Vec3 f) {
        // Raises the anchor by 0.87 of GuardaTraco.altura(corpo, 2.0), then moves it 0.3 along the
        // facing vector f.
        return c.ondeDuplo().m_82520_(0, GuardaTraco.altura(c.corpo(), 2.0) * 0.87, 0)
                .m_82549_(f.m_82490_(0.3));
    }

    @Override
    public void aoMarco(Marco m, AlmaCenaInfo c, AlmaAssinaturaFx fx) {
        if (c.tipo() != 0) return;
        Vec3 a = c.alvo();
        if (m == Marco.IMPACTO && a != null) {
            // When soEfeito is set there are 5 sparks instead of 14, and no sound is played.
            fx.faiscas(a, c.soEfeito() ? 5 : 14, PALIDO, 0.3f);
            if (!c.soEfeito()) fx.som("almas.chamado_assalto", a, 0.55f, 0.6f);
            // The shake drops from 0.25 to 0.10 when fx.reduzido() is true.
            fx.tranco(fx.reduzido() ? 0.10f : 0.25f);
        }
    }

    @Override
    public void luz(AlmaCenaInfo c, AlmaAssinaturaFx fx, float u, float pt) {
        // Without ondeDuplo there is no anchor for the mouth, so nothing is drawn.
        if (c.tipo() != 0 || c.ondeDuplo() == null) return;
        Entity autor = c.autor();
        Vec3 a = c.alvo();
        Vec3 f = GuardaTraco.frente(c.ondeDuplo(), a, autor);
        Vec3 b = boca(c, f);
        var l = fx.luz();
        var v = fx.veu();
        Vec3 olho = l.camera();
        // The seed is fixed for the scene, so every hashed offset below is the same on each frame
        // and the particles stay put instead of flickering.
        int s = GuardaTraco.semente(c);
        inspira(l, v, b, u, s, c.soEfeito());
        // Sem alvo, o jato vai até um ponto à frente e um pouco abaixo.
        Vec3 para = a != null ? a : b.m_82549_(f.m_82490_(5)).m_82520_(0, -0.6, 0);
        // The window runs to CUSPE+6 (13), past GOLPE, so the tail of the jet can catch up with
        // its tip after the hit.
        if (u >= CUSPE && u <= CUSPE + 6) jato(l, v, olho, b, para, u, s, c.soEfeito());
        if (a == null || u < GOLPE) return;
        Vec3 d = a.m_82546_(b);
        // If the target is on the mouth point (squared length below 1e-4), the facing f is used so
        // a zero vector is never normalised.
        Vec3 n = d.m_82556_() < 1.0E-4 ? f : d.m_82541_();
        respingo(l, v, olho, a, n, u, s, c.soEfeito());
        if (!c.soEfeito()) crosta(l, v, olho, a, u, s);
    }

    /** Inspiração: brilho crescendo na boca e partículas em espiral sendo sugadas para ela. */
    private static void inspira(DsDesenho.Pincel l, DsDesenho.Pincel v, Vec3 b, float u, int s, boolean barato) {
        // Limits the inhale to u between 1 and CUSPE+1 (8); t and sai scale every alpha in it.
        if (u < 1 || u > CUSPE + 1) return;
        float t = GuardaTraco.k(u, 1, CUSPE);
        float sai = 1 - GuardaTraco.k(u, CUSPE, CUSPE + 1);
        l.brilho(b, 0.14 + 0.28 * t, DsDesenho.argb(0.6f * t * sai, ROSA));
        v.disco(b, l.camera().m_82546_(b), 0.10 + 0.13 * t, DsDesenho.argb(0.85f * t * sai, PALIDO), PALIDO, 10);
        if (barato) return;
        for (int i = 0; i < 12; i++) {
            // q vai de 0 (longe) a 1 (chegando à boca), em ciclo.
            float q = (u * (0.17f + 0.08f * (float) GuardaTraco.h(s, i)) + (float) GuardaTraco.h(s, i + 12)) % 1f;
            double ang = GuardaTraco.h(s, i + 24) * Math.PI * 2;
            double sobe = (GuardaTraco.h(s, i + 36) - 0.5) * 1.2;
            double r = (1.2 + 0.6 * GuardaTraco.h(s, i + 48)) * (1 - q);
            Vec3 p = b.m_82520_(Math.cos(ang + u * 0.1) * r, sobe * (1 - q), Math.sin(ang + u * 0.1) * r);
            Vec3 ir = b.m_82546_(p);
            // Every third particle (i = 0, 3, 6, 9) is rose and the rest are pale; q in the alpha
            // makes each one brighten as it nears the mouth.
            l.faisca(p, ir, 0.14, 0.018, DsDesenho.argb(0.85f * q * t * sai, i % 3 == 0 ? ROSA : PALIDO));
        }
    }

    /** O jato de pedra da boca até o alvo, com lascas caindo pelo caminho. */
    private static void jato(DsDesenho.Pincel l, DsDesenho.Pincel v, Vec3 olho, Vec3 b, Vec3 a, float u, int s, boolean barato) {
        // The tail uses the range 7.9 to 10.2, which ends after GOLPE, so the back of the jet
        // keeps moving toward the target after the tip has landed.
        float ponta = GuardaTraco.k(u, CUSPE, GOLPE), cauda = GuardaTraco.aperta(GuardaTraco.k(u, 7.9f, 10.2f));
        Vec3 pp = b.m_165921_(a, ponta), pc = b.m_165921_(a, cauda);
        // The ribbon is dropped once the tail reaches the target or tip and tail almost coincide.
        if (cauda < 1 && pp.m_82557_(pc) > 1E-3) {
            // seg segments need seg+1 points; q runs from 0 at the tail to 1 at the tip, so gros
            // grows from 0.25 to 1.0 of its random factor.
            int seg = barato ? 3 : 10;
            int far = seg + 1;
            Vec3[] pts = new Vec3[far];
            float[] tf = new float[far], tn = new float[far];
            int[] cf = new int[far], cn = new int[far];
            for (int i = 0; i < far; i++) {
                float q = (float) i / seg;
                double ca = GuardaTraco.h(s, i + 400) - 0.5;
                pts[i] = pc.m_165921_(pp, q).m_82520_(0, ca * 0.12 * (1 - q), 0);
                float gros = (0.25f + 0.75f * q * q) * (0.6f + 0.8f * (float) GuardaTraco.h(s, i + 420));
                tf[i] = 0.62f * gros;
                tn[i] = 0.32f * gros;
                cf[i] = DsDesenho.argb(0.35f + 0.65f * q, PALIDO);
                cn[i] = DsDesenho.argb(0.5f + 0.5f * q, DsDesenho.mix(ESCURO, 0x8C877C, q));
            }
            // The wide pale ribbon goes first and the narrower dark core second, so the core sits
            // inside a lighter rim.
            v.fita(pts, tf, cf, true);
            v.fita(pts, tn, cn, true);
        }
        // A rock chunk rides the tip until it arrives.
        if (ponta < 1) GuardaPedra.lasca(v, olho, pp, 0.34, u * 0.9f, s + 3, 1);
        float bocaT = GuardaTraco.k(u, CUSPE, CUSPE + 3);
        if (bocaT < 1) GuardaPedra.po(v, b, olho, 0.2 + 0.5 * GuardaTraco.solta(bocaT), PO, 0.7f * (1 - bocaT));
        if (barato) return;
        // Nine chips leave at hashed times between CUSPE and GOLPE and each lives 4 units; the
        // height 0.12v−0.055v² peaks near v=1.09 at about 0.065 and comes back to zero near
        // v=2.18.
        for (int i = 0; i < 9; i++) {
            float saiu = CUSPE + (float) GuardaTraco.h(s, i + 60) * (GOLPE - CUSPE);
            float vida = u - saiu;
            if (vida <= 0 || vida > 4) continue;
            float q = (float) GuardaTraco.h(s, i + 70);
            Vec3 p0 = b.m_165921_(a, q);
            double lado = (GuardaTraco.h(s, i + 80) - 0.5) * 0.5;
            Vec3 p = p0.m_82520_(lado * vida * 0.25, 0.12 * vida - 0.055 * vida * vida,
                    (GuardaTraco.h(s, i + 90) - 0.5) * vida * 0.25);
            // The size factor (1−vida/5) is 0.2 at the last drawn moment, vida=4.
            GuardaPedra.lasca(v, olho, p, (0.05 + 0.05 * GuardaTraco.h(s, i + 100)) * (1 - vida / 5.0),
                    u, s + i * 7, 1);
        }
    }

    /** Impacto: nuvens de poeira, brilho rápido e lascas ricocheteando para trás. */
    private static void respingo(DsDesenho.Pincel l, DsDesenho.Pincel v, Vec3 olho, Vec3 a, Vec3 n, float u, int s, boolean barato) {
        // The dust lasts 6 units after GOLPE, and the rose flash only covers the first half of
        // that span (t<0.5).
        float t = GuardaTraco.k(u, GOLPE, GOLPE + 6);
        if (t < 1) {
            float vida = 1 - t;
            GuardaPedra.po(v, a.m_82520_(0, 0.1, 0), olho, 0.6 + 1.3 * GuardaTraco.solta(t), PO, 0.8f * vida);
            GuardaPedra.po(v, a.m_82520_(0.2, -0.5, -0.2), olho, 0.4 + 1.0 * GuardaTraco.solta(t), 0x8C877C, 0.55f * vida);
            if (t < 0.5f) l.brilho(a, 0.8 * (1 - t * 2) + 0.2, DsDesenho.argb(0.5f * (1 - t * 2), ROSA));
        }
        if (barato) return;
        float vida = u - GOLPE;
        // The ricochet chips stop 8 units after the hit.
        if (vida > 8) return;
        Vec3[] e = GuardaTraco.eixos(n);
        for (int i = 0; i < 12; i++) {
            double ang = GuardaTraco.h(s, i + 110) * 6.283185307179586;
            double forca = 0.1 + 0.14 * GuardaTraco.h(s, i + 120);
            // The −0.55·n term sends the chips back against the jet direction, spread around it by
            // the two axes from eixos, with a 0.5 upward bias along e[1].
            Vec3 dir = n.m_82490_(-0.55).m_82549_(e[0].m_82490_(Math.cos(ang) * 0.8))
                    .m_82549_(e[1].m_82490_(Math.sin(ang) * 0.8 + 0.5)).m_82541_();
            Vec3 p = a.m_82549_(dir.m_82490_(forca * vida)).m_82520_(0, -0.022 * vida * vida, 0);
            // The size factor 1−vida/11 is about 0.27 at vida=8, so chips are still visible when
            // they are removed.
            GuardaPedra.lasca(v, olho, p, (0.05 + 0.07 * GuardaTraco.h(s, i + 130)) * (1 - vida / 11.0), u * 0.7f, s + i * 13, 1);
        }
    }

    /** A crosta: disco escuro no chão, espinhos que brotam, racham e estouram em lascas. */
    private static void crosta(DsDesenho.Pincel l, DsDesenho.Pincel v, Vec3 olho, Vec3 a, float u, int s) {
        if (u >= FIM) return;
        // A NaN height is treated as "no ground found".
        double chao = GuardaChao.y(a, 3);
        // Sem chão lido, a base fica um pouco abaixo do alvo e o disco não aparece.
        boolean noAr = Double.isNaN(chao);
        double base = noAr ? a.f_82480_ - 0.55 : chao;
        Vec3 pe = new Vec3(a.f_82479_, base, a.f_82481_);
        if (!noAr) {
            // The disc opens over 3 units after GOLPE and fades out over the last 3 before FIM.
            float abre = GuardaTraco.solta(GuardaTraco.k(u, GOLPE, GOLPE + 3));
            float sai = 1 - GuardaTraco.k(u, FIM - 3, FIM);
            Vec3 c = pe.m_82520_(0, 0.05, 0);
            v.disco(c, GuardaTraco.CIMA, 1.15 * abre, DsDesenho.argb(0.68f * sai, ESCURO), ESCURO, 18);
            l.anel(c, GuardaTraco.CIMA, 1.05 * abre, 1.2 * abre, DsDesenho.argb(0.12f * sai, PALIDO),
                    DsDesenho.argb(0, PALIDO), 20);
        }
        // ordem holds boxed Integers because Arrays.sort with a comparator needs an object array.
        Integer[] ordem = new Integer[ESPINHOS];
        double[] dist = new double[ESPINHOS];
        Vec3[][] pos = new Vec3[ESPINHOS][];
        double[] raio = new double[ESPINHOS];
        for (int i = 0; i < ESPINHOS; i++) {
            ordem[i] = i;
            // Each spike gets one of 13 equal sectors plus at most 0.6 of a sector of jitter, so
            // neighbours keep their order around the ring.
            double ang = (Math.PI * 2) * (i + GuardaTraco.h(s, i + 200) * 0.6) / ESPINHOS;
            double rr = 0.34 + 0.20 * GuardaTraco.h(s, i + 210);
            float atraso = (float) GuardaTraco.h(s, i + 220) * 2.4f;
            // Growth starts at CUSPE+2 (the same moment as GOLPE) plus a hashed delay of up to
            // 2.4, and lasts 2.4.
            float cresce = GuardaTraco.k(u, CUSPE + 2 + atraso, CUSPE + 2 + atraso + 2.4f);
            // Ease-out cubic: a linear 0.5 becomes 1−0.125 = 0.875, so spikes shoot up quickly and
            // then settle.
            cresce = 1 - (1 - cresce) * (1 - cresce) * (1 - cresce);
            double alto = (0.55 + 0.75 * GuardaTraco.h(s, i + 230)) * cresce;
            // Base no chão, topo inclinado um pouco para o centro.
            Vec3 b = pe.m_82520_(Math.cos(ang) * rr, 0, Math.sin(ang) * rr);
            Vec3 t = b.m_82520_(-Math.cos(ang) * 0.14 * alto, alto, -Math.sin(ang) * 0.14 * alto);
            pos[i] = new Vec3[]{b, t};
            raio[i] = 0.10 + 0.13 * GuardaTraco.h(s, i + 240);
            // The squared distance from the spike's midpoint to the camera is the sort key.
            dist[i] = b.m_165921_(t, 0.5).m_82557_(olho);
        }
        // Desenha do mais longe para o mais perto da câmera.
        Arrays.sort(ordem, (x, y) -> Double.compare(dist[y], dist[x]));
        for (int i : ordem) {
            // A spike bursts at RACHA+1.5 (ESTOURA) plus up to 1.6 hashed, and shrinks out over
            // 0.5 units.
            float parte = GuardaTraco.k(u, RACHA + 1.5f + (float) GuardaTraco.h(s, i + 250) * 1.6f,
                    RACHA + 1.5f + (float) GuardaTraco.h(s, i + 250) * 1.6f + 0.5f);
            if (parte < 1) {
                double treme = u >= RACHA ? Math.sin(u * 9.0 + i) * 0.015 : 0;
                Vec3 b = pos[i][0].m_82520_(treme, 0, -treme);
                Vec3 t = pos[i][1].m_82520_(treme * 2, 0, treme);
                // Spikes that have not grown yet are too short to draw; the base radius narrows by
                // up to 30% as the spike breaks.
                if (b.m_82557_(t) > 1E-3) GuardaPedra.espinho(v, olho, b, t, raio[i] * (1 - parte * 0.3),
                        raio[i] * 0.34, 5, s + i * 19, 1);
                // A rachadura subindo pelo espinho.
                if (u >= RACHA) {
                    // The crack climbs from 0.08 to 0.88 of the spike's height over 2.1 units.
                    float q = GuardaTraco.k(u, RACHA, RACHA + 2.1f);
                    Vec3 r0 = b.m_165921_(t, 0.08).m_82520_(0.06, 0, 0.06);
                    Vec3 r1 = b.m_165921_(t, 0.08 + 0.8 * q).m_82520_(-0.03, 0, 0.05);
                    v.fita(new Vec3[]{r0, r1}, new float[]{0.035f, 0.012f},
                            new int[]{DsDesenho.argb(1f, 0x2A2730), DsDesenho.argb(0.9f, 0x2A2730)}, false);
                }
            }
            // Depois de estourar, o espinho vira lascas voando para fora.
            float tv = u - (RACHA + 1.5f + (float) GuardaTraco.h(s, i + 250) * 1.6f);
            if (tv > 0) {
                float enc = 1 - GuardaTraco.k(u, FIM - 2.9f, FIM - 0.2f);
                // Once enc reaches zero the burst dust is skipped as well.
                if (enc <= 0) continue;
                Vec3 b = pos[i][0], t = pos[i][1];
                Vec3 fora = new Vec3(b.f_82479_ - pe.f_82479_, 0, b.f_82481_ - pe.f_82481_);
                // A spike right at the centre falls back to the +x direction.
                fora = fora.m_82556_() < 1E-4 ? new Vec3(1, 0, 0) : fora.m_82541_();
                for (int j = 0; j < 3; j++) {
                    // Three shards start at 0.25, 0.55 and 0.85 of the spike's length.
                    Vec3 o = b.m_165921_(t, 0.25 + 0.30 * j);
                    double vel = 0.17 + 0.15 * GuardaTraco.h(s, i * 3 + j + 300);
                    Vec3 p = o.m_82549_(fora.m_82490_(vel * tv))
                            .m_82520_(0, (0.10 + 0.07 * GuardaTraco.h(s, i * 3 + j + 330)) * tv - 0.024 * tv * tv, 0);
                    // As lascas não afundam abaixo do chão.
                    if (!noAr && p.f_82480_ < base + 0.04) p = new Vec3(p.f_82479_, base + 0.04, p.f_82481_);
                    GuardaPedra.lasca(v, olho, p, raio[i] * (0.7 + 0.3 * GuardaTraco.h(s, j + 360)) * enc, tv * 0.8f, s + i * 7 + j * 23, 1);
                }
                // A dust puff at mid-spike grows and fades over the first 3.5 units after the
                // burst.
                if (tv < 3.5f) GuardaPedra.po(v, b.m_165921_(t, 0.45), olho, 0.25 + tv * 0.2,
                        PO, 0.42f * (1 - tv / 3.5f));
            }
        }

    }

}
