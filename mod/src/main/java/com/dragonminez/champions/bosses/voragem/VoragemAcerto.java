/*
 * Builds signed-distance shapes from one pose, scaled by escala, and answers distance,
 * nearest-target, ray and bounding-box queries against them. The shapes are oriented boxes or a
 * torus per bone, six anchor spheres, and a sphere at the origin joined with an optional flat
 * cylinder (the disc). montar must run before any query, because it fills the shared arrays cx,
 * ini, fim, esfera, toro and temOsso and the anchor and disc fields that every query reads.
 * Queries name their target with one int: an anchor index 0..5, or a negative code CORPO, CORACAO
 * or NADA. The scratch arrays t3 and qual are reused by every call, so concurrent calls on one
 * instance would overwrite each other's intermediate values.
 */
package com.dragonminez.champions.bosses.voragem;

import com.dragonminez.champions.bosses.comum.BossDistanciaAoCorpo;

import java.util.Arrays;

public final class VoragemAcerto {

    /**
     * Negative target codes, kept apart from anchor indices 0..5 so that a single int can name
     * either kind; dist and pontoNaSuperficie branch on this sign first.
     */
    public static final int CORPO = -1;
    public static final int CORACAO = -2;
    public static final int NADA = -3;
    public static final int TIPO_ANCORA  = 0;
    public static final int TIPO_CORACAO = 1;
    public static final int TIPO_CORPO   = 2;
    /**
     * Margin used by primeiroNoRaio: an anchor hit wins even when it lies up to this far behind
     * the other hit, e.g. an anchor at t 10.0 beats a body hit at t 7.0 because 10.0 <= 7.0 + 4.0.
     */
    public static final double PREFERE_ANCORA = 4.0;

    /**
     * Has two roles: shapes whose scaled size falls below it are dropped (boxes, tori, anchors),
     * and it is both the hit tolerance and the minimum step in marchar.
     */
    static final double SUMIU = 0.05;

    public static final String[][] GRUPOS = {
            {"espinha_1"}, {"espinha_2"}, {"espinha_3"}, {"espinha_4"}, {"espinha_5"}, {"espinha_6"},
            {"costela_d_1"}, {"costela_d_1_b"}, {"costela_d_2"}, {"costela_d_2_b"},
            {"costela_d_3"}, {"costela_d_3_b"}, {"costela_d_4"}, {"costela_d_4_b"},
            {"costela_d_5"}, {"costela_d_5_b"},
            {"costela_e_1"}, {"costela_e_1_b"}, {"costela_e_2"}, {"costela_e_2_b"},
            {"costela_e_3"}, {"costela_e_3_b"}, {"costela_e_4"}, {"costela_e_4_b"},
            {"costela_e_5"}, {"costela_e_5_b"},
            {"ombro_d"}, {"ombro_e"}, {"braco_d"}, {"braco_e"},
            {"antebraco_d"}, {"antebraco_e"},
            {"cabeca", "pescoco"},
            {"cauda", "funil_1", "funil_2"},
            {"funil_3", "funil_4"}, {"funil_5", "funil_6"}, {"funil_7", "funil_8"},
    };

    public static final String[][] MAOS = {
            {"mao_d", "dedo_d_1_a", "dedo_d_1_b", "dedo_d_2_a", "dedo_d_2_b",
                    "dedo_d_3_a", "dedo_d_3_b", "dedo_d_4_a", "dedo_d_4_b", "polegar_d_a", "polegar_d_b"},
            {"mao_e", "dedo_e_1_a", "dedo_e_1_b", "dedo_e_2_a", "dedo_e_2_b",
                    "dedo_e_3_a", "dedo_e_3_b", "dedo_e_4_a", "dedo_e_4_b", "polegar_e_a", "polegar_e_b"},
    };
    /**
     * Number of equal angular segments in the disc; caixaDoGomo gives segment i a span of 360 /
     * GOMOS_DISCO degrees, 45 degrees here.
     */
    public static final int GOMOS_DISCO = 8;

    // 15 doubles per box: center (0..2), three unit axes (3..11), half-extents (12..14)
    private double[] cx = new double[0];
    /**
     * Count of valid boxes in cx; cx itself is only ever grown, so it can be longer than nCaixas *
     * 15.
     */
    private int nCaixas;

    /**
     * Half-open range [ini[o], fim[o]) of box indices in cx for bone o; it stays empty for skipped
     * bones and torus bones.
     */
    private int[] ini = new int[0], fim = new int[0];
    // bounding sphere per bone: center (0..2), radius (3)
    private double[][] esfera = new double[0][];
    /**
     * True when bone o produced a shape in the last montar; distCorpo and caixaDosOssos skip bones
     * without it.
     */
    private boolean[] temOsso = new boolean[0];
    // torus per ring bone: center (0..2), axis (3..5), major radius (6), tube radius (7)
    private double[][] toro = new double[0][];
    /**
     * Bone count of the last pose; the per-bone arrays are reallocated only when this count
     * changes.
     */
    private int nOssos;

