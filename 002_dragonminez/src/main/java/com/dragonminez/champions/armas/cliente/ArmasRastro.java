/*
 * Draws client-side weapon trails and charge stars for each fighter body. quadro runs per body
 * each frame: it keeps a Fita keyed by entity id, records the blade's base and tip into that
 * Fita's sample ring, estimates tip speed, picks trail life, thickness and colours, sets the star
 * state and may emit drag sparks. aoDesenhar runs at the after-particles render stage and walks
 * every Fita. It drops any whose body is gone, expires old samples, draws two spline bands plus
 * the star, and then draws sparks and extras. FITAS and the scratch cuts P1/P2 are shared static
 * state, and a Fita only exists once quadro has seen its body.
 */
package com.dragonminez.champions.armas.cliente;

import com.dragonminez.champions.armas.logica.ArmasLogica;
import com.dragonminez.champions.armas.logica.Lutador;
import com.dragonminez.champions.armas.logica.Passo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArmasRastro {

    private ArmasRastro() {}

    /* ====== rastro: fita de movimento ====== */

    private static final int MAXA = 48;   // amostras guardadas por fita (anel)
    /**
     * With a full ring of 48 samples there are 47 spans, giving 46*4 + 5 = 189 cut points per
     * band.
     */
    private static final int K_SUB = 4;    // sub-segmentos por trecho (spline Catmull-Rom)
    private static final int STRIDE = 7;   // por amostra: [0..5] lâmina + [6] relógio

    /**
     * One trail per body: a ring of samples plus the drawing parameters and star state that quadro
     * recomputes each frame.
     */
    static final class Fita {
        final double[] amostras = new double[MAXA * STRIDE];
        /**
         * ini is the slot of the oldest sample; qtd is how many slots are valid, from 0 to MAXA.
         */
        int qtd, ini;
        /**
         * Maximum sample age, in the same clock units as relogio; desenhar drops older samples and
         * fades alpha toward this age.
         */
        double vida = 95;
        /**
         * Set to 0 or 1 by quadro; 1 widens the border band at the tip and narrows the gap at the
         * base.
         */
        double grosso;
        int borda = 0xFFA860, nucleo = 0xF2F6FF;
        /**
         * Copied from corpo.relogioMs each frame; it stamps new samples and is the "now" for
         * ageing them.
         */
        double relogio;
        /* estado da estrela (ponto da lâmina, calculado no quadro) */
        boolean brilha;
        /**
         * brilhoK is the star's intensity scale; brilhoT accumulates frame time while shining and
         * drives both the pulse and the spin.
         */
        double brilhoX, brilhoY, brilhoZ, brilhoK, brilhoT;
        int brilhoCor = 0xFFFFFF;
        // velocidade da ponta (dist/s), estimada no quadro a partir da posição anterior da ponta
        double vPonta, pxAnt, pyAnt, pzAnt;
    }

    /**
     * Entries are created on a body's first frame and removed only in aoDesenhar, once the body is
     * gone.
     */
    private static final Map<Integer, Fita> FITAS = new HashMap<>();
    // cortes consecutivos da fita: [0..5] borda, [6..11] núcleo, [12] alfa
    private static final double[] P1 = new double[13];
    /**
     * Two reusable cut buffers that alternate as previous and current, so no arrays are allocated
     * per point.
     */
    private static final double[] P2 = new double[13];

    /**
     * Drops every trail, including its samples.
     */
    static void reiniciar() { FITAS.clear(); }

    static void quadro(ArmasCorpo corpo, float dt) {
        // dt is later divided by 1000, so vPonta comes out per second from a per-frame tip
        // displacement.
        Fita fita = FITAS.computeIfAbsent(corpo.entidade, k -> new Fita());
        fita.relogio = corpo.relogioMs;
        // Colours are reset every frame, so the unparryable and ki overrides below last only while
        // their condition holds.
        fita.borda = corpo.local ? 0xFFA860 : 0xFF9A5A;
        fita.nucleo = corpo.local ? 0xF2F6FF : 0xFFF0E0;
        Lutador L = corpo.L;
        // Cleared each frame so the star is drawn only when this frame's conditions set it again.
        fita.brilha = false;
        if (L == null || !corpo.laminaValida) return; // sem lutador ou lâmina: nada a amostrar

        double vx = corpo.lamina[3] - fita.pxAnt, vy = corpo.lamina[4] - fita.pyAnt, vz = corpo.lamina[5] - fita.pzAnt;
        // Example: the tip moves 0.4 in dt = 25, giving 0.4 / 0.025 = 16 per second. A zero dt
        // gives 0 instead of dividing by zero.
        fita.vPonta = dt > 0f ? Math.sqrt(vx * vx + vy * vy + vz * vz) / (dt / 1000.0) : 0;
        fita.pxAnt = corpo.lamina[3]; fita.pyAnt = corpo.lamina[4]; fita.pzAnt = corpo.lamina[5];

        Passo passo = L.passo;
        boolean golpe = L.estado == 1 || L.estado == 11;
        // A negative jr means no sampling. In states 1 or 11 with a passo the window comes from
        // janelaEm. Otherwise, state 11 with a cena counts only while the tip is faster than 16
        // per second.
        int jr = passo != null && golpe ? ArmasLogica.janelaEm(passo, corpo.tVis, 15, 35)
                : (L.cena != null && L.estado == 11 && fita.vPonta > 16 ? 0 : -1);
        boolean ki = L.arma == 4;
        if (jr >= 0 && (!ki || ArmasCtx.get().padrao.rastroKi) && !corpo.parado()) {
            // Inside the arc window, extended 40 past arcoAte, the step's own arcoVida is used.
            // Otherwise life is 95 when parada < 2 and 120 otherwise.
            fita.vida = passo != null && passo.arcoVida > 0 && corpo.tVis >= passo.arcoDe && corpo.tVis <= passo.arcoAte + 40
                    ? passo.arcoVida
                    : (passo != null && passo.parada < 2 ? 95 : 120);
            fita.grosso = passo != null && passo.parada < 2 && passo.tipo != 3 ? 0 : 1;
            if (L.inaparavelAgora || (passo != null && passo.inaparavel)) fita.borda = 0xFF3A2A; // cor de inaparável
            else if (ki) fita.borda = 0x7FD4FF;                              // cor de ki
            // This is the only place samples are added; once outside the window the trail just
            // ages out in desenhar.
            amostrar(fita, corpo.lamina);
        }

        /* ====== estrela de carga: 4 pontas num ponto fixo da lâmina ====== */
        boolean aguarda = L.estado == 14;
        boolean brilha = L.vis.aviso > 0 || L.estado == 2 || (L.estado == 1 && L.vis.brilho > 0)
                || (aguarda && L.gpAtivo) || L.cargaGuardada > 0;
        if (brilha) {
            fita.brilha = true;
            fita.brilhoT += dt;
            // aguardando: base da lâmina; nos demais casos: a ponta
            int o = aguarda ? 0 : 3;
            fita.brilhoX = corpo.lamina[o]; fita.brilhoY = corpo.lamina[o + 1]; fita.brilhoZ = corpo.lamina[o + 2];
            // Example: in state 2 with vis.brilho = 0.5, sat = 0.35 + 0.325 = 0.675.
            double sat = L.estado == 2 ? 0.35 + L.vis.brilho * 0.65
                    : L.vis.aviso == 2 ? 1.7
                    : L.carregando ? 0.6 + 0.35 * L.cargaNivel
                    : aguarda ? 0.9
                    : L.cargaGuardada > 0 && L.estado == 0 ? 0.5 : 1.2;
            // The sine factor swings between 0.2 and 0.9 with a period of about 2π·45 ≈ 283 of
            // brilhoT, then is scaled by sat and by 1.5 at full charge.
            fita.brilhoK = (0.55 + 0.35 * Math.sin(fita.brilhoT / 45.0)) * sat * (L.cargaCheia ? 1.5 : 1);
            fita.brilhoCor = L.vis.aviso == 2 || L.inaparavelAgora ? 0xFF2A1A
                    : L.estado == 2 ? (L.cargaCheia ? 0xFFFFFF : 0xFFD27A)
                    : aguarda ? 0xD8F2FF
                    : L.carregando ? 0xFFD27A : 0xFFFFFF;
        } else fita.brilhoT = 0;

        // faíscas de arrasto dentro da janela de arrasto do passo
        if (ArmasCtx.get().padrao.arrasto && passo != null && passo.arrasto0 >= 0 && L.estado == 1
                && corpo.tVis >= passo.arrasto0 && corpo.tVis <= passo.arrasto1 && !corpo.parado()) {
            // Sparks start at the tip, lifted to at least corpo.y + 0.04, and are aimed along the
            // horizontal base-to-tip direction.
            ArmasFaiscas.INSTANCIA.faiscas(corpo.lamina[3], Math.max(corpo.y + 0.04, corpo.lamina[4]), corpo.lamina[5],
                    3, 5, corpo.lamina[3] - corpo.lamina[0], 0.6,
                    corpo.lamina[5] - corpo.lamina[2], 0.85, 0);
        }
    }

    private static void amostrar(Fita fita, double[] lam) {
        // Example: ini = 10, qtd = 48 (full) gives slot (58 % 48) = 10, the oldest, so it is
        // overwritten and ini moves to 11.
        int i = (fita.ini + fita.qtd) % MAXA * STRIDE;
        if (fita.qtd == MAXA) fita.ini = (fita.ini + 1) % MAXA; else fita.qtd++;
        // [0..2] base da lâmina · [3..5] ponta · [6] relógio
        System.arraycopy(lam, 0, fita.amostras, i, 6);
        fita.amostras[i + 6] = fita.relogio;
    }

    /** Catmull-Rom escalar (a curva passa pelas amostras). */
    private static double cr(double p0, double p1, double p2, double p3, double t) {
        // At t = 0 this returns p1 and at t = 1 it returns p2, so joined spans meet exactly at the
        // samples.
        double t2 = t * t, t3 = t2 * t;
        return 0.5 * (2 * p1 + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
    }

    @SubscribeEvent
    public static void aoDesenhar(RenderLevelStageEvent ev) {
        // Trails are drawn once per frame, at this stage only.
        if (ev.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // With no world loaded there is nothing to draw.
        if (Minecraft.m_91087_().f_91073_ == null) return;
        try {
            ArmasDesenho.comecar(ev);
            Iterator<Map.Entry<Integer, Fita>> it = FITAS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Fita> e = it.next();
                Fita fita = e.getValue();
                // corpo sumiu: descarta
                if (ArmasCliente.corpo(e.getKey().intValue()) == null) {
                    // Removing through the iterator avoids a ConcurrentModificationException on
                    // FITAS.
                    it.remove();
                    continue;
                }
                desenhar(fita);
                if (fita.brilha) {
                    // Spin is brilhoT / 300 radians, so one full turn takes about 1885 of brilhoT.
                    estrela(fita.brilhoX, fita.brilhoY, fita.brilhoZ, 0.25 * fita.brilhoK, fita.brilhoCor, fita.brilhoT / 300.0);
                }
            }
            ArmasFaiscas.INSTANCIA.desenhar();
            ArmasDesenho.terminar();
        } catch (RuntimeException e) {
            ArmasCliente.LOG.error("[armas] erro no desenho do rastro", e);
        }
        // Extras are drawn outside the try, so a trail error does not suppress them.
        ArmasExtras.desenhar(ArmasCtx.get(), ev);
    }

    /** Descarta amostras vencidas e desenha 2 faixas (borda + núcleo) pela spline das amostras restantes,
        com K_SUB sub-segmentos por trecho; o alfa cai com a idade de cada ponto. */
    private static void desenhar(Fita fita) {
        double[] amostras = fita.amostras;
        // Samples are appended in clock order, so expiry stops at the first young one. Example:
        // with vida 95 and relogio 1000, a sample at 900 (age 100) goes and one at 910 (age 90)
        // stays.
        while (fita.qtd > 0 && fita.relogio - amostras[fita.ini * STRIDE + 6] > fita.vida) {
            fita.ini = (fita.ini + 1) % MAXA;
            fita.qtd--;
        }
        // A span needs at least two samples.
        if (fita.qtd < 2) return;
        // grosso 0 gives ext 0.08 and base 0.12; grosso 1 gives ext 0.14 and base 0.06.
        double ext = 0.08 + fita.grosso * 0.06, base = Math.max(0, 0.12 - fita.grosso * 0.06);
        float br = ArmasDesenho.r(fita.borda), bg = ArmasDesenho.g(fita.borda), bb = ArmasDesenho.b(fita.borda);
        float nr = ArmasDesenho.r(fita.nucleo), ng = ArmasDesenho.g(fita.nucleo), nb = ArmasDesenho.b(fita.nucleo);
        double[] anterior = null, atual = P1;
        for (int s = 0; s + 1 < fita.qtd; s++) {
            // At the ends the neighbours are clamped, so the first span repeats i1 as p0 and the
            // last repeats i2 as p3.
            int i0 = (fita.ini + Math.max(0, s - 1)) % MAXA * STRIDE;
            int i1 = (fita.ini + s) % MAXA * STRIDE;
            int i2 = (fita.ini + s + 1) % MAXA * STRIDE;
            int i3 = (fita.ini + Math.min(fita.qtd - 1, s + 2)) % MAXA * STRIDE;
            boolean ult = s + 2 == fita.qtd; // último trecho: inclui também o ponto final (t = 1)
            for (int k = 0; k < K_SUB + (ult ? 1 : 0); k++) {
                double t = k / (double) K_SUB;
                double gx = cr(amostras[i0], amostras[i1], amostras[i2], amostras[i3], t);
                double gy = cr(amostras[i0 + 1], amostras[i1 + 1], amostras[i2 + 1], amostras[i3 + 1], t);
                double gz = cr(amostras[i0 + 2], amostras[i1 + 2], amostras[i2 + 2], amostras[i3 + 2], t);
                double px = cr(amostras[i0 + 3], amostras[i1 + 3], amostras[i2 + 3], amostras[i3 + 3], t);
                double py = cr(amostras[i0 + 4], amostras[i1 + 4], amostras[i2 + 4], amostras[i3 + 4], t);
                double pz = cr(amostras[i0 + 5], amostras[i1 + 5], amostras[i2 + 5], amostras[i3 + 5], t);
                // The time stamp is interpolated linearly, not along the spline.
                double tt = amostras[i1 + 6] + (amostras[i2 + 6] - amostras[i1 + 6]) * t;

                double vida = Math.max(0, 1.0 - (fita.relogio - tt) / fita.vida);
                // Example: a point aged 47.5 with vida 95 gives vida 0.5 and alfa 0.25.
                float alfa = (float) (vida * vida);
                double dx = px - gx, dy = py - gy, dz = pz - gz;
                // a base se aproxima da ponta conforme a vida do ponto cai
                double enc = 1.0 - (1.0 - vida) * 0.55;
                double bx = px - dx * enc, by = py - dy * enc, bz = pz - dz * enc;
                // With d = tip − base, the border runs from the pulled-in base plus d·base to tip
                // + d·ext, and the core from tip − d·0.5·enc to tip + d·0.02.
                atual[0]  = bx + dx * base;    atual[1]  = by + dy * base;    atual[2]  = bz + dz * base;
                atual[3]  = px + dx * ext;     atual[4]  = py + dy * ext;     atual[5]  = pz + dz * ext;
                atual[6]  = px - dx * 0.5 * enc; atual[7] = py - dy * 0.5 * enc; atual[8] = pz - dz * 0.5 * enc;
                atual[9]  = px + dx * 0.02;    atual[10] = py + dy * 0.02;    atual[11] = pz + dz * 0.02;
                atual[12] = alfa;
                // The first cut only seeds anterior; quads start from the second cut on.
                if (anterior != null) {
                    faixa(anterior, atual, 0, 3, br, bg, bb, 0.8f);  // borda: faixa larga
                    faixa(anterior, atual, 6, 9, nr, ng, nb, 1.05f); // núcleo: faixa fina, mais brilhosa
                }
                anterior = atual;
                // Swapping keeps anterior intact while the next cut is written into the other
                // buffer.
                atual = atual == P1 ? P2 : P1;
            }
        }
    }

    /**
     * Splits the strip between two cuts at its midline into two quads. Alpha is 0.25× at the `de`
     * edge, full at the midline and 0.6× at the `ate` edge, after forca scaling and clamping to 1.
     */
    private static void faixa(double[] a, double[] b, int de, int ate, float r, float g, float bl, float forca) {
        float aa = Math.min(1f, (float) a[12] * forca), ab = Math.min(1f, (float) b[12] * forca);
        double amx = (a[de] + a[ate]) * 0.5, amy = (a[de + 1] + a[ate + 1]) * 0.5, amz = (a[de + 2] + a[ate + 2]) * 0.5;
        double bmx = (b[de] + b[ate]) * 0.5, bmy = (b[de + 1] + b[ate + 1]) * 0.5, bmz = (b[de + 2] + b[ate + 2]) * 0.5;
        ArmasDesenho.quad(a[de], a[de + 1], a[de + 2], aa * 0.25f, b[de], b[de + 1], b[de + 2], ab * 0.25f,
                bmx, bmy, bmz, ab, amx, amy, amz, aa, r, g, bl);
        ArmasDesenho.quad(amx, amy, amz, aa, bmx, bmy, bmz, ab,
                b[ate], b[ate + 1], b[ate + 2], ab * 0.6f, a[ate], a[ate + 1], a[ate + 2], aa * 0.6f, r, g, bl);
    }

    /** Estrela de 4 pontas voltada para a câmera, girando com `spin`, mais um leque de faíscas. */
    private static void estrela(double cx, double cy, double cz, double size, int cor, double spin) {
        float r = ArmasDesenho.r(cor), g = ArmasDesenho.g(cor), b = ArmasDesenho.b(cor);
        float rx = ArmasDesenho.DIREITA.x(), ry = ArmasDesenho.DIREITA.y(), rz = ArmasDesenho.DIREITA.z();
        float ux = ArmasDesenho.CIMA.x(), uy = ArmasDesenho.CIMA.y(), uz = ArmasDesenho.CIMA.z();
        for (int i = 0; i < 4; i++) {
            // Each arm is two triangles from the centre, through side points ±0.18 rad at 0.22 of
            // size, to a tip at full size whose alpha is 0.
            double a = spin + i * Math.PI / 2.0, at = a - 0.18, am = a + 0.18;
            double rc = Math.cos(a) * size, rs = Math.sin(a) * size;
            double tc = Math.cos(at) * size * 0.22, ts = Math.sin(at) * size * 0.22;
            double mc = Math.cos(am) * size * 0.22, ms = Math.sin(am) * size * 0.22;
            ArmasDesenho.tri(cx, cy, cz, 1f,
                    cx + rx * tc + ux * ts, cy + ry * tc + uy * ts, cz + rz * tc + uz * ts, 0.8f,
                    cx + rx * rc + ux * rs, cy + ry * rc + uy * rs, cz + rz * rc + uz * rs, 0f, r, g, b);
            ArmasDesenho.tri(cx, cy, cz, 1f, cx + rx * rc + ux * rs, cy + ry * rc + uy * rs, cz + rz * rc + uz * rs, 0f,
                    cx + rx * mc + ux * ms, cy + ry * mc + uy * ms, cz + rz * mc + uz * ms, 0.8f, r, g, b);
        }
        ArmasFaiscas.leque(cx, cy, cz, size * 0.6, r, g, b, 0.6f, rx, ry, rz, ux, uy, uz);
    }

}
