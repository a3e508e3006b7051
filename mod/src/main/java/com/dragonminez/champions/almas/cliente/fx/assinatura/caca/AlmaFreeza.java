/*
 * Draws Freeza's death-beam signature: a glow that gathers at the fingertip, a laser from the
 * finger to the target, and an impact hole at the target with waves, sparks and a dark ember.
 * corpos builds the laser body through CacaKi between u 7 and 13. desenhar draws the charge glow,
 * the sound, a cheap ribbon in effect-only mode, and the impact from u 9 on. Both take the beam's
 * start from saida, so the glow, the laser and the ribbon begin at the same point.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.caca;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.phys.Vec3;

/** Freeza — Dedo da Morte. */
final class AlmaFreeza extends CacaAlma {

    private static final int COR_RAIO_CENTRO = 0xFF59FF, COR_RAIO_HALO = 0xD859FF, COR_RAIO_BORDA = 0x9238F2;

    private static final int CLARO = 0xFFE2FF, ESCURO = 0x1C0824;

    /**
     * Timeline in u: the beam fires at ATRAVESSA (7), its tail starts closing in at U_COLAPSO
     * (10.5), and it is gone by U_FIM (13).
     */
    private static final float ATRAVESSA = 7, U_COLAPSO = 10.5F, U_FIM = 13f;

    /**
     * Keys passed to som and faiscas that keep this clip's sound event and spark event apart.
     */
    private static final int S_RAIO = 0, F_FURO = 1;

    @Override
    String nomeClipe() { return "almas.freeza_raio"; }

    /**
     * Fingertip offset from the feet: 1.44 up, 0.9 forward along f and 0.33 to the right of f.
     */
    private static Vec3 dedo(Vec3 pe, Vec3 f) {
        return pe.m_82520_(0, 1.44, 0).m_82549_(f.m_82490_(.9)).m_82549_(CacaDesenho.direita(f).m_82490_(.33));
    }

    private static Vec3 saida(AlmaCenaInfo c, Vec3 f) {
        Vec3 o = c.ondeDuplo();
        Vec3 a = c.alvo();
        // At close range the origin slides part of the way toward a point 1.2 in front of the
        // target, taken at the owner's height. fracao is evaluated at the constant 7 over 6..9, so
        // this weight does not change with time.
        if (a != null && !c.aDistancia()) {
            Vec3 cola = new Vec3(a.f_82479_, o.f_82480_, a.f_82481_).m_82546_(f.m_82490_(1.2));
            return dedo(o.m_165921_(cola, CacaDesenho.entrando(CacaDesenho.fracao(ATRAVESSA, ATRAVESSA - 1f, ATRAVESSA + 2f))), f);
        }
        return dedo(o, f);
    }

    @Override
    public void corpos(AlmaCenaInfo c, CacaKi.Estado e, float u) {
        Vec3 a = c.alvo();
        // Outside the 7..13 window there is no beam body.
        if (a == null || c.ondeDuplo() == null || u < ATRAVESSA || u > U_FIM) return;
        Vec3 de = saida(c, CacaDesenho.frente(c));
        Vec3 d = a.m_82546_(de);
        double dist = d.m_82553_();
        // Guards the division below when the finger sits almost on the target.
        if (dist < 0.1) return;
        Vec3 r = d.m_82490_(1.0 / dist);
        // The tip covers dist over 7..9, so at u = 8 the first term is half of dist. It then runs
        // past the target by ATRAVESSA times the eased fraction over 9..10.5.
        double ponta = dist * CacaDesenho.fracao(u, ATRAVESSA, ATRAVESSA + 2)
                + ATRAVESSA * CacaDesenho.saindo(CacaDesenho.fracao(u, ATRAVESSA + 2, U_COLAPSO));
        // The tail sweeps forward over 10.5..13 toward dist + 7, shrinking the beam from behind
        // until the length check below drops it.
        double cauda = (dist + ATRAVESSA) * CacaDesenho.suave(CacaDesenho.fracao(u, U_COLAPSO, U_FIM));
        if (ponta - cauda < 0.05) return;
        // Thickness falls linearly from 1.25 to 1.25 × 0.45 = 0.5625 at U_FIM.
        float tam = 1.25f * (1 - 0.55f * CacaDesenho.fracao(u, U_COLAPSO, U_FIM));
        CacaKi.laser(e, de.m_82549_(r.m_82490_(cauda)), r, (float) (ponta - cauda),
                tam, u, 400, COR_RAIO_CENTRO, COR_RAIO_HALO, COR_RAIO_BORDA);
    }

