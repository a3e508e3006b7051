package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

/**
 * O desenho das cenas do ANJO (a {@link AnjoHerdeiroCena} diz quando, onde e por quanto tempo): o
 * tempo que para e volta, em azul e branco. Relógios no chão, vidro em volta de quem o tempo
 * prendeu, riscos de luz onde alguém foi levado e notas do ritmo.
 */
public final class AnjoHerdeiroFx extends HerdeiroFxBase {

    private final double[] u = new double[3];
    private final double[] v = new double[3];

    /** Altura da mão de cada pose (0 parada, 1 taça erguida, 2 braços soltos, 4 giro, 5 translado). */
    private static final double[] MAO_ALTA = {1.35, 1.75, 1.1, 1.35, 1.5, 1.45};
    /** Quanto a mão fica à frente do corpo em cada pose. */
    private static final double[] MAO_FRENTE = {0.35, 0.45, 0.25, 0.35, 0.55, 0.5};

    /**
     * A mão de uma pose gravada: {@code o} é o pé, {@code yawGraus} para onde o corpo olha (0 = +Z).
     * Escreve em {@code out}.
     */
    public static void maoDaPose(double[] o, double yawGraus, int pose, double[] out) {
        int p = Math.max(0, Math.min(MAO_ALTA.length - 1, pose));
        double a = Math.toRadians(yawGraus);
        // Minecraft's yaw 0 faces +Z and 90 faces -X; the right hand sits a little to the side.
        double fx = -Math.sin(a), fz = Math.cos(a);
        double lx = -fz, lz = fx;
        out[0] = o[0] + fx * MAO_FRENTE[p] + lx * 0.3;
        out[1] = o[1] + MAO_ALTA[p];
        out[2] = o[2] + fz * MAO_FRENTE[p] + lz * 0.3;
    }

    // --- peças ----------------------------------------------------------------------------------

    /** Um anel deitado no chão. */
    private void anel(PincelFx fx, double[] c, double r, double rot, double vis, double[] cor, double[] nuc) {
        if (vis <= 0.003 || r <= 0.01) return;
        int n = anelMundo(c[0], c[1] + 0.05, c[2], r, 0, rot, Math.max(16, (int) Math.min(N - 1, r * 6)));
        System.arraycopy(pts[0], 0, pts[n], 0, 3);
        aro(fx, pts, n + 1, 0.08 + r * 0.01, 0.02, vis, cor, nuc, false);
    }

    /** Um mostrador de relógio no chão: o anel, doze marcas e um ponteiro no ângulo {@code ponteiro}. */
    private void relogio(PincelFx fx, double[] c, double r, double ponteiro, double vis, double esc) {
        if (vis <= 0.003) return;
        double rr = r * esc;
        anel(fx, c, rr, 0, vis, HerdeiroCores.AZUL, HerdeiroCores.NUC_AZUL);
        anel(fx, c, rr * 0.82, 0, 0.5 * vis, HerdeiroCores.AZUL_CLARO, HerdeiroCores.NUC_BRANCO);
        for (int k = 0; k < 12; k++) {
            double a = k * Math.PI / 6;
            pts2[0][0] = c[0] + Math.cos(a) * rr * 0.84;
            pts2[0][1] = c[1] + 0.06;
            pts2[0][2] = c[2] + Math.sin(a) * rr * 0.84;
            pts2[1][0] = c[0] + Math.cos(a) * rr * 0.96;
            pts2[1][1] = c[1] + 0.06;
            pts2[1][2] = c[2] + Math.sin(a) * rr * 0.96;
            fx.glow(pts2, 2, q -> 0.05, q -> 0.8 * vis, HerdeiroCores.BRANCO[0], HerdeiroCores.BRANCO[1], HerdeiroCores.BRANCO[2], false);
        }
        pts2[0][0] = c[0];
        pts2[0][1] = c[1] + 0.07;
        pts2[0][2] = c[2];
        pts2[1][0] = c[0] + Math.cos(ponteiro) * rr * 0.7;
        pts2[1][1] = c[1] + 0.07;
        pts2[1][2] = c[2] + Math.sin(ponteiro) * rr * 0.7;
        fx.glow(pts2, 2, q -> 0.09, q -> 0.9 * vis, HerdeiroCores.AZUL_CLARO[0], HerdeiroCores.AZUL_CLARO[1], HerdeiroCores.AZUL_CLARO[2], false);
        fx.nucleo(pts2, 2, q -> 0.025, q -> vis, HerdeiroCores.NUC_BRANCO[0], HerdeiroCores.NUC_BRANCO[1], HerdeiroCores.NUC_BRANCO[2], false, true);
    }

