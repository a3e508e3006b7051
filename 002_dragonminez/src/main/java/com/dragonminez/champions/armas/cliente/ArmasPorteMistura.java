/*
 * Blends per-bone pose rows and writes the result, plus two flags per bone, into arrays the caller
 * passes in. Each row holds three Euler angles in slots 0 to 2 and an offset in slots 3 to 5.
 * Sources are a base pose, clips sampled from ArmasPorteClipes and fixed targets. misturar is the
 * entry point: the mask in Estado picks a plain copy, a busca blend toward e.baixo and the
 * vooRapido clip, or misturarGuarda. misturarGuarda weights walk, run and flight clips, then adds
 * a held weapon pose, breathing and look offsets before locking the grip. Rotations are blended as
 * quaternions through ArmasPorteConta and converted back to Euler angles, while offsets are
 * interpolated linearly. Every method works in shared static scratch arrays, and armaNoEspaco
 * reads data that misturarGuarda filled earlier in the same call, so calls must not overlap.
 */
package com.dragonminez.champions.armas.cliente;

import java.util.Arrays;

public final class ArmasPorteMistura {
    /**
     * Values for Estado.mascara: misturar returns the plain copy for OUTRO, sends VOO_BUSCA and
     * CARGA to busca, and sends every other value through misturarGuarda.
     */
    public static final int OUTRO = 0;
    public static final int GUARDA = 1;
    public static final int GUARDA_AR = 2;
    public static final int ESTANCIA = 3;
    public static final int CIMA = 4;
    public static final int VOO_BUSCA = 5;
    public static final int CARGA = 6;

    private ArmasPorteMistura() {}

    /**
     * All scratch arrays are sized to the bone count of ArmasPorteClipes.OSSOS. Rows of 6 hold a
     * pose, rows of 4 a quaternion and rows of 3 an offset.
     */
    private static final int NUM_OSSOS = ArmasPorteClipes.OSSOS.length;
    private static final double[][] tempTransf = new double[NUM_OSSOS][6];
    private static final double[][] adicao = new double[NUM_OSSOS][6];
    private static final double[][] posAlvo = new double[NUM_OSSOS][6];
    /**
     * quatCorpo holds the base pose as quaternions, quatMedia the weighted clip average and
     * posAlvo its averaged offsets in slots 3 to 5. armaNoEspaco reads all three after
     * misturarGuarda fills them.
     */
    private static final double[][] quatCorpo = new double[NUM_OSSOS][4];
    private static final double[][] quatMedia = new double[NUM_OSSOS][4];
    /**
     * acumQuat, acumPos, quatRef, temRef and acumPeso form one accumulator, which zerarAcc clears
     * and amostrarEm adds to.
     */
    private static final double[][] acumQuat = new double[NUM_OSSOS][4];
    private static final double[][] quatRef = new double[NUM_OSSOS][4];
    private static final double[][] acumPos = new double[NUM_OSSOS][3];
    private static final boolean[] temRef = new boolean[NUM_OSSOS];
    /**
     * Holds the four direction weights from ArmasPorteConta.direcoes, indexed the same way as
     * Clipes.andar and Clipes.voo.
     */
    private static final double[] direcoes = new double[4];
    /**
     * Output buffer reused by every quaternion-to-Euler conversion; each caller copies it out
     * before the next conversion overwrites it.
     */
    private static final double[] eulerSaida = new double[3];
    private static final double[] quatTemp = new double[4];
    private static double acumPeso;

    /**
     * poseDescanso and temDescanso hold the result of descanso, which misturarGuarda then uses as
     * its base. posePassagem and quatPassagem hold the passagem clip pose that armaNoEspaco uses
     * as a curve control point.
     */
    private static final double[][] poseDescanso = new double[NUM_OSSOS][6];
    private static final double[][] poseParado = new double[NUM_OSSOS][6];
    private static final double[][] posePassagem = new double[NUM_OSSOS][6];
    private static final double[][] quatPassagem = new double[NUM_OSSOS][4];
    private static final boolean[][] temDescanso = new boolean[NUM_OSSOS][2];

    /**
     * Blends res toward the parado clip's first frame by weight p and leaves the result in
     * poseDescanso and temDescanso; res itself is only read.
     */
    private static void descanso(double[][] res, boolean[][] tem, Clipes clipe, double p) {
        // poseParado is seeded with res before the clip is sampled into it at time 0.
        for (int k = 0; k < NUM_OSSOS; k++) System.arraycopy(res[k], 0, poseParado[k], 0, 6);
        clipe.parado.tempo(0.0, poseParado);
        for (int k = 0; k < NUM_OSSOS; k++) {
            // Per bone, rotation is slerped from res toward the clip by p and converted back with
            // res[k] as the reference angles; offsets are lerped. With p = 0.25, a bone offset of
            // 0 moving toward 4 becomes 1.
            double[] qa = ArmasPorteConta.qEuler(res[k][0], res[k][1], res[k][2]);
            double[] qp = ArmasPorteConta.qEuler(poseParado[k][0], poseParado[k][1], poseParado[k][2]);
            ArmasPorteConta.qEulerDe(ArmasPorteConta.qslerp(qa, qp, p), res[k], eulerSaida);
            poseDescanso[k][0] = eulerSaida[0];
            poseDescanso[k][1] = eulerSaida[1];
            poseDescanso[k][2] = eulerSaida[2];
            for (int c = 3; c < 6; c++) poseDescanso[k][c] = ArmasPorteConta.lerp(res[k][c], poseParado[k][c], p);
            // A bone counts as driven if either the incoming pose or the parado clip drives it.
            temDescanso[k][0] = tem[k][0] || clipe.parado.tem(k, 0);
            temDescanso[k][1] = tem[k][1] || clipe.parado.tem(k, 1);
        }
        // Rebuilds bone 7's offset so its grip point moves linearly from where res holds it toward
        // MIOLO_DIR, under the newly blended rotation. This inverts pontoDaPegada: p = 0 keeps the
        // grip where res had it, and p = 1 puts it exactly on MIOLO_DIR.
        if (clipe.pegada != null) {
            double[] pa = clipe.pegada;
            double[] alvoW = pontoDaPegada(res[7], pa);
            double[] dest = MIOLO_DIR;
            double[] rot = ArmasPorteConta.matriz(poseDescanso[7][0], poseDescanso[7][1], poseDescanso[7][2]);
            for (int i = 0; i < 3; i++) {
                double w = ArmasPorteConta.lerp(alvoW[i], dest[i], p);
                poseDescanso[7][3 + i] = w - PIVO_REL_DIR[i]
                        - (rot[i * 3] * pa[0] + rot[i * 3 + 1] * pa[1] + rot[i * 3 + 2] * pa[2]);
            }
        }
    }

    /**
     * Quadratic Bézier value at t. For example, w0 = 0, w1 = 4, w2 = 0 at t = 0.5 gives 0.25*0 +
     * 0.5*4 + 0.25*0 = 2.
     */
    static double bezier(double w0, double w1, double w2, double t) {
        double s = 1.0 - t;
        return s * s * w0 + 2.0 * s * t * w1 + t * t * w2;
    }

    /**
     * Quaternion counterpart of bezier, built by de Casteljau's scheme from two levels of slerp,
     * so t = 0 returns j0 and t = 1 returns j2.
     */
    static double[] qBezier(double[] j0, double[] j1, double[] j2, double t) {
        return ArmasPorteConta.qslerp(ArmasPorteConta.qslerp(j0, j1, t), ArmasPorteConta.qslerp(j1, j2, t), t);
    }

