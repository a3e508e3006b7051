/*
 * Shared helpers for the hunter soul effects: time fractions and easing curves, ground and camera
 * direction frames, an interpolated foot position, and ribbon primitives. Each primitive draws a
 * wide veil layer plus a thinner light core along the same points. Callers combine `fracao` with
 * an easing curve to turn scene time `u` into progress for each stage.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.caca;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class CacaDesenho {

    static final float U_DISPARO = 7.0F;
    static final float U_ARRANCA = 6.0F;
    static final float U_GOLPE = 9.0F;

    private CacaDesenho() {
    }

    static final Vec3 CIMA = new Vec3(0, 1, 0);
    private static final Vec3 FRENTE_PADRAO = new Vec3(0, 0, 1);

    static boolean ehGolpe(AlmaCenaInfo c) {
        // Scene kinds 0 and 3 are the only ones that get clips or drawing.
        return c.tipo() == 0 || c.tipo() == 3;
    }

    static float fracao(float u, float de, float ate) {
        // An empty or reversed range acts as a step at `ate`.
        if (ate <= de) {
            return u >= ate ? 1F : 0F;
        }
        // Clamped linear progress, for example u = 7.75 over 6.5–9 gives 0.5.
        return Math.max(0F, Math.min(1F, (u - de) / (ate - de)));
    }

    static float saindo(float t) {
        // Ease-out: 0.5 maps to 0.75.
        return 1F - (1F - t) * (1F - t);
    }

    static float entrando(float t) {
        return t * t;
    }

    static float suave(float t) {
        return t * t * (3 - 2 * t);
    }

    /**
     * Ease-out with a bump up to 35%, so it overshoots mid-way (0.5 gives about 1.01) before
     * settling at exactly 1.
     */
    static float estalo(float t) {
        if (t >= 1F) {
            return 1F;
        }
        return saindo(t) * (1F + 0.35F * (float) Math.sin(t * Math.PI));
    }

    // deterministic pseudo-random value in [0, 1) for a given index
    static double fixo(int i) {
        double x = Math.sin(i * 12.9898 + 4.1414) * 43758.5453;
        return x - Math.floor(x);
    }

    /**
     * A live body's position wins. Otherwise the double slides with ease-in between u 6 and 9
     * toward a point 1.2 short of the target at its own height. It stays put for ranged scenes,
     * before u 6, or when it is already on the target horizontally.
     */
    static Vec3 pe(AlmaCenaInfo c, float u) {
        Entity e = c.corpo();
        if (e != null) {
            return e.m_20182_();
        }
        Vec3 onde = c.ondeDuplo();
        Vec3 alvo = c.alvo();
        if (onde == null || alvo == null || u < U_ARRANCA || c.aDistancia()) {
            return onde;
        }
        Vec3 rumo = new Vec3(alvo.f_82479_ - onde.f_82479_, 0, alvo.f_82481_ - onde.f_82481_);
        if (rumo.m_82556_() < 1.0E-4) {
            return onde;
        }
        Vec3 fim = new Vec3(alvo.f_82479_, onde.f_82480_, alvo.f_82481_)
                .m_82546_(rumo.m_82541_().m_82490_(1.2));
        return onde.m_165921_(fim, entrando(fracao(u, U_ARRANCA, U_GOLPE)));
    }

    static Vec3 frente(AlmaCenaInfo c) {
        Vec3 onde = c.ondeDuplo();
        Vec3 alvo = c.alvo();
        // A flat direction to the target is used only if it is longer than about 0.22 (squared
        // length above 0.05); otherwise the author's flattened facing is used, and +Z as a last
        // resort.
        if (onde != null && alvo != null) {
            Vec3 rumo = new Vec3(alvo.f_82479_ - onde.f_82479_, 0, alvo.f_82481_ - onde.f_82481_);
            if (rumo.m_82556_() > 0.05) {
                return rumo.m_82541_();
            }
        }
        Entity autor = c.autor();
        if (autor != null) {
            Vec3 cara = autor.m_20154_();
            Vec3 chao = new Vec3(cara.f_82479_, 0, cara.f_82481_);
            if (chao.m_82556_() > 1.0E-4) {
                return chao.m_82541_();
            }
        }
        return FRENTE_PADRAO;
    }

    static Vec3 direita(Vec3 frente) {
        // Quarter turn in the ground plane: (0,0,1) becomes (-1,0,0).
        return new Vec3(-frente.f_82481_, 0, frente.f_82479_);
    }

    /**
     * Returns a screen basis at `p`: a horizontal side vector, an up vector, and the direction
     * toward the camera. There is a fixed fallback when the camera is on `p` or straight above or
     * below it.
     */
    static Vec3[] tela(DsDesenho.Pincel pincel, Vec3 p) {
        Vec3 olho = pincel.camera().m_82546_(p);
        olho = olho.m_82556_() < 1.0E-6 ? FRENTE_PADRAO : olho.m_82541_();
        Vec3 direita = CIMA.m_82537_(olho);
        direita = direita.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : direita.m_82541_();
        return new Vec3[]{direita, olho.m_82537_(direita).m_82541_(), olho};
    }

    static Vec3 naFrente(DsDesenho.Pincel pincel, Vec3 p, double quanto) {
        Vec3 direita = pincel.camera().m_82546_(p);
        return direita.m_82556_() < 1.0E-6 ? p : p.m_82549_(direita.m_82541_().m_82490_(quanto));
    }

    static double longe(DsDesenho.Pincel pincel, Vec3 p) {
        // Scale factor from camera distance over 9, clamped to [1, 2.4]: 18 blocks gives 2, and 9
        // or nearer gives 1.
        return Math.max(1.0, Math.min(2.4, p.m_82546_(pincel.camera()).m_82553_() / 9.0));
    }

    static void fita(AlmaAssinaturaFx fx, Vec3[] pts, float[] larg, int cor, int miolo, float alfa) {
        int n = pts.length;
        int[] cv = new int[n], cl = new int[n];
        float[] fina = new float[n];
        for (int i = 0; i < n; i++) {
            // Alpha rises linearly from 0 at the first point to full at the last; a single point
            // gets full alpha.
            float t = n == 1 ? 1F : (float) i / (n - 1);
            cv[i] = DsDesenho.argb(alfa * 0.85F * t, cor);
            cl[i] = DsDesenho.argb(alfa * 1.0F * t, miolo);
            fina[i] = larg[i] * 0.42F;
        }
        fx.veu().fita(pts, larg, cv, true);
        fx.luz().fita(pts, fina, cl, true);
    }

    static void lua(AlmaAssinaturaFx fx, Vec3 centro, Vec3 eixo, Vec3 lado,
                    double comp, double curva, double largura, int cor, int miolo, float alfa) {
        final int N = 9;
        Vec3[] pts = new Vec3[N];
        float[] w = new float[N];
        int[] cv = new int[N], cl = new int[N];
        float[] fina = new float[N];
        for (int i = 0; i < N; i++) {
            // t runs from -1 to 1 over 9 points; the offset (1 − t²)·curva bows the middle out by
            // `curva` along `lado`.
            double t = (i / (N - 1.0)) * 2 - 1;
            pts[i] = centro.m_82549_(eixo.m_82490_(t * comp))
                    .m_82549_(lado.m_82490_((1 - t * t) * curva));
            // Sine profile: 0 at both ends and 1 at the centre, so the crescent tapers to a 0.005
            // width at its tips.
            float s = (float) Math.sin((t + 1) * Math.PI / 2);
            w[i] = 0.005F + (float) largura * s;
            fina[i] = w[i] * 0.40F;
            cv[i] = DsDesenho.argb(alfa * 0.90F * s, cor);
            cl[i] = DsDesenho.argb(alfa * 1.0F * s, miolo);
        }
        fx.veu().fita(pts, w, cv, true);
        fx.luz().fita(pts, fina, cl, true);
    }

    static void onda(AlmaAssinaturaFx fx, Vec3 centro, Vec3 eixo, double raio, double largura,
                     int cor, float alfa, int segs) {
        // The veil ring spans `largura` inward from `raio`, and the light ring straddles `raio`
        // and fades to transparent outward.
        fx.veu().anel(centro, eixo, Math.max(0, raio - largura), raio, DsDesenho.argb(alfa * 0.8F, cor),
                DsDesenho.argb(alfa * 0.25F, cor), segs);
        fx.luz().anel(centro, eixo, Math.max(0, raio - largura * 0.5), raio + largura * 0.5,
                DsDesenho.argb(alfa * 1.0F, cor), DsDesenho.argb(0, cor), segs);
    }

}