    /** Vidro em volta de um corpo: um véu azul claro da altura dele. */
    private void vidro(PincelFx fx, double[] p, double alt, double larg, double vis) {
        if (vis <= 0.003) return;
        pts2[0][0] = p[0];
        pts2[0][1] = p[1] - 0.05;
        pts2[0][2] = p[2];
        pts2[1][0] = p[0];
        pts2[1][1] = p[1] + alt + 0.1;
        pts2[1][2] = p[2];
        fx.veu(pts2, 2, q -> larg + 0.25, q -> 0.35 * vis, HerdeiroCores.VIDRO[0], HerdeiroCores.VIDRO[1], HerdeiroCores.VIDRO[2]);
        fx.glow(pts2, 2, q -> larg + 0.3, q -> 0.25 * vis, HerdeiroCores.AZUL_CLARO[0], HerdeiroCores.AZUL_CLARO[1], HerdeiroCores.AZUL_CLARO[2], false);
    }

    /** Um risco de luz de {@code de} a {@code para}, até a fração {@code ate}. */
    private void risco(PincelFx fx, double[] de, double[] para, double ate, double vis, double larg) {
        if (vis <= 0.003 || ate <= 0.0) return;
        int n = linha(de, para, 12, pts);
        int k = Math.max(2, (int) Math.round(n * Math.min(1.0, ate)));
        fx.glow(pts, k, q -> larg * 3, q -> 0.5 * vis, HerdeiroCores.AZUL[0], HerdeiroCores.AZUL[1], HerdeiroCores.AZUL[2], false);
        fx.nucleo(pts, k, q -> larg, q -> vis, HerdeiroCores.NUC_BRANCO[0], HerdeiroCores.NUC_BRANCO[1], HerdeiroCores.NUC_BRANCO[2], false, true);
    }

    private double[] acima(double[] p, double dy, double[] out) {
        out[0] = p[0];
        out[1] = p[1] + dy;
        out[2] = p[2];
        return out;
    }

    // --- ritmo e notas ---------------------------------------------------------------------------

    /** O ritmo armado: {@code n} de {@code notas} pontos em volta da cabeça; trava quando cheio. */
    public void ritmo(PincelFx fx, double[] at, double alt, int n, int notas, double ultS, boolean trav, double t) {
        int total = Math.max(n, Math.max(notas, 3));
        double vis = FxMat.ss(0.0, 0.2, t) * (1.0 - FxMat.ss(Math.max(0.4, ultS), Math.max(0.4, ultS) + 1.2, t));
        if (vis <= 0.003) return;
        for (int k = 0; k < total; k++) {
            double a = k * Math.PI * 2 / total + t * 1.2;
            v[0] = at[0] + Math.cos(a) * 0.6;
            v[1] = at[1] + alt + 0.25;
            v[2] = at[2] + Math.sin(a) * 0.6;
            boolean acesa = k < n;
            pt(fx, v[0], v[1], v[2], acesa ? HerdeiroCores.BRANCO : HerdeiroCores.AZUL_FUNDO, vis, acesa ? 0.1 : 0.05);
        }
        if (trav) anel(fx, at, 0.9, t, vis * (0.7 + 0.3 * Math.sin(t * 6)), HerdeiroCores.AZUL_CLARO, HerdeiroCores.NUC_BRANCO);
    }

