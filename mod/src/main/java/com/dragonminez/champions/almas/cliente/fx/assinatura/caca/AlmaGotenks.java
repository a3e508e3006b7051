/*
 * Draws Gotenks' ghost attack: four ghosts leave the mouth at staggered times, orbit the owner,
 * then curve into the target and burst on arrival. NASCE, PARTE and CHEGA hold each ghost's spawn,
 * departure and arrival times. onde gives a ghost's position at any time, so its trail and motion
 * direction are read by calling it at earlier times. corpos adds body explosions for the second
 * and fourth arrivals. desenhar adds the sounds, sparks, bursts and a single screen shake after
 * the last arrival.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.caca;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.phys.Vec3;

/** Gotenks — fantasmas kamikaze. */
final class AlmaGotenks extends CacaAlma {

    // lilás do brilho, roxo do rastro, branco do corpo, sombra da borda, tinta dos olhos e da boca.
    private static final int LILAS = 0xB7A0FF, ROXO = 0x7E63E8, BRANCO = 0xF7F4FF, SOMBRA = 0xD3CAFA, TINTA = 0x241C3C;

    /**
     * Must equal the length of the three timing arrays, which every loop indexes by ghost.
     */
    private static final int N = 4;

    // cada fantasma nasce, parte da ronda e chega ao alvo nesses tempos.
    private static final float[] NASCE = {1.2f, 2.3f, 3.4f, 4.5f};
    private static final float[] PARTE = {6.2f, 6.5f, 6.9f, 7.4f};
    private static final float[] CHEGA = {8.5f, 9.0f, 9.7f, 10.5f};
    private static final double RAIO = 0.36;

    private static final int S_SOPRO = 0, S_ESTOURO = 1;
    /**
     * The per-ghost keys F_ESTOURO + i take 8..11 and S_ESTOURO + i takes 1..4, so TRANCO at 15
     * and S_SOPRO at 0 do not collide with them.
     */
    private static final int F_ESTOURO = 8, TRANCO = 15;

    @Override
    String nomeClipe() { return "almas.gotenks_fantasmas"; }

    private static Vec3 boca(AlmaCenaInfo c, Vec3 f) {
        return c.ondeDuplo().m_82520_(0, 1.45, 0).m_82549_(f.m_82490_(0.35));
    }

    // órbita do fantasma i em volta do dono.
    private static Vec3 ronda(AlmaCenaInfo c, int i, float ux) {
        Vec3 o = c.ondeDuplo();
        // The ghosts sit 90° apart and the ring turns 0.22 rad per unit of u. Radius swings
        // between 1.2 and 1.4, and height is 1.85 ± 0.2 plus 0.1 per index.
        double ang = i * (Math.PI / 2) + ux * 0.22;
        double r = 1.3 + 0.1 * Math.sin(ux * 0.5 + i);
        return o.m_82520_(Math.cos(ang) * r, 1.85 + Math.sin(ux * 0.6 + i * 1.7) * 0.2 + i * 0.1, Math.sin(ang) * r);
    }

    // sai da boca para a ronda; depois de PARTE, faz uma curva até o alvo, pares por um lado e ímpares pelo outro.
    private static Vec3 onde(AlmaCenaInfo c, int i, float ux, Vec3 f) {
        // Without a target, or before departure, the ghost eases from the mouth to its orbit point
        // over 1.5 units after spawning.
        if (ux < PARTE[i] || c.alvo() == null) {
            Vec3 alvoRonda = ronda(c, i, ux);
            return boca(c, f).m_165921_(alvoRonda, CacaDesenho.saindo(CacaDesenho.fracao(ux, NASCE[i], NASCE[i] + 1.5f)));
        }
        // Freezing the orbit point at PARTE makes the flight start exactly where the orbit left
        // off.
        Vec3 p0 = ronda(c, i, PARTE[i]);
        Vec3 a = c.alvo();
        double lado = i % 2 == 0 ? 1 : -1;
        // The control point sits halfway to the target, pushed sideways and upward. Even ghosts go
        // right and odd ones left. For example, ghost 3 is pushed 3.9 left and 2.55 up.
        Vec3 meio = p0.m_165921_(a, 0.5).m_82549_(CacaDesenho.direita(f).m_82490_(lado * (2.4 + i * 0.5)))
                .m_82520_(0, 1.2 + i * 0.45, 0);
        float t = CacaDesenho.fracao(ux, PARTE[i], CHEGA[i]);
        // Raising t to 1.5 makes the ghost start slowly and accelerate into the target.
        t = (float) Math.pow(t, 1.5);
        // Two lerps and a lerp between them evaluate a quadratic Bézier curve from p0 through meio
        // to the target.
        Vec3 q0 = p0.m_165921_(meio, t);
        Vec3 q1 = meio.m_165921_(a, t);
        return q0.m_165921_(q1, t);
    }