    @Override
    void desenhar(AlmaCenaInfo c, AlmaAssinaturaFx fx, CacaKi.Estado e, float u) {
        Vec3 o = c.ondeDuplo();
        if (o == null) return;
        Vec3 f = CacaDesenho.frente(c);

        // The charge glow lasts from 2.5 to 8. Before 7 it tracks the finger on the animated pose
        // from pe; after that it sits at the fired beam's origin and fades out over 7..8.
        if (u >= 2.5f && u <= ATRAVESSA + 1) {
            Vec3 p = CacaDesenho.naFrente(fx.luz(),
                    u < ATRAVESSA ? dedo(CacaDesenho.pe(c, u), f) : saida(c, f), 0.1);
            float t = CacaDesenho.fracao(u, 2.5f, ATRAVESSA);
            float so = 1 - CacaDesenho.fracao(u, ATRAVESSA, ATRAVESSA + 1);
            // The glow radius grows from 0.05 at u 2.5 to 0.18 at u 7.
            double r = 0.05 + 0.13 * t;
            Vec3[] tl = CacaDesenho.tela(fx.luz(), p);
            fx.veu().disco(p, tl[2], r * 1.5, DsDesenho.argb(0.85f * so, COR_RAIO_HALO),
                    DsDesenho.argb(0, COR_RAIO_HALO), 12);
            fx.veu().disco(p, tl[2], r * 0.55, DsDesenho.argb(so, CLARO), DsDesenho.argb(0.5f * so, CLARO), 10);
            double risco = 0.2 + 0.75 * t * t;
            // Four streaks along the screen's right, left, up and down axes. Their length grows
            // quadratically from 0.2 to 0.95.
            for (int i = 0; i < 4; i++) {
                Vec3 d = i < 2 ? tl[0].m_82490_(i == 0 ? 1 : -1) : tl[1].m_82490_(i == 2 ? 1 : -1);
                fx.luz().faisca(p, d, risco, 0.022, DsDesenho.argb(0.95f * so, CLARO));
            }
        }

        Vec3 a = c.alvo();
        if (a == null) return;
        som(c, fx, e, S_RAIO, u, ATRAVESSA, "almas.chamado_assalto", saida(c, f), 0.55f, 1.7f);

        // só efeito: um canal barato no lugar do laser.
        if (c.soEfeito() && u >= ATRAVESSA && u <= U_FIM) raioBarato(fx, saida(c, f), a, u);

        // The impact starts at 9, when the tip term first reaches dist.
        if (u < ATRAVESSA + 2) return;
        faiscas(c, fx, e, F_FURO, u, ATRAVESSA + 2, a, 12, COR_RAIO_CENTRO, 0.24f);
        furo(c, fx, a, a.m_82546_(saida(c, f)), u);
    }

    // uma fita simples do dedo até o alvo, que cresce e depois apaga.
    private static void raioBarato(AlmaAssinaturaFx fx, Vec3 de, Vec3 a, float u) {
        float t = CacaDesenho.fracao(u, ATRAVESSA, ATRAVESSA + 2);
        float so = 1 - CacaDesenho.fracao(u, U_COLAPSO, U_FIM);
        fx.luz().fita(new Vec3[]{de, de.m_165921_(a, t)}, new float[]{0.1f, 0.1f},
                new int[]{DsDesenho.argb(so, COR_RAIO_CENTRO), DsDesenho.argb(so, CLARO)}, false);
    }

