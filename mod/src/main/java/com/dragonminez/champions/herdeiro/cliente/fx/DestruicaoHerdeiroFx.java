package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

/**
 * O desenho das cenas de DESTRUIÇÃO (a {@link DestruicaoHerdeiroCena} diz quando e onde): a
 * marca roxa, o corpo que se desfaz em pó, os cortes no espaço, a implosão e as rachaduras. As
 * durações ({@code ...Dur}) seguem o roteiro de sons da cena: cada uma acaba quando o último som
 * da cena e o pó que ele acompanha acabam.
 */
public final class DestruicaoHerdeiroFx extends HerdeiroFxBase {

    /** Quanto o pó do Hakai leva para assentar depois do golpe. */
    static final double HAKAI_PO = 2.0;
    /** O estouro do Toque acontece este tanto depois do toque. */
    static final double TOQUE_ESTOURO = 0.34;
    /** Vida de um salto de pó de um corpo a outro. */
    static final double SALTO = 0.45;

    private final double[] u = new double[3];
    private final double[] v = new double[3];

    // --- durações ---------------------------------------------------------------------------

    /** Carga até o golpe, e o pó assentando. */
    public static double hakaiDur(double prep) {
        return prep + HAKAI_PO;
    }

    /** O toque e a marca; com estouro, o corpo estoura e o pó (mais longo) cai. */
    public static double toqueDur(double prep, boolean est, boolean po) {
        if (!est) return prep + 0.6;
        return prep + TOQUE_ESTOURO + (po ? 1.2 : 0.6);
    }

    public static double fraturaDur(double dur) {
        return dur + 0.4;
    }

    /** Sem marcas, só o sumiço (0,6 s); com marcas, a duração mandada. */
    public static double ruinaDur(int contagem, double dur) {
        return contagem <= 0 ? 0.6 : Math.max(0.6, dur);
    }

    /** O corte, a fenda aberta por {@code dur} e os cacos dela caindo. */
    public static double cisaoDur(double prep, double dur) {
        return prep + dur + 0.3;
    }

    /** Lança, sucção e detonação. */
    public static double imploDur(double prep, double atraso) {
        return prep + atraso + 0.1;
    }

    public static double corrosaoDur(double dur) {
        return dur + 0.5;
    }

    /** A partir do nível 2 o pó ainda salta para os vizinhos. */
    public static double desintDur(int niv) {
        return niv >= 2 ? 1.6 : 1.2;
    }

    public static double negaDur(double dur) {
        return dur + 0.25;
    }

    /** O pó apagado e a palma aos 0,5 s. */
    public static double negaPoDur() {
        return 0.9;
    }

    public static double proibidoDur(boolean choque) {
        return choque ? 0.9 : 0.45;
    }

    /** Cada salto começa 0,07 s depois do anterior. */
    public static double cadeiaDur(int n) {
        return Math.max(0, n - 1) * 0.07 + SALTO + 0.05;
    }

    public static double quebraDur() {
        return 0.9;
    }

    // --- peças ----------------------------------------------------------------------------------

    /** Um anel roxo deitado no chão em {@code c}. */
    private void selo(PincelFx fx, double[] c, double r, double rot, double vis) {
        if (vis <= 0.003) return;
        int n = anelMundo(c[0], c[1] + 0.04, c[2], r, 0, rot, 40);
        System.arraycopy(pts[0], 0, pts[n], 0, 3);
        aro(fx, pts, n + 1, 0.10, 0.025, vis, HerdeiroCores.ROXO, HerdeiroCores.NUC_ROXO, false);
    }

    /** O corpo em {@code q} se desfaz em pó roxo e preto. */
    private void desfaz(PincelFx fx, double[] q, double alt, double larg, double t, int seed, double det, double i) {
        if (t <= 0 || i <= 0.003) return;
        int n = (int) Math.max(12, 60 * det);
        poSubindo(fx, q, alt, larg * 0.8, t, 0, alt, n, seed,
                HerdeiroCores.PRETO, HerdeiroCores.ROXO_FUNDO, HerdeiroCores.ROXO_CLARO, HerdeiroCores.MAGENTA, i);
    }

