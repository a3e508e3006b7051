/*
 * Shared geometry and drawing helpers for the support family's scenes, all static and stateless.
 * The vector helpers (flat facing, its side axis, destination, chest point, a perpendicular basis
 * and a quadratic curve) feed the drawing helpers, which issue rings, sparks, glows and ribbons on
 * a caller-supplied Pincel, giving plain RGB colors alpha through DsDesenho.argb.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.apoio;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Geometria e traços comuns às cenas da família apoio.
 */
final class ApoioCena {
    private ApoioCena() {}

    static final Vec3 CIMA = new Vec3(0, 1, 0);
    static final int OURO = 0xE7B64A;
    static final int OURO_CLARO = 0xFFE9A8;

    /**
     * Returns a unit horizontal direction: toward the target when the double and the target are
     * both known and their flat offset has squared length above 0.05, otherwise the author's view
     * yaw at partial tick pt, and (0, 0, 1) when there is no author.
     */
    static Vec3 frente(AlmaCenaInfo c, float pt) {
        Vec3 o = c.ondeDuplo(), a = c.alvo();
        if (o != null && a != null) {
            Vec3 d = new Vec3(a.f_82479_ - o.f_82479_, 0, a.f_82481_ - o.f_82481_);
            if (d.m_82556_() > 0.05) return d.m_82541_();
        }
        Entity autor = c.autor();
        if (autor == null) return new Vec3(0, 0, 1);
        Vec3 v = Vec3.m_82498_(0, autor.m_5675_(pt));
        return new Vec3(v.f_82479_, 0, v.f_82481_).m_82541_();
    }

    static Vec3 direita(Vec3 frente) {
        return new Vec3(-frente.f_82481_, 0, frente.f_82479_);
    }

    static Vec3 destino(AlmaCenaInfo c, Vec3 de, Vec3 frente) {
        return c.alvo() != null ? c.alvo() : de.m_82549_(frente.m_82490_(9.0));
    }

    static Vec3 peito(Entity e, float pt) {
        return e.m_20318_(pt).m_82520_(0, e.m_20206_() * 0.62, 0);
    }

    static Vec3[] plano(Vec3 normal) {
        // Builds two unit vectors perpendicular to the normal and to each other; a near-zero
        // normal falls back to straight up, and a near-vertical one crosses with the X axis
        // instead so the cross product never collapses.
        Vec3 n = normal.m_82556_() < 1e-8 ? CIMA : normal.m_82541_();
        Vec3 apoio = Math.abs(n.f_82480_) < 0.9 ? CIMA : new Vec3(1, 0, 0);
        Vec3 a = apoio.m_82537_(n).m_82541_();
        return new Vec3[]{a, n.m_82537_(a).m_82541_()};
    }

    static Vec3 curva(Vec3 inicio, Vec3 meio, Vec3 fim, double s) {
        // Quadratic Bezier: s = 0 gives inicio, s = 1 gives fim, and s = 0.5 mixes a quarter
        // inicio, half meio and a quarter fim.
        double t = 1.0 - s;
        return new Vec3(
                t * t * inicio.f_82479_ + 2 * t * s * meio.f_82479_ + s * s * fim.f_82479_,
                t * t * inicio.f_82480_ + 2 * t * s * meio.f_82480_ + s * s * fim.f_82480_,
                t * t * inicio.f_82481_ + 2 * t * s * meio.f_82481_ + s * s * fim.f_82481_);
    }

    static void estouro(DsDesenho.Pincel pincel, Vec3 a, Vec3 dir, float k,
                        double raio, int cor, int cor2, int riscos) {
        // k is the burst's progress in [0, 1]: alpha falls linearly to zero as k reaches 1 while
        // the ring radius eases out from 25% to 100% of raio.
        float so = 1f - k;
        Vec3[] base = plano(dir);
        double r = raio * (0.25 + 0.75 * ApoioCurvas.saida(k));
        pincel.anel(a, dir, r * 0.78, r, DsDesenho.argb(0.85f * so, cor),
                DsDesenho.argb(0, cor), 48);
        pincel.anel(a, dir, r * 0.42, r * 0.5, DsDesenho.argb(0.6f * so, cor2),
                DsDesenho.argb(0, cor2), 32);
        for (int i = 0; i < riscos; i++) {
            double ang = Math.PI * 2 * i / riscos + ApoioCurvas.sorteio(i, 3) * 0.4;
            Vec3 d = base[0].m_82490_(Math.cos(ang)).m_82549_(base[1].m_82490_(Math.sin(ang)))
                    .m_82549_(dir.m_82541_().m_82490_(-0.25)).m_82541_();
            double comp = raio * (0.3 + 0.35 * ApoioCurvas.sorteio(i, 4));
            pincel.faisca(a.m_82549_(d.m_82490_(r * 0.7)), d, comp, 0.055 * so + 0.01,
                    DsDesenho.argb(0.95f * so, i % 2 == 0 ? cor2 : cor));
        }
        pincel.brilho(a, raio * 0.28 * so + 0.1, DsDesenho.argb(0.5f * so, cor));
    }

    static void fitaBarata(DsDesenho.Pincel pincel, Vec3 de, Vec3 para, float larg,
                           float alfa, int cor) {
        pincel.fita(new Vec3[]{de, de.m_165921_(para, 0.5), para},
                new float[]{larg * 0.5f, larg, larg * 0.7f},
                new int[]{DsDesenho.argb(alfa * 0.5f, cor), DsDesenho.argb(alfa, cor),
                        DsDesenho.argb(alfa, cor)}, true);
    }

    static void riscoEntrando(DsDesenho.Pincel pincel, Vec3 c, int i, int total,
                              float u, double raio, float alfa, int cor) {
        // Spreads total directions over a sphere: y steps from near 1 to near -1 while the angle
        // advances about 2.4 radians each time, so points do not line up. The phase cycles with u,
        // moving each spark inward from raio toward the centre while its alpha rises and falls as
        // a sine.
        double y = 1.0 - 2.0 * (i + 0.5) / total;
        double rr = Math.sqrt(Math.max(0, 1.0 - y * y));
        double th = i * 2.399963;
        Vec3 d = new Vec3(Math.cos(th) * rr, y, Math.sin(th) * rr);
        float fase = (u * 0.17f + (float) i / total) % 1f;
        pincel.faisca(c.m_82549_(d.m_82490_(raio * (1f - fase) + 0.08)), d.m_82490_(-1),
                0.2 + 0.14 * (1f - fase), 0.022, DsDesenho.argb(alfa * (float) Math.sin(Math.PI * fase), cor));
    }

    static void aroVivo(DsDesenho.Pincel pincel, Vec3 c, double raio, double onda,
                        float fase, float larg, int cor, int pontos) {
        Vec3[] pts = new Vec3[pontos + 1];
        float[] larguras = new float[pontos + 1];
        int[] cores = new int[pontos + 1];
        for (int i = 0; i <= pontos; i++) {
            double th = Math.PI * 2 * i / pontos;
            // Radius wobbles with three- and five-lobe waves drifting in opposite directions; the
            // last point repeats angle 0, so the ribbon closes on itself.
            double r = raio + onda * Math.sin(3 * th + fase) + onda * 0.55 * Math.sin(5 * th - fase * 0.6);
            pts[i] = c.m_82520_(Math.cos(th) * r, onda * 0.4 * Math.sin(2 * th + fase * 0.7),
                    Math.sin(th) * r);
            larguras[i] = larg;
            cores[i] = cor;
        }
        pincel.fita(pts, larguras, cores, true);
    }
}