    /** Uma nota que sai da cabeça e voa ao alvo; na terceira, o alvo leva um anel. */
    public void nota(PincelFx fx, double[] at, double alt, double[] alvo, int n, double t, int sd, double det) {
        acima(at, alt + 0.3, u);
        double voa = FxMat.eout(t / 0.35);
        if (alvo != null) {
            v[0] = FxMat.lerp(u[0], alvo[0], voa);
            v[1] = FxMat.lerp(u[1], alvo[1], voa) + Math.sin(Math.PI * voa) * 0.5;
            v[2] = FxMat.lerp(u[2], alvo[2], voa);
        } else {
            acima(u, 0.6 * voa, v);
        }
        double vis = 1.0 - FxMat.ss(0.45, 0.7, t);
        halo(fx, v, 0.18, HerdeiroCores.AZUL_CLARO, vis);
        pt(fx, v[0], v[1], v[2], HerdeiroCores.BRANCO, vis, 0.09);
        if (n >= 3 && alvo != null && t > 0.35) {
            double e = t - 0.35;
            int m = anelTela(fx, alvo, 0.3 + 1.2 * FxMat.eout(e / 0.6), 32);
            System.arraycopy(pts[0], 0, pts[m], 0, 3);
            aro(fx, pts, m + 1, 0.08, 0.02, 1.0 - FxMat.ss(0.5, 1.3, e), HerdeiroCores.AZUL_CLARO, HerdeiroCores.NUC_BRANCO, false);
        }
    }

    // --- a hora ---------------------------------------------------------------------------------

    /** O golpe que acerta quem a hora prendeu: a {@code n}-ésima rachadura no vidro, por {@code vida} s. */
    public void horaGolpe(PincelFx fx, double[] at, double alt, double larg, int n, double t, double vida,
                          boolean chefe, int seed, double det) {
        double vis = 1.0 - FxMat.ss(vida - 0.3, vida, t);
        vidro(fx, at, alt, larg, 0.6 * vis);
        acima(at, alt * (0.3 + 0.1 * (n % 5)), u);
        cacos(fx, u, larg, t / Math.max(0.3, vida), (int) Math.max(4, 10 * det), seed + n, HerdeiroCores.BRANCO, HerdeiroCores.NUC_AZUL, vis);
    }

    /** O vidro da hora estoura e solta o alvo; {@code n} golpes guardados saem juntos. */
    public void horaSolta(PincelFx fx, double[] at, double alt, double larg, int n, double t, boolean chefe,
                          int seed, double det) {
        acima(at, alt * 0.5, u);
        halo(fx, u, larg * 2.0, HerdeiroCores.BRANCO, 1.0 - FxMat.ss(0.05, 0.3, t));
        cacos(fx, u, larg * (chefe ? 1.8 : 1.2), t / 1.2, (int) Math.max(8, (16 + 4 * n) * det), seed,
                HerdeiroCores.VIDRO, HerdeiroCores.NUC_BRANCO, 1.0);
    }

    /** A hora num chefe: um selo de relógio em volta dele, sem vidro. */
    public void horaSelo(PincelFx fx, double[] taca, double[] at, double aa, double al, double t, double pr,
                         double fim, boolean reg, double esc, int sd, double q) {
        double vis = FxMat.ss(pr, pr + 0.1, t) * (1.0 - FxMat.ss(fim, fim + 0.15, t));
        if (taca != null) halo(fx, taca, 0.2 * esc, HerdeiroCores.AZUL_CLARO, FxMat.ss(0.0, pr, t) * (1.0 - FxMat.ss(pr, pr + 0.3, t)));
        // O ponteiro anda até o fim e, com "reg", volta.
        double p = reg ? Math.sin(Math.PI * FxMat.sat((t - pr) / Math.max(0.1, fim - pr))) : FxMat.sat((t - pr) / Math.max(0.1, fim - pr));
        relogio(fx, at, al * 2.2 + 0.8, -Math.PI / 2 + p * Math.PI * 2, vis, esc);
        acima(at, aa + 0.3, u);
        anel(fx, u, al + 0.4, t, 0.6 * vis, HerdeiroCores.AZUL, HerdeiroCores.NUC_AZUL);
    }

    /** A hora num alvo comum: o vidro o prende suspenso, com a taça brilhando na mão de quem usou. */
    public void horaSuspensa(PincelFx fx, double[] taca, double[] at, double aa, double al, double t, double pr,
                             double fim, boolean reg, double esc, int sd, double q) {
        double vis = FxMat.ss(pr, pr + 0.06, t) * (1.0 - FxMat.ss(fim, fim + 0.15, t));
        if (taca != null) {
            halo(fx, taca, 0.22 * esc, HerdeiroCores.AZUL_CLARO, 0.9 * FxMat.ss(0.0, pr, t) * (1.0 - FxMat.ss(pr, pr + 0.4, t)));
            if (t >= pr - 0.05 && t < pr + 0.25) risco(fx, taca, acima(at, aa * 0.6, v), FxMat.ss(pr - 0.05, pr, t), 1.0 - FxMat.ss(pr + 0.05, pr + 0.25, t), 0.02);
        }
        vidro(fx, at, aa, al, vis * esc);
        relogio(fx, at, al * 1.6 + 0.4, -Math.PI / 2 + (reg ? -1 : 1) * FxMat.sat((t - pr) / Math.max(0.1, fim - pr)) * Math.PI * 2, 0.7 * vis, esc);
    }