    /** Silhueta do corpo em {@code q}: um véu escuro da altura dele. */
    private void silhueta(PincelFx fx, double[] q, double alt, double larg, double vis) {
        if (vis <= 0.003) return;
        pts2[0][0] = q[0];
        pts2[0][1] = q[1];
        pts2[0][2] = q[2];
        pts2[1][0] = q[0];
        pts2[1][1] = q[1] + alt;
        pts2[1][2] = q[2];
        fx.veu(pts2, 2, k -> larg * 0.7, k -> 0.6 * vis, HerdeiroCores.PRETO[0], HerdeiroCores.PRETO[1], HerdeiroCores.PRETO[2]);
    }

    private double[] peito(double[] q, double alt, double[] out) {
        out[0] = q[0];
        out[1] = q[1] + alt * 0.6;
        out[2] = q[2];
        return out;
    }

    // --- cenas ----------------------------------------------------------------------------------

    /** Ruína: {@code n} marcas em volta do alvo (a última, {@code ant}, acende de novo); em 3 ela está pronta. */
    public void ruina(PincelFx fx, double[] q, double alt, double larg, int n, int ant, double t, double dur,
                      int seed, double det) {
        double fim = ruinaDur(n, dur);
        double some = 1.0 - FxMat.ss(fim - 0.5, fim, t);
        if (n <= 0) {
            desfaz(fx, q, alt, larg, t, seed, det, 1.0 - FxMat.ss(0.3, 0.6, t));
            return;
        }
        peito(q, alt, u);
        for (int k = 0; k < Math.min(n, 6); k++) {
            double a = k * Math.PI * 2 / Math.min(n, 6) + t * 0.8;
            v[0] = u[0] + Math.cos(a) * larg * 1.2;
            v[1] = u[1] + Math.sin(t * 2 + k) * 0.1;
            v[2] = u[2] + Math.sin(a) * larg * 1.2;
            double novo = k >= ant ? FxMat.ss(0.0, 0.2, t) : 1.0;
            halo(fx, v, 0.18, HerdeiroCores.ROXO, 0.7 * novo * some);
            pt(fx, v[0], v[1], v[2], HerdeiroCores.ROXO_CLARO, novo * some, 0.08);
        }
        if (n >= 3) selo(fx, q, larg * 1.6, t, 0.8 * some);
    }

    /** Toque: o dedo marca o peito; com {@code est} o corpo estoura em {@link #TOQUE_ESTOURO}. */
    public void toque(PincelFx fx, double[] dedo, double[] q, double alt, double larg, double t, double prep,
                      boolean est, boolean po, boolean chefe, int seed, double det) {
        double carga = FxMat.ss(0.0, prep, t) * (1.0 - FxMat.ss(prep, prep + 0.1, t));
        halo(fx, dedo, 0.12 + 0.1 * carga, HerdeiroCores.ROXO_CLARO, 0.8 * carga);
        peito(q, alt, u);
        double marca = FxMat.ss(prep, prep + 0.05, t) * (1.0 - FxMat.ss(toqueDur(prep, est, po) - 0.3, toqueDur(prep, est, po), t));
        int nn = anelTela(fx, u, 0.22 + 0.05 * Math.sin(t * 9), 24);
        System.arraycopy(pts[0], 0, pts[nn], 0, 3);
        aro(fx, pts, nn + 1, 0.05, 0.015, marca, HerdeiroCores.ROXO, HerdeiroCores.NUC_ROXO_CLARO, false);
        if (!est) return;
        double e = t - prep - TOQUE_ESTOURO;
        if (e < 0) return;
        cacos(fx, u, larg * (chefe ? 1.6 : 1.0), e / 0.6, (int) Math.max(8, 24 * det), seed,
                HerdeiroCores.MAGENTA, HerdeiroCores.NUC_ROXO, 1.0);
        if (po) desfaz(fx, q, alt, larg, e, seed + 1, det, 1.0 - FxMat.ss(0.8, 1.2, e));
        else silhueta(fx, q, alt, larg, 1.0 - FxMat.ss(0.0, 0.4, e));
    }