    /**
     * Anchor sphere centers in scaled space, one per slot 0..5, rewritten by every montar.
     */
    public final double[][] ancora = new double[6][3];
    /**
     * Scaled anchor radius plus folgas.ancora plus the extras entry of the anchor's bone.
     */
    public final double[] ancoraRaio = new double[6];
    /**
     * Inactive anchors report Double.MAX_VALUE distance, so they never win a minimum.
     */
    public final boolean[] ancoraAtiva = new boolean[6];

    /**
     * Radius of the sphere centered at the origin that distCoracao tests, already padded by
     * folgas.coracao.
     */
    public double coracaoRaio;

    /**
     * Disc radius, half-thickness, center and unit normal; the normal starts as +Y and keeps its
     * previous value when the pose's disc axis degenerates.
     */
    public double discoRaio, discoMeia, dcx, dcy, dcz, dnx, dny = 1, dnz;
    public boolean discoAtivo = true;

    public int fase;

    public long montadoMs;

    public String clipe = "";

    public double clipeT;

    private final double[] t3 = new double[3], u3 = new double[3];
    /**
     * One-slot out buffer reused by naEsfera and pontoNaSuperficie to receive the target code or
     * bone index.
     */
    private final int[] qual = new int[1];

    /**
     * Recomputed by montar from folgas.agroDiscoFases; when true, dist2AoCorpo lets the heart and
     * disc shape count as body.
     */
    public boolean agroDisco;

    /**
     * Padding that montar adds to sizes: corpo to box half-extents and torus tubes, ancora to
     * anchor radii, coracao to the heart radius; discoMeia becomes the disc half-thickness.
     */
    public static final class Folgas {

        public double corpo = 1.0, ancora = 2.0, coracao = 3.0, discoMeia = 2.0;
        /**
         * Bit mask over fases: bit f set turns agroDisco on in fase f, so the default 1 enables
         * only fase 0.
         */
        public int agroDiscoFases = 1;
        public Folgas() {}
        public Folgas(double corpo, double ancora, double coracao, double discoMeia) {
            this.corpo = corpo;
            this.ancora = ancora;
            this.coracao = coracao;
            this.discoMeia = discoMeia;
        }

        public Folgas(double corpo, double ancora, double coracao, double discoMeia, int agroDiscoFases) {
            this(corpo, ancora, coracao, discoMeia);
            this.agroDiscoFases = agroDiscoFases;
        }
    }