    /** Sem esforço: o corpo fica envolto num fio que gira, e desvia tudo por {@code dur}. */
    public void semEsforco(PincelFx fx, double[] at, double alt, double larg, double t, double dur, boolean reg,
                           double esc, int sd, double det) {
        double vis = FxMat.ss(0.0, 0.25, t) * (1.0 - FxMat.ss(dur - 0.3, dur + 0.15, t)) * esc;
        if (vis <= 0.003) return;
        int n = helice(at, larg + 0.3, larg + 0.2, alt, 2.0, t * (reg ? -3 : 3), 0.05, 32, pts);
        double vv = vis;
        fx.glow(pts, n, q -> 0.05, q -> 0.6 * vv, HerdeiroCores.AZUL_CLARO[0], HerdeiroCores.AZUL_CLARO[1], HerdeiroCores.AZUL_CLARO[2], false);
        anel(fx, at, larg + 0.5, t, 0.5 * vis, HerdeiroCores.AZUL, HerdeiroCores.NUC_AZUL);
    }

    /** Desvio: quem usou escorrega de lado, fica parado {@code parado} s e a torre (o atacante) treme. */
    public void desvio(PincelFx fx, double[] at, double yaw, double[] alvo, double[] torre, double alt, double larg,
                       double t, double parado, int sd, double det) {
        double vis = 1.0 - FxMat.ss(parado + 0.2, parado + 0.5, t);
        double a = Math.toRadians(yaw);
        // O rastro do desvio: de onde estava (alvo) até onde está, com uma sombra de vidro.
        risco(fx, acima(alvo, 1.0, u), acima(at, 1.0, v), FxMat.ss(0.0, 0.12, t), vis, 0.02);
        vidro(fx, alvo, 1.8, 0.35, 0.5 * (1.0 - FxMat.ss(0.0, 0.4, t)));
        if (torre != null) {
            acima(torre, alt * 0.5, u);
            u[0] += Math.sin(t * 40) * 0.03;
            halo(fx, u, larg + 0.3, HerdeiroCores.AZUL, 0.5 * vis);
        }
        pt(fx, at[0] - Math.sin(a) * 0.3, at[1] + 1.2, at[2] + Math.cos(a) * 0.3, HerdeiroCores.BRANCO, vis, 0.08);
    }

    /** Retribuição: a energia guardada volta do centro e acerta o alvo em {@code impacto}. */
    public void retribuicao(PincelFx fx, double[] cent, double[] impacto, double larg, double t, int sd, double det) {
        double vai = FxMat.ss(0.1, 0.35, t);
        acima(cent, 1.2, u);
        halo(fx, u, 0.4, HerdeiroCores.AZUL_CLARO, 1.0 - FxMat.ss(0.1, 0.4, t));
        risco(fx, u, impacto, vai, 1.0 - FxMat.ss(0.5, 0.9, t), 0.04);
        if (t >= 0.35) {
            double e = t - 0.35;
            halo(fx, impacto, larg * (1.0 + 2.0 * FxMat.eout(e / 0.4)), HerdeiroCores.BRANCO, 1.0 - FxMat.ss(0.1, 0.8, e));
            cacos(fx, impacto, larg, e / 0.8, (int) Math.max(6, 18 * det), sd, HerdeiroCores.AZUL_CLARO, HerdeiroCores.NUC_BRANCO, 1.0);
        }
    }