    /** Fratura: rachaduras sobem pelo chão e pelo corpo por {@code dur}. */
    public void fratura(PincelFx fx, double[] q, double alt, double larg, double t, double dur, int seed, double det) {
        double vis = 1.0 - FxMat.ss(dur, fraturaDur(dur), t);
        rachadurasChao(fx, q, (int) Math.max(4, 9 * det), larg * 2.4, FxMat.ss(0.0, 0.5, t), vis, seed,
                HerdeiroCores.ROXO, HerdeiroCores.NUC_ROXO_CLARO, HerdeiroCores.ROXO_FUNDO);
        // A rachadura sobe pelo corpo em zigue-zague.
        int n = 8;
        double sobe = FxMat.ss(0.1, 0.9, t);
        for (int k = 0; k < n; k++) {
            double f = k / (double) (n - 1);
            pts[k][0] = q[0] + (FxMat.hash1(k, seed) - 0.5) * larg * 0.6;
            pts[k][1] = q[1] + alt * f * sobe;
            pts[k][2] = q[2] + (FxMat.hash1(k, seed + 1) - 0.5) * larg * 0.6;
        }
        double v0 = vis;
        fx.glow(pts, n, k -> 0.05, k -> 0.7 * v0, HerdeiroCores.ROXO[0], HerdeiroCores.ROXO[1], HerdeiroCores.ROXO[2], false);
    }

    /** Cisão: a mão corta o espaço de {@code base} a {@code fim}; a fenda fica aberta por {@code dur}. */
    public void cisao(PincelFx fx, double[] m, double yaw, double[] base, double[] fim, double t, double prep,
                      double dur, int seed, double det) {
        double corte = FxMat.ss(0.0, prep, t);
        double aberta = FxMat.ss(prep, prep + 0.15, t) * (1.0 - FxMat.ss(prep + dur - 0.35, prep + dur, t));
        // O risco do corte avança de base a fim.
        int n = linha(base, fim, 24, pts);
        int ate = Math.max(2, (int) Math.round(n * corte));
        double largura = 0.04 + 0.5 * aberta;
        fx.glow(pts, ate, k -> largura * 2, k -> 0.6 * Math.max(corte, aberta), HerdeiroCores.ROXO[0], HerdeiroCores.ROXO[1], HerdeiroCores.ROXO[2], false);
        fx.nucleo(pts, ate, k -> largura * 0.5, k -> 0.9 * aberta, HerdeiroCores.PRETO[0], HerdeiroCores.PRETO[1], HerdeiroCores.PRETO[2], true, true);
        u[0] = m[0] - Math.sin(yaw) * 0.4;
        u[1] = m[1] + 1.3;
        u[2] = m[2] + Math.cos(yaw) * 0.4;
        halo(fx, u, 0.25, HerdeiroCores.ROXO_CLARO, 0.6 * (1.0 - corte));
        double q = t - (prep + dur - 0.25);
        if (q > 0) {
            v[0] = (base[0] + fim[0]) * 0.5;
            v[1] = (base[1] + fim[1]) * 0.5 + 1.0;
            v[2] = (base[2] + fim[2]) * 0.5;
            cacos(fx, v, FxMat.dist(base, fim) * 0.5, q / 0.5, (int) Math.max(8, 30 * det), seed,
                    HerdeiroCores.ROXO_CLARO, HerdeiroCores.NUC_ROXO, 1.0);
        }
    }

    /** Puxão: um fio de {@code de} até o ponto {@code para}, que some em {@code t} 0..0,5. */
    public void puxao(PincelFx fx, double[] de, double[] para, double t, int seed, double det) {
        if (t < 0 || t >= 0.5) return;
        double vis = Math.sin(Math.PI * t / 0.5);
        int n = linha(de, para, 10, pts);
        for (int k = 1; k < n - 1; k++) pts[k][1] += Math.sin(k + seed + t * 20) * 0.06;
        fx.glow(pts, n, k -> 0.05, k -> 0.6 * vis, HerdeiroCores.MAGENTA[0], HerdeiroCores.MAGENTA[1], HerdeiroCores.MAGENTA[2], false);
    }

    /** Um brilho breve no torso de quem a fenda cortou; {@code k} de 0 a 0,5. */
    public void cisaoToque(PincelFx fx, double[] p, double k, int seed) {
        double vis = Math.sin(Math.PI * Math.max(0, Math.min(1, k * 2)));
        halo(fx, p, 0.3, HerdeiroCores.ROXO, 0.6 * vis);
        pt(fx, p[0], p[1], p[2], HerdeiroCores.ROXO_CLARO, vis, 0.1 + 0.05 * FxMat.hash1(seed, 3));
    }

