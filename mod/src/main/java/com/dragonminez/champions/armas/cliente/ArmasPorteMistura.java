/*
 * Blends skeleton poses for an item held on bone 7, where each of N bones is a row of three Euler
 * angles and three translations. Clipes.de resolves a style's clips and pegada data. misturar
 * copies the input pose C into F and then, by Estado.mascara, mixes sampled clips, the parado
 * pose, respirar and peso offsets, olhar angles and the baixo pose, setting per-bone flags in
 * escreve. After the bones are blended, punhoTravado, armaNoEspaco and maoEsquerdaNoCabo move
 * bones 3, 4 and 7 so the grip point h and the maoEsq point land on their targets. Every method
 * works in static scratch arrays, so one call must finish before the next starts, and CP and TEMP
 * stay valid only until the next descanso.
 */
package com.dragonminez.champions.armas.cliente;

import java.util.Arrays;

public final class ArmasPorteMistura {

    /**
     * Values for Estado.mascara. OUTRO makes misturar return F as a plain copy of C with no flags
     * set. VOO_BUSCA and CARGA run only busca, and the rest go through misturarGuarda.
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
     * respira scales the respirar amplitude in misturarGuarda; a null Jeito counts as 1.
     */
    public record Jeito(String id, double respira) {}

    /**
     * Clip set and pegada data for one style. Any clip may be null when the source lacks it, and
     * the sampling code checks each clip for null before use.
     */
    public static final class Clipes {
        public String id;
        public ArmasPorteClipes.Clipe[] andar = new ArmasPorteClipes.Clipe[4];
        public ArmasPorteClipes.Clipe correr, vooParado, vooSobe, vooDesce, vooRapido;
        public ArmasPorteClipes.Clipe[] voo = new ArmasPorteClipes.Clipe[4];
        public ArmasPorteClipes.Clipe parado, passagem;
        public double[] pegada, maoEsq;
        public double[] eixo;
        public boolean esquerdaNoPorte;

        /**
         * A null source yields an empty set with a null id. The style is kept only if its
         * "andar_f" clip exists. Otherwise every key uses "base_um", so a style without andar_f
         * falls back whole even if its other clips exist.
         */
        public static Clipes de(ArmasPorteClipes cl, String estilo) {
            Clipes c = new Clipes();
            if (cl == null) return c;
            String id = estilo != null && cl.clipe("armas.porte." + estilo + ".andar_f") != null
                    ? estilo : "base_um";
            c.id = id;
            String pre = "armas.porte." + id + ".";
            // Index i holds the clip with suffix d[i] (and v[i] for voo), and the same i picks
            // DIR[i] in misturarGuarda, so these orders must match the order in which direcoes
            // fills DIR.
            String[] d = {"f", "t", "e", "d"};
            for (int i = 0; i < 4; i++) c.andar[i] = cl.clipe(pre + "andar_" + d[i]);
            String[] v = {"frente", "tras", "esq", "dir"};
            for (int i = 0; i < 4; i++) c.voo[i] = cl.clipe(pre + "voo_" + v[i]);
            c.correr = cl.clipe(pre + "correr");
            c.vooParado = cl.clipe(pre + "voo_parado");
            c.vooSobe = cl.clipe(pre + "voo_sobe");
            c.vooDesce = cl.clipe(pre + "voo_desce");
            c.vooRapido = cl.clipe(pre + "voo_rapido");
            c.parado = cl.clipe(pre + "parado");
            c.passagem = cl.clipe(pre + "passagem");
            // Row 0 of the pegada table becomes the grip point h, row 1 the optional maoEsq point
            // and row 2 the optional eixo. A shorter table leaves the later fields null.
            double[][] p = cl.pegada(id);
            if (p != null) {
                c.pegada = p[0];
                c.maoEsq = p.length > 1 ? p[1] : null;
                c.eixo = p.length > 2 ? p[2] : null;
            }
            String esq = cl.esquerda(id);
            // An explicit esquerda value decides: anything but "livre" sets the flag. With no
            // value, the flag is set exactly when a maoEsq point exists. doPorte reads this flag
            // to add bones 4 and 8.
            c.esquerdaNoPorte = esq != null ? !"livre".equals(esq) : c.maoEsq != null;
            return c;
        }
    }

    /**
     * Per-entity blend inputs that the caller updates each frame. misturar clamps only busca,
     * carga, parado and vooPe directly; the other weights are expected to lie in 0..1 already.
     */
    public static final class Estado {
        public int mascara = OUTRO;
        /**
         * rampa scales every guard-only layer (wU, peso, respirar, olhar and the grip pin). sai
         * scales only the lower weight wB.
         */
        public double rampa = 1, sai = 1;
        public double vF, vD, vY, mover, corre, chao = 1, voo, rapido;
        public double fase, tVoo, tResp, tPeso;
        /**
         * A negative porte makes misturarGuarda use mover as the ground share of wU.
         */
        public double porte = -1;
        public double parado, pouso, olharX, olharY, pesoOlhar;
        public double busca, carga;
        /**
         * Target pose with one six-value row per bone. When it is null, busca skips the bones
         * outside doPorte, and the busca and vooPe overlays in misturar are off.
         */
        public double[][] baixo;
        public double vooPe;
        /**
         * When non-null, receives a copy of F just before the vooPe overlay, so it holds the pose
         * without that override.
         */
        public double[][] poseArma;
    }

    /**
     * The code indexes bones up to 8, so OSSOS must have at least nine entries.
     */
    private static final int N = ArmasPorteClipes.OSSOS.length;

    /**
     * Scratch reused by every call. T holds one clip sample. ACQ, ACP and acW accumulate weighted
     * quaternions, positions and total weight. REFQ and TEMREF hold each bone's sign reference.
     * QC, QL and PL hold the current and locomotion poses as quaternions and positions.
     */
    private static final double[][] T = new double[N][6], AD = new double[N][6], PL = new double[N][6];
    private static final double[][] QC = new double[N][4], QL = new double[N][4];
    private static final double[][] ACQ = new double[N][4], REFQ = new double[N][4], ACP = new double[N][3];
    private static final boolean[] TEMREF = new boolean[N];
    private static final double[] DIR = new double[4], EUL = new double[3], TQ = new double[4];
    private static double acW;