    /** O segundo: o alvo volta um instante no tempo, de {@code de} a {@code para}; forte deixa um eco. */
    public void segundo(PincelFx fx, double[] de, double[] para, double yaw, double[] mao, double t, boolean forte,
                        int sd, double det) {
        double vis = 1.0 - FxMat.ss(1.3, 1.75, t);
        if (mao != null) risco(fx, mao, acima(de, 1.0, u), FxMat.ss(0.0, 0.15, t), 1.0 - FxMat.ss(0.2, 0.5, t), 0.02);
        vidro(fx, de, 1.8, 0.35, 0.6 * (1.0 - FxMat.ss(0.2, 0.6, t)));
        risco(fx, acima(de, 0.9, u), acima(para, 0.9, v), FxMat.ss(0.15, 0.4, t), vis, 0.03);
        relogio(fx, para, 1.2, -Math.PI / 2 - FxMat.ss(0.15, 0.6, t) * Math.PI * 2, vis, 1.0);
        if (forte) vidro(fx, para, 1.8, 0.35, 0.5 * FxMat.ss(0.4, 0.6, t) * vis);
    }

    /** O eco: uma silhueta de vidro na pose gravada, ligada ao dono por um fio se ele está longe. */
    public void eco(PincelFx fx, double[] at, double yaw, int pose, double[] pulso, double t, double k, int sd, double det) {
        double vis = FxMat.ss(0.0, 0.15, t) * (1.0 - FxMat.ss(1.1, 1.5, t)) * k;
        vidro(fx, at, 1.8, 0.3, vis);
        maoDaPose(at, yaw, pose, u);
        halo(fx, u, 0.15, HerdeiroCores.AZUL_CLARO, vis);
        if (pulso != null) risco(fx, pulso, u, 1.0, 0.5 * vis, 0.015);
    }

    /** Primavera (tutela): uma flor azul abre no ponto {@code i} e some. */
    public void primavera(PincelFx fx, double[] p, double t, int i, int sd, double q) {
        if (t < 0) return;
        double abre = FxMat.ss(0.0, 0.6, t);
        double vis = 1.0 - FxMat.ss(3.0, 4.2, t);
        flor(fx, p, 0.5 + 0.1 * (i % 3), 5, abre, sd * 0.37 + t * 0.2, 0.3, vis, HerdeiroCores.AZUL_CLARO, HerdeiroCores.NUC_BRANCO);
    }

    // --- a volta ---------------------------------------------------------------------------------

    /** A volta: um relógio grande no chão cujo ponteiro corre para trás a partir de {@code atras}. */
    public void voltaRelogio(PincelFx fx, double[] centro, double raio, double t, double pr, double atras, boolean reg,
                             double esc, double q) {
        double vis = FxMat.ss(0.0, 0.2, t) * (1.0 - FxMat.ss(pr + 1.2, pr + 2.0, t));
        double gira = FxMat.ss(0.05, pr, t) * Math.PI * 2 * (reg ? 2 : 1);
        relogio(fx, centro, raio, atras - gira, vis, esc);
    }

    /** Cada membro levado de volta: um risco de onde está ({@code agora}) até onde estava ({@code antes}). */
    public void voltaMembro(PincelFx fx, double[] agora, double[] antes, double yaw, int pose, double t, double inicio,
                            double esc, int sd, int passo) {
        double e = t - inicio;
        if (e < 0) return;
        double vis = (1.0 - FxMat.ss(0.5, 1.2, e)) * esc;
        risco(fx, acima(agora, 1.0, u), acima(antes, 1.0, v), FxMat.ss(0.0, 0.3, e), vis, 0.02);
        // Silhuetas intermediárias a cada "passo" pontos do risco.
        for (int k = passo; k < 12; k += Math.max(1, passo) * 3) {
            double f = k / 12.0;
            v[0] = FxMat.lerp(agora[0], antes[0], f);
            v[1] = FxMat.lerp(agora[1], antes[1], f);
            v[2] = FxMat.lerp(agora[2], antes[2], f);
            vidro(fx, v, 1.8, 0.3, 0.3 * vis * FxMat.ss(f * 0.3, f * 0.3 + 0.1, e));
        }
        vidro(fx, antes, 1.8, 0.35, vis * FxMat.ss(0.25, 0.35, e));
    }

    // --- o translado -----------------------------------------------------------------------------

    /** Um anel de zona do translado. */
    public void transladoAnel(PincelFx fx, double[] c, double r, double vis, double rot, double q) {
        anel(fx, c, r, rot, vis, HerdeiroCores.AZUL, HerdeiroCores.NUC_AZUL);
        anel(fx, c, r * 0.7, -rot, 0.5 * vis, HerdeiroCores.AZUL_CLARO, HerdeiroCores.NUC_BRANCO);
    }

