package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmDragaoCalc;
import com.dragonminez.champions.eventoaovivo.cliente.EvAtoresRender;
import com.dragonminez.champions.eventoaovivo.cliente.EvHalos;
import com.dragonminez.champions.eventoaovivo.comum.EvAtores;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;

/**
 * O modo <b>almas</b> do dragão: elos enfileirados ao longo da espinha, cauda,
 * patas e cabeça, cada peça desenhada como ator avulso pelo {@link EvAtoresRender}.
 */
final class AmDragaoAlmas {

    /** Escala do dragão no palco. */
    static final double S = 1.3;
    /** Distância entre elos ao longo da espinha. */
    static final double PASSO = 7.3;
    /** Escala base dos modelos. */
    static final double ESC = 0.25;
    static final double COMPR_ELO = 26.0;
    static final double COMPR = 560.0;
    /** Cor e espessura do contorno. */
    static final String CONTORNO = "#2e0f17";
    static final double CONTORNO_BLOCOS = 0.5;

    private AmDragaoAlmas() {
    }

    /** Perfil de espessura ao longo do corpo (u de 0 a 1): cresce no começo e afina até a cauda. */
    static double escalaU(double u) {
        return u < 0.12 ? 0.86 + 0.14 * AmDragaoCalc.ss(u / 0.12)
                : u < 0.3 ? 1.0 : 1.0 - 0.7 * AmDragaoCalc.ss((u - 0.3) / 0.7);
    }

    /**
     * Shared scratch buffers for the render thread. W is overwritten on every um call, and giro
     * overwrites F and C but returns a new array.
     */
    private static final double[] W = new double[3];
    private static final double[] F = new double[3];
    private static final double[] C = new double[3];
    private static final AmDragaoCalc.Quadro Q = new AmDragaoCalc.Quadro();
    /** Instante da última troca da boca entre aberta e fechada. */
    private static double bocaDesde = Double.NaN;
    private static boolean aberta;

    /** Matriz de giro no mundo com colunas lado, cima e −frente. */
    static double[] giro(double[] Fs, double[] Cs) {
        AmDragao.dir(Fs[0], Fs[1], Fs[2], F);
        AmDragao.dir(Cs[0], Cs[1], Cs[2], C);
        // r = F × C in world space. The returned array is row-major, with columns r, C and −F.
        double rx = F[1] * C[2] - F[2] * C[1];
        double ry = F[2] * C[0] - F[0] * C[2];
        double rz = F[0] * C[1] - F[1] * C[0];
        return new double[]{rx, C[0], -F[0], ry, C[1], -F[1], rz, C[2], -F[2]};
    }

    /** Desenha uma peça avulsa, com os halos desligados durante o desenho. */
    static void um(MultiBufferSource buffers, String id, String modelo, String clip, double tl, double px, double py,
            double pz, double[] m, double sx, double sy, double sz, double brilho, AmDragao.Quadro q) {
        AmDragao.rel(q, px, py, pz, W);
        PoseStack ps = new PoseStack();
        ps.m_85850_().m_252922_().set(ColheitaDraw.vista);
        ps.m_85850_().m_252943_().set(new Matrix3f(ColheitaDraw.vista));
        ps.m_85837_(W[0], W[1], W[2]);
        // No reduzido os elos saem sem contorno
        boolean cont = q.cfg.contorno() && (AmDragao.auditDesligar & 4) == 0
                && (!q.reduzido || !"dragao_elo".equals(modelo));
        EvAtores.Inst inst = new EvAtores.Inst(id, modelo, "dourado", clip, tl, new double[]{0.0, 0.0, 0.0}, m,
                new double[]{sx, sy, sz}, brilho, "palco", "evento", false, cont ? CONTORNO : null, CONTORNO_BLOCOS);
        // Depth write is forced back on for every piece.
        RenderSystem.depthMask(true);
        // EvHalos.LIGADO is global, so it is restored in finally even when drawing throws.
        boolean halos = EvHalos.LIGADO;
        EvHalos.LIGADO = false;
        try {
            EvAtoresRender.desenharAvulso(ps, buffers, inst);
        } finally {
            EvHalos.LIGADO = halos;
        }
    }