    /**
     * CP and TEMP receive the descanso result and stand in for C and tem in misturarGuarda. PM and
     * QM hold the passagem middle pose.
     */
    private static final double[][] CP = new double[N][6], PP = new double[N][6];
    private static final double[][] PM = new double[N][6], QM = new double[N][4];
    private static final boolean[][] TEMP = new boolean[N][2];

    /**
     * Blends C toward frame 0 of the parado clip by w into CP, slerping the rotations and lerping
     * the translations, and ORs the clip's channel flags into TEMP. PP starts as a copy of C
     * before the clip writes into it.
     */
    private static void descanso(double[][] C, boolean[][] tem, Clipes k, double w) {
        for (int b = 0; b < N; b++) System.arraycopy(C[b], 0, PP[b], 0, 6);
        k.parado.tempo(0, PP);
        for (int b = 0; b < N; b++) {
            ArmasPorteConta.qEulerDe(ArmasPorteConta.qslerp(
                    ArmasPorteConta.qEuler(C[b][0], C[b][1], C[b][2]),
                    ArmasPorteConta.qEuler(PP[b][0], PP[b][1], PP[b][2]), w), C[b], EUL);
            CP[b][0] = EUL[0];
            CP[b][1] = EUL[1];
            CP[b][2] = EUL[2];
            for (int i = 3; i < 6; i++) CP[b][i] = ArmasPorteConta.lerp(C[b][i], PP[b][i], w);
            TEMP[b][0] = tem[b][0] || k.parado.tem(b, 0);
            TEMP[b][1] = tem[b][1] || k.parado.tem(b, 1);
        }
        // Bone 7's translation is then rebuilt so its grip point moves in a straight line from
        // where C held it toward MIOLO_D, using CP's rotation. At w = 1 the grip sits on MIOLO_D,
        // just as punhoTravado(F, h) would place it.
        if (k.pegada != null) {
            double[] h = k.pegada;
            double[] g0 = pontoDaPegada(C[7], h), g1 = MIOLO_D;
            double[] R = ArmasPorteConta.matriz(CP[7][0], CP[7][1], CP[7][2]);
            for (int i = 0; i < 3; i++)
                CP[7][3 + i] = ArmasPorteConta.lerp(g0[i], g1[i], w) - PIVO_REL_D[i]
                        - (R[i * 3] * h[0] + R[i * 3 + 1] * h[1] + R[i * 3 + 2] * h[2]);
        }
    }

    /**
     * Quadratic Bezier with control value m. For a = 0, m = 2, b = 0 and u = 0.5 it gives 0.25*0 +
     * 0.5*2 + 0.25*0 = 1.
     */
    static double bez(double a, double m, double b, double u) {
        return (1 - u) * (1 - u) * a + 2 * u * (1 - u) * m + u * u * b;
    }

    /**
     * The same curve for rotations, built by de Casteljau: each leg is slerped by u, then the two
     * results are slerped by u.
     */
    static double[] qbez(double[] a, double[] m, double[] b, double u) {
        return ArmasPorteConta.qslerp(
                ArmasPorteConta.qslerp(a, m, u), ArmasPorteConta.qslerp(m, b, u), u);
    }

    /**
     * F always starts as a copy of C with all flags cleared, so any bone a branch does not touch
     * comes out unchanged and unflagged. VOO_BUSCA blends toward the busca targets by busca, and
     * CARGA does the same by carga.
     */
    public static void misturar(double[][] C, boolean[][] tem, Estado s, Jeito f, Clipes k,
                                double[][] F, boolean[][] escreve) {
        for (int b = 0; b < N; b++) {
            System.arraycopy(C[b], 0, F[b], 0, 6);
            escreve[b][0] = escreve[b][1] = false;
        }
        int m = s.mascara;
        if (m == OUTRO) return;
        if (m == VOO_BUSCA) { busca(C, s, k, F, escreve, ArmasPorteConta.clamp(s.busca, 0, 1)); return; }
        if (m == CARGA) { busca(C, s, k, F, escreve, ArmasPorteConta.clamp(s.carga, 0, 1)); return; }

        misturarGuarda(C, tem, s, f, k, F, escreve);

        // For the two guard masks, an active busca weight is layered over the guard result. busca
        // runs at full weight on a copy (CS) into FS and ES, so F stays intact as the start of the
        // blend. F then slerps toward FS by sb, only for the bones busca flagged.
        double sb = ArmasPorteConta.clamp(s.busca, 0, 1);
        if ((m == GUARDA || m == GUARDA_AR) && sb > 1e-6 && s.baixo != null && k != null) {
            for (int b = 0; b < N; b++) System.arraycopy(F[b], 0, CS[b], 0, 6);
            busca(CS, s, k, FS, ES, 1);
            for (int b = 0; b < N; b++) {
                if (!ES[b][0]) continue;
                escreve[b][0] = escreve[b][1] = true;
                ArmasPorteConta.qEulerDe(ArmasPorteConta.qslerp(
                        ArmasPorteConta.qEuler(F[b][0], F[b][1], F[b][2]),
                        ArmasPorteConta.qEuler(FS[b][0], FS[b][1], FS[b][2]), sb), F[b], EUL);
                F[b][0] = EUL[0];
                F[b][1] = EUL[1];
                F[b][2] = EUL[2];
                for (int i = 3; i < 6; i++) F[b][i] = ArmasPorteConta.lerp(F[b][i], FS[b][i], sb);
            }
            // Blending bones 3 and 7 moves the grip point, so the grip and the maoEsq point are
            // placed again afterwards.
            if (k.pegada != null) punhoTravado(F, k.pegada);
            if (k.maoEsq != null) maoEsquerdaNoCabo(F, k.maoEsq);
        }
    }

    public static void voltaDe(double[][] F, double[][] de, double u, Clipes k, boolean[][] escreve) {
        voltaDe(F, de, u, k, escreve, null);
    }