    /** A coluna de vidro que envolve quem vai: sobe com {@code sobe} e quebra com {@code quebra}. */
    public void colunaVidro(PincelFx fx, double[] p, double alt, double larg, double sobe, double quebra, double esc,
                            double t) {
        double vis = sobe * (1.0 - quebra) * esc;
        pts2[0][0] = p[0];
        pts2[0][1] = p[1];
        pts2[0][2] = p[2];
        pts2[1][0] = p[0];
        pts2[1][1] = p[1] + (alt + 0.3) * sobe;
        pts2[1][2] = p[2];
        if (vis > 0.003) {
            fx.veu(pts2, 2, q -> larg, q -> 0.35 * vis, HerdeiroCores.VIDRO[0], HerdeiroCores.VIDRO[1], HerdeiroCores.VIDRO[2]);
        }
        if (quebra > 0 && quebra < 1) {
            acima(p, alt * 0.5, u);
            cacos(fx, u, larg, quebra, 14, (int) (p[0] * 7 + p[2] * 13), HerdeiroCores.VIDRO, HerdeiroCores.NUC_BRANCO, esc);
        }
    }

    /** O risco de luz de quem é levado, no instante do translado. */
    public void transladoRisco(PincelFx fx, double[] de, double[] para, double t, double pr, int i, double esc) {
        double e = t - pr;
        if (e < -0.02 || e > 0.5) return;
        risco(fx, acima(de, 1.0, u), acima(para, 1.0, v), FxMat.ss(-0.02, 0.08, e), (1.0 - FxMat.ss(0.1, 0.5, e)) * esc, 0.03);
    }

    /** A chegada no destino: um clarão e o vidro se desfazendo. */
    public void transladoChega(PincelFx fx, double[] p, double alt, double larg, double t, double pr, double k, double esc) {
        double e = t - pr;
        if (e < 0 || e > 1.2) return;
        acima(p, alt * 0.5, u);
        halo(fx, u, larg * 2.0, HerdeiroCores.BRANCO, k * esc * (1.0 - FxMat.ss(0.05, 0.4, e)));
        vidro(fx, p, alt, larg, k * esc * (1.0 - FxMat.ss(0.2, 1.0, e)));
    }

    /** Quem o translado levanta do chão: um anel sobe por ele. */
    public void levanta(PincelFx fx, double[] p, double alt, double t, double inicio, double esc) {
        double e = t - inicio;
        if (e < 0 || e > 0.8) return;
        acima(p, alt * FxMat.eout(e / 0.6), u);
        anel(fx, u, 0.6, e * 3, (1.0 - FxMat.ss(0.4, 0.8, e)) * esc, HerdeiroCores.AZUL_CLARO, HerdeiroCores.NUC_BRANCO);
    }

    // --- o campo e o instante ----------------------------------------------------------------------

    /** O campo: uma cúpula de tempo lento de raio {@code raio} por {@code dur} s depois do preparo. */
    public void campo(PincelFx fx, double[] cent, double raio, double t, double pr, double dur, double[] frente,
                      double alt, int sd, double q) {
        double abre = FxMat.eout(FxMat.sat(t / Math.max(0.05, pr)));
        double vis = 1.0 - FxMat.ss(pr + dur, pr + dur + 1.0, t);
        anel(fx, cent, raio * abre, t * 0.2, vis, HerdeiroCores.AZUL, HerdeiroCores.NUC_AZUL);
        // Três arcos da cúpula, girando devagar.
        for (int k = 0; k < 3; k++) {
            double a = k * Math.PI / 3 + t * 0.1;
            int n = 24;
            for (int j = 0; j < n; j++) {
                double b = Math.PI * j / (n - 1);
                pts[j][0] = cent[0] + Math.cos(a) * Math.cos(b) * raio * abre;
                pts[j][1] = cent[1] + Math.sin(b) * raio * 0.6 * abre;
                pts[j][2] = cent[2] + Math.sin(a) * Math.cos(b) * raio * abre;
            }
            double vv = vis;
            fx.glow(pts, n, j -> 0.06, j -> 0.3 * vv, HerdeiroCores.AZUL_CLARO[0], HerdeiroCores.AZUL_CLARO[1], HerdeiroCores.AZUL_CLARO[2], false);
        }
        if (t < pr) halo(fx, acima(frente, alt * 0.7, u), 0.3 + 0.3 * abre, HerdeiroCores.BRANCO, 1.0 - abre * 0.5);
    }