    // o furo no alvo: anéis de onda, faíscas em volta e uma brasa escura no miolo.
    private static void furo(AlmaCenaInfo c, AlmaAssinaturaFx fx, Vec3 a, Vec3 d, float u) {
        // Falls back to the owner's facing when the beam direction is nearly zero and cannot be
        // normalized.
        Vec3 r = d.m_82556_() < 1.0E-3 ? CacaDesenho.frente(c) : d.m_82541_();
        float t = CacaDesenho.fracao(u, ATRAVESSA + 2, U_FIM);

        // tamanhos escalados pela distância da câmera.
        Vec3 pf = CacaDesenho.naFrente(fx.luz(), a, 0.55);
        double lg = CacaDesenho.longe(fx.luz(), a);

        // The waves and sparks end at U_FIM, while the ember below runs on to u 23.
        if (t < 1) {
            CacaDesenho.onda(fx, a, r, (0.2 + 1.25 * CacaDesenho.saindo(t)) * lg, 0.08 * lg,
                    COR_RAIO_HALO, (1 - t) * 0.95f, 40);
            CacaDesenho.onda(fx, a.m_82546_(r.m_82490_(0.5)), r, (0.1 + 0.65 * CacaDesenho.saindo(t)) * lg,
                    0.05 * lg, CLARO, (1 - t) * 0.8f, 32);

            if (!c.soEfeito()) {
                // Picks a base axis that is not nearly parallel to r, so that the cross products
                // give two valid axes perpendicular to the beam.
                Vec3 base = Math.abs(r.f_82480_) < 0.9 ? CacaDesenho.CIMA : new Vec3(1, 0, 0);
                Vec3 e1 = base.m_82537_(r).m_82541_();
                Vec3 e2 = r.m_82537_(e1).m_82541_();
                for (int i = 0; i < 9; i++) {
                    // 2.399963 rad is the golden angle, which spreads the nine sparks evenly
                    // around the cone. fixo(i) and fixo(i + 9) give each spark its own opening and
                    // reach.
                    double ang = i * 2.399963;
                    double abre = 0.1 + 0.28 * CacaDesenho.fixo(i);
                    Vec3 dir = r.m_82549_(e1.m_82490_(Math.cos(ang) * abre))
                            .m_82549_(e2.m_82490_(Math.sin(ang) * abre)).m_82541_();
                    Vec3 p = a.m_82549_(dir.m_82490_(0.3
                            + (1.4 + 2.4 * CacaDesenho.fixo(i + 9)) * CacaDesenho.saindo(t) * lg));
                    fx.luz().faisca(p, dir, 0.55 * (1 - t) * lg, 0.035 * lg,
                            DsDesenho.argb(1 - t, CLARO));
                    fx.veu().faisca(p, dir, 0.42 * (1 - t) * lg, 0.06 * lg,
                            DsDesenho.argb(0.9f * (1 - t), COR_RAIO_HALO));
                }
            }
        }
        // brasa no furo: acende rápido (9..9.5), pulsa e some devagar (17..23).
        float brasa = CacaDesenho.fracao(u, 9, 9.5f) * (1 - CacaDesenho.fracao(u, 17, 23));
        if (brasa > 0) {
            // The ember's outer disc pulses by ±15 %.
            double bate = 1 + 0.15 * Math.sin(u * 1.3);
            Vec3 n = CacaDesenho.tela(fx.luz(), pf)[2];
            fx.veu().disco(pf, n, 0.2 * bate * lg, DsDesenho.argb(0.95f * brasa, COR_RAIO_BORDA),
                    DsDesenho.argb(0, COR_RAIO_BORDA), 14);
            fx.veu().disco(pf, n, 0.085 * lg, DsDesenho.argb(brasa, ESCURO),
                    DsDesenho.argb(0.8f * brasa, ESCURO), 10);
        }
    }
}