    /** Implosão: a esfera voa da mão a {@code base}, suga tudo por {@code atraso} e detona. */
    public void implosao(PincelFx fx, double[] mao, double[] base, double t, double prep, double atraso,
                         double rp, double rd, int seed, double det) {
        double voa = FxMat.ss(0.0, prep, t);
        u[0] = FxMat.lerp(mao[0], base[0], voa);
        u[1] = FxMat.lerp(mao[1], base[1], voa) + Math.sin(Math.PI * voa) * 0.8;
        u[2] = FxMat.lerp(mao[2], base[2], voa);
        double detona = prep + atraso + 0.1;
        if (t < detona) {
            double suga = FxMat.ss(prep, detona, t);
            halo(fx, u, 0.3 + 0.4 * suga, HerdeiroCores.PRETO, 0.9);
            halo(fx, u, 0.5 + 0.5 * suga, HerdeiroCores.ROXO, 0.5);
            if (t > prep) {
                int n = anelTela(fx, u, rp * (1.0 - suga), 40);
                System.arraycopy(pts[0], 0, pts[n], 0, 3);
                aro(fx, pts, n + 1, 0.12, 0.03, 0.7 * suga, HerdeiroCores.ROXO, HerdeiroCores.NUC_ROXO, false);
            }
            return;
        }
        double e = t - detona;
        double onda = FxMat.eout(e / 0.5);
        int n = anelMundo(base[0], base[1] + 0.1, base[2], rd * onda, 0, 0, 48);
        System.arraycopy(pts[0], 0, pts[n], 0, 3);
        aro(fx, pts, n + 1, 0.3, 0.06, 1.0 - FxMat.ss(0.2, 0.6, e), HerdeiroCores.MAGENTA, HerdeiroCores.NUC_ROXO_CLARO, false);
        rachadurasChao(fx, base, (int) Math.max(4, 10 * det), rd * 0.8, FxMat.ss(0.0, 0.3, e),
                1.0 - FxMat.ss(0.4, 0.8, e), seed, HerdeiroCores.ROXO, HerdeiroCores.NUC_ROXO_CLARO, HerdeiroCores.ROXO_FUNDO);
    }

    /** Os {@code n} lampejos das marcas de Ruína que a implosão detona num corpo. */
    public void lampejosRuina(PincelFx fx, double[] g, double alt, double larg, int n, double t, int seed, double det) {
        if (t < 0 || t > 0.6) return;
        double vis = 1.0 - FxMat.ss(0.2, 0.6, t);
        for (int k = 0; k < Math.max(1, n); k++) {
            double a = k * 2.1 + seed;
            u[0] = g[0] + Math.cos(a) * larg;
            u[1] = g[1] + alt * (0.3 + 0.4 * FxMat.hash1(k, seed));
            u[2] = g[2] + Math.sin(a) * larg;
            halo(fx, u, 0.25 + 0.3 * t, HerdeiroCores.MAGENTA, vis);
        }
    }

    /** Um salto da implosão em cadeia, de {@code de} a {@code para}. */
    public void salto(PincelFx fx, double[] de, double[] para, double t, int seed, double det) {
        poSalta(fx, de, para, t, seed, det);
        if (t >= SALTO * 0.6 && t < SALTO + 0.3) halo(fx, para, 0.6, HerdeiroCores.ROXO, 1.0 - FxMat.ss(SALTO, SALTO + 0.3, t));
    }

    /** Negação: um leque escuro sai da mão num cone de {@code cone} graus e {@code alc} blocos. */
    public void negacao(PincelFx fx, double[] mao, double yaw, double pitch, double cone, double alc, double t,
                        double dur, int seed, double det) {
        double abre = FxMat.ss(0.0, 0.12, t) * (1.0 - FxMat.ss(dur, dur + 0.25, t));
        if (abre <= 0.003) return;
        double meio = Math.toRadians(cone) * 0.5;
        int raios = (int) Math.max(5, 11 * det);
        for (int k = 0; k < raios; k++) {
            double a = yaw + FxMat.lerp(-meio, meio, k / (double) (raios - 1));
            double cp = Math.cos(Math.toRadians(pitch));
            v[0] = mao[0] - Math.sin(a) * cp * alc * abre;
            v[1] = mao[1] - Math.sin(Math.toRadians(pitch)) * alc * abre;
            v[2] = mao[2] + Math.cos(a) * cp * alc * abre;
            int n = linha(mao, v, 8, pts);
            double vis = abre;
            fx.veu(pts, n, q -> 0.25 + 0.1 * q, q -> 0.5 * vis * (1.0 - q / 8.0), HerdeiroCores.PRETO[0], HerdeiroCores.PRETO[1], HerdeiroCores.PRETO[2]);
            fx.glow(pts, n, q -> 0.04, q -> 0.5 * vis, HerdeiroCores.ROXO[0], HerdeiroCores.ROXO[1], HerdeiroCores.ROXO[2], false);
        }
    }