    /**
     * Entry point. It fills res and tem from base according to e.mascara, and base is never
     * written. OUTRO yields an exact copy with all flags false. The busca modes clamp their weight
     * to 0..1, and the remaining masks go through misturarGuarda plus an optional busca overlay.
     */
    public static void misturar(double[][] base, boolean[][] baseTem, Estado e, Jeito ji, Clipes clipe,
                                double[][] res, boolean[][] tem) {
        // Clears every flag first, so any bone a branch skips reports as not driven.
        for (int k = 0; k < NUM_OSSOS; k++) {
            System.arraycopy(base[k], 0, res[k], 0, 6);
            tem[k][0] = tem[k][1] = false;
        }
        if (e.mascara == OUTRO) return;
        if (e.mascara == VOO_BUSCA) {
            busca(base, e, clipe, res, tem, ArmasPorteConta.clamp(e.busca, 0.0, 1.0));
            return;
        }
        if (e.mascara == CARGA) {
            busca(base, e, clipe, res, tem, ArmasPorteConta.clamp(e.carga, 0.0, 1.0));
            return;
        }

        misturarGuarda(base, baseTem, e, ji, clipe, res, tem);

        // Under GUARDA or GUARDA_AR, a nonzero busca weight blends the finished guard pose toward
        // a full-strength busca pose. This needs e.baixo and clipe, otherwise the guard pose
        // stands.
        double bk = ArmasPorteConta.clamp(e.busca, 0.0, 1.0);
        if ((e.mascara == GUARDA || e.mascara == GUARDA_AR) && bk > 1.0e-6
                && e.baixo != null && clipe != null) {
            // busca reads its anim array while overwriting its res argument, so the guard pose is
            // copied out to leave res intact as the blend source.
            for (int k = 0; k < NUM_OSSOS; k++) System.arraycopy(res[k], 0, copiaBase[k], 0, 6);
            busca(copiaBase, e, clipe, poseBusca, temBusca, 1.0);
            for (int k = 0; k < NUM_OSSOS; k++) {
                // Only bones that busca actually drove are blended and flagged; the rest keep the
                // guard pose and its flags.
                if (!temBusca[k][0]) continue;
                tem[k][0] = tem[k][1] = true;
                double[] qa = ArmasPorteConta.qEuler(res[k][0], res[k][1], res[k][2]);
                double[] qb = ArmasPorteConta.qEuler(poseBusca[k][0], poseBusca[k][1], poseBusca[k][2]);
                ArmasPorteConta.qEulerDe(ArmasPorteConta.qslerp(qa, qb, bk), res[k], eulerSaida);
                res[k][0] = eulerSaida[0];
                res[k][1] = eulerSaida[1];
                res[k][2] = eulerSaida[2];
                for (int c = 3; c < 6; c++) res[k][c] = ArmasPorteConta.lerp(res[k][c], poseBusca[k][c], bk);
            }
            // Blending moves bones 3, 4 and 7 independently, so the grip is locked again and then
            // the left hand is re-aimed, in that order, because maoEsquerdaNoCabo reads bone 7's
            // locked offset.
            if (clipe.pegada != null) punhoTravado(res, clipe.pegada);
            if (clipe.maoEsq != null) maoEsquerdaNoCabo(res, clipe.maoEsq);
        }
    }

    /**
     * Same as the six-argument form, without rotation continuity memory.
     */
    public static void voltaDe(double[][] origem, double[][] atual, double p,
                               Clipes clipe, boolean[][] temAtual) {
        voltaDe(origem, atual, p, clipe, temAtual, null);
    }

    /**
     * Moves origem in place toward atual by p, capped at 1, and flags every bone in temAtual.
     * memoria, when given, needs five slots per bone: the last blended quaternion in 0 to 3 and a
     * valid marker in slot 4.
     */
    public static void voltaDe(double[][] origem, double[][] atual, double p,
                               Clipes clipe, boolean[][] temAtual, double[][] memoria) {
        // With no weight or no target, origem is left unchanged and every memory marker is
        // cleared, so the next blend starts without arc comparison.
        if (p <= 1.0e-6 || atual == null) {
            if (memoria != null) for (double[] c : memoria) c[4] = 0.0;
            return;
        }
        double w = Math.min(1.0, p);
        for (int k = 0; k < NUM_OSSOS; k++) {
            double[] qi = ArmasPorteConta.qEuler(origem[k][0], origem[k][1], origem[k][2]);
            double[] qb = ArmasPorteConta.qEuler(atual[k][0], atual[k][1], atual[k][2]);
            double[] qr = ArmasPorteConta.qslerp(qi, qb, w);
            // The arc check only runs from the second consecutive frame on, once slot 4 has been
            // set to 1.
            if (memoria != null && memoria[k][4] > 0.0) {
                // the opposite arc is kept when it stays closer to the previous frame's rotation
                double[] b2 = (qr[0] * qb[0] + qr[1] * qb[1] + qr[2] * qb[2] + qr[3] * qb[3]) >= 0.0
                        ? neg(qb) : qb;
                double[] arco = ArmasPorteConta.qslerpArco(qi, b2, w);
                if (Math.abs(qdot(arco, memoria[k])) > Math.abs(qdot(qr, memoria[k]))) qr = arco;
            }
            if (memoria != null) {
                System.arraycopy(qr, 0, memoria[k], 0, 4);
                memoria[k][4] = 1.0;
            }
            ArmasPorteConta.qEulerDe(qr, origem[k], eulerSaida);
            origem[k][0] = eulerSaida[0];
            origem[k][1] = eulerSaida[1];
            origem[k][2] = eulerSaida[2];
            for (int c = 3; c < 6; c++) {
                origem[k][c] = ArmasPorteConta.lerp(origem[k][c], atual[k][c], w);
            }
            temAtual[k][0] = temAtual[k][1] = true;
        }
        // The grip target runs from atual's grip point toward MIOLO_DIR by 1 - w. With w = 0.25 it
        // sits 75% of the way to MIOLO_DIR, and with w = 1 it matches atual.
        if (clipe != null && clipe.pegada != null) punhoTravado(origem, clipe.pegada, atual, 1.0 - w);
        if (clipe != null && clipe.maoEsq != null) maoEsquerdaNoCabo(origem, clipe.maoEsq);
    }

    private static double[] neg(double[] q) {
        return new double[]{-q[0], -q[1], -q[2], -q[3]};
    }