    /**
     * Blends F toward pose de by u (capped at 1) and flags every bone. Each memo row holds a
     * quaternion in slots 0..3 and a valid flag in slot 4. A u at or near zero, or a null de,
     * clears the flags, so the next blend starts without history.
     */
    public static void voltaDe(double[][] F, double[][] de, double u, Clipes k, boolean[][] escreve,
                               double[][] memo) {
        if (u <= 1e-6 || de == null) {
            if (memo != null) for (double[] m : memo) m[4] = 0;
            return;
        }
        u = Math.min(1, u);
        for (int b = 0; b < N; b++) {
            double[] qa = ArmasPorteConta.qEuler(F[b][0], F[b][1], F[b][2]);
            double[] qb = ArmasPorteConta.qEuler(de[b][0], de[b][1], de[b][2]);
            double[] q = ArmasPorteConta.qslerp(qa, qb, u);
            if (memo != null) {
                double[] m = memo[b];
                if (m[4] > 0) {
                    // the same interpolation taken along the opposite arc
                    double[] outro = ArmasPorteConta.qslerpArco(qa,
                            qdot(q, qb) >= 0 ? neg(qb) : qb, u);
                    // Keeps whichever arc's result is closer, by absolute dot product, to the
                    // quaternion stored on the last call. The bone then follows on from its
                    // previous frame instead of snapping to the other arc.
                    if (Math.abs(qdot(outro, m)) > Math.abs(qdot(q, m))) q = outro;
                }
                // Stores this call's result as the reference for the next call.
                System.arraycopy(q, 0, m, 0, 4);
                m[4] = 1;
            }
            ArmasPorteConta.qEulerDe(q, F[b], EUL);
            F[b][0] = EUL[0];
            F[b][1] = EUL[1];
            F[b][2] = EUL[2];
            for (int i = 3; i < 6; i++) F[b][i] = ArmasPorteConta.lerp(F[b][i], de[b][i], u);
            escreve[b][0] = escreve[b][1] = true;
        }
        // The grip target runs from de's grip point at u = 1 toward MIOLO_D as u falls. For
        // example, u = 0.25 puts the target three quarters of the way to MIOLO_D.
        if (k != null && k.pegada != null) punhoTravado(F, k.pegada, de, 1 - u);
        if (k != null && k.maoEsq != null) maoEsquerdaNoCabo(F, k.maoEsq);
    }

    private static double[] neg(double[] q) {
        return new double[]{-q[0], -q[1], -q[2], -q[3]};
    }