    /**
     * Rebuilds every shape from pose and the per-bone transforms in pontos, multiplying positions
     * by escala (a value <= 0 is treated as 1). extras, when non-null, is indexed by bone and adds
     * padding. Bit o of ancoraMask allows anchor o. Call it again whenever the pose changes.
     */
    public void montar(VoragemPose pose, double[][] pontos, double[] extras,
                       int fase, int ancoraMask, double escala, Folgas folgas) {
        this.fase = fase;
        if (escala <= 0) escala = 1.0;
        if (nOssos != pose.n) {
            nOssos = pose.n;
            ini = new int[nOssos];
            fim = new int[nOssos];
            esfera = new double[nOssos][4];
            temOsso = new boolean[nOssos];
            toro = new double[nOssos][8];
        }
        // Worst case is one box per cube across all bones; cx is enlarged only when that exceeds
        // its current size.
        int max = 0;
        for (int o = 0; o < pose.n; o++) max += pose.cubos[o].length;
        if (cx.length < max * 15) cx = new double[max * 15];
        nCaixas = 0;
        double[] d1 = new double[3], d2 = new double[3], d3 = new double[3];
        // bones used as anchors are handled separately and skipped here
        boolean[] viraToro = new boolean[pose.n];
        for (int o = 0; o < 6; o++) {
            // A negative slot has no bone; any bone used as an anchor is kept out of the body
            // shapes.
            if (pose.ancora[o] >= 0) viraToro[pose.ancora[o]] = true;
        }
        for (int o = 0; o < pose.n; o++) {
            // Each bone starts with an empty box range and a zero major radius; a skipped bone
            // keeps both, and a zero radius is what later queries read as not a torus.
            ini[o] = fim[o] = nCaixas;
            temOsso[o] = false;
            toro[o][6] = 0;
            // Bones with no cubes, anchor bones, and bones that VoragemPose.foraDoCorpo reports by
            // name produce no shape.
            if (pose.cubos[o].length == 0 || viraToro[o] || VoragemPose.foraDoCorpo(pose.nome[o])) continue;
            double[] M = pontos[o];
            double[] ef = esfera[o];
            // Per-bone padding is folgas.corpo plus extras[o]; it is added to half-extents, not
            // scaled.
            double extra = folgas.corpo + (extras == null ? 0 : extras[o]);

            // Ring bones become a torus: the transformed local Y axis gives the torus axis, and
            // the length of the transformed X axis scales both radii. Example: anelR 2, X length
            // 1.5 and escala 2 give a major radius of 6.
            if (VoragemPose.anel(pose.nome[o])) {
                double[] p = pose.pivo[o];
                VoragemPose.ponto(M, p[0], p[1], p[2], t3);
                VoragemPose.vetor(M, 0, 1, 0, d1);
                VoragemPose.vetor(M, 1, 0, 0, d2);
                double eixo = Math.sqrt(d1[0] * d1[0] + d1[1] * d1[1] + d1[2] * d1[2]);
                double esc = Math.sqrt(d2[0] * d2[0] + d2[1] * d2[1] + d2[2] * d2[2]);
                // Drops a torus whose axis has collapsed or whose scaled ring would be smaller
                // than SUMIU.
                if (eixo < 1e-9 || esc * pose.anelR[o] < SUMIU) continue;
                double[] tr = toro[o];
                tr[0] = t3[0] * escala;
                tr[1] = t3[1] * escala;
                tr[2] = t3[2] * escala;
                tr[3] = d1[0] / eixo;
                tr[4] = d1[1] / eixo;
                tr[5] = d1[2] / eixo;
                tr[6] = pose.anelR[o] * esc * escala;
                tr[7] = pose.anelTubo[o] * esc * escala + extra;
                ef[0] = tr[0];
                ef[1] = tr[1];
                ef[2] = tr[2];
                // Bounding sphere of a torus: major radius plus tube radius around its center.
                ef[3] = tr[6] + tr[7];
                temOsso[o] = true;
                continue;
            }
            double sx = 0, sy = 0, sz = 0;
            for (double[] c : pose.cubos[o]) {
                // Each cube row holds a local center (0..2) and three half-extent vectors (3..5,
                // 6..8, 9..11); once transformed, their lengths are the box half-extents and their
                // directions the box axes.
                VoragemPose.vetor(M, c[3], c[4], c[5], d1);
                VoragemPose.vetor(M, c[6], c[7], c[8], d2);
                VoragemPose.vetor(M, c[9], c[10], c[11], d3);
                double e0 = len(d1) * escala, e1 = len(d2) * escala, e2 = len(d3) * escala;
                // A box is dropped only when all three half-extents are below SUMIU; a flat box
                // that keeps one larger side stays.
                if (e0 < SUMIU && e1 < SUMIU && e2 < SUMIU) continue;
                VoragemPose.ponto(M, c[0], c[1], c[2], t3);
                int base = nCaixas * 15;
                cx[base] = t3[0] * escala;
                cx[base + 1] = t3[1] * escala;
                cx[base + 2] = t3[2] * escala;
                unit(d1, cx, base + 3);
                unit(d2, cx, base + 6);
                unit(d3, cx, base + 9);
                cx[base + 12] = e0 + extra;
                cx[base + 13] = e1 + extra;
                cx[base + 14] = e2 + extra;
                // Box centers are summed so that the bone's bounding sphere can be centered on
                // their mean.
                sx += cx[base];
                sy += cx[base + 1];
                sz += cx[base + 2];
                nCaixas++;
            }
            fim[o] = nCaixas;
            int n = fim[o] - ini[o];
            if (n == 0) continue;
            // Bounding sphere center is the mean box center, and its radius is the farthest center
            // distance plus that box's half-diagonal, so it holds every box. Example: boxes at
            // (0,0,0) and (2,0,0) with half-extents 1 give center (1,0,0) and radius 1 + sqrt(3).
            ef[0] = sx / n;
            ef[1] = sy / n;
            ef[2] = sz / n;
            double r = 0;
            for (int i = ini[o]; i < fim[o]; i++) {
                int b = i * 15;
                double dx = cx[b] - ef[0], dy = cx[b + 1] - ef[1], dz = cx[b + 2] - ef[2];
                r = Math.max(r, Math.sqrt(dx * dx + dy * dy + dz * dz)
                        + Math.sqrt(cx[b + 12] * cx[b + 12] + cx[b + 13] * cx[b + 13] + cx[b + 14] * cx[b + 14]));
            }
            ef[3] = r;
            temOsso[o] = true;
        }
        double[] a = new double[4];
        for (int o = 0; o < 6; o++) {
            // a receives the anchor center in a[0..2] and its radius in a[3], before scaling.
            pose.ancora(o, pontos, a);
            int b = pose.ancora[o];
            ancora[o][0] = a[0] * escala;
            ancora[o][1] = a[1] * escala;
            ancora[o][2] = a[2] * escala;
            // Extras are looked up only when the slot has a bone, since b is negative otherwise.
            ancoraRaio[o] = a[3] * escala + folgas.ancora + (extras == null || b < 0 ? 0 : extras[b]);
            // Active only when its mask bit is set, VoragemForma allows it in this fase, and its
            // scaled radius exceeds SUMIU.
            ancoraAtiva[o] = (ancoraMask & (1 << o)) != 0 && VoragemForma.ancoraDaFase(o, fase)
                    && a[3] * escala > SUMIU;
        }
        // Before fase 2 the heart and default disc sizes ignore escala.
        double gBase = fase >= 2 ? escala : 1;
        coracaoRaio = VoragemForma.raioHorizonte(fase, gBase) + folgas.coracao;
        // With a bone named disco, the disc follows that bone's pivot and Y axis; without one, it
        // falls back to VoragemForma's center, normal and radius.
        Integer di = pose.indice.get("disco");
        if (di != null) {
            double[] M = pontos[di];
            double[] p = pose.pivo[di];
            VoragemPose.ponto(M, p[0], p[1], p[2], t3);
            VoragemPose.vetor(M, 0, 1, 0, d1);
            double n = len(d1);
            dcx = t3[0] * escala;
            dcy = t3[1] * escala;
            dcz = t3[2] * escala;
            if (n > 1e-9) {
                dnx = d1[0] / n;
                dny = d1[1] / n;
                dnz = d1[2] / n;
            }
            discoRaio = 372.0 * n * escala;
        } else {
            dcx = dcy = dcz = 0;
            dnx = 0;
            dny = VoragemForma.NY;
            dnz = VoragemForma.NZ;
            discoRaio = VoragemForma.raioDisco(fase, gBase);
        }

        discoMeia = folgas.discoMeia;
        // The disc takes part only if it reaches beyond the heart sphere.
        discoAtivo = discoRaio > coracaoRaio;

        // The 0..30 range keeps the shift meaningful, because Java masks int shift counts to five
        // bits and fase 32 would otherwise read bit 0. Example: agroDiscoFases 5 (binary 101)
        // enables fases 0 and 2.
        agroDisco = fase >= 0 && fase < 31 && (folgas.agroDiscoFases >> fase & 1) != 0;
    }