    /**
     * Four-component dot product. Its absolute value measures how close two unit quaternions are,
     * whatever their signs.
     */
    private static double qdot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
    }

    /**
     * Scratch for the busca overlay in misturar (copiaBase, poseBusca, temBusca) and for the
     * vooRapido sample inside busca (poseVooRapido).
     */
    private static final double[][] copiaBase = new double[NUM_OSSOS][6];
    private static final double[][] poseBusca = new double[NUM_OSSOS][6];
    private static final double[][] poseVooRapido = new double[NUM_OSSOS][6];
    private static final boolean[][] temBusca = new boolean[NUM_OSSOS][2];

    /**
     * Bones 3 and 7 always follow the vooRapido clip in busca. Bones 4 and 8 also follow it when
     * the weapon's left hand is bound to the carry pose.
     */
    private static boolean doPorte(int k, Clipes clipe) {
        return k == 3 || k == 7 || (clipe != null && clipe.esquerdaNoPorte && (k == 4 || k == 8));
    }

    /**
     * Blends anim toward a target pose by k into res, flagging only the bones it drives; anim is
     * read but never written. With a null clipe it returns an unflagged copy.
     */
    static void busca(double[][] anim, Estado e, Clipes clipe, double[][] res, boolean[][] tem, double k) {
        for (int i = 0; i < NUM_OSSOS; i++) {
            System.arraycopy(anim[i], 0, res[i], 0, 6);
            tem[i][0] = tem[i][1] = false;
        }
        if (clipe == null) return;
        // The vooRapido clip is sampled at e.tVoo over a copy of anim. When that clip is null, the
        // carry bones target anim itself and do not move.
        for (int i = 0; i < NUM_OSSOS; i++) System.arraycopy(anim[i], 0, poseVooRapido[i], 0, 6);
        if (clipe.vooRapido != null) clipe.vooRapido.tempo(e.tVoo, poseVooRapido);
        for (int i = 0; i < NUM_OSSOS; i++) {
            double[] fim;
            // Carry bones aim at the vooRapido pose, others at e.baixo. Without e.baixo, those
            // other bones keep anim's values and stay unflagged.
            if (doPorte(i, clipe)) {
                fim = poseVooRapido[i];
            } else if (e.baixo != null) {
                fim = e.baixo[i];
            } else {
                continue;
            }
            double[] qi = ArmasPorteConta.qEuler(anim[i][0], anim[i][1], anim[i][2]);
            double[] qb = ArmasPorteConta.qEuler(fim[0], fim[1], fim[2]);
            ArmasPorteConta.qEulerDe(ArmasPorteConta.qslerp(qi, qb, k), anim[i], eulerSaida);
            res[i][0] = eulerSaida[0];
            res[i][1] = eulerSaida[1];
            res[i][2] = eulerSaida[2];
            for (int c = 3; c < 6; c++) res[i][c] = ArmasPorteConta.lerp(anim[i][c], fim[c], k);
            tem[i][0] = tem[i][1] = true;
        }
        // The grip point slides from anim's grip toward MIOLO_DIR by k, then the left hand is
        // re-aimed from the locked bone 7.
        if (clipe.pegada != null) punhoTravado(res, clipe.pegada, anim, k);
        if (clipe.maoEsq != null) maoEsquerdaNoCabo(res, clipe.maoEsq);
    }

    /**
     * Core guard blend. Layers applied in order: optional rest pose, locomotion clips, idle sway
     * and landing crouch, bone 1 and 2 chain rotations, weapon pose, breathing, look offset, grip
     * lock, left hand, then the e.baixo override.
     */
    private static void misturarGuarda(double[][] base, boolean[][] baseTem, Estado e, Jeito ji, Clipes clipe,
                                       double[][] res, boolean[][] tem) {
        // The rest blend applies only under GUARDA with a parado clip, weighted by e.parado
        // clamped to 0..1.
        double dsc = 0.0;
        if (e.mascara == ArmasPorteMistura.GUARDA && clipe != null && clipe.parado != null) {
            dsc = ArmasPorteConta.clamp(e.parado, 0.0, 1.0);
        }
        // base and baseTem are rebound locally to the rest pose, so every later step, including
        // armaNoEspaco, works from it; the caller's arrays stay untouched.
        if (dsc > 1.0e-6) {
            descanso(base, baseTem, clipe, dsc);
            base = poseDescanso;
            baseTem = temDescanso;
            for (int i = 0; i < NUM_OSSOS; i++) System.arraycopy(base[i], 0, res[i], 0, 6);
        }
        // Weights: pe is ground movement, voo is airborne flight and porte is weapon holding,
        // which falls back to mover while e.porte is negative. For GUARDA with chao = 1, mover =
        // 0.6, porte = -1, rampa = 1 and sai = 1: pe = 0.6, voo = 0, inf = 0.6, locoT = 0.6 and
        // parado = 0.6.
        boolean noArma = e.mascara == GUARDA || e.mascara == GUARDA_AR;
        double w = noArma ? e.rampa : 0.0;
        double pe = (e.mascara == GUARDA || e.mascara == ESTANCIA || e.mascara == CIMA)
                ? e.chao * e.mover : 0.0;
        double voo = e.mascara == GUARDA_AR ? e.voo * (1.0 - e.chao) : 0.0;
        double porte = e.mascara == GUARDA ? e.chao * (e.porte >= 0.0 ? e.porte : e.mover) : 0.0;
        double inf = ArmasPorteConta.clamp(pe + voo, 0.0, 1.0);
        double locoT = inf * e.sai;
        double parado = noArma ? ArmasPorteConta.clamp(porte + voo, 0.0, 1.0) * w : 0.0;

        for (int i = 0; i < NUM_OSSOS; i++) {
            ArmasPorteConta.qEuler(base[i][0], base[i][1], base[i][2], quatCorpo[i], 0);
        }

        boolean any = false;
        // Clip sampling needs a nonzero locomotion weight and a clip set; otherwise the clip
        // average falls back to the base pose below.
        if (inf > 1.0e-5 && clipe != null) {
            zerarAcc();
            // inf > 1e-5 guarantees tl is nonzero. Because pe is zero under GUARDA_AR and voo is
            // zero under every other mask, one share is 1 and the other 0.
            double tl = pe + voo, tAndar = pe / tl, tVoo = voo / tl;
            if (tAndar > 0) {
                ArmasPorteConta.direcoes(e.vF, e.vD, direcoes);
                for (int d = 0; d < 4; d++) {
                    if (clipe.andar[d] != null) {
                        // Walk and run clips play at the fractional part of e.fase scaled by each
                        // clip's own duration, so e.fase = 2.25 samples a quarter of the way in.
                        amostrarEm(clipe.andar[d], fracao(e.fase) * clipe.andar[d].dur,
                                direcoes[d] * (1.0 - e.corre) * tAndar, base);
                    }
                }
                if (clipe.correr != null) {
                    amostrarEm(clipe.correr, fracao(e.fase) * clipe.correr.dur, e.corre * tAndar, base);
                }
            }
            if (tVoo > 0) {
                // Horizontal speed feeds wParV, the share left to the hover, climb and descent
                // clips. wSobe and wDesce split that share by vertical speed, and 1 - rapido slows
                // every clip except vooRapido.
                double hv = Math.hypot(e.vF, e.vD);
                double wParV = 1.0 - ArmasPorteConta.suave(0.8, 3.2, hv);
                ArmasPorteConta.direcoes(e.vF, e.vD, direcoes);
                double wSobe = ArmasPorteConta.suave(0.8, 3.5, e.vY) * wParV;
                double wDesce = ArmasPorteConta.suave(0.8, 3.5, -e.vY) * wParV;
                double wPar = 1.0 - wSobe - wDesce;
                double wLento = 1.0 - e.rapido;
                amostrarEm(clipe.vooParado, e.tVoo, wParV * wPar * wLento * tVoo, base);
                amostrarEm(clipe.vooSobe, e.tVoo, wSobe * wLento * tVoo, base);
                amostrarEm(clipe.vooDesce, e.tVoo, wDesce * wLento * tVoo, base);
                for (int d = 0; d < 4; d++) {
                    amostrarEm(clipe.voo[d], e.tVoo, direcoes[d] * (1.0 - wParV) * wLento * tVoo, base);
                }
                amostrarEm(clipe.vooRapido, e.tVoo, e.rapido * tVoo, base);
            }
            // Weights need not sum to one, because offsets are divided by acumPeso and quaternions
            // are normalised. Only slots 3 to 5 of posAlvo are written here.
            if (acumPeso > 1.0e-6) {
                any = true;
                for (int i = 0; i < NUM_OSSOS; i++) {
                    System.arraycopy(ArmasPorteConta.qnorm(acumQuat[i]), 0, quatMedia[i], 0, 4);
                    for (int c = 0; c < 3; c++) posAlvo[i][3 + c] = acumPos[i][c] / acumPeso;
                }
            }
        }
        // With nothing sampled, the average equals the base pose, so every later blend toward it
        // leaves base unchanged.
        if (!any) {
            for (int i = 0; i < NUM_OSSOS; i++) {
                System.arraycopy(quatCorpo[i], 0, quatMedia[i], 0, 4);
                System.arraycopy(base[i], 0, posAlvo[i], 0, 6);
            }
        }

        // Bones 0, 5 and 6 move fully toward the clip average by locoT. Bone 1 only gets its
        // offset here; its rotation is set further down.
        for (int i : OSSOS_BAIXO) {
            ArmasPorteConta.qEulerDe(ArmasPorteConta.qslerp(quatCorpo[i], quatMedia[i], locoT), base[i], eulerSaida);
            res[i][0] = eulerSaida[0];
            res[i][1] = eulerSaida[1];
            res[i][2] = eulerSaida[2];
            for (int c = 3; c < 6; c++) {
                res[i][c] = ArmasPorteConta.lerp(base[i][c], posAlvo[i][c], locoT);
            }
        }
        for (int c = 3; c < 6; c++) {
            res[1][c] = ArmasPorteConta.lerp(base[1][c], posAlvo[1][c], locoT);
        }

        // While standing guard (on the ground, not moving, weighted by rampa), peso adds an idle
        // sway to bones 0, 5 and 6 that repeats every 7.3 units of e.tPeso.
        if (e.mascara == GUARDA) {
            double tc = e.chao * (1.0 - e.mover) * w;
            if (tc > 0.0) {
                zerar(adicao);
                ArmasPorteConta.peso(fracao(e.tPeso / 7.3), tc, adicao);
                for (int i : OSSOS_BAIXO) for (int c = 0; c < 6; c++) res[i][c] += adicao[i][c];
            }
            // Landing crouch: with pouso = 1, agacha receives 1.7, and bone 0's first angle drops
            // by 4.
            if (e.pouso > 0.0) {
                agacha(res, 1.7 * e.pouso);
                res[0][0] -= 4.0 * e.pouso;
            }
        }

        // The passagem pose is used only strictly between the two ends of the hold blend, as the
        // middle control point of the curves in armaNoEspaco.
        boolean comPassagem = e.mascara == GUARDA && clipe != null && clipe.passagem != null
                && parado > 1.0e-6 && parado < 0.999999;
        if (comPassagem) {
            for (int k = 0; k < NUM_OSSOS; k++) System.arraycopy(base[k], 0, posePassagem[k], 0, 6);
            clipe.passagem.tempo(0.0, posePassagem);
            for (int k = 0; k < NUM_OSSOS; k++) {
                ArmasPorteConta.qEuler(posePassagem[k][0], posePassagem[k][1], posePassagem[k][2], quatPassagem[k], 0);
            }
        }

        // Bone 1 is solved through the bone 0 times bone 1 chain: the chain is slerped from base
        // to clip average by parado, then expressed under res[0]'s current rotation. At parado = 0
        // this gives conj(res0) * base0 * base1, cancelling the locomotion turn of bone 0.
        double[] qcR = ArmasPorteConta.qmul(quatCorpo[0], quatCorpo[1]);
        double[] qmR = ArmasPorteConta.qmul(quatMedia[0], quatMedia[1]);
        double[] qfR = ArmasPorteConta.qslerp(qcR, qmR, parado);
        ArmasPorteConta.qEulerDe(
                ArmasPorteConta.qmul(ArmasPorteConta.qconj(ArmasPorteConta.qEuler(
                        res[0][0], res[0][1], res[0][2])), qfR), base[1], eulerSaida);
        res[1][0] = eulerSaida[0];
        res[1][1] = eulerSaida[1];
        res[1][2] = eulerSaida[2];

        // Bone 2 is solved the same way one level down, under the blended bone 1 chain. Bones 3,
        // 4, 7 and 8 are slerped in their own frames toward the clip average.
        if (parado > 1.0e-6) {
            double[] qcC = ArmasPorteConta.qmul(qcR, quatCorpo[2]);
            double[] qmC = ArmasPorteConta.qmul(qmR, quatMedia[2]);
            double[] qfC = ArmasPorteConta.qslerp(qcC, qmC, parado);
            ArmasPorteConta.qEulerDe(
                    ArmasPorteConta.qmul(ArmasPorteConta.qconj(qfR), qfC), base[2], eulerSaida);
            res[2][0] = eulerSaida[0];
            res[2][1] = eulerSaida[1];
            res[2][2] = eulerSaida[2];
            for (int i : OSSOS_CIMA) {
                ArmasPorteConta.qEulerDe(
                        ArmasPorteConta.qslerp(quatCorpo[i], quatMedia[i], parado), base[i], eulerSaida);
                res[i][0] = eulerSaida[0];
                res[i][1] = eulerSaida[1];
                res[i][2] = eulerSaida[2];
                for (int c = 3; c < 6; c++) {
                    res[i][c] = ArmasPorteConta.lerp(base[i][c], posAlvo[i][c], parado);
                }
            }
        }

        // Weapon placement runs only when there is a grip and either a left-hand point or a
        // passage pose.
        if (noArma && parado > 1.0e-6 && clipe != null && clipe.pegada != null
                && (clipe.maoEsq != null || comPassagem)) {
            armaNoEspaco(res, base, parado, clipe.pegada, clipe.maoEsq, comPassagem);
        }

        // Breathing is scaled down by movement, flight and speed. With w = 1, respira = 1, mover =
        // chao = 1 and voo = rapido = 0, the amplitude is 1 * 0.3 = 0.3. The cycle repeats every
        // 3.1 units of e.tResp.
        if (noArma && w > 0) {
            zerar(adicao);
            ArmasPorteConta.respirar(fracao(e.tResp / 3.1), w * (ji == null ? 1.0 : ji.respira())
                    * (1.0 - 0.7 * e.mover * e.chao) * (1.0 - 0.45 * e.voo) * (1.0 - e.rapido), adicao);
            for (int i = 0; i < NUM_OSSOS; i++) for (int c = 0; c < 6; c++) res[i][c] += adicao[i][c];
        }
        // The look offset is added to bone 2's first two angles after clamping. With po = 0.5 and
        // olharX = 80, the addition is 50 * 0.5 = 25.
        double po = (noArma ? w : (e.mascara == ESTANCIA ? 0.5 : 0.0)) * e.pesoOlhar;
        if (po > 0) {
            res[2][0] += ArmasPorteConta.clamp(e.olharX, -55.0, 50.0) * po;
            res[2][1] += ArmasPorteConta.clamp(e.olharY, -65.0, 65.0) * po;
        }

        // The grip is locked toward MIOLO_DIR by whichever is larger, parado or rampa, and the
        // left hand is re-aimed afterwards because it reads bone 7's offset.
        double wPunho = noArma ? Math.max(parado, w) : 0.0;
        if (noArma && wPunho > 1e-6 && clipe != null && clipe.pegada != null) {
            punhoTravado(res, clipe.pegada, base, wPunho);
        }
        if (noArma && (parado > 1e-6 || dsc > 1e-6) && clipe != null && clipe.maoEsq != null) {
            maoEsquerdaNoCabo(res, clipe.maoEsq);
        }

        // Flags: bones 0, 5 and 6 are driven by the base or by locomotion. Bone 1's first flag is
        // always set. Bone 2 sets only its first flag, so its second keeps the caller's value,
        // which misturar clears. Remaining bones copy the base flags only while holding the
        // weapon.
        for (int i = 0; i < NUM_OSSOS; i++) {
            boolean corpo = i == 0 || i == 5 || i == 6;
            if (corpo) {
                tem[i][0] = baseTem[i][0] || locoT > 1.0e-4;
                tem[i][1] = baseTem[i][1] || locoT > 1.0e-4;
            } else if (i == 1) {
                tem[i][0] = true;
                tem[i][1] = baseTem[i][1] && (noArma || locoT > 0.0);
            } else if (i == 2) {
                tem[i][0] = baseTem[i][0] && (noArma || po > 0.0);
            } else {
                tem[i][0] = noArma && baseTem[i][0];
                tem[i][1] = noArma && baseTem[i][1];
            }
        }

        // The e.baixo override weight comes from vooPe clamped to 0..1, for the four guard-like
        // masks when e.baixo exists.
        double wz = (e.mascara == GUARDA || e.mascara == GUARDA_AR
                || e.mascara == CIMA || e.mascara == ESTANCIA) && e.baixo != null ? ArmasPorteConta.clamp(e.vooPe, 0.0, 1.0) : 0.0;
        // poseArma receives the pose before the e.baixo override, so it keeps the pure weapon
        // result.
        if (e.poseArma != null) {
            for (int i = 0; i < NUM_OSSOS; i++) System.arraycopy(res[i], 0, e.poseArma[i], 0, 6);
        }

        // qCarFrente stacks e.baixo's bone 0 on the current bone 0. qCarAno stacks e.baixo's bone
        // 0-1 chain on the current one. qRel is the bone 1 rotation that makes bone 0 times bone 1
        // equal qCarAno once bone 0 reaches qCarFrente.
        if (wz > 1.0e-6) {
            double[] qAborda = ArmasPorteConta.qEuler(res[0][0], res[0][1], res[0][2]);
            double[] qCarFrente = ArmasPorteConta.qmul(
                    ArmasPorteConta.qEuler(e.baixo[0][0], e.baixo[0][1], e.baixo[0][2]), qAborda);
            double[] qCarAno = ArmasPorteConta.qmul(
                    ArmasPorteConta.qmul(ArmasPorteConta.qEuler(e.baixo[0][0], e.baixo[0][1], e.baixo[0][2]),
                            ArmasPorteConta.qEuler(e.baixo[1][0], e.baixo[1][1], e.baixo[1][2])),
                    ArmasPorteConta.qmul(qAborda,
                            ArmasPorteConta.qEuler(res[1][0], res[1][1], res[1][2])));
            double[] qRel = ArmasPorteConta.qmul(ArmasPorteConta.qconj(qCarFrente), qCarAno);

            // Bone 0 aims at the stacked rotation, while bones 5 and 6 aim straight at e.baixo;
            // all three lerp their offsets to e.baixo and become flagged.
            for (int i : OSSOS_BAIXO) {
                double[] qCarOsso = i == 0 ? qCarFrente
                        : ArmasPorteConta.qEuler(e.baixo[i][0], e.baixo[i][1], e.baixo[i][2]);
                double[] qAtual = ArmasPorteConta.qEuler(res[i][0], res[i][1], res[i][2]);
                ArmasPorteConta.qEulerDe(ArmasPorteConta.qslerp(qAtual, qCarOsso, wz), res[i], eulerSaida);
                res[i][0] = eulerSaida[0];
                res[i][1] = eulerSaida[1];
                res[i][2] = eulerSaida[2];
                for (int c = 3; c < 6; c++) {
                    res[i][c] = ArmasPorteConta.lerp(res[i][c], e.baixo[i][c], wz);
                }
                tem[i][0] = tem[i][1] = true;
            }
            double[] qAnoAtual = ArmasPorteConta.qEuler(res[1][0], res[1][1], res[1][2]);
            ArmasPorteConta.qEulerDe(ArmasPorteConta.qslerp(qAnoAtual, qRel, wz), res[1], eulerSaida);
            res[1][0] = eulerSaida[0];
            res[1][1] = eulerSaida[1];
            res[1][2] = eulerSaida[2];
            // Bone 1's offset receives e.baixo's offset additively, scaled by wz, rather than
            // being interpolated.
            for (int c = 3; c < 6; c++) res[1][c] += e.baixo[1][c] * wz;
            tem[1][0] = tem[1][1] = true;
        }
    }

    /**
     * Rebalances rotation between bones 0 and 1. Bone 0 moves from pv toward zero Euler angles by
     * wCorpo, and its offset is cleared. Bone 1 is then set so that bone 0 times bone 1 equals qB.
     * With wCorpo = 1, bone 1 carries all of qB.
     */
    public static void trocaCorpoNoAr(double[][] res, double[] pv, double wCorpo,
                                      double[] pa, double[] pb, double wAr) {
        double[] qPv = ArmasPorteConta.qEuler(pv[0], pv[1], pv[2]);
        double[] qA = ArmasPorteConta.qslerp(qPv, ArmasPorteConta.qEuler(0.0, 0.0, 0.0),
                ArmasPorteConta.clamp(wCorpo, 0.0, 1.0));
        // Without pa and pb, qB is bone 1's current rotation, read before res[0] is rewritten.
        double[] qB = pa != null && pb != null
                ? ArmasPorteConta.qslerp(
                ArmasPorteConta.qmul(qPv, ArmasPorteConta.qEuler(pa[0], pa[1], pa[2])),
                ArmasPorteConta.qEuler(pb[0], pb[1], pb[2]),
                ArmasPorteConta.clamp(wAr, 0.0, 1.0))
                : ArmasPorteConta.qEuler(res[1][0], res[1][1], res[1][2]);
        ArmasPorteConta.qEulerDe(qA, res[0], res[0]);
        for (int c = 3; c < 6; c++) res[0][c] = 0.0;
        ArmasPorteConta.qEulerDe(
                ArmasPorteConta.qmul(ArmasPorteConta.qconj(qA), qB), res[1], res[1]);
    }

    /**
     * Bone groups and fixed vectors used by the grip and arm solvers.
     */
    private static final int[] OSSOS_BAIXO = new int[]{0, 5, 6};
    private static final int[] OSSOS_CIMA = new int[]{3, 4, 7, 8};
    private static final double[] MIOLO_DIR = new double[]{+1.0, -8.6, 0.0};
    private static final double[] MIOLO_ESQ = new double[]{-1.0, -8.6, 0.0};
    private static final double[] PIVO_REL_DIR = new double[]{+1.0, -8.0, 0.0};
    /**
     * Length of MIOLO_DIR and of MIOLO_ESQ, about 8.658, because both have a zero third component.
     */
    private static final double LEN_MIOLO = Math.hypot(1.0, 8.6);

    private static final double[] OMBRO_DIR_W = new double[]{+5.0, 10.0, 0.0};
    private static final double[] OMBRO_ESQ_W = new double[]{-5.0, 10.0, 0.0};

    /**
     * Sets bone 7's offset so pontoDaPegada of its current rotation lands exactly on MIOLO_DIR.
     * With identity rotation and a zero grip this gives (0, -0.6, 0).
     */
    public static void punhoTravado(double[][] res, double[] pegada) {
        double[] rot = ArmasPorteConta.matriz(res[7][0], res[7][1], res[7][2]);
        res[7][3] = MIOLO_DIR[0] - PIVO_REL_DIR[0]
                - (rot[0] * pegada[0] + rot[1] * pegada[1] + rot[2] * pegada[2]);
        res[7][4] = MIOLO_DIR[1] - PIVO_REL_DIR[1]
                - (rot[3] * pegada[0] + rot[4] * pegada[1] + rot[5] * pegada[2]);
        res[7][5] = MIOLO_DIR[2] - PIVO_REL_DIR[2]
                - (rot[6] * pegada[0] + rot[7] * pegada[1] + rot[8] * pegada[2]);
    }

    /**
     * Same as the two-argument form, but the target is lerped from base's grip point toward
     * MIOLO_DIR by w, so w = 0 keeps base's grip point under res's rotation.
     */
    public static void punhoTravado(double[][] res, double[] pegada, double[][] base, double w) {
        double[] alvoW = pontoDaPegada(base[7], pegada);
        double[] rot = ArmasPorteConta.matriz(res[7][0], res[7][1], res[7][2]);
        for (int i = 0; i < 3; i++) {
            double dest = ArmasPorteConta.lerp(alvoW[i], MIOLO_DIR[i], w);
            res[7][3 + i] = dest - PIVO_REL_DIR[i]
                    - (rot[i * 3] * pegada[0] + rot[i * 3 + 1] * pegada[1] + rot[i * 3 + 2] * pegada[2]);
        }
    }

    /**
     * Grip point of a bone 7 pose: PIVO_REL_DIR plus the pose offset plus the grip rotated by the
     * pose angles, with row i of matriz taken from entries i*3 to i*3+2.
     */
    public static double[] pontoDaPegada(double[] pose, double[] pegada) {
        double[] rot = ArmasPorteConta.matriz(pose[0], pose[1], pose[2]);
        return new double[]{
                PIVO_REL_DIR[0] + pose[3] + rot[0] * pegada[0] + rot[1] * pegada[1] + rot[2] * pegada[2],
                PIVO_REL_DIR[1] + pose[4] + rot[3] * pegada[0] + rot[4] * pegada[1] + rot[5] * pegada[2],
                PIVO_REL_DIR[2] + pose[5] + rot[6] * pegada[0] + rot[7] * pegada[1] + rot[8] * pegada[2]
        };
    }

    /**
     * Bones that trocaDaArma blends.
     */
    public static final int[] OSSOS_DA_ARMA = new int[]{3, 4, 7};

    /**
     * Blends only bones 3, 4 and 7 from a to b by k into res, leaving other rows of res untouched.
     */
    public static void trocaDaArma(double[][] a, double[][] b, double k, double[] pegada, double[][] res) {
        for (int i : OSSOS_DA_ARMA) {
            double[] qa = ArmasPorteConta.qEuler(a[i][0], a[i][1], a[i][2]);
            double[] qb = ArmasPorteConta.qEuler(b[i][0], b[i][1], b[i][2]);
            // Linearly blended Euler angles serve as the reference for converting the slerped
            // quaternion back.
            double[] pa = new double[]{
                    ArmasPorteConta.lerp(a[i][0], b[i][0], k),
                    ArmasPorteConta.lerp(a[i][1], b[i][1], k),
                    ArmasPorteConta.lerp(a[i][2], b[i][2], k)
            };
            ArmasPorteConta.qEulerDe(ArmasPorteConta.qslerp(qa, qb, k), pa, eulerSaida);
            res[i][0] = eulerSaida[0];
            res[i][1] = eulerSaida[1];
            res[i][2] = eulerSaida[2];
            for (int c = 3; c < 6; c++) res[i][c] = ArmasPorteConta.lerp(a[i][c], b[i][c], k);
        }
        // With a grip, bone 7's offset is replaced so the grip point moves in a straight line
        // between a's and b's grip points under the blended rotation.
        if (pegada != null) {
            double[] wa = pontoDaPegada(a[7], pegada);
            double[] wb = pontoDaPegada(b[7], pegada);
            double[] rot = ArmasPorteConta.matriz(res[7][0], res[7][1], res[7][2]);
            for (int i = 0; i < 3; i++) {
                double w = ArmasPorteConta.lerp(wa[i], wb[i], k);
                res[7][3 + i] = w - PIVO_REL_DIR[i]
                        - (rot[i * 3] * pegada[0] + rot[i * 3 + 1] * pegada[1] + rot[i * 3 + 2] * pegada[2]);
            }
        }
    }

    /**
     * Aims bone 3 and sets bone 7's rotation so the grip follows a path from its base position to
     * its averaged held position by k. It reads quatCorpo, quatMedia, posAlvo and the passage
     * data, so it must run after misturarGuarda has filled them from this same base. Bone 7's
     * offset is left to the grip lock that follows.
     */
    static void armaNoEspaco(double[][] res, double[][] base, double k, double[] pegada,
                             double[] maoEsq, boolean comPassagem) {
        double[] qOmb;
        double[] mao = new double[3];

        if (k < 0.999999) {
            // cintura is where the grip sits under the base pose; cinturaFim is where it sits once
            // locked at MIOLO_DIR inside bone 3's averaged frame.
            double[] cintura = pegadaNaCintura(quatCorpo[3], base[3], quatCorpo[7], base[7], pegada);
            double[] destPeso = ArmasPorteConta.qrot(quatMedia[3], MIOLO_DIR);
            double[] cinturaFim = new double[]{
                    OMBRO_DIR_W[0] + posAlvo[3][3] + destPeso[0],
                    OMBRO_DIR_W[1] + posAlvo[3][4] + destPeso[1],
                    OMBRO_DIR_W[2] + posAlvo[3][5] + destPeso[2]
            };
            if (comPassagem) {
                double[] c1 = pegadaNaCintura(quatPassagem[3], posePassagem[3],
                        quatPassagem[7], posePassagem[7], pegada);
                // With a passage pose, the hand point follows a quadratic Bézier through its grip
                // point, and the combined 3-7 rotation follows the matching quaternion curve.
                for (int i = 0; i < 3; i++) mao[i] = bezier(cintura[i], c1[i], cinturaFim[i], k);
                qOmb = qBezier(
                        ArmasPorteConta.qmul(quatCorpo[3], quatCorpo[7]),
                        ArmasPorteConta.qmul(quatPassagem[3], quatPassagem[7]),
                        ArmasPorteConta.qmul(quatMedia[3], quatMedia[7]), k);
            } else {
                for (int i = 0; i < 3; i++) mao[i] = ArmasPorteConta.lerp(cintura[i], cinturaFim[i], k);
                qOmb = ArmasPorteConta.qslerp(
                        ArmasPorteConta.qmul(quatCorpo[3], quatCorpo[7]),
                        ArmasPorteConta.qmul(quatMedia[3], quatMedia[7]), k);
            }
        } else {
            // From k = 1 on, the hand point and rotation are the held end values, with no
            // interpolation.
            double[] qb = quatMedia[3];
            double[] qa = quatMedia[7];
            double[] m = ArmasPorteConta.qrot(qb, MIOLO_DIR);
            for (int i = 0; i < 3; i++) mao[i] = OMBRO_DIR_W[i] + posAlvo[3][3 + i] + m[i];
            qOmb = ArmasPorteConta.qmul(qb, qa);
        }

        if (maoEsq != null) {
            // pull the right hand back so the left hand can still reach the handle
            double[] o = ArmasPorteConta.qrot(qOmb,
                    new double[]{maoEsq[0] - pegada[0], maoEsq[1] - pegada[1], maoEsq[2] - pegada[2]});
            double ax = OMBRO_ESQ_W[0] - (mao[0] + o[0]);
            double ay = OMBRO_ESQ_W[1] - (mao[1] + o[1]);
            double az = OMBRO_ESQ_W[2] - (mao[2] + o[2]);
            double an = Math.sqrt(ax * ax + ay * ay + az * az);
            // The left-hand point may be at most LEN_MIOLO + 3.5, about 12.16, from OMBRO_ESQ_W.
            // At 14.16, q is about 0.141 and the hand target moves 2 units toward the left
            // shoulder.
            double amax = LEN_MIOLO + 3.5;
            if (an > amax) {
                double q = (an - amax) / an;
                mao[0] += ax * q;
                mao[1] += ay * q;
                mao[2] += az * q;
            }
        }

        // The shoulder offset comes from base, not from the clip average.
        double[] ombro = new double[]{base[3][3], base[3][4], base[3][5]};

        double dx = mao[0] - (OMBRO_DIR_W[0] + ombro[0]);
        double dy = mao[1] - (OMBRO_DIR_W[1] + ombro[1]);
        double dz = mao[2] - (OMBRO_DIR_W[2] + ombro[2]);
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A hand target on the shoulder point gives no direction, so res[3] and res[7] keep their
        // earlier values.
        if (len < 1e-6) return;
        double[] dOrig = {dx / len, dy / len, dz / len};

        double[] q = ArmasPorteConta.qEuler(base[3][0], base[3][1], base[3][2]);
        double[] dMiolo = {MIOLO_DIR[0] / LEN_MIOLO, MIOLO_DIR[1] / LEN_MIOLO, MIOLO_DIR[2] / LEN_MIOLO};
        // Two passes of qEntre, each re-measuring where MIOLO_DIR now points, turn bone 3 so that
        // direction faces the hand target.
        for (int it = 0; it < 2; it++) {
            double[] cur = ArmasPorteConta.qrot(q, dMiolo);
            q = ArmasPorteConta.qmul(ArmasPorteConta.qEntre(cur, dOrig), q);
        }

        ArmasPorteConta.qEulerDe(q, new double[]{base[3][0], base[3][1], base[3][2]}, eulerSaida);
        res[3][0] = eulerSaida[0];
        res[3][1] = eulerSaida[1];
        res[3][2] = eulerSaida[2];

        // The offset slides along the aim line so MIOLO_DIR's tip reaches the target. With a zero
        // shoulder offset and len = 10 it moves 1.342. At len = 13 the 4.342 needed is clamped to
        // 3, leaving the tip 1.342 short.
        double projOmb = ombro[0] * dOrig[0] + ombro[1] * dOrig[1] + ombro[2] * dOrig[2];
        double alvoLoc = ArmasPorteConta.clamp(projOmb + len - LEN_MIOLO, -5.0, 3.0);
        for (int c = 0; c < 3; c++) res[3][3 + c] = ombro[c] + dOrig[c] * (alvoLoc - projOmb);

        // Bone 7's rotation is the target chain divided by the new bone 3 rotation, so bone 3
        // times bone 7 still equals qOmb.
        ArmasPorteConta.qEulerDe(
                ArmasPorteConta.qmul(ArmasPorteConta.qconj(q), qOmb),
                new double[]{base[7][0], base[7][1], base[7][2]}, eulerSaida);
        res[7][0] = eulerSaida[0];
        res[7][1] = eulerSaida[1];
        res[7][2] = eulerSaida[2];
    }

    /**
     * Grip point in the space where OMBRO_DIR_W is given: the grip is rotated by quatB, offset by
     * poseB and PIVO_REL_DIR, rotated by quatA, then offset by poseA and OMBRO_DIR_W.
     */
    private static double[] pegadaNaCintura(double[] quatA, double[] poseA,
                                            double[] quatB, double[] poseB, double[] pegada) {
        double[] qO = ArmasPorteConta.qrot(quatB, pegada);
        double[] cintura = ArmasPorteConta.qrot(quatA,
                new double[]{PIVO_REL_DIR[0] + poseB[3] + qO[0], PIVO_REL_DIR[1] + poseB[4] + qO[1],
                        PIVO_REL_DIR[2] + poseB[5] + qO[2]});
        return new double[]{
                OMBRO_DIR_W[0] + poseA[3] + cintura[0],
                OMBRO_DIR_W[1] + poseA[4] + cintura[1],
                OMBRO_DIR_W[2] + poseA[5] + cintura[2]
        };
    }

    /**
     * Aims bone 4 so MIOLO_ESQ points from the left shoulder at the left-hand point on the weapon,
     * then slides it as armaNoEspaco does with a limit of 3.5. It reads bone 7's offset, so it
     * must run after the grip lock.
     */
    public static void maoEsquerdaNoCabo(double[][] res, double[] maoEsq) {
        double[] qOmb = ArmasPorteConta.qEuler(res[3][0], res[3][1], res[3][2]);
        double[] qDir = ArmasPorteConta.qEuler(res[7][0], res[7][1], res[7][2]);
        double[] o = ArmasPorteConta.qrot(qDir, maoEsq);
        double[] g = ArmasPorteConta.qrot(qOmb,
                new double[]{PIVO_REL_DIR[0] + res[7][3] + o[0], PIVO_REL_DIR[1] + res[7][4] + o[1],
                        PIVO_REL_DIR[2] + res[7][5] + o[2]});
        double[] ombEsq = new double[]{res[4][3], res[4][4], res[4][5]};

        double dx = OMBRO_DIR_W[0] + res[3][3] + g[0] - (OMBRO_ESQ_W[0] + ombEsq[0]);
        double dy = OMBRO_DIR_W[1] + res[3][4] + g[1] - (OMBRO_ESQ_W[1] + ombEsq[1]);
        double dz = OMBRO_DIR_W[2] + res[3][5] + g[2] - (OMBRO_ESQ_W[2] + ombEsq[2]);
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1e-6) return;
        double[] dOrig = {dx / len, dy / len, dz / len};

        double[] q = ArmasPorteConta.qEuler(res[4][0], res[4][1], res[4][2]);
        double[] dMiolo = {MIOLO_ESQ[0] / LEN_MIOLO, MIOLO_ESQ[1] / LEN_MIOLO, MIOLO_ESQ[2] / LEN_MIOLO};
        for (int it = 0; it < 2; it++) {
            double[] cur = ArmasPorteConta.qrot(q, dMiolo);
            q = ArmasPorteConta.qmul(ArmasPorteConta.qEntre(cur, dOrig), q);
        }

        ArmasPorteConta.qEulerDe(q, new double[]{res[4][0], res[4][1], res[4][2]}, eulerSaida);
        res[4][0] = eulerSaida[0];
        res[4][1] = eulerSaida[1];
        res[4][2] = eulerSaida[2];

        double projOmb = ombEsq[0] * dOrig[0] + ombEsq[1] * dOrig[1] + ombEsq[2] * dOrig[2];
        double alvoLoc = ArmasPorteConta.clamp(projOmb + len - LEN_MIOLO, -5.0, 3.5);
        for (int c = 0; c < 3; c++) res[4][3 + c] = ombEsq[c] + dOrig[c] * (alvoLoc - projOmb);
    }

    /**
     * Must run before a series of amostrarEm calls; it also clears the hemisphere references, so
     * the next sample sets them again.
     */
    private static void zerarAcc() {
        for (int i = 0; i < NUM_OSSOS; i++) {
            Arrays.fill(acumQuat[i], 0.0);
            Arrays.fill(acumPos[i], 0.0);
            temRef[i] = false;
        }
        acumPeso = 0.0;
    }

    /**
     * Samples clip at t over a copy of transf and adds it to the accumulator with weight peso;
     * null clips and weights of 1e-5 or less are ignored.
     */
    private static void amostrarEm(ArmasPorteClipes.Clipe clipe, double t, double peso, double[][] transf) {
        if (clipe == null || peso <= 1.0e-5) return;
        for (int i = 0; i < NUM_OSSOS; i++) System.arraycopy(transf[i], 0, tempTransf[i], 0, 6);
        clipe.tempo(t, tempTransf);
        for (int i = 0; i < NUM_OSSOS; i++) {
            ArmasPorteConta.qEuler(tempTransf[i][0], tempTransf[i][1], tempTransf[i][2], quatTemp, 0);
            // keep every sample in the same hemisphere as the first one before accumulating
            if (!temRef[i]) {
                System.arraycopy(quatTemp, 0, quatRef[i], 0, 4);
                temRef[i] = true;
            } else if (quatTemp[0] * quatRef[i][0] + quatTemp[1] * quatRef[i][1]
                    + quatTemp[2] * quatRef[i][2] + quatTemp[3] * quatRef[i][3] < 0) {
                for (int c = 0; c < 4; c++) quatTemp[c] = -quatTemp[c];
            }
            // Offsets are summed weighted and later divided by acumPeso; quaternions are summed
            // weighted and later normalised.
            for (int c = 0; c < 4; c++) acumQuat[i][c] += peso * quatTemp[c];
            for (int c = 0; c < 3; c++) acumPos[i][c] += peso * tempTransf[i][3 + c];
        }
        acumPeso += peso;
    }

    private static void zerar(double[][] matriz) {
        for (double[] ossos : matriz) Arrays.fill(ossos, 0.0);
    }

    /**
     * Fractional part by floor, so negative inputs wrap forward: -0.25 gives 0.75.
     */
    private static double fracao(double v) {
        return v - Math.floor(v);
    }

    /**
     * Crouch of depth k: lowers bone 0, raises bones 5 and 6 by k, pulls their third offset back
     * by 1.2k and turns their first angle by -6k; values near zero are skipped.
     */
    public static void agacha(double[][] res, double k) {
        if (Math.abs(k) < 1.0e-6) return;
        res[0][4] -= k;
        for (int i : new int[]{5, 6}) {
            res[i][4] += k;
            res[i][5] -= 1.2 * k;
            res[i][0] -= 6.0 * k;
        }
    }

    /**
     * Clip set and grip data for one weapon, built by de; any field may be null when the catalogue
     * lacks it.
     */
    public static final class Clipes {
        public String id;
        public ArmasPorteClipes.Clipe[] andar = new ArmasPorteClipes.Clipe[4];
        public ArmasPorteClipes.Clipe correr;
        public ArmasPorteClipes.Clipe vooParado;
        public ArmasPorteClipes.Clipe vooSobe;
        public ArmasPorteClipes.Clipe vooDesce;
        public ArmasPorteClipes.Clipe vooRapido;
        public ArmasPorteClipes.Clipe[] voo = new ArmasPorteClipes.Clipe[4];
        public ArmasPorteClipes.Clipe parado;
        public ArmasPorteClipes.Clipe passagem;
        public double[] pegada;
        public double[] maoEsq;
        public double[] eixo;
        public boolean esquerdaNoPorte;

        /**
         * A null catalogue gives an empty set with null id. Clip keys have the form
         * "armas.porte.<id>.<name>".
         */
        public static Clipes de(ArmasPorteClipes cat, String arma) {
            Clipes c = new Clipes();
            if (cat == null) return c;
            // The id falls back to "base_um" when arma is null or has no andar_f clip, so every
            // later lookup uses that fallback.
            String id = arma == null || cat.clipe("armas.porte." + arma + ".andar_f") == null
                    ? "base_um" : arma;
            c.id = id;
            String p = "armas.porte." + id + ".";
            String[] dir = {"f", "t", "e", "d"};
            // Direction order f, t, e, d for walking and frente, tras, esq, dir for flight matches
            // the index of each weight in direcoes.
            for (int i = 0; i < 4; i++) c.andar[i] = cat.clipe(p + "andar_" + dir[i]);
            String[] vl = {"frente", "tras", "esq", "dir"};
            for (int i = 0; i < 4; i++) c.voo[i] = cat.clipe(p + "voo_" + vl[i]);
            c.correr = cat.clipe(p + "correr");
            c.vooParado = cat.clipe(p + "voo_parado");
            c.vooSobe = cat.clipe(p + "voo_sobe");
            c.vooDesce = cat.clipe(p + "voo_desce");
            c.vooRapido = cat.clipe(p + "voo_rapido");
            c.parado = cat.clipe(p + "parado");
            c.passagem = cat.clipe(p + "passagem");
            // Catalogue grip rows: row 0 is the grip point, row 1 the left-hand point and row 2
            // eixo; missing rows stay null.
            double[][] pg = cat.pegada(id);
            if (pg != null) {
                c.pegada = pg[0];
                c.maoEsq = pg.length > 1 ? pg[1] : null;
                c.eixo = pg.length > 2 ? pg[2] : null;
            }
            String esq = cat.esquerda(id);
            // An explicit esquerda value binds the left hand unless it is "livre"; without one,
            // the left hand is bound only when a left-hand point exists.
            c.esquerdaNoPorte = esq != null ? !"livre".equals(esq) : c.maoEsq != null;
            return c;
        }
    }

    /**
     * respira scales the breathing amplitude in misturarGuarda; a null Jeito counts as 1.
     */
    public record Jeito(String id, double respira) {
    }

    /**
     * Per-frame blend inputs. Weights are expected roughly in 0..1, though only some are clamped
     * where used. Phases and times are reduced with fracao.
     */
    public static final class Estado {
        public int mascara = OUTRO;
        /**
         * rampa scales the weapon layers, and sai scales locomotion into locoT.
         */
        public double rampa = 1;
        public double sai = 1;
        public double vF;
        public double vD;
        public double vY;
        public double mover;
        public double corre;
        public double chao = 1;
        public double voo;
        public double rapido;
        public double fase;
        public double tVoo;
        public double tResp;
        public double tPeso;
        /**
         * A negative porte makes misturarGuarda use mover as the hold weight.
         */
        public double porte = -1;
        public double parado;
        public double pouso;
        public double olharX;
        public double olharY;
        public double pesoOlhar;
        public double busca;
        public double carga;
        /**
         * baixo is an optional full pose that busca and the vooPe override blend toward; poseArma,
         * when set, receives the pose before that override.
         */
        public double[][] baixo;
        public double vooPe;
        public double[][] poseArma;
    }
}