    private static double qdot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
    }

    private static final double[][] CS = new double[N][6], FS = new double[N][6], PB = new double[N][6];
    private static final boolean[][] ES = new boolean[N][2];

    /**
     * Bones 3 and 7 always take their busca target from the vooRapido sample. Bones 4 and 8 do too
     * when esquerdaNoPorte is set.
     */
    private static boolean doPorte(int b, Clipes k) {
        return b == 3 || b == 7 || (k != null && k.esquerdaNoPorte && (b == 4 || b == 8));
    }

    /**
     * Blends C by w toward a target built per bone: doPorte bones toward vooRapido sampled at
     * s.tVoo, the others toward s.baixo, which are skipped when baixo is null. Only blended bones
     * are flagged, and with a null k none are. PB starts as C, so without a vooRapido clip the
     * doPorte bones aim at C itself.
     */
    static void busca(double[][] C, Estado s, Clipes k, double[][] F, boolean[][] escreve, double w) {
        for (int b = 0; b < N; b++) {
            System.arraycopy(C[b], 0, F[b], 0, 6);
            escreve[b][0] = escreve[b][1] = false;
        }
        if (k == null) return;
        for (int b = 0; b < N; b++) System.arraycopy(C[b], 0, PB[b], 0, 6);
        if (k.vooRapido != null) k.vooRapido.tempo(s.tVoo, PB);
        for (int b = 0; b < N; b++) {
            double[] alvo;
            if (doPorte(b, k)) alvo = PB[b];
            else if (s.baixo != null) alvo = s.baixo[b];
            else continue;
            ArmasPorteConta.qEulerDe(ArmasPorteConta.qslerp(
                    ArmasPorteConta.qEuler(C[b][0], C[b][1], C[b][2]),
                    ArmasPorteConta.qEuler(alvo[0], alvo[1], alvo[2]), w), C[b], EUL);
            F[b][0] = EUL[0];
            F[b][1] = EUL[1];
            F[b][2] = EUL[2];
            for (int i = 3; i < 6; i++) F[b][i] = ArmasPorteConta.lerp(C[b][i], alvo[i], w);
            escreve[b][0] = escreve[b][1] = true;
        }
        // The grip target moves from C's grip point toward MIOLO_D by the same w, so it arrives in
        // step with the bone blend.
        if (k.pegada != null) punhoTravado(F, k.pegada, C, w);
        if (k.maoEsq != null) maoEsquerdaNoCabo(F, k.maoEsq);
    }

    /**
     * The order of steps matters. An optional descanso first replaces the input. Then clips are
     * averaged into QL and PL, bones 0, 5 and 6 follow by wB, bones 1 to 4, 7 and 8 follow by wU,
     * and armaNoEspaco runs. After that come respirar, olhar, the grip pin, maoEsq, the flags, and
     * the vooPe override last.
     */
    private static void misturarGuarda(double[][] C, boolean[][] tem, Estado s, Jeito f, Clipes k,
                                       double[][] F, boolean[][] escreve) {
        int m = s.mascara;
        double wP = m == GUARDA && k != null && k.parado != null
                ? ArmasPorteConta.clamp(s.parado, 0, 1) : 0;
        // This runs only for GUARDA with a parado clip. From here C and tem refer to CP and TEMP,
        // the caller's arrays stay as they were, and F is reset to the rested pose.
        if (wP > 1e-6) {
            descanso(C, tem, k, wP);
            C = CP;
            tem = TEMP;
            for (int b = 0; b < N; b++) System.arraycopy(C[b], 0, F[b], 0, 6);
        }
        boolean guarda = m == GUARDA || m == GUARDA_AR;

        // Worked case for GUARDA with chao 1, mover 0.6, porte -1, sai 0.5 and rampa 1: wChao 0.6,
        // wAr 0, wLoc 0.6, wB 0.3, wChaoU 0.6 and wU 0.6. Non-guard masks get wU 0, so bones 1 to
        // 4, 7 and 8 keep their input rotation.
        double rampa = guarda ? s.rampa : 0;
        double wChao = (m == GUARDA || m == ESTANCIA || m == CIMA) ? s.chao * s.mover : 0;
        double wAr = m == GUARDA_AR ? s.voo * (1 - s.chao) : 0;
        double wChaoU = m == GUARDA ? s.chao * (s.porte >= 0 ? s.porte : s.mover) : 0;

        double wLoc = ArmasPorteConta.clamp(wChao + wAr, 0, 1);
        double wB = wLoc * s.sai;
        double wU = guarda ? ArmasPorteConta.clamp(wChaoU + wAr, 0, 1) * rampa : 0;

        for (int b = 0; b < N; b++) ArmasPorteConta.qEuler(C[b][0], C[b][1], C[b][2], QC[b], 0);

        boolean temL = false;
        if (wLoc > 1e-5 && k != null) {
            zerarAcc();
            // wg and wa split the sample weight between ground and air. tot is above 1e-5 here
            // because wLoc is, so the divisor is nonzero.
            double tot = wChao + wAr, wg = wChao / tot, wa = wAr / tot;
            if (wg > 0) {
                ArmasPorteConta.direcoes(s.vF, s.vD, DIR);
                for (int i = 0; i < 4; i++) {
                    ArmasPorteClipes.Clipe c = k.andar[i];
                    // Each andar clip plays at the shared phase scaled by its own length and is
                    // weighted by its DIR share times (1 - corre). The correr clip takes the corre
                    // share.
                    if (c != null) amostrarEm(c, fr(s.fase) * c.dur, DIR[i] * (1 - s.corre) * wg, C);
                }
                if (k.correr != null) amostrarEm(k.correr, fr(s.fase) * k.correr.dur, s.corre * wg, C);
            }
            if (wa > 0) {
                double h = Math.hypot(s.vF, s.vD);
                // parado, sobe and desce come from suave of the horizontal speed and of plus and
                // minus vY, and sobe and desce are scaled by parado. vooParado takes what remains
                // of parado after them. Every flight clip except vooRapido is scaled by 1 -
                // rapido.
                double parado = 1 - ArmasPorteConta.suave(0.8, 3.2, h);
                ArmasPorteConta.direcoes(s.vF, s.vD, DIR);
                double sobe = ArmasPorteConta.suave(0.8, 3.5, s.vY) * parado;
                double desce = ArmasPorteConta.suave(0.8, 3.5, -s.vY) * parado;
                double solto = 1 - s.rapido;
                amostrarEm(k.vooParado, s.tVoo, (parado - sobe - desce) * solto * wa, C);
                amostrarEm(k.vooSobe, s.tVoo, sobe * solto * wa, C);
                amostrarEm(k.vooDesce, s.tVoo, desce * solto * wa, C);
                for (int i = 0; i < 4; i++)
                    amostrarEm(k.voo[i], s.tVoo, DIR[i] * (1 - parado) * solto * wa, C);
                amostrarEm(k.vooRapido, s.tVoo, s.rapido * wa, C);
            }
            if (acW > 1e-6) {
                temL = true;
                for (int b = 0; b < N; b++) {
                    // The weighted quaternion sum is normalised to give the averaged rotation, and
                    // the positions are divided by the total weight. Only slots 3..5 of PL are
                    // filled here, because rotations are read from QL.
                    double[] q = ArmasPorteConta.qnorm(ACQ[b]);
                    System.arraycopy(q, 0, QL[b], 0, 4);
                    for (int i = 0; i < 3; i++) PL[b][3 + i] = ACP[b][i] / acW;
                }
            }
        }
        // With no sample taken, the locomotion pose equals the input, so the blends below leave
        // those bones unchanged.
        if (!temL) for (int b = 0; b < N; b++) {
            System.arraycopy(QC[b], 0, QL[b], 0, 4);
            System.arraycopy(C[b], 0, PL[b], 0, 6);
        }

        for (int b : BAIXO) {
            ArmasPorteConta.qEulerDe(ArmasPorteConta.qslerp(QC[b], QL[b], wB), C[b], EUL);
            F[b][0] = EUL[0];
            F[b][1] = EUL[1];
            F[b][2] = EUL[2];
            for (int i = 3; i < 6; i++) F[b][i] = ArmasPorteConta.lerp(C[b][i], PL[b][i], wB);
        }
        // Bone 1 takes only its translation here; its rotation is set below from ch.
        for (int i = 3; i < 6; i++) F[1][i] = ArmasPorteConta.lerp(C[1][i], PL[1][i], wB);

        if (m == GUARDA) {
            // peso runs on a phase that wraps every 7.3 units of tPeso, and its offsets are added
            // to bones 0, 5 and 6.
            double wParado = s.chao * (1 - s.mover) * rampa;
            if (wParado > 0) {
                zerar(AD);
                ArmasPorteConta.peso(fr(s.tPeso / 7.3), wParado, AD);
                for (int b : BAIXO) for (int c = 0; c < 6; c++) F[b][c] += AD[b][c];
            }
            // agacha moves by 1.7 per unit of pouso, and bone 0's first angle drops by 4 per unit.
            if (s.pouso > 0) {
                agacha(F, 1.7 * s.pouso);
                F[0][0] -= 4 * s.pouso;
            }
        }

        // Applies only while wU lies strictly between 0 and 1 and a passagem clip exists. Frame 0
        // of passagem becomes the middle control pose for armaNoEspaco.
        boolean viaM = m == GUARDA && k != null && k.passagem != null
                && wU > 1e-6 && wU < 0.999999;
        if (viaM) {
            for (int b = 0; b < N; b++) System.arraycopy(C[b], 0, PM[b], 0, 6);
            k.passagem.tempo(0, PM);
            for (int b = 0; b < N; b++)
                ArmasPorteConta.qEuler(PM[b][0], PM[b][1], PM[b][2], QM[b], 0);
        }

        // ch is the bone 0 times bone 1 orientation, blended between the current and locomotion
        // poses by wU. Bone 1 is then solved against the already blended F[0], so their product
        // follows wU even though bone 0 moved by wB and pouso.
        double[] chC = ArmasPorteConta.qmul(QC[0], QC[1]);
        double[] chL = ArmasPorteConta.qmul(QL[0], QL[1]);
        double[] ch = ArmasPorteConta.qslerp(chC, chL, wU);
        ArmasPorteConta.qEulerDe(ArmasPorteConta.qmul(
                ArmasPorteConta.qconj(ArmasPorteConta.qEuler(F[0][0], F[0][1], F[0][2])), ch),
                C[1], EUL);
        F[1][0] = EUL[0];
        F[1][1] = EUL[1];
        F[1][2] = EUL[2];

        if (wU > 1e-6) {
            // Blends the bone 0-1-2 orientation by wU, then expresses it relative to ch. This way
            // bone 2 does not take the ch blend twice.
            double[] hW = ArmasPorteConta.qslerp(ArmasPorteConta.qmul(chC, QC[2]),
                    ArmasPorteConta.qmul(chL, QL[2]), wU);
            ArmasPorteConta.qEulerDe(ArmasPorteConta.qmul(ArmasPorteConta.qconj(ch), hW),
                    C[2], EUL);
            F[2][0] = EUL[0];
            F[2][1] = EUL[1];
            F[2][2] = EUL[2];
            for (int b : CIMA_OSSOS) {
                ArmasPorteConta.qEulerDe(ArmasPorteConta.qslerp(QC[b], QL[b], wU), C[b], EUL);
                F[b][0] = EUL[0];
                F[b][1] = EUL[1];
                F[b][2] = EUL[2];
                for (int i = 3; i < 6; i++) F[b][i] = ArmasPorteConta.lerp(C[b][i], PL[b][i], wU);
            }
        }

        // Only needed when a maoEsq point must reach the item or a passagem pose shapes its path.
        if (guarda && wU > 1e-6 && k != null && k.pegada != null && (k.maoEsq != null || viaM))
            armaNoEspaco(F, C, wU, k.pegada, k.maoEsq, viaM);

        if (guarda && rampa > 0) {
            zerar(AD);
            // Amplitude example: rampa 1, respira 1, mover 1, chao 1, voo 0 and rapido 0 give 0.3.
            // The phase wraps every 3.1 units of tResp, and the offsets are added to every bone.
            ArmasPorteConta.respirar(fr(s.tResp / 3.1),
                    rampa * (f == null ? 1 : f.respira()) * (1 - 0.7 * s.mover * s.chao)
                            * (1 - 0.45 * s.voo) * (1 - s.rapido), AD);
            for (int b = 0; b < N; b++)
                for (int c = 0; c < 6; c++) F[b][c] += AD[b][c];
        }

        // Weight is rampa in guard, 0.5 in ESTANCIA and 0 otherwise, times pesoOlhar. Bone 2's
        // first angle is clamped to -55..50 and its second to -65..65 before scaling.
        double wOlhar = (guarda ? rampa : (m == ESTANCIA ? 0.5 : 0)) * s.pesoOlhar;
        if (wOlhar > 0) {
            F[2][0] += ArmasPorteConta.clamp(s.olharX, -55, 50) * wOlhar;
            F[2][1] += ArmasPorteConta.clamp(s.olharY, -65, 65) * wOlhar;
        }

        // The pin weight is the larger of wU and rampa, so the grip reaches MIOLO_D once either
        // one is full.
        double wTrava = guarda ? Math.max(wU, rampa) : 0;
        if (guarda && wTrava > 1e-6 && k != null && k.pegada != null) {
            punhoTravado(F, k.pegada, C, wTrava);
        }
        // maoEsq is solved after the grip pin, because it reads the final rows of bones 3 and 7.
        if (guarda && (wU > 1e-6 || wP > 1e-6) && k != null && k.maoEsq != null) {
            maoEsquerdaNoCabo(F, k.maoEsq);
        }

        // Bones 0, 5 and 6 are flagged when the source has the channel or wB is visible. Bone 1's
        // first flag is always set, since its rotation is always recomputed. Bone 2 gets only its
        // first flag, with guard or olhar, and its second stays false from misturar. Other bones
        // are flagged only in guard. After descanso, tem is TEMP.
        for (int b = 0; b < N; b++) {
            boolean baixo = b == 0 || b == 5 || b == 6;
            if (baixo) {
                escreve[b][0] = tem[b][0] || wB > 1e-4;
                escreve[b][1] = tem[b][1] || wB > 1e-4;
            } else if (b == 1) {
                escreve[b][0] = true;
                escreve[b][1] = tem[b][1] && (guarda || wB > 0);
            } else if (b == 2) {
                escreve[b][0] = tem[b][0] && (guarda || wOlhar > 0);
            } else {
                escreve[b][0] = guarda && tem[b][0];
                escreve[b][1] = guarda && tem[b][1];
            }
        }

        double wV = (m == GUARDA || m == GUARDA_AR || m == CIMA || m == ESTANCIA) && s.baixo != null
                ? ArmasPorteConta.clamp(s.vooPe, 0, 1) : 0;
        if (s.poseArma != null)
            for (int b = 0; b < N; b++) System.arraycopy(F[b], 0, s.poseArma[b], 0, 6);
        if (wV > 1e-6) {
            double[] qgRaiz = ArmasPorteConta.qEuler(F[0][0], F[0][1], F[0][2]);
            // raiz puts baixo's bone 0 rotation on top of the current bone 0. peito combines
            // baixo's bones 0 and 1 with the current bones 0 and 1. cintura is the bone 1 rotation
            // that gives raiz * cintura = peito.
            double[] raiz = ArmasPorteConta.qmul(
                    ArmasPorteConta.qEuler(s.baixo[0][0], s.baixo[0][1], s.baixo[0][2]), qgRaiz);
            double[] peito = ArmasPorteConta.qmul(
                    ArmasPorteConta.qmul(ArmasPorteConta.qEuler(s.baixo[0][0], s.baixo[0][1], s.baixo[0][2]),
                            ArmasPorteConta.qEuler(s.baixo[1][0], s.baixo[1][1], s.baixo[1][2])),
                    ArmasPorteConta.qmul(qgRaiz, ArmasPorteConta.qEuler(F[1][0], F[1][1], F[1][2])));
            double[] cintura = ArmasPorteConta.qmul(ArmasPorteConta.qconj(raiz), peito);
            for (int b : BAIXO) {
                double[] alvo = b == 0 ? raiz : ArmasPorteConta.qEuler(s.baixo[b][0], s.baixo[b][1], s.baixo[b][2]);
                ArmasPorteConta.qEulerDe(ArmasPorteConta.qslerp(
                        ArmasPorteConta.qEuler(F[b][0], F[b][1], F[b][2]), alvo, wV), F[b], EUL);
                F[b][0] = EUL[0];
                F[b][1] = EUL[1];
                F[b][2] = EUL[2];
                for (int i = 3; i < 6; i++) F[b][i] = ArmasPorteConta.lerp(F[b][i], s.baixo[b][i], wV);
                escreve[b][0] = escreve[b][1] = true;
            }
            ArmasPorteConta.qEulerDe(ArmasPorteConta.qslerp(
                    ArmasPorteConta.qEuler(F[1][0], F[1][1], F[1][2]), cintura, wV), F[1], EUL);
            F[1][0] = EUL[0];
            F[1][1] = EUL[1];
            F[1][2] = EUL[2];
            // The bone 1 translation gets baixo's offset added, scaled by wV, instead of being
            // lerped.
            for (int i = 3; i < 6; i++) F[1][i] += s.baixo[1][i] * wV;
            escreve[1][0] = escreve[1][1] = true;
        }
    }

    /**
     * Sets bone 0's rotation to a slerp from raizAnterior toward zero angles by the clamped uRaiz,
     * zeroes its translation, and rewrites bone 1 so that bone 0 times bone 1 equals peito. peito
     * blends origem * cinturaInicio toward cinturaFim by uCintura when both are given. Otherwise
     * it is C's bone 1 rotation as is.
     */
    public static void trocaCorpoNoAr(double[][] C, double[] raizAnterior, double uRaiz,
                                      double[] cinturaInicio, double[] cinturaFim, double uCintura) {
        double[] origem = ArmasPorteConta.qEuler(raizAnterior[0], raizAnterior[1], raizAnterior[2]);
        double[] raiz = ArmasPorteConta.qslerp(origem, ArmasPorteConta.qEuler(0, 0, 0),
                ArmasPorteConta.clamp(uRaiz, 0, 1));
        double[] peito;
        if (cinturaInicio != null && cinturaFim != null) {
            double[] qa = ArmasPorteConta.qmul(origem,
                    ArmasPorteConta.qEuler(cinturaInicio[0], cinturaInicio[1], cinturaInicio[2]));
            peito = ArmasPorteConta.qslerp(qa,
                    ArmasPorteConta.qEuler(cinturaFim[0], cinturaFim[1], cinturaFim[2]),
                    ArmasPorteConta.clamp(uCintura, 0, 1));
        } else {
            peito = ArmasPorteConta.qEuler(C[1][0], C[1][1], C[1][2]);
        }
        // Bone 0's own angles serve as the reference argument of qEulerDe and also receive the
        // result.
        ArmasPorteConta.qEulerDe(raiz, C[0], C[0]);
        for (int c = 3; c < 6; c++) C[0][c] = 0;
        ArmasPorteConta.qEulerDe(
                ArmasPorteConta.qmul(ArmasPorteConta.qconj(raiz), peito), C[1], C[1]);
    }

    private static final int[] BAIXO = {0, 5, 6};
    private static final int[] CIMA_OSSOS = {3, 4, 7, 8};

    /**
     * LEN_MIOLO, about 8.658, is the length of both MIOLO_D and MIOLO_E. MIOLO_E and OMBRO_E_W
     * mirror MIOLO_D and OMBRO_D_W in x.
     */
    private static final double[] MIOLO_D = {1, -8.6, 0};
    private static final double[] MIOLO_E = {-1, -8.6, 0};

    private static final double[] PIVO_REL_D = {1, -8, 0};
    private static final double LEN_MIOLO = Math.hypot(1, 8.6);

    private static final double[] OMBRO_D_W = {5, 10, 0};
    private static final double[] OMBRO_E_W = {-5, 10, 0};

    /**
     * Sets only bone 7's translation, t = MIOLO_D - PIVO_REL_D - R*h, so that pontoDaPegada(F[7],
     * h) equals MIOLO_D. If R is the identity and h = (0, 2, 0), then t = (0, -2.6, 0).
     */
    public static void punhoTravado(double[][] F, double[] h) {
        double[] R = ArmasPorteConta.matriz(F[7][0], F[7][1], F[7][2]);
        F[7][3] = MIOLO_D[0] - PIVO_REL_D[0] - (R[0] * h[0] + R[1] * h[1] + R[2] * h[2]);
        F[7][4] = MIOLO_D[1] - PIVO_REL_D[1] - (R[3] * h[0] + R[4] * h[1] + R[5] * h[2]);
        F[7][5] = MIOLO_D[2] - PIVO_REL_D[2] - (R[6] * h[0] + R[7] * h[1] + R[8] * h[2]);
    }

    /**
     * Like the two-argument form, but the target lies between C's grip point and MIOLO_D by w. At
     * w = 0 the grip keeps C's position under F's rotation.
     */
    public static void punhoTravado(double[][] F, double[] h, double[][] C, double w) {
        double[] g = pontoDaPegada(C[7], h);
        double[] R = ArmasPorteConta.matriz(F[7][0], F[7][1], F[7][2]);
        for (int i = 0; i < 3; i++) {
            double alvo = ArmasPorteConta.lerp(g[i], MIOLO_D[i], w);
            F[7][3 + i] = alvo - PIVO_REL_D[i]
                    - (R[i * 3] * h[0] + R[i * 3 + 1] * h[1] + R[i * 3 + 2] * h[2]);
        }
    }

    /**
     * Returns the point h carried by pose row it: rotated by the row's angles, then offset by its
     * translation and PIVO_REL_D. This is the inverse of what punhoTravado solves.
     */
    public static double[] pontoDaPegada(double[] it, double[] h) {
        double[] R = ArmasPorteConta.matriz(it[0], it[1], it[2]);
        return new double[]{
                PIVO_REL_D[0] + it[3] + R[0] * h[0] + R[1] * h[1] + R[2] * h[2],
                PIVO_REL_D[1] + it[4] + R[3] * h[0] + R[4] * h[1] + R[5] * h[2],
                PIVO_REL_D[2] + it[5] + R[6] * h[0] + R[7] * h[1] + R[8] * h[2]};
    }

    public static final int[] OSSOS_DA_ARMA = {3, 4, 7};

    /**
     * Interpolates bones 3, 4 and 7 from ini to fim by e into out; the other rows of out are not
     * written. When h is given, bone 7's translation is rebuilt so the grip point moves in a
     * straight line between its two end positions instead of swinging with the interpolated
     * rotation.
     */
    public static void trocaDaArma(double[][] ini, double[][] fim, double e, double[] h,
                                   double[][] out) {
        for (int b : OSSOS_DA_ARMA) {
            double[] q = ArmasPorteConta.qslerp(
                    ArmasPorteConta.qEuler(ini[b][0], ini[b][1], ini[b][2]),
                    ArmasPorteConta.qEuler(fim[b][0], fim[b][1], fim[b][2]), e);
            // The linearly interpolated angles are passed to qEulerDe as its reference argument.
            double[] ref = {ArmasPorteConta.lerp(ini[b][0], fim[b][0], e),
                    ArmasPorteConta.lerp(ini[b][1], fim[b][1], e),
                    ArmasPorteConta.lerp(ini[b][2], fim[b][2], e)};
            ArmasPorteConta.qEulerDe(q, ref, EUL);
            out[b][0] = EUL[0];
            out[b][1] = EUL[1];
            out[b][2] = EUL[2];
            for (int i = 3; i < 6; i++) out[b][i] = ArmasPorteConta.lerp(ini[b][i], fim[b][i], e);
        }
        if (h != null) {
            double[] g0 = pontoDaPegada(ini[7], h);
            double[] g1 = pontoDaPegada(fim[7], h);
            double[] R = ArmasPorteConta.matriz(out[7][0], out[7][1], out[7][2]);
            for (int i = 0; i < 3; i++)
                out[7][3 + i] = ArmasPorteConta.lerp(g0[i], g1[i], e) - PIVO_REL_D[i]
                        - (R[i * 3] * h[0] + R[i * 3 + 1] * h[1] + R[i * 3 + 2] * h[2]);
        }
    }

    /**
     * Picks a grip target g and an orientation qW, and pulls g in if the maoEsq point cannot reach
     * it. It then aims bone 3 at g, slides bone 3 along that aim, and sets bone 7 so that bone 3
     * times bone 7 equals qW. It reads QC, QL and PL, and with viaM also QM and PM, all set
     * earlier in the same misturarGuarda call.
     */
    static void armaNoEspaco(double[][] F, double[][] C, double w, double[] h, double[] esq, boolean viaM) {
        double[] g = new double[3], qW;
        if (w < 0.999999) {
            double[] gA = pegadaNaCintura(QC[3], C[3], QC[7], C[7], h);
            // gB is where the grip lands in the locomotion pose once punhoTravado pins it at
            // MIOLO_D in bone 3's frame.
            double[] m = ArmasPorteConta.qrot(QL[3], MIOLO_D);
            double[] gB = {OMBRO_D_W[0] + PL[3][3] + m[0], OMBRO_D_W[1] + PL[3][4] + m[1],
                    OMBRO_D_W[2] + PL[3][5] + m[2]};
            // With a passagem pose, the grip follows a quadratic Bezier and qW follows the
            // matching qbez through that pose. Otherwise both use a straight lerp and slerp.
            if (viaM) {
                double[] gM = pegadaNaCintura(QM[3], PM[3], QM[7], PM[7], h);
                for (int i = 0; i < 3; i++) g[i] = bez(gA[i], gM[i], gB[i], w);
                qW = qbez(ArmasPorteConta.qmul(QC[3], QC[7]), ArmasPorteConta.qmul(QM[3], QM[7]),
                        ArmasPorteConta.qmul(QL[3], QL[7]), w);
            } else {
                for (int i = 0; i < 3; i++) g[i] = ArmasPorteConta.lerp(gA[i], gB[i], w);
                qW = ArmasPorteConta.qslerp(ArmasPorteConta.qmul(QC[3], QC[7]),
                        ArmasPorteConta.qmul(QL[3], QL[7]), w);
            }
        } else {
            // At full weight, the target is read straight from F's bone 3 and bone 7 rows.
            double[] qa = ArmasPorteConta.qEuler(F[3][0], F[3][1], F[3][2]);
            double[] qi = ArmasPorteConta.qEuler(F[7][0], F[7][1], F[7][2]);
            double[] m = ArmasPorteConta.qrot(qa, MIOLO_D);
            for (int i = 0; i < 3; i++) g[i] = OMBRO_D_W[i] + F[3][3 + i] + m[i];
            qW = ArmasPorteConta.qmul(qa, qi);
        }
        if (esq != null) {
            double[] off = ArmasPorteConta.qrot(qW, new double[]{esq[0] - h[0], esq[1] - h[1], esq[2] - h[2]});
            double ex = OMBRO_E_W[0] - (g[0] + off[0]), ey = OMBRO_E_W[1] - (g[1] + off[1]),
                    ez = OMBRO_E_W[2] - (g[2] + off[2]);
            double lE = Math.sqrt(ex * ex + ey * ey + ez * ez), maxE = LEN_MIOLO + 3.5;
            // If the maoEsq point would lie farther than LEN_MIOLO + 3.5 from OMBRO_E_W, g moves
            // toward it by exactly the excess. For example, lE = 15 and maxE of about 12.16 give
            // kk of about 0.19 and a move of about 2.84.
            if (lE > maxE) {
                double kk = (lE - maxE) / lE;
                g[0] += ex * kk;
                g[1] += ey * kk;
                g[2] += ez * kk;
            }
        }
        double[] t0 = {F[3][3], F[3][4], F[3][5]};
        double dx = g[0] - (OMBRO_D_W[0] + t0[0]), dy = g[1] - (OMBRO_D_W[1] + t0[1]),
                dz = g[2] - (OMBRO_D_W[2] + t0[2]);
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A target at OMBRO_D_W leaves no direction to aim at, so F is left as is.
        if (dist < 1e-6) return;
        double[] u = {dx / dist, dy / dist, dz / dist};
        double[] qA = ArmasPorteConta.qEuler(F[3][0], F[3][1], F[3][2]);
        double[] m0 = {MIOLO_D[0] / LEN_MIOLO, MIOLO_D[1] / LEN_MIOLO, MIOLO_D[2] / LEN_MIOLO};
        // Two passes, each rotating bone 3's MIOLO_D direction onto u and pre-multiplying that
        // onto qA.
        for (int it = 0; it < 2; it++)
            qA = ArmasPorteConta.qmul(ArmasPorteConta.qEntre(ArmasPorteConta.qrot(qA, m0), u), qA);
        ArmasPorteConta.qEulerDe(qA, new double[]{F[3][0], F[3][1], F[3][2]}, EUL);
        F[3][0] = EUL[0];
        F[3][1] = EUL[1];
        F[3][2] = EUL[2];
        // The translation slides along u by the distance beyond LEN_MIOLO, with its projection on
        // u clamped to -5..3. With a0 = 0, dist 10 shifts it by about 1.34, and dist 15 is capped
        // at 3.
        double a0 = t0[0] * u[0] + t0[1] * u[1] + t0[2] * u[2];
        double a1 = ArmasPorteConta.clamp(a0 + dist - LEN_MIOLO, -5, 3);
        for (int i = 0; i < 3; i++) F[3][3 + i] = t0[i] + u[i] * (a1 - a0);
        // Bone 7 is set relative to the new qA, so that qA times bone 7 stays qW.
        ArmasPorteConta.qEulerDe(ArmasPorteConta.qmul(ArmasPorteConta.qconj(qA), qW),
                new double[]{F[7][0], F[7][1], F[7][2]}, EUL);
        F[7][0] = EUL[0];
        F[7][1] = EUL[1];
        F[7][2] = EUL[2];
    }

    /**
     * Computes the same grip point as pontoDaPegada, but with quaternions, then carries it through
     * bone 3's rotation and translation plus OMBRO_D_W.
     */
    private static double[] pegadaNaCintura(double[] qa, double[] braco, double[] qi, double[] item,
                                            double[] h) {
        double[] r = ArmasPorteConta.qrot(qi, h);
        double[] noBraco = {PIVO_REL_D[0] + item[3] + r[0], PIVO_REL_D[1] + item[4] + r[1],
                PIVO_REL_D[2] + item[5] + r[2]};
        double[] s = ArmasPorteConta.qrot(qa, noBraco);
        return new double[]{OMBRO_D_W[0] + braco[3] + s[0], OMBRO_D_W[1] + braco[4] + s[1],
                OMBRO_D_W[2] + braco[5] + s[2]};
    }

    /**
     * Finds the esq point through bones 3 and 7 as they stand in F. It aims bone 4's MIOLO_E
     * direction at that point from OMBRO_E_W, then slides bone 4 along the line with its
     * projection clamped to -5..3.5. Must run after bones 3 and 7 are final.
     */
    public static void maoEsquerdaNoCabo(double[][] F, double[] esq) {
        double[] qA = ArmasPorteConta.qEuler(F[3][0], F[3][1], F[3][2]);
        double[] qI = ArmasPorteConta.qEuler(F[7][0], F[7][1], F[7][2]);
        double[] noItem = ArmasPorteConta.qrot(qI, esq);
        double[] noBraco = {PIVO_REL_D[0] + F[7][3] + noItem[0],
                PIVO_REL_D[1] + F[7][4] + noItem[1], PIVO_REL_D[2] + F[7][5] + noItem[2]};
        double[] r = ArmasPorteConta.qrot(qA, noBraco);
        double[] t0 = {F[4][3], F[4][4], F[4][5]};
        double dx = OMBRO_D_W[0] + F[3][3] + r[0] - (OMBRO_E_W[0] + t0[0]),
                dy = OMBRO_D_W[1] + F[3][4] + r[1] - (OMBRO_E_W[1] + t0[1]),
                dz = OMBRO_D_W[2] + F[3][5] + r[2] - (OMBRO_E_W[2] + t0[2]);
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // When the point coincides with OMBRO_E_W there is no direction to aim at, so bone 4 is
        // left unchanged.
        if (dist < 1e-6) return;
        double[] u = {dx / dist, dy / dist, dz / dist};
        double[] qE = ArmasPorteConta.qEuler(F[4][0], F[4][1], F[4][2]);
        double[] m0 = {MIOLO_E[0] / LEN_MIOLO, MIOLO_E[1] / LEN_MIOLO, MIOLO_E[2] / LEN_MIOLO};
        for (int it = 0; it < 2; it++)
            qE = ArmasPorteConta.qmul(ArmasPorteConta.qEntre(ArmasPorteConta.qrot(qE, m0), u), qE);
        double[] ref = {F[4][0], F[4][1], F[4][2]};
        ArmasPorteConta.qEulerDe(qE, ref, EUL);
        F[4][0] = EUL[0];
        F[4][1] = EUL[1];
        F[4][2] = EUL[2];
        double a0 = t0[0] * u[0] + t0[1] * u[1] + t0[2] * u[2];
        double a1 = ArmasPorteConta.clamp(a0 + dist - LEN_MIOLO, -5, 3.5);
        for (int i = 0; i < 3; i++) F[4][3 + i] = t0[i] + u[i] * (a1 - a0);
    }

    /**
     * Starts a new weighted average; must run before the first amostrarEm of each blend.
     */
    private static void zerarAcc() {
        for (int b = 0; b < N; b++) {
            Arrays.fill(ACQ[b], 0.0);
            Arrays.fill(ACP[b], 0.0);
            TEMREF[b] = false;
        }
        acW = 0;
    }

    /**
     * Samples c at time s over a copy of base and adds it with weight w. Because q and -q are the
     * same rotation, each sample is flipped into the hemisphere of that bone's first sample.
     * Otherwise equal weights of q and -q would sum to zero.
     */
    private static void amostrarEm(ArmasPorteClipes.Clipe c, double s, double w, double[][] base) {
        if (c == null || w <= 1e-5) return;
        for (int b = 0; b < N; b++) System.arraycopy(base[b], 0, T[b], 0, 6);
        c.tempo(s, T);
        for (int b = 0; b < N; b++) {
            ArmasPorteConta.qEuler(T[b][0], T[b][1], T[b][2], TQ, 0);
            if (!TEMREF[b]) {
                System.arraycopy(TQ, 0, REFQ[b], 0, 4);
                TEMREF[b] = true;
            } else if (TQ[0] * REFQ[b][0] + TQ[1] * REFQ[b][1] + TQ[2] * REFQ[b][2]
                    + TQ[3] * REFQ[b][3] < 0) {
                for (int i = 0; i < 4; i++) TQ[i] = -TQ[i];
            }
            for (int i = 0; i < 4; i++) ACQ[b][i] += w * TQ[i];
            for (int i = 0; i < 3; i++) ACP[b][i] += w * T[b][3 + i];
        }
        acW += w;
    }

    private static void zerar(double[][] a) {
        for (double[] l : a) Arrays.fill(l, 0.0);
    }

    /**
     * Fractional part, wrapping into [0, 1): fr(2.25) = 0.25 and fr(-0.25) = 0.75.
     */
    private static double fr(double x) {
        return x - Math.floor(x);
    }

    /**
     * Bone 0's second translation drops by d. Bones 5 and 6 rise by d, their third translation
     * changes by -1.2*d, and their first angle by -6*d. For example, pouso 0.5 gives d = 0.85 and
     * an angle change of -5.1.
     */
    public static void agacha(double[][] p, double d) {
        if (Math.abs(d) < 1e-6) return;
        p[0][4] -= d;
        for (int b : new int[]{5, 6}) {
            p[b][4] += d;
            p[b][5] -= 1.2 * d;
            p[b][0] -= 6 * d;
        }
    }
}
