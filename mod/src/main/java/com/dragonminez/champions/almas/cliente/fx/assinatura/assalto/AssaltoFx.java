package com.dragonminez.champions.almas.cliente.fx.assinatura.assalto;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Recursos compartilhados pelos efeitos de CHAMADO DE ASSALTO: direções, posição
 * das mãos da Alma, curvas de suavização e traçado de raios e fitas.
 */
final class AssaltoFx {
    /** Instantes do cartão em que o golpe deixa a mão e atinge o alvo. */
    static final float DISPARO = 7.0F;
    /**
     * IMPACTO minus DISPARO is the 2-unit travel time that ponta and DuplaAssalto.feixe divide by.
     */
    static final float IMPACTO = 9.0F;
    static final float GOLPE_CLIPE = 7.2F;

    static final Vec3 CIMA = new Vec3(0, 1, 0);
    private static final double MAOS_ALTURA = 1.05D;
    private static final double MAOS_FRENTE = 0.62D;

    private AssaltoFx() {}

    /**
     * Only tipo 0 and 3 pass; the effects below return early otherwise.
     */
    static boolean golpeia(AlmaCenaInfo c) { return c.tipo() == 0 || c.tipo() == 3; }

    /** Direção horizontal da Alma até o alvo, ou a do olhar do autor. */
    static Vec3 frente(AlmaCenaInfo c, float pt) {
        Vec3 o = c.ondeDuplo();
        Vec3 a = c.alvo();
        if (o != null && a != null) {
            Vec3 d = new Vec3(a.f_82479_ - o.f_82479_, 0, a.f_82481_ - o.f_82481_);
            // The squared horizontal distance must exceed 0.05 (about 0.22 blocks); closer than
            // that the direction is unstable, so the author's yaw is used instead.
            if (d.m_82556_() > 0.05D) return d.m_82541_();
        }
        Entity autor = c.autor();
        // With neither target nor author, the direction falls back to +Z.
        if (autor == null) return new Vec3(0, 0, 1);
        Vec3 v = Vec3.m_82498_(0, autor.m_5675_(pt));
        return new Vec3(v.f_82479_, 0, v.f_82481_).m_82541_();
    }

    /**
     * frente is horizontal and unit length, so crossing it with CIMA gives a horizontal unit
     * vector to the side.
     */
    static Vec3 lado(Vec3 frente) { return frente.m_82537_(CIMA); }

    /** Posição das mãos da Alma, à frente do torso. */
    static Vec3 maos(Vec3 onde, Vec3 frente) {
        return onde.m_82520_(0, MAOS_ALTURA, 0).m_82549_(frente.m_82490_(MAOS_FRENTE));
    }

    /** Ponta que viaja das mãos até o alvo entre o disparo e o impacto. */
    static Vec3 ponta(Vec3 maos, Vec3 alvo, float u) {
        // u = 8 gives (8 - 7) / 2 = 0.5, halfway. Clamped, so the point stays at the hands before
        // DISPARO and at the target from IMPACTO on.
        return maos.m_165921_(alvo, clamp01((u - DISPARO) / 2.0F));
    }

    static float clamp01(float v) { return Mth.m_14036_(v, 0.0F, 1.0F); }
    /**
     * sai eases out, sai(0.5) = 0.75; entra eases in, entra(0.5) = 0.25. Both clamp k first.
     */
    static float sai(float k) { k = clamp01(k); return 1.0F - (1.0F - k) * (1.0F - k); }
    static float entra(float k) { k = clamp01(k); return k * k; }
    /**
     * Reduced mode advances one step every 5 units instead of 2: u = 7.9 gives 3 normally and 1
     * reduced.
     */
    static int trecho(float u, boolean reduzido) { return Mth.m_14143_(u / (reduzido ? 5.0F : 2.0F)); }

    /**
     * Deterministic in its inputs, so the same a and b give the same value every frame. The 24 low
     * bits over 2^24 keep the result in [0, 1).
     */
    static float sorte(int a, int b) {
        int h = a * 73856093 ^ b * 19349663;
        h ^= h >>> 13;
        h *= 1274126177;
        h ^= h >>> 16;
        return (h & 0xFFFFFF) / 16777216.0F;
    }

    /** Faixa em zigue-zague usada pelos raios elétricos. */
    static void raio(DsDesenho.Pincel l, Vec3 a, Vec3 b, float amplitude, int partes, int semente,
                     float largura, int cor, int fio, float alfa) {
        // At least two segments are needed for an interior point to jitter.
        if (alfa <= 0.01F || partes < 2) return;
        Vec3 d = b.m_82546_(a);
        if (d.m_82556_() < 1.0E-4D) return;
        // When the bolt is mostly vertical (dy² over 80% of length²), its cross product with CIMA
        // would be near zero, so X is used as the reference.
        Vec3 ref = Math.abs(d.f_82480_) * Math.abs(d.f_82480_) > 0.8D * d.m_82556_() ? new Vec3(1, 0, 0) : CIMA;
        Vec3 u1 = d.m_82537_(ref).m_82541_();
        Vec3 u2 = d.m_82537_(u1).m_82541_();
        Vec3[] pts = new Vec3[partes + 1];
        float[] fora = new float[partes + 1];
        float[] dentro = new float[partes + 1];
        int[] cf = new int[partes + 1];
        int[] cd = new int[partes + 1];
        for (int i = 0; i <= partes; i++) {
            float t = (float) i / partes;
            // Endpoints get no offset, so the bolt stays pinned to a and b. The jitter is 0.45 ×
            // amplitude near the ends and the full amplitude at the middle.
            float presa = (i == 0 || i == partes) ? 0.0F : amplitude * (0.45F + 0.55F * Mth.m_14031_(t * (float) Math.PI));
            // Odd and even seeds per point keep the two offsets independent; each lies in [-presa,
            // presa).
            double ox = (sorte(semente, i * 2 + 1) - 0.5F) * 2.0F * presa;
            double oy = (sorte(semente, i * 2 + 2) - 0.5F) * 2.0F * presa;
            pts[i] = a.m_82549_(d.m_82490_(t)).m_82549_(u1.m_82490_(ox)).m_82549_(u2.m_82490_(oy));
            fora[i] = largura;
            dentro[i] = largura * 0.32F;
            cf[i] = DsDesenho.argb(alfa * 0.75F, cor);
            cd[i] = DsDesenho.argb(alfa, fio);
        }
        // Outer ribbon in cor at 75% alpha, then a core in fio at 32% width.
        l.fita(pts, fora, cf, true);
        l.fita(pts, dentro, cd, false);
    }

    /** Traço reto de três pontos com núcleo claro. */
    static void traco(DsDesenho.Pincel l, Vec3 a, Vec3 b, float largura, int cor, int fio, float alfa) {
        if (alfa <= 0.01F) return;
        Vec3[] p = {a, a.m_165921_(b, 0.5D), b};
        l.fita(p, new float[]{largura, largura, largura},
                new int[]{DsDesenho.argb(alfa * 0.8F, cor), DsDesenho.argb(alfa * 0.8F, cor), DsDesenho.argb(alfa * 0.8F, cor)}, true);
        l.fita(p, new float[]{largura * 0.3F, largura * 0.3F, largura * 0.3F},
                new int[]{DsDesenho.argb(alfa, fio), DsDesenho.argb(alfa, fio), DsDesenho.argb(alfa, fio)}, false);
    }
}