    /** O que a negação apagou vira pó em {@code base}; a mão fecha a palma aos 0,5 s. */
    public void negacaoPo(PincelFx fx, double[] base, double tam, double[] mao, double t, int seed, double det) {
        double vis = 1.0 - FxMat.ss(0.6, negaPoDur(), t);
        desfaz(fx, base, Math.max(0.3, tam * 2), tam, t, seed, det, vis);
        if (t >= 0.45 && t < 0.75) halo(fx, mao, 0.3, HerdeiroCores.ROXO_CLARO, 1.0 - FxMat.ss(0.5, 0.75, t));
    }

    /** Pó que salta de {@code de} a {@code para} em arco, em {@link #SALTO} segundos. */
    public void poSalta(PincelFx fx, double[] de, double[] para, double t, int seed, double det) {
        if (t < 0 || t > SALTO) return;
        double s = FxMat.eout(t / SALTO);
        int n = (int) Math.max(4, 14 * det);
        for (int k = 0; k < n; k++) {
            double f = Math.max(0, s - k * 0.03);
            double x = FxMat.lerp(de[0], para[0], f) + (FxMat.hash1(k, seed) - 0.5) * 0.3;
            double y = FxMat.lerp(de[1], para[1], f) + Math.sin(Math.PI * f) * 1.2;
            double z = FxMat.lerp(de[2], para[2], f) + (FxMat.hash1(k, seed + 1) - 0.5) * 0.3;
            pt(fx, x, y, z, k % 3 == 0 ? HerdeiroCores.MAGENTA : HerdeiroCores.ROXO_FUNDO, 1.0 - FxMat.ss(0.7, 1.0, t / SALTO), 0.06);
        }
    }

    /** Hakai: a mão junta energia até {@code prep}; no golpe o alvo escurece e vira pó. */
    public void hakai(PincelFx fx, double[] mao, double[] joelho, double[] q, double alt, double larg, double t,
                      double prep, boolean chefe, int seed, double det) {
        double carga = FxMat.ss(0.05, prep, t);
        if (t < prep + 0.1) {
            halo(fx, mao, 0.15 + 0.35 * carga, HerdeiroCores.ROXO, 0.9 * carga);
            int n = anelTela(fx, mao, 0.6 * (1.0 - carga) + 0.1, 24, t * 3, pts);
            System.arraycopy(pts[0], 0, pts[n], 0, 3);
            aro(fx, pts, n + 1, 0.05, 0.012, carga, HerdeiroCores.ROXO_CLARO, HerdeiroCores.NUC_ROXO_CLARO, false);
            selo(fx, joelho, 0.8, t, 0.5 * carga);
        }
        double e = t - prep;
        if (e < 0) return;
        peito(q, alt, u);
        halo(fx, u, larg * 2.0, HerdeiroCores.MAGENTA, 1.0 - FxMat.ss(0.0, 0.3, e));
        silhueta(fx, q, alt, larg, FxMat.ss(0.0, 0.1, e) * (1.0 - FxMat.ss(0.2, 0.8, e)));
        if (chefe) {
            cacos(fx, u, larg * 2.5, e / 1.0, (int) Math.max(10, 36 * det), seed, HerdeiroCores.MAGENTA, HerdeiroCores.NUC_ROXO, 1.0);
        } else {
            desfaz(fx, q, alt, larg, e, seed, det, 1.0 - FxMat.ss(HAKAI_PO - 0.5, HAKAI_PO, e));
        }
    }