    private static double len(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /**
     * Writes v normalized into out[i..i+2]; a near-zero vector falls back to +X so the stored axis
     * is still unit length.
     */
    private static void unit(double[] v, double[] out, int i) {
        double n = len(v);
        if (n < 1e-12) {
            out[i] = 1;
            out[i + 1] = 0;
            out[i + 2] = 0;
            return;
        }
        out[i] = v[0] / n;
        out[i + 1] = v[1] / n;
        out[i + 2] = v[2] / n;
    }

    public int caixas() {
        return nCaixas;
    }

    // signed distance to an oriented box
    private double distCaixa(int c, double px, double py, double pz) {
        // Projects the offset onto each box axis; ex, ey and ez say how far past each half-extent
        // the point lies. Outside the box the result is the length of the positive parts, and
        // inside it is the largest negative part. Example: half-extent 1 and the point 3 along X
        // give 2.
        int b = c * 15;
        double x = px - cx[b], y = py - cx[b + 1], z = pz - cx[b + 2];
        double ex = Math.abs(x * cx[b + 3] + y * cx[b + 4] + z * cx[b + 5]) - cx[b + 12];
        double ey = Math.abs(x * cx[b + 6] + y * cx[b + 7] + z * cx[b + 8]) - cx[b + 13];
        double ez = Math.abs(x * cx[b + 9] + y * cx[b + 10] + z * cx[b + 11]) - cx[b + 14];
        double ax = Math.max(ex, 0), ay = Math.max(ey, 0), az = Math.max(ez, 0);
        return Math.sqrt(ax * ax + ay * ay + az * az) + Math.min(Math.max(ex, Math.max(ey, ez)), 0);
    }

    // signed distance to a torus
    private double distToro(int t, double px, double py, double pz) {
        // p is the height along the axis and r2 the squared distance from it; rente is the radial
        // gap to the core circle. Example: major 5, tube 1, and a point at radius 8 and height 0
        // give rente 3 and distance 2.
        double[] tr = toro[t];
        double x = px - tr[0], y = py - tr[1], z = pz - tr[2];
        double p = x * tr[3] + y * tr[4] + z * tr[5];
        double r2 = x * x + y * y + z * z - p * p;
        double rente = Math.sqrt(Math.max(0.0, r2)) - tr[6];
        return Math.sqrt(rente * rente + p * p) - tr[7];
    }

    public double distAncora(int k, double px, double py, double pz) {
        if (!ancoraAtiva[k]) return Double.MAX_VALUE;
        double[] a = ancora[k];
        double x = px - a[0], y = py - a[1], z = pz - a[2];
        return Math.sqrt(x * x + y * y + z * z) - ancoraRaio[k];
    }

    // union of the heart sphere and, when active, the disc as a flat cylinder
    public double distCoracao(double px, double py, double pz) {
        // The heart sphere is always centered at the origin, unlike the disc, which uses dcx, dcy
        // and dcz.
        double dBola = Math.sqrt(px * px + py * py + pz * pz) - coracaoRaio;
        double d;
        if (discoAtivo) {
            double x = px - dcx, y = py - dcy, z = pz - dcz;
            // a is the height along the normal and b the squared radial distance; the next lines
            // form the signed distance to a cylinder with radius discoRaio and half-height
            // discoMeia.
            double a = x * dnx + y * dny + z * dnz;
            double b = x * x + y * y + z * z - a * a;
            double dd = Math.sqrt(Math.max(0.0, b)) - discoRaio;
            double dh = Math.abs(a) - discoMeia;
            double ux = Math.max(dd, 0), uy = Math.max(dh, 0);
            d = Math.min(dBola, Math.sqrt(ux * ux + uy * uy) + Math.min(Math.max(dd, dh), 0));
        } else {
            d = dBola;
        }
        return d;
    }

    /**
     * Smallest signed distance over all bone shapes. out[0], when given, gets the winning bone or
     * -1; with no shape at all, the result stays Double.MAX_VALUE.
     */
    public double distCorpo(double px, double py, double pz, int[] out) {
        double m = Double.MAX_VALUE;
        int melhor = -1;
        for (int o = 0; o < nOssos; o++) {
            if (!temOsso[o]) continue;
            double[] e = esfera[o];
            double dx = px - e[0], dy = py - e[1], dz = pz - e[2];
            // bounding sphere already farther than the best hit
            if (Math.sqrt(dx * dx + dy * dy + dz * dz) - e[3] >= m) continue;
            // A positive major radius marks a torus bone; box bones keep the 0 written by montar.
            if (toro[o][6] > 0) {
                double d = distToro(o, px, py, pz);
                if (d < m) {
                    m = d;
                    melhor = o;
                }
            } else {
                for (int c = ini[o]; c < fim[o]; c++) {
                    double d = distCaixa(c, px, py, pz);
                    if (d < m) {
                        m = d;
                        melhor = o;
                    }
                }
            }
        }
        if (out != null) out[0] = melhor;
        return m;
    }

    /**
     * Closest active anchor; out[0] gets its index, or NADA when no anchor is active.
     */
    private double minAncoras(double px, double py, double pz, int[] out) {
        double m = Double.MAX_VALUE;
        int melhor = NADA;
        for (int k = 0; k < 6; k++) {
            if (!ancoraAtiva[k]) continue;
            double d = distAncora(k, px, py, pz);
            if (d < m) {
                m = d;
                melhor = k;
            }
        }
        if (out != null) out[0] = melhor;
        return m;
    }

    private double minResto(double px, double py, double pz, int[] out) {
        double dc = distCorpo(px, py, pz, null), dh = distCoracao(px, py, pz);
        // Ties go to CORPO because dh must be strictly smaller; NADA is reported only when no bone
        // shape exists and the heart is not closer.
        if (out != null) out[0] = dh < dc ? CORACAO : (dc == Double.MAX_VALUE ? NADA : CORPO);
        return Math.min(dc, dh);
    }

    /**
     * Anchor indices above 5 and unknown negative codes give Double.MAX_VALUE.
     */
    public double dist(int alvo, double px, double py, double pz) {
        if (alvo >= 0) return alvo < 6 ? distAncora(alvo, px, py, pz) : Double.MAX_VALUE;
        if (alvo == CORPO) return distCorpo(px, py, pz, null);
        if (alvo == CORACAO) return distCoracao(px, py, pz);
        return Double.MAX_VALUE;
    }

    public double distMin(double px, double py, double pz) {
        return Math.min(minAncoras(px, py, pz, null), minResto(px, py, pz, null));
    }

    /**
     * Body and anchors only, leaving out the heart sphere and the disc.
     */
    public double distPedra(double px, double py, double pz) {
        return Math.min(distCorpo(px, py, pz, null), minAncoras(px, py, pz, null));
    }

    /**
     * Squares the distance through BossDistanciaAoCorpo.quadrado, and a null acerto gives NaN.
     * Without agroDisco, a point nearer the heart shape than the body or anchors, or a setup with
     * neither, gives positive infinity.
     */
    public static double dist2AoCorpo(VoragemAcerto acerto, double px, double py, double pz) {
        if (acerto == null) return Double.NaN;
        if (acerto.agroDisco) {
            return BossDistanciaAoCorpo.quadrado(Math.min(acerto.distPedra(px, py, pz), acerto.distCoracao(px, py, pz)));
        }
        final double pedra = acerto.distPedra(px, py, pz);
        if (pedra >= Double.MAX_VALUE || acerto.distCoracao(px, py, pz) < pedra) return Double.POSITIVE_INFINITY;
        return BossDistanciaAoCorpo.quadrado(pedra);
    }

    /**
     * Tests a sphere against the shapes, anchors first, so a touching anchor wins even when a body
     * shape is closer. It returns the touched target code with its distance in out[0], or NADA
     * with the smaller of both minima.
     */
    public int naEsfera(double cx2, double cy, double cz2, double raio, double[] out) {

        double ma = minAncoras(cx2, cy, cz2, qual);
        if (ma <= raio) {
            if (out != null) out[0] = ma;
            return qual[0];
        }
        double dr = minResto(cx2, cy, cz2, qual);
        if (dr <= raio) {
            if (out != null) out[0] = dr;
            return qual[0];
        }
        if (out != null) out[0] = Math.min(ma, dr);
        return NADA;
    }

    // sphere tracing along the ray, returns the hit distance or -1
    private double marchar(boolean comAncoras, double ox, double oy, double oz,
                           double dx, double dy, double dz, double max, int[] out) {
        double t = 0;
        // Capped at 320 steps, and each step is at least SUMIU, so marching advances even from
        // inside a shape.
        for (int i = 0; i < 320 && t <= max; i++) {
            double x = ox + dx * t, y = oy + dy * t, z = oz + dz * t;
            double d = comAncoras ? minAncoras(x, y, z, out) : minResto(x, y, z, out);
            // Double.MAX_VALUE means this group has no shape at all, so the ray cannot hit
            // anything in it.
            if (d == Double.MAX_VALUE) return -1;
            if (d <= SUMIU) return t;
            t += Math.max(d, SUMIU);
        }
        return -1;
    }

    /**
     * Marches the anchor group and the rest separately. t counts multiples of d, so step sizes
     * match distances only when d has unit length. On a hit, out gets t and the hit point in
     * out[0..3], otherwise four NaNs, and the return is the target code.
     */
    public int primeiroNoRaio(double ox, double oy, double oz, double dx, double dy, double dz,
                              double max, double[] out) {
        int[] a = new int[1], b = new int[1];
        double ta = marchar(true, ox, oy, oz, dx, dy, dz, max, a);
        double tb = marchar(false, ox, oy, oz, dx, dy, dz, max, b);
        int quem = NADA;
        double t = -1;
        // An anchor hit is preferred unless the other hit is more than PREFERE_ANCORA closer, e.g.
        // anchor at 9 and body at 4 picks the body since 9 > 8.
        if (ta >= 0 && (tb < 0 || ta <= tb + PREFERE_ANCORA)) {
            quem = a[0];
            t = ta;
        } else if (tb >= 0) {
            quem = b[0];
            t = tb;
        }
        if (out != null) {
            if (t < 0) Arrays.fill(out, 0, 4, Double.NaN);
            else {
                out[0] = t;
                out[1] = ox + dx * t;
                out[2] = oy + dy * t;
                out[3] = oz + dz * t;
            }
        }
        return quem;
    }

    /**
     * Writes the nearest surface point of target alvo into out[0..2]; points already inside, and
     * targets that are not handled, keep the input point.
     */
    public void pontoNaSuperficie(int alvo, double px, double py, double pz, double[] out) {
        out[0] = px;
        out[1] = py;
        out[2] = pz;
        if (alvo >= 0 && alvo < 6) {
            esferaPerto(ancora[alvo][0], ancora[alvo][1], ancora[alvo][2], ancoraRaio[alvo], px, py, pz, out);
            return;
        }
        if (alvo == CORACAO) {

            double dBola = Math.sqrt(px * px + py * py + pz * pz) - coracaoRaio;
            // The sphere is used when the disc is off or the sphere alone matches the union's
            // distance to within 1e-6.
            if (!discoAtivo || dBola <= distCoracao(px, py, pz) + 1e-6) {
                esferaPerto(0, 0, 0, coracaoRaio, px, py, pz, out);
                return;
            }
            double x = px - dcx, y = py - dcy, z = pz - dcz;
            double a = x * dnx + y * dny + z * dnz;
            // Splits the offset into its radial part r and height a, then clamps the radius to
            // discoRaio and the height to plus or minus discoMeia.
            double rx = x - a * dnx, ry = y - a * dny, rz = z - a * dnz;
            double rn = Math.sqrt(rx * rx + ry * ry + rz * rz);
            double k = rn > discoRaio ? discoRaio / rn : 1;
            double h = Math.max(-discoMeia, Math.min(discoMeia, a));
            out[0] = dcx + rx * k + dnx * h;
            out[1] = dcy + ry * k + dny * h;
            out[2] = dcz + rz * k + dnz * h;
            return;
        }
        // NADA is treated like CORPO, so the nearest bone is searched for both.
        if (alvo != CORPO && alvo != NADA) return;
        double mc = distCorpo(px, py, pz, qual);
        int o = qual[0];
        // No bone found, or a point inside or on the body, leaves out unchanged.
        if (o < 0 || mc <= 0) return;
        // The core circle point along the point's radial direction is found, then the point is
        // projected onto the tube sphere around it; a point on the axis uses +X as its radial
        // direction.
        if (toro[o][6] > 0) {
            double[] tr = toro[o];
            double x = px - tr[0], y = py - tr[1], z = pz - tr[2];
            double p = x * tr[3] + y * tr[4] + z * tr[5];
            double rx = x - p * tr[3], ry = y - p * tr[4], rz = z - p * tr[5];
            double rn = Math.sqrt(rx * rx + ry * ry + rz * rz);
            if (rn < 1e-6) {
                rx = 1;
                ry = 0;
                rz = 0;
                rn = 1;
            }
            esferaPerto(tr[0] + rx / rn * tr[6], tr[1] + ry / rn * tr[6], tr[2] + rz / rn * tr[6],
                    tr[7], px, py, pz, out);
            return;
        }
        // Searches again for the single nearest box of that bone, since distCorpo reports only the
        // bone.
        int c = -1;
        double m = Double.MAX_VALUE;
        for (int i = ini[o]; i < fim[o]; i++) {
            double d = distCaixa(i, px, py, pz);
            if (d < m) {
                m = d;
                c = i;
            }
        }
        if (c < 0) return;
        int b = c * 15;
        // Local coordinates are clamped to the half-extents and mapped back through the box axes,
        // giving the closest box point.
        double x = px - cx[b], y = py - cx[b + 1], z = pz - cx[b + 2];
        double lx = clamp(x * cx[b + 3] + y * cx[b + 4] + z * cx[b + 5], cx[b + 12]);
        double ly = clamp(x * cx[b + 6] + y * cx[b + 7] + z * cx[b + 8], cx[b + 13]);
        double lz = clamp(x * cx[b + 9] + y * cx[b + 10] + z * cx[b + 11], cx[b + 14]);
        out[0] = cx[b] + cx[b + 3] * lx + cx[b + 6] * ly + cx[b + 9] * lz;
        out[1] = cx[b + 1] + cx[b + 4] * lx + cx[b + 7] * ly + cx[b + 10] * lz;
        out[2] = cx[b + 2] + cx[b + 5] * lx + cx[b + 8] * ly + cx[b + 11] * lz;
    }

    private static double clamp(double v, double l) {
        return v < -l ? -l : (v > l ? l : v);
    }

    /**
     * Nearest point on a sphere surface; points inside, or within 1e-6 of the center, are returned
     * unchanged.
     */
    private static void esferaPerto(double cx, double cy, double cz, double r,
                                    double px, double py, double pz, double[] out) {
        double dx = px - cx, dy = py - cy, dz = pz - cz;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d <= r || d < 1e-6) {
            out[0] = px;
            out[1] = py;
            out[2] = pz;
            return;
        }
        out[0] = cx + dx / d * r;
        out[1] = cy + dy / d * r;
        out[2] = cz + dz / d * r;
    }