    @Override
    public void corpos(AlmaCenaInfo c, CacaKi.Estado e, float u) {
        Vec3 a = c.alvo();
        if (a == null) return;
        // Only the second ghost (at 9.0, size 1.0) and the last ghost (at 10.5, size 1.5) get a
        // body explosion.
        CacaKi.explosao(e, 0, a, 1.0f, u - CHEGA[1], 0xE8E0FF, LILAS, 0xFFFFFF);
        CacaKi.explosao(e, 1, a, 1.5f, u - CHEGA[3], 0xE8E0FF, ROXO, 0xFFFFFF);
    }

    @Override
    void desenhar(AlmaCenaInfo c, AlmaAssinaturaFx fx, CacaKi.Estado e, float u) {
        if (c.ondeDuplo() == null) return;
        Vec3 f = CacaDesenho.frente(c);
        Vec3 a = c.alvo();

        som(c, fx, e, S_SOPRO, u, NASCE[0] - 0.4f, "almas.chamado_apoio", boca(c, f), 0.4f, 1.5f);

        // só efeito: desenha só os fantasmas ímpares.
        for (int i = 0; i < N; i++) {
            if (c.soEfeito() && i % 2 == 0) continue;
            // With no target the ghosts never fly off and stay until three units before the clip's
            // duration.
            float fim = a == null ? c.dur() - 3 : CHEGA[i];
            if (u >= NASCE[i] && u < fim) fantasma(c, fx, i, u, f);
            if (a != null) {
                // Each burst lasts 6 units and receives t from 0 to 1.
                if (u >= CHEGA[i] && u <= CHEGA[i] + 6) estouro(c, fx, a, i, (u - CHEGA[i]) / 6f);
                // The last ghost is louder. Pitch drops 0.17 per ghost: 1.75, 1.58, 1.41, 1.24.
                som(c, fx, e, S_ESTOURO + i, u, CHEGA[i], "almas.chamado_assalto", a, i == N - 1 ? 0.7f : 0.42f, 1.75f - i * 0.17f);
                faiscas(c, fx, e, F_ESTOURO + i, u, CHEGA[i], a, i == N - 1 ? 22 : 10,
                        BRANCO, i == N - 1 ? 0.4f : 0.25f);
            }
        }
        // The shake happens once, guarded by e.umaVez(TRANCO), after the last arrival.
        if (a != null && u >= CHEGA[N - 1] && e.umaVez(TRANCO)) fx.tranco(0.7f);
    }

    // o estouro de cada fantasma no alvo: um anel de onda e um clarão que some.
    private static void estouro(AlmaCenaInfo c, AlmaAssinaturaFx fx, Vec3 a, int i, float t) {
        // Offsets each burst around the target by 1.9 rad per index so that the bursts do not
        // overlap.
        double ang = i * 1.9;
        Vec3 p = a.m_82520_(Math.cos(ang) * 0.35, 0.3 * Math.sin(ang * 2), Math.sin(ang) * 0.35);
        Vec3 n = CacaDesenho.tela(fx.luz(), p)[2];
        double r = ((i == N - 1 ? 2.6 : 1.5) * CacaDesenho.saindo(t) + 0.2)
                * CacaDesenho.longe(fx.luz(), a);
        CacaDesenho.onda(fx, p, n, r, 0.16, LILAS, (1 - t) * 0.95f, 40);
        fx.veu().disco(p, n, r * 0.72, DsDesenho.argb((1 - t) * (1 - t) * 0.85f, BRANCO),
                DsDesenho.argb(0, LILAS), 22);
    }