    static void desenhar(AmDragao.Quadro q, MultiBufferSource.BufferSource buffers) {
        AmDragaoCalc M = q.M;
        AmDragaoCalc.Espinha E = q.E;
        double t = q.t;
        double L = M.corpo;
        boolean corpo = q.corpo && (AmDragao.auditDesligar & 1) == 0;
        if (corpo) {
            // For example, L=73 gives floor(73/7.3)=10 links, centred at u=0.05, 0.15 and so on.
            int n = (int) Math.floor(L / PASSO);
            double comido = M.comido(t);
            // Elos do corpo; os já comidos somem
            for (int i = 0; i < n; i++) {
                double u = (i + 0.5) / n;
                double d = (i + 0.5) * PASSO;
                // The test is written negated, so a NaN comido still draws the link. Links more
                // than 8 units behind comido are hidden.
                if (!(d < comido - 8.0)) {
                    double gs = M.escalaSecao(E, d);
                    // Sections thinner than 0.02 are skipped; a NaN scale passes.
                    if (!(gs < 0.02)) {
                        M.quadro(E, d, Q);
                        double st = ESC * escalaU(u) * S * 1.06 * gs;
                        double sz = Math.max(0.05, 0.3706153846153847) * Math.max(0.05, gs);
                        um(buffers, "am_dg_elo" + i, "dragao_elo", null, 0.0, Q.P[0], Q.P[1], Q.P[2], giro(Q.F, Q.C),
                                st, st, sz, 1.2, q);
                    }
                }
            }
            // Cauda na ponta da espinha
            double gs = M.escalaSecao(E, L);
            // Here a NaN scale does not draw, unlike the links.
            if (gs > 0.02) {
                M.quadro(E, L, Q);
                double s = ESC * escalaU(1.0) * S * 1.06 * Math.max(0.02, gs);
                um(buffers, "am_dg_cauda", "dragao_cauda", "cauda.balanca", t, Q.P[0], Q.P[1], Q.P[2], giro(Q.F, Q.C),
                        s, s, s, 1.2, q);
            }
            // Dois pares de patas, um de cada lado
            double[] us = {0.14, 0.44};
            for (int j = 0; j < 2; j++) {
                // lado 1 gives the "d" suffix, then -1 gives "e".
                for (int lado = 1; lado >= -1; lado -= 2) {
                    double d = us[j] * L;
                    double gsPata = M.escalaSecao(E, d);
                    // A leg is hidden when its section is 0.05 or thinner, or when it has already
                    // been eaten.
                    if (!(gsPata <= 0.05) && !(d < comido - 8.0)) {
                        M.quadro(E, d, Q);
                        double st = ESC * escalaU(us[j]) * S * 1.06 * Math.max(0.02, gsPata);
                        // The leg sits 15·st out to the side along R and 7·st below along −C.
                        double ox = Q.R[0] * lado * 15.0 * st - Q.C[0] * 7.0 * st;
                        double oy = Q.R[1] * lado * 15.0 * st - Q.C[1] * 7.0 * st;
                        double oz = Q.R[2] * lado * 15.0 * st - Q.C[2] * 7.0 * st;
                        um(buffers, "am_dg_pata" + j + (lado > 0 ? "d" : "e"), "dragao_pata", null, 0.0, Q.P[0] + ox,
                                Q.P[1] + oy, Q.P[2] + oz, giro(Q.F, Q.C), st, st, st, 1.2, q);
                    }
                }
            }
        }
        if (q.cabeca && (AmDragao.auditDesligar & 2) == 0) {
            // Boca com histerese: abre acima de 0.5, fecha abaixo de 0.35
            double boca = q.c.boca;
            // Between 0.35 and 0.5 the mouth keeps its current state. For example, 0.4 stays open
            // if open and stays closed if closed.
            boolean abre = aberta ? boca > 0.35 : boca > 0.5;
            // NaN at the start makes the first call set the reference. The state is static and
            // outlives a show, so tl below is clamped at 0.
            if (abre != aberta || Double.isNaN(bocaDesde)) {
                aberta = abre;
                bocaDesde = t;
            }
            double tl = Math.max(0.0, t - bocaDesde);
            String clip = aberta ? "dragao.ruge" : "dragao.idle";
            if (aberta) {
                // The roar clip time stops at 0.8 s while the mouth stays open.
                tl = Math.min(tl, 0.8);
            }
            double st = 0.35828000000000004;
            um(buffers, "am_dg_cabeca", "dragao_cabeca", clip, tl, q.c.P[0], q.c.P[1], q.c.P[2], giro(q.c.F, q.c.C), st,
                    st, st, 1.3, q);
        }
        // The caller flushes again after this returns.
        buffers.m_109911_();
    }
}