    /**
     * Axis-aligned bounds of the listed bones go into out6 as min xyz then max xyz. Invalid or
     * shapeless bones are skipped; if none count, false is returned and out6 holds MAX_VALUE and
     * -MAX_VALUE.
     */
    public boolean caixaDosOssos(int[] nomes, double[] out6) {
        double x0 = Double.MAX_VALUE, y0 = x0, z0 = x0, x1 = -x0, y1 = -x0, z1 = -x0;
        boolean any = false;
        for (int o : nomes) {
            if (o < 0 || o >= nOssos || !temOsso[o]) continue;
            if (toro[o][6] > 0) {

                double[] T = toro[o];
                for (int a = 0; a < 3; a++) {
                    // Extent of a torus along axis a is major * sqrt(1 - n_a^2) + tube; with the
                    // axis along Y, that is major + tube in X and Z and only tube in Y.
                    double ext = T[6] * Math.sqrt(Math.max(0.0, 1.0 - T[3 + a] * T[3 + a])) + T[7];
                    double ce = T[a];
                    if (a == 0) {
                        x0 = Math.min(x0, ce - ext);
                        x1 = Math.max(x1, ce + ext);
                    } else if (a == 1) {
                        y0 = Math.min(y0, ce - ext);
                        y1 = Math.max(y1, ce + ext);
                    } else {
                        z0 = Math.min(z0, ce - ext);
                        z1 = Math.max(z1, ce + ext);
                    }
                }
                any = true;
                continue;
            }
            for (int k = ini[o]; k < fim[o]; k++) {
                int b = k * 15;

                // Box extent along a world axis is the sum of each box axis's absolute component
                // times its half-extent.
                double ux = Math.abs(cx[b + 3]) * cx[b + 12] + Math.abs(cx[b + 6]) * cx[b + 13] + Math.abs(cx[b + 9]) * cx[b + 14];
                double uy = Math.abs(cx[b + 4]) * cx[b + 12] + Math.abs(cx[b + 7]) * cx[b + 13] + Math.abs(cx[b + 10]) * cx[b + 14];
                double uz = Math.abs(cx[b + 5]) * cx[b + 12] + Math.abs(cx[b + 8]) * cx[b + 13] + Math.abs(cx[b + 11]) * cx[b + 14];
                x0 = Math.min(x0, cx[b] - ux);
                x1 = Math.max(x1, cx[b] + ux);
                y0 = Math.min(y0, cx[b + 1] - uy);
                y1 = Math.max(y1, cx[b + 1] + uy);
                z0 = Math.min(z0, cx[b + 2] - uz);
                z1 = Math.max(z1, cx[b + 2] + uz);
                any = true;
            }
        }
        out6[0] = x0;
        out6[1] = y0;
        out6[2] = z0;
        out6[3] = x1;
        out6[4] = y1;
        out6[5] = z1;
        return any;
    }