    /** Corrosão: o corpo é roído de baixo para cima por {@code dur}, com uma rachadura a cada 2 s. */
    public void corrosao(PincelFx fx, double[] q, double alt, double larg, double t, double dur, int seed, double det) {
        double vis = 1.0 - FxMat.ss(dur, corrosaoDur(dur), t);
        double nivel = FxMat.sat(t / Math.max(0.1, dur));
        int n = anelMundo(q[0], q[1] + alt * nivel, q[2], larg * 0.7, 0, t, 24);
        System.arraycopy(pts[0], 0, pts[n], 0, 3);
        aro(fx, pts, n + 1, 0.08, 0.02, 0.8 * vis, HerdeiroCores.ROXO, HerdeiroCores.NUC_ROXO, false);
        poSubindo(fx, q, alt * nivel, larg * 0.6, fr(t * 0.7) * 1.2, 0, alt * nivel, (int) Math.max(6, 20 * det), seed,
                HerdeiroCores.PRETO, HerdeiroCores.ROXO_FUNDO, HerdeiroCores.ROXO, null, 0.6 * vis);
        double estala = fr(t / 2.0) * 2.0;
        if (t >= 2.0 && estala < 0.3) {
            rachadurasChao(fx, q, (int) Math.max(3, 6 * det), larg * 1.5, FxMat.ss(0, 0.2, estala), 1.0 - FxMat.ss(0.1, 0.3, estala),
                    seed + (int) (t / 2.0), HerdeiroCores.ROXO, HerdeiroCores.NUC_ROXO_CLARO, HerdeiroCores.ROXO_FUNDO);
        }
    }

    /** Desintegração: o golpe acerta e o corpo se desfaz inteiro em pó. */
    public void desintegra(PincelFx fx, double[] q, double alt, double larg, double t, int seed, double det) {
        peito(q, alt, u);
        halo(fx, u, larg * 1.5, HerdeiroCores.ROXO_CLARO, 1.0 - FxMat.ss(0.0, 0.2, t));
        silhueta(fx, q, alt, larg, 1.0 - FxMat.ss(0.05, 0.4, t));
        desfaz(fx, q, alt, larg, t - 0.05, seed, det, 1.0 - FxMat.ss(0.9, 1.2, t));
    }

    /** Proibido: o revide faísca no joelho de quem atacou; com choque, uma onda o empurra. */
    public void proibido(PincelFx fx, double[] joelho, double altOrigem, double[] q, double alt, double larg, double t,
                         int contagem, boolean choque, int seed, double det) {
        u[0] = joelho[0];
        u[1] = joelho[1] + altOrigem * 0.3;
        u[2] = joelho[2];
        double vis = 1.0 - FxMat.ss(0.2, proibidoDur(choque), t);
        halo(fx, u, 0.3, HerdeiroCores.ROXO, vis);
        cacos(fx, u, 0.4, t / 0.4, (int) Math.max(4, (6 + contagem) * det), seed, HerdeiroCores.MAGENTA, HerdeiroCores.NUC_ROXO, 1.0);
        if (!choque) return;
        double e = t - 0.03;
        if (e < 0) return;
        int n = anelMundo(q[0], q[1] + alt * 0.5, q[2], larg + 3.0 * FxMat.eout(e / 0.5), 0, 0, 36);
        System.arraycopy(pts[0], 0, pts[n], 0, 3);
        aro(fx, pts, n + 1, 0.15, 0.04, 1.0 - FxMat.ss(0.3, 0.8, e), HerdeiroCores.ROXO_CLARO, HerdeiroCores.NUC_ROXO_CLARO, false);
    }

    /** A fratura completa: o corpo quebra em cacos. */
    public void fraturaQuebra(PincelFx fx, double[] q, double alt, double larg, double t, int seed, double det) {
        peito(q, alt, u);
        cacos(fx, u, larg * 1.8, t / quebraDur(), (int) Math.max(10, 40 * det), seed, HerdeiroCores.ROXO_CLARO, HerdeiroCores.NUC_ROXO, 1.0);
        halo(fx, u, larg * 2.0, HerdeiroCores.ROXO, 1.0 - FxMat.ss(0.0, 0.25, t));
        rachadurasChao(fx, q, (int) Math.max(4, 8 * det), larg * 2.0, 1.0, 1.0 - FxMat.ss(0.3, quebraDur(), t), seed,
                HerdeiroCores.ROXO, HerdeiroCores.NUC_ROXO_CLARO, HerdeiroCores.ROXO_FUNDO);
    }
}