    /** Marca de aliado no campo: uma seta de luz aos pés, para onde ele olha. */
    public void campoAliado(PincelFx fx, double[] at, double yaw, double t, double env, int i) {
        anel(fx, at, 0.6, t + i, 0.7 * env, HerdeiroCores.AZUL_CLARO, HerdeiroCores.NUC_BRANCO);
        double a = Math.toRadians(yaw);
        pt(fx, at[0] - Math.sin(a) * 0.6, at[1] + 0.1, at[2] + Math.cos(a) * 0.6, HerdeiroCores.BRANCO, env, 0.07);
    }

    /** Marca de inimigo no campo: o vidro do tempo lento em volta dele. */
    public void campoInimigo(PincelFx fx, double[] at, double alt, double larg, double t, double env, int i) {
        vidro(fx, at, alt, larg, 0.5 * env * (0.85 + 0.15 * Math.sin(t * 3 + i)));
    }

    /** O instante: tudo no raio para {@code dur} s e quem usou corre até o destino. */
    public void instante(PincelFx fx, double[] cent, double raio, double t, double dur, double[] frente, double alt,
                         double[] destino, int sd, double q) {
        double vis = FxMat.ss(0.0, 0.1, t) * (1.0 - FxMat.ss(dur, dur + 0.85, t));
        relogio(fx, cent, raio, -Math.PI / 2, vis, 1.0);
        if (destino != null) {
            risco(fx, acima(frente, alt * 0.6, u), destino, FxMat.ss(0.05, Math.max(0.1, dur * 0.5), t), vis, 0.03);
        }
    }

    /** Quem o instante congelou: vidro que racha no fim. */
    public void instanteCongelado(PincelFx fx, double[] at, double alt, double larg, double t, double dur, int i) {
        double vis = FxMat.ss(0.0, 0.1, t) * (1.0 - FxMat.ss(dur, dur + 0.3, t));
        vidro(fx, at, alt, larg, vis);
        if (t > dur) {
            acima(at, alt * 0.5, u);
            cacos(fx, u, larg, (t - dur) / 0.8, 12, 31 + i * 7, HerdeiroCores.VIDRO, HerdeiroCores.NUC_BRANCO, 1.0);
        }
    }

    // --- a tutela --------------------------------------------------------------------------------

    /** A tutela: um anel abre no centro e uma onda clara corre até o raio. */
    public void tutela(PincelFx fx, double[] centro, double raio, double t, int sd, double q) {
        double onda = FxMat.eout(t / 1.2);
        anel(fx, centro, raio * onda, t * 0.3, 1.0 - FxMat.ss(1.6, 3.2, t), HerdeiroCores.AZUL_CLARO, HerdeiroCores.NUC_BRANCO);
        halo(fx, acima(centro, 1.0, u), 1.0 + raio * 0.1 * onda, HerdeiroCores.BRANCO, 0.5 * (1.0 - FxMat.ss(0.2, 1.0, t)));
    }

    /** Um aliado da tutela: o que o ameaçava apaga em sequência, a partir de {@code inicio}. */
    public void tutelaApaga(PincelFx fx, double[] at, double alt, double larg, double t, double inicio, int sd, int passo) {
        double e = t - inicio;
        if (e < 0) return;
        double vis = 1.0 - FxMat.ss(passo / 1000.0 * 4, passo / 1000.0 * 4 + 1.0, e);
        vidro(fx, at, alt, larg, 0.4 * vis * FxMat.ss(0.0, passo / 1000.0, e));
        poSubindo(fx, at, alt * 0.4, larg, e, 0, alt, 14, sd,
                HerdeiroCores.AZUL_FUNDO, HerdeiroCores.AZUL, HerdeiroCores.BRANCO, null, vis);
    }

    /** Um chefe na tutela: um anel de vidro o cerca sem prendê-lo. */
    public void tutelaChefe(PincelFx fx, double[] at, double alt, double larg, double t, int sd) {
        if (t < 0) return;
        double vis = FxMat.ss(0.0, 0.2, t) * (1.0 - FxMat.ss(2.0, 3.0, t));
        anel(fx, acima(at, alt * 0.5, u), larg + 1.0, t, vis, HerdeiroCores.VIDRO, HerdeiroCores.NUC_BRANCO);
    }
}
