/*
 * Draws a client-side signature effect for one soul: a ki wolf that howls, leaps from beside the
 * double onto the target, then bites, followed by five claw slashes at the target. `corpos` places
 * the wolf body over time `u`, and `desenhar` adds the ring, sparks, zigzag trail, crescent claws,
 * sounds and a final shake. Both use the same frame: `frente` from `CacaDesenho`, `lado` from the
 * author's side, and the paw path from `patas`. Every one-shot event is keyed by a distinct id in
 * `K`, so each fires once.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.caca;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class AlmaYamcha extends CacaAlma {

    /**
     * Outer blue glow and inner near-white core, used as veil and light colours respectively.
     */
    private static final int AZUL = 0x3F8CFF, GELO = 0xE8F7FF;
    /**
     * Start times of the five claw slashes; the last also triggers the screen shake.
     */
    private static final float[] GARRAS = {9.0F, 10.3F, 11.6F, 12.9F, 14.4F};
    /**
     * One-shot ids: claws use 0–4 for sounds and 8–12 for sparks, and the shake uses 18, so none
     * may overlap.
     */
    private static final int SOM_GARRA = 0, FAISCA_GARRA = 8, FAISCA_LOBO = 16, FAISCA_SOME = 17;

    /**
     * The perpendicular to `frente` is negated when the author lies on its positive side, so the
     * wolf starts on the side of the double away from the author.
     */
    private static Vec3 lado(AlmaCenaInfo c, Vec3 frente) {
        Vec3 direita = CacaDesenho.direita(frente);
        Entity autor = c.autor();
        if (autor != null && c.ondeDuplo() != null) {
            if (autor.m_20182_().m_82546_(c.ondeDuplo()).m_82526_(direita) > 0.0) {
                direita = direita.m_82490_(-1.0);
            }
        }
        return direita;
    }

    /**
     * Requires a non-null `ondeDuplo`; every caller checks it first. The start point sits 1.5
     * sideways and 0.4 forward of the double. With a target, the path blends toward a point 1
     * below it, 1.4 short and 0.9 sideways between u 6.5 and 9, arcing up by sin(corrida·π)·1.5;
     * at u = 7.75 corrida is 0.5, so the hop peaks 1.5 high.
     */
    private static Vec3 patas(AlmaCenaInfo c, float u, Vec3 frente, Vec3 lado) {
        Vec3 duplo = c.ondeDuplo();
        Vec3 saida = duplo.m_82549_(lado.m_82490_(1.5)).m_82549_(frente.m_82490_(0.4));
        Vec3 alvo = c.alvo();
        if (alvo == null) {
            return saida;
        }
        Vec3 chegada = new Vec3(alvo.f_82479_, alvo.f_82480_ - 1.0, alvo.f_82481_)
                .m_82546_(frente.m_82490_(1.4))
                .m_82549_(lado.m_82490_(0.9));
        float corrida = CacaDesenho.fracao(u, 6.5F, 9.0F);
        return saida.m_165921_(chegada, corrida).m_82520_(0.0, Math.sin(corrida * Math.PI) * 1.5, 0.0);
    }

    @Override
    public void corpos(AlmaCenaInfo c, CacaKi.Estado K, float u) {
        // The wolf exists only for u in [2, 14.5].
        if (u < 2.0F || u > 14.5F || c.ondeDuplo() == null) {
            return;
        }
        Vec3 frente = CacaDesenho.frente(c);
        Vec3 lado = lado(c, frente);
        Vec3 onde = patas(c, u, frente, lado);
        // Scale snaps in over 2–3.4 with `estalo` overshoot (about 1.01 × 0.62 at the midpoint)
        // and shrinks to zero over 13–14.5.
        float latido = 0.62F * CacaDesenho.estalo(CacaDesenho.fracao(u, 2.0F, 3.4F))
                * (1.0F - CacaDesenho.fracao(u, 13.0F, 14.5F));
        Vec3 alvo = c.alvo();
        Vec3 cabeca = alvo == null ? frente
                : new Vec3(alvo.f_82479_ - onde.f_82479_, 0.0, alvo.f_82481_ - onde.f_82481_);
        // When the wolf stands almost on the target, the flat heading degenerates, so it keeps
        // facing `frente`.
        if (cabeca.m_82556_() < 0.001) {
            cabeca = frente;
        }
        // Three phases: howl before 6.5, leap until 9 with the fourth argument sweeping from -14
        // to 12, then bite. Each phase has its own clip-time formula.
        if (u < 6.5F) {
            CacaKi.lobo(K, onde, frente, 0.0, latido, "howl", (u - 2.0F) * 4.0, u);
        } else if (u < 9.0F) {
            CacaKi.lobo(K, onde, cabeca, -14.0 + 26.0 * CacaDesenho.fracao(u, 6.5F, 9.0F),
                    latido, "leap", 4.0 + (u - 6.5F) * 6.0, u);
        } else {
            // A sideways jitter of up to 0.04 that fades out by u = 13.
            double treme = Math.sin(u * 3.1) * 0.04
                    * (1.0F - CacaDesenho.fracao(u, 9.0F, 13.0F));
            CacaKi.lobo(K, onde.m_82549_(lado.m_82490_(treme)), cabeca, 0.0, latido,
                    "bite", (u - 9.0F) * 3.0, u);
        }
    }

    @Override
    String nomeClipe() {
        return "almas.yamcha_lobo";
    }

    @Override
    void desenhar(AlmaCenaInfo c, AlmaAssinaturaFx fx, CacaKi.Estado K, float u) {
        Vec3 duplo = c.ondeDuplo();
        if (duplo == null) {
            return;
        }
        Vec3 frente = CacaDesenho.frente(c);
        Vec3 lado = lado(c, frente);

        // Ground ring at the starting paws over u 2–5.5, growing from radius 0.4 to 2.2 with
        // ease-out while alpha drops from 0.9 to 0.
        if (!c.soEfeito() && u >= 2.0F && u <= 5.5F) {
            Vec3 onde = patas(c, 2.0F, frente, lado).m_82520_(0, 0.06, 0);
            float p = CacaDesenho.fracao(u, 2.0F, 5.5F);
            CacaDesenho.onda(fx, onde, CacaDesenho.CIMA, 0.4 + 1.8 * CacaDesenho.saindo(p), 0.16,
                    AZUL, (1.0F - p) * 0.9F, 64);
        }
        faiscas(c, fx, K, FAISCA_LOBO, u, 2.2F, patas(c, 2.0F, frente, lado).m_82520_(0, 0.9, 0),
                14, AZUL, 0.22F);
        // Everything below needs a target, so without one only the ring and the first sparks
        // appear.
        Vec3 alvo = c.alvo();
        if (alvo == null) {
            return;
        }
        // Sparks where the wolf stands at u = 13, as it vanishes.
        faiscas(c, fx, K, FAISCA_SOME, u, 13.2F,
                patas(c, 13.0F, frente, lado).m_82520_(0, 0.9, 0), 18, AZUL, 0.3F);

        if (!c.soEfeito()) {
            rastro(fx, duplo, alvo, lado, u);
        }

        for (int i = 0; i < GARRAS.length; i++) {
            // In effect-only mode the odd claws are skipped, leaving three slashes (0, 2, 4).
            if (c.soEfeito() && i % 2 == 1) {
                continue;
            }
            boolean ultima = i == GARRAS.length - 1;
            // The last claw is larger (2.1 against 1.4–1.7) and lasts 5 time units instead of 3.6.
            garra(fx, alvo, GARRAS[i], u, i, ultima ? 2.1 : 1.4 + i * 0.1, ultima ? 5.0F : 3.6F);
            som(c, fx, K, SOM_GARRA + i, u, GARRAS[i], "almas.chamado_assalto", alvo,
                    ultima ? 0.7F : 0.32F, ultima ? 1.05F : 1.3F + i * 0.08F);
            faiscas(c, fx, K, FAISCA_GARRA + i, u, GARRAS[i], alvo, ultima ? 20 : 7,
                    GELO, ultima ? 0.34F : 0.2F);
        }
        if (u >= GARRAS[4] && K.umaVez(18)) {
            fx.tranco(0.6F);
        }
    }

    /**
     * Draws a zigzag ribbon from 0.9 above the double to the target for u 6–12. Its head advances
     * over 6–9 with ease-out and its tail follows over 8–12. If under 1% of the path remains
     * visible, nothing is drawn.
     */
    private static void rastro(AlmaAssinaturaFx fx, Vec3 duplo, Vec3 alvo, Vec3 lado, float u) {
        if (u < 6.0F || u > 12.0F) {
            return;
        }
        float cabeca = CacaDesenho.saindo(CacaDesenho.fracao(u, 6.0F, 9.0F));
        float cauda = CacaDesenho.fracao(u, 8.0F, 12.0F);
        if (cabeca - cauda < 0.01F) {
            return;
        }
        final int N = 25;
        Vec3[] ramo = new Vec3[N];
        float[] w = new float[N];
        int[] cv = new int[N], cl = new int[N];
        float[] wl = new float[N];
        Vec3 passo = duplo.m_82520_(0, 0.9, 0);
        for (int i = 0; i < N; i++) {
            float g = i / (N - 1.0F);
            float tt = cauda + (cabeca - cauda) * g;
            // triangle wave in [-1, 1] that zigzags the trail sideways
            float fase = tt * 5.0F, o = Math.abs(fase % 1.0F * 2.0F - 1.0F) * 2.0F - 1.0F;
            // The sideways swing narrows toward the target, to 0.95 × 0.35 ≈ 0.33 at tt = 1.
            ramo[i] = passo.m_165921_(alvo, tt).m_82549_(lado.m_82490_(o * 0.95 * (1.0 - tt * 0.65)));
            // Points run from tail to head, so width (0.05 to 0.41) and alpha grow toward the
            // head.
            w[i] = 0.05F + 0.36F * g;
            wl[i] = w[i] * 0.38F;
            cv[i] = DsDesenho.argb(0.80F * g, AZUL);
            cl[i] = DsDesenho.argb(0.95F * g, GELO);
        }
        fx.veu().fita(ramo, w, cv, true);
        fx.luz().fita(ramo, wl, cl, true);
    }

    /**
     * Each claw is three crescents side by side in a screen-facing plane, 0.7 in front of the
     * target toward the camera. They are tilted 58° left or right, alternating with `i`. The size
     * grows with camera distance through `longe`. Length eases from 55% to full in the first 0.9,
     * while alpha falls as 1 − p².
     */
    private static void garra(AlmaAssinaturaFx fx, Vec3 alvo, float inicio, float u,
            int i, double tamBase, float vida) {
        if (u < inicio || u > inicio + vida) {
            return;
        }
        double tam = tamBase * CacaDesenho.longe(fx.luz(), alvo);
        float p = (u - inicio) / vida;
        float entra = CacaDesenho.saindo(CacaDesenho.fracao(u, inicio, inicio + 0.9F));
        float fade = 1.0F - p * p;
        Vec3 cx = CacaDesenho.naFrente(fx.luz(), alvo, 0.7);
        var q = CacaDesenho.tela(fx.luz(), cx);
        double si = i % 2 == 0 ? 1 : -1;
        double leque = Math.toRadians(58) * si;
        Vec3 eixo = q[0].m_82490_(Math.sin(leque)).m_82549_(q[1].m_82490_(Math.cos(leque)));
        Vec3 fora = q[0].m_82490_(Math.cos(leque)).m_82546_(q[1].m_82490_(Math.sin(leque)));
        double comp = tam * (0.55 + 0.45 * entra);
        for (int r = -1; r <= 1; r++) {
            double fila = r * tam * 0.36;
            // The outer crescents are 80% as long as the middle one.
            double rect = r == 0 ? 1.0 : 0.8;
            CacaDesenho.lua(fx, cx.m_82549_(fora.m_82490_(fila)), eixo, fora, comp * rect,
                    tam * 0.22, 0.17 * tam * (1.0F - p * 0.6F), AZUL, GELO, fade);
        }
    }

}