    // axis-aligned bounds of one disc segment, sampled along its arc
    public boolean caixaDoGomo(int i, double[] out6) {
        if (!discoAtivo) return false;
        // Builds an in-plane basis by projecting +X off the normal (+Z when the normal is along
        // X), then taking v = n cross u.
        double ux = 1.0, uy = 0, uz = 0;
        double k = ux * dnx + uy * dny + uz * dnz;
        ux -= k * dnx;
        uy -= k * dny;
        uz -= k * dnz;
        double n = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (n < 1e-6) {
            ux = 0;
            uy = 0;
            uz = 1;
            n = 1;
        }
        ux /= n;
        uy /= n;
        uz /= n;
        double vx = dny * uz - dnz * uy, vy = dnz * ux - dnx * uz, vz = dnx * uy - dny * ux;
        double x0 = Double.MAX_VALUE, y0 = x0, z0 = x0, x1 = -x0, y1 = -x0, z1 = -x0;
        // The inner radius sits one unit inside the heart radius and never goes below 0.
        double rIn = Math.max(0, coracaoRaio - 1);
        int segs = 4;
        // Samples five angles across the segment, at inner and outer radius and on both faces, 20
        // points in all. Example: i = 2 spans 90 to 135 degrees with samples every 11.25 degrees.
        for (int s = 0; s <= segs; s++) {
            double a = Math.toRadians((i + s / (double) segs) * 360.0 / GOMOS_DISCO);
            double cs = Math.cos(a), sn = Math.sin(a);
            for (double r : new double[]{rIn, discoRaio}) for (int ho = -1; ho <= 1; ho += 2) {
                double px = dcx + (ux * cs + vx * sn) * r + dnx * discoMeia * ho;
                double py = dcy + (uy * cs + vy * sn) * r + dny * discoMeia * ho;
                double pz = dcz + (uz * cs + vz * sn) * r + dnz * discoMeia * ho;
                x0 = Math.min(x0, px);
                x1 = Math.max(x1, px);
                y0 = Math.min(y0, py);
                y1 = Math.max(y1, py);
                z0 = Math.min(z0, pz);
                z1 = Math.max(z1, pz);
            }
        }
        out6[0] = x0;
        out6[1] = y0;
        out6[2] = z0;
        out6[3] = x1;
        out6[4] = y1;
        out6[5] = z1;
        return true;
    }
}