    // o fantasma: corpo, rastro atrás, cauda ondulando, olhos e boca.
    private static void fantasma(AlmaCenaInfo c, AlmaAssinaturaFx fx, int i, float u, Vec3 f) {
        Vec3 p = onde(c, i, u, f);
        // A sample 0.35 earlier gives the motion direction used to orient the tail and the face.
        Vec3 atras = onde(c, i, u - 0.35f, f);
        float nasce = CacaDesenho.estalo(CacaDesenho.fracao(u, NASCE[i], NASCE[i] + 1.2f));
        // cresce com a distância da câmera, mas menos que ela.
        double r = RAIO * nasce * Math.pow(CacaDesenho.longe(fx.luz(), p), 0.6);
        if (r < 0.01) return;

        Vec3[] tl = CacaDesenho.tela(fx.luz(), p);
        Vec3 dir = tl[0], up = tl[1], olho = tl[2];
        Vec3 mov = p.m_82546_(atras);
        double mx = mov.m_82526_(dir), my = mov.m_82526_(up);
        double m = Math.sqrt(mx * mx + my * my);
        boolean corre = u >= PARTE[i];
        // While flying, the tail points opposite the on-screen motion. While orbiting, it hangs
        // down (ty −1) with a slow sideways sway.
        double tx = m > 0.001 && corre ? -mx / m : Math.sin(u * 0.45 + i) * 0.25;
        double ty = m > 0.001 && corre ? -my / m : -1;
        Vec3 cauda = dir.m_82490_(tx).m_82549_(up.m_82490_(ty)).m_82541_();
        Vec3 ladoCauda = olho.m_82537_(cauda).m_82541_();

        fx.luz().brilho(p, r * 2.1, DsDesenho.argb(0.4f, LILAS));

        if (corre && !c.soEfeito()) {
            int n = 7;
            Vec3[] ps = new Vec3[n];
            float[] w = new float[n];
            for (int j = 0; j < n; j++) {
                // The trail uses seven past positions 0.28 apart, 1.68 units back in all. Width
                // rises from 0 at the oldest point to 1.1 r at the ghost.
                ps[j] = onde(c, i, u - (n - 1 - j) * 0.28f, f);
                w[j] = (float) (r * 1.1 * (j / (n - 1.0)));
            }
            CacaDesenho.fita(fx, ps, w, ROXO, BRANCO, 0.8f);
        }

        int n = 7;
        double comp = r * (corre ? 3.1 : 2.3);
        Vec3[] cs = new Vec3[n];
        float[] cw = new float[n];
        int[] cc = new int[n];
        for (int j = 0; j < n; j++) {
            float t = j / (n - 1f);
            // The wave's amplitude grows toward the tail tip. Width tapers from 1.95 r + 0.01 at
            // the body to 0.01 at the tip.
            double onda = Math.sin(u * 1.1 + i * 1.3 - t * 4.2) * r * 0.42 * t;
            cs[j] = p.m_82549_(cauda.m_82490_(comp * t)).m_82549_(ladoCauda.m_82490_(onda));
            cw[j] = (float) (r * 1.95 * Math.pow(1 - t, 0.75)) + 0.01f;
            cc[j] = DsDesenho.argb(0.97f, DsDesenho.mix(BRANCO, SOMBRA, t));
        }
        fx.veu().fita(cs, cw, cc, false);

        fx.veu().disco(p, olho, r, DsDesenho.argb(0.98f, BRANCO), DsDesenho.argb(0.98f, BRANCO), 24);
        fx.veu().anel(p, olho, r * 0.86, r, DsDesenho.argb(0, SOMBRA), DsDesenho.argb(0.85f, SOMBRA), 24);

        // só efeito: sem olhos e boca.
        if (c.soEfeito()) return;

        // The face shifts toward the direction of motion while flying, and drifts gently while
        // orbiting.
        double vira = corre && m > 0.001 ? mx / m : Math.sin(u * 0.3 + i) * 0.5;
        Vec3 meio = p.m_82549_(dir.m_82490_(vira * r * 0.22)).m_82549_(up.m_82490_(r * 0.05));
        // s = −1 and 1 place the two eyes. Each gets a highlight and a slanted brow line.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 ol = meio.m_82549_(dir.m_82490_(s * r * 0.34)).m_82549_(up.m_82490_(r * 0.14));
            fx.veu().disco(ol, olho, r * 0.17, DsDesenho.argb(1, TINTA), DsDesenho.argb(1, TINTA), 12);
            fx.veu().disco(ol.m_82549_(dir.m_82490_(r * 0.05)).m_82549_(up.m_82490_(r * 0.06)), olho, r * 0.055,
                    DsDesenho.argb(1, BRANCO), DsDesenho.argb(1, BRANCO), 8);
            Vec3 s0 = ol.m_82549_(dir.m_82490_(s * r * 0.2)).m_82549_(up.m_82490_(r * 0.3));
            Vec3 s1 = ol.m_82546_(dir.m_82490_(s * r * 0.2)).m_82549_(up.m_82490_(r * 0.17));
            fx.veu().fita(new Vec3[]{s0, s1}, new float[]{(float) (r * 0.09), (float) (r * 0.09)},
                    new int[]{DsDesenho.argb(1, TINTA), DsDesenho.argb(1, TINTA)}, false);
        }
        int bn = 6;
        Vec3[] bs = new Vec3[bn];
        float[] bw = new float[bn];
        int[] bc = new int[bn];
        for (int j = 0; j < bn; j++) {
            // t runs from −1 to 1, so the mouth dips in the middle along 1 − t² and is thickest at
            // its centre.
            double t = j / (bn - 1.0) * 2 - 1;
            bs[j] = meio.m_82549_(dir.m_82490_(t * r * 0.36))
                    .m_82549_(up.m_82490_(-r * 0.2 - (1 - t * t) * r * 0.17 + t * r * 0.05));
            bw[j] = (float) (r * (0.05 + 0.1 * (1 - t * t)));
            bc[j] = DsDesenho.argb(1, TINTA);
        }
        fx.veu().fita(bs, bw, bc, false);
    }
}
