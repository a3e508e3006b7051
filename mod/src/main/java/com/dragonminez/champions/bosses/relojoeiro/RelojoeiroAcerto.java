/*
 * Builds collision volumes for one posed model and answers spatial queries against them. montar
 * rebuilds everything from a RelojoeiroPose: a cube for region COLAR, one oriented box per pose
 * cube whose bone group maps to a region, axis-aligned envelopes around the bulb and disc boxes,
 * and chains of padded axis-aligned pieces along each needle and hand. The oriented boxes sit in
 * flat parallel arrays indexed by box number and feed dist, distRegiao, distMin, naEsfera,
 * primeiroNoRaio and pontoNaSuperficie, while the envelope and piece arrays are public for callers
 * to read. dist2AoCorpo answers only between montar and desmontar, which clears the count and
 * every activity flag.
 */
package com.dragonminez.champions.bosses.relojoeiro;

import com.dragonminez.champions.bosses.comum.BossDistanciaAoCorpo;

import java.util.Arrays;

/**
 * Regions split into two types: COLAR and both bulbs are weak (TIPO_FRACO), the rest body, and the
 * sphere and ray queries favour weak regions.
 */
public final class RelojoeiroAcerto {

    /**
     * NADA marks no region and is the miss result of naEsfera and primeiroNoRaio; codes 0 to 6
     * match the bone group numbers regiaoDoGrupo accepts.
     */
    public static final int NADA = -1;
    public static final int COLAR = 0;
    public static final int AMPOLA_SUP = 1;
    public static final int AMPOLA_INF = 2;
    public static final int DISCO = 3;
    public static final int PONTEIRO = 4;
    public static final int AGULHA = 5;
    public static final int PENDULO = 6;

    public static final int REGIOES = 7;
    public static final int TIPO_FRACO = 0;
    public static final int TIPO_CORPO = 1;

    /**
     * True only for codes 0 to 2; NADA and every code above 2 count as body.
     */
    public static boolean fraco(int grupo) {
        return grupo >= COLAR && grupo <= AMPOLA_INF;
    }

    public static int tipo(int grupo) {
        return fraco(grupo) ? TIPO_FRACO : TIPO_CORPO;
    }

    /**
     * Margin in ray-t units: primeiroNoRaio takes a weak hit even when it lies up to this far past
     * the nearest body hit.
     */
    public static final double PREFERE_FRACO = 3.0;
    public static final int AGULHAS = 6;
    public static final int PEDACOS_1 = 4;
    public static final int PEDACOS_2 = 3;
    public static final int PEDACOS_3 = 4;
    /**
     * Each needle contributes 4 + 3 + 4 = 11 pieces, one run per bone segment.
     */
    public static final int POR_AGULHA = PEDACOS_1 + PEDACOS_2 + PEDACOS_3;
    /**
     * Piece layout in gomo: needle i fills 11 slots starting at i * 11 (0..65), slot 66 holds the
     * disc envelope, 67..71 the minute hand and 72..75 the hour hand, so N_GOMOS is 76.
     */
    public static final int GOMO_DISCO = AGULHAS * POR_AGULHA;
    public static final int GOMO_PONTEIRO_M = GOMO_DISCO + 1;
    public static final int PEDACOS_M = 5;
    public static final int GOMO_PONTEIRO_H = GOMO_PONTEIRO_M + PEDACOS_M;
    public static final int PEDACOS_H = 4;
    public static final int N_GOMOS = GOMO_PONTEIRO_H + PEDACOS_H;

    /**
     * World-unit radii put around each needle and hand piece, before folgaCorpo is added.
     */
    static final double RAIO_AGULHA = 3.4;
    static final double RAIO_PONTEIRO = 4.5;

    /**
     * Capacity of the box arrays; montar stops taking cubes once the count reaches it, and the
     * COLAR cube takes one slot.
     */
    private static final int MAX = 600;

    // Model units to world units (1/11).
    private static final double ESCALA = 0.09090909090909091;

    /**
     * Count of valid boxes; slots at or above it hold stale data from earlier builds.
     */
    private int numCaixas;
    /**
     * Per box: three centre coordinates, three local axes stored as consecutive world-space rows
     * of three values, and three half extents along those axes.
     */
    private final double[] centros = new double[MAX * 3];
    private final double[] eixos = new double[MAX * 9];
    private final double[] meias = new double[MAX * 3];
    /**
     * Slack subtracted by dist and added to the half extents by noRaio: folgaFraco for weak
     * regions, folgaCorpo for the rest.
     */
    private final double[] folga = new double[MAX];
    private final int[] regioes = new int[MAX];

    private boolean montado;

    /**
     * Upper (row 0) and lower (row 1) bulb envelopes as min x, y, z then max x, y, z; meaningful
     * only where ampolaAtiva is set.
     */
    public final double[][] ampola = new double[2][6];

    public final boolean[] ampolaAtiva = new boolean[2];

    /**
     * Same min/max layout; a row counts only while its gomoAtivo flag is true, since inactive rows
     * keep old coordinates.
     */
    public final double[][] gomo = new double[N_GOMOS][6];

    public final boolean[] gomoAtivo = new boolean[N_GOMOS];

    /**
     * Scratch buffers the pose fills, reused for every cube and segment.
     */
    private final double[] tCentro = new double[3];
    private final double[] tEixo = new double[9];
    private final double[] tMeia = new double[3];
    private final double[] tExtra = new double[12];
    private final double[] pontoA = new double[3];
    private final double[] pontoB = new double[3];

    /**
     * Bone names of each needle's three segments, filled by the static block.
     */
    private static final String[][] OSSOS_AGULHA = new String[AGULHAS][3];

    public boolean montado() {
        return montado;
    }

    public int caixas() {
        return numCaixas;
    }

    public int regiao(int caixa) {
        return regioes[caixa];
    }

    /**
     * Any group outside 0..6 gives NADA, and montar skips that cube.
     */
    private static int regiaoDoGrupo(int grupo) {
        return switch (grupo) {
            case 0 -> COLAR;
            case 1 -> AMPOLA_SUP;
            case 2 -> AMPOLA_INF;
            case 3 -> DISCO;
            case 4 -> PONTEIRO;
            case 5 -> AGULHA;
            case 6 -> PENDULO;
            default -> NADA;
        };
    }

    /**
     * px, py, pz anchor the model in the world; cx, cy, cz and corpoMeia place the COLAR cube. The
     * include flags drop bulb or hand cubes together with their envelopes or pieces.
     */
    public void montar(RelojoeiroPose p, double px, double py, double pz, double cx, double cy, double cz,
                       double corpoMeia, boolean incluirAmpolas, boolean incluirPonteiros,
                       double folgaFraco, double folgaCorpo) {
        // Resetting the count first makes a rebuild overwrite the old boxes from slot 0.
        numCaixas = 0;

        // Box 0 is always the COLAR cube, with identity axes and weak slack.
        add(COLAR, cx, cy, cz, 1, 0, 0, 0, 1, 0, 0, 0, 1,
                corpoMeia, corpoMeia, corpoMeia, folgaFraco);

        final double s = ESCALA;
        // Bounding boxes (min xyz, max xyz) of the upper and lower bulbs.
        double[] ampAmp = {
                Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE,
                Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE
        };
        // Both envelope arrays start inverted, min at Double.MAX_VALUE and max at its negative, so
        // min <= max later proves some box extended them.
        double[] ampDisco = {
                Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE
        };

        // A cube is kept only if its group maps to a region, its kind is included and p.cubo
        // supplies its frame.
        for (int i = 0; i < p.cubos() && numCaixas < MAX; i++) {
            int grupoOsso = p.grupo(p.cuboOsso(i));
            int idx = regiaoDoGrupo(grupoOsso);
            if (idx == NADA) continue;
            if (!incluirAmpolas && (idx == AMPOLA_SUP || idx == AMPOLA_INF)) continue;
            if (!incluirPonteiros && idx == PONTEIRO) continue;
            if (!p.cubo(i, tCentro, tEixo, tMeia, tExtra)) continue;
            // Model to world: scale by ESCALA and negate x and z, a half turn about the vertical
            // axis; with the anchor at the origin a cube centred at (11, 22, 0) lands at (-1, 2,
            // 0). The axis rows get the same negation so orientation follows.
            double mx = px - tCentro[0] * s;
            double my = py + tCentro[1] * s;
            double mz = pz - tCentro[2] * s;
            double fol = fraco(idx) ? folgaFraco : folgaCorpo;
            add(idx, mx, my, mz,
                    -tEixo[0], tEixo[1], -tEixo[2],
                    -tEixo[3], tEixo[4], -tEixo[5],
                    -tEixo[6], tEixo[7], -tEixo[8],
                    tMeia[0] * s, tMeia[1] * s, tMeia[2] * s, fol);
            // The box just added grows its envelope: bulbs with a fixed 0.5 margin at offset 0 or
            // 6, the disc with folgaCorpo.
            int ultima = numCaixas - 1;
            if (idx == AMPOLA_SUP || idx == AMPOLA_INF) {
                estender(ampAmp, idx == AMPOLA_SUP ? 0 : 6, ultima, 0.5);
            } else if (idx == DISCO) {
                estender(ampDisco, 0, ultima, folgaCorpo);
            }
        }

        for (int i = 0; i < 2; i++) {
            // When bulbs are excluded the flag is false, though the inverted defaults are still
            // copied.
            ampolaAtiva[i] = incluirAmpolas && ampAmp[i * 6] <= ampAmp[i * 6 + 3];
            System.arraycopy(ampAmp, i * 6, ampola[i], 0, 6);
        }

        // E.g. folgaCorpo 0.6 pads needle pieces by 3.4 + 0.6 = 4.0.
        final double raioAg = RAIO_AGULHA + folgaCorpo;
        for (int idx = 0; idx < AGULHAS; idx++) {
            int so = p.osso(OSSOS_AGULHA[idx][0]);
            int sm = p.osso(OSSOS_AGULHA[idx][1]);
            int sp = p.osso(OSSOS_AGULHA[idx][2]);
            int base = idx * POR_AGULHA;
            // A needle needs all three bones (a negative index counts as absent) and a visible
            // last bone; otherwise its 11 pieces are only flagged inactive.
            boolean ativa = so >= 0 && sm >= 0 && sp >= 0 && !p.oculto[sp];
            if (ativa) { p.pivo(so, pontoA); p.pivo(sm, pontoB); }
            pedacos(base, PEDACOS_1, ativa, pontoA, pontoB, px, py, pz, raioAg);
            // Runs go first pivot to second, second to third, then third pivot to that bone's tip.
            if (ativa) { p.pivo(sm, pontoA); p.pivo(sp, pontoB); }
            pedacos(base + PEDACOS_1, PEDACOS_2, ativa, pontoA, pontoB, px, py, pz, raioAg);
            if (ativa) { p.pivo(sp, pontoA); p.ponta(sp, pontoB); }
            pedacos(base + PEDACOS_1 + PEDACOS_2, PEDACOS_3, ativa, pontoA, pontoB, px, py, pz, raioAg);
        }

        // Active only if a DISC box was added.
        gomoAtivo[GOMO_DISCO] = ampDisco[0] <= ampDisco[3];
        System.arraycopy(ampDisco, 0, gomo[GOMO_DISCO], 0, 6);

        final double raioPo = RAIO_PONTEIRO + folgaCorpo;
        int pm = p.osso("ponteiro_m");
        int ph = p.osso("ponteiro_h");
        // Each hand needs hands included and its bone present and not hidden; the minute hand gets
        // 5 pieces, the hour hand 4.
        boolean minuto = incluirPonteiros && pm >= 0 && !p.oculto[pm];
        boolean hora = incluirPonteiros && ph >= 0 && !p.oculto[ph];
        if (minuto) { p.pivo(pm, pontoA); p.ponta(pm, pontoB); }
        pedacos(GOMO_PONTEIRO_M, PEDACOS_M, minuto, pontoA, pontoB, px, py, pz, raioPo);
        if (hora) { p.pivo(ph, pontoA); p.ponta(ph, pontoB); }
        pedacos(GOMO_PONTEIRO_H, PEDACOS_H, hora, pontoA, pontoB, px, py, pz, raioPo);

        montado = true;
    }

    // Splits segment a-b into n pieces, each stored as an axis-aligned box padded by raio.
    private void pedacos(int g0, int n, boolean ativa, double[] a, double[] b,
                         double px, double py, double pz, double raio) {
        final double s = ESCALA;
        for (int k = 0; k < n; k++) {
            double[] r = gomo[g0 + k];
            gomoAtivo[g0 + k] = ativa;
            if (!ativa) continue;
            // E.g. n = 4, k = 1 covers the segment from t = 0.25 to 0.5.
            double t0 = (double) k / n;
            double t1 = (double) (k + 1) / n;
            // Endpoints get the same scale and x/z negation as cube centres in montar, so pieces
            // share the boxes' world frame.
            double ax0 = px - (a[0] + (b[0] - a[0]) * t0) * s;
            double ay0 = py + (a[1] + (b[1] - a[1]) * t0) * s;
            double az0 = pz - (a[2] + (b[2] - a[2]) * t0) * s;
            double ax1 = px - (a[0] + (b[0] - a[0]) * t1) * s;
            double ay1 = py + (a[1] + (b[1] - a[1]) * t1) * s;
            double az1 = pz - (a[2] + (b[2] - a[2]) * t1) * s;
            r[0] = Math.min(ax0, ax1) - raio;
            r[1] = Math.min(ay0, ay1) - raio;
            r[2] = Math.min(az0, az1) - raio;
            r[3] = Math.max(ax0, ax1) + raio;
            r[4] = Math.max(ay0, ay1) + raio;
            r[5] = Math.max(az0, az1) + raio;
        }
    }

    /**
     * Box data and piece coordinates stay in place; box queries loop only below numCaixas, and the
     * cleared flags mark the public arrays unused.
     */
    public void desmontar() {
        numCaixas = 0;
        montado = false;
        ampolaAtiva[1] = false;
        ampolaAtiva[0] = false;
        Arrays.fill(gomoAtivo, false);
    }

    private void add(int reg, double cx, double cy, double cz,
                     double ax, double ay, double az, double ux, double uy, double uz,
                     double nx, double ny, double nz,
                     double hx, double hy, double hz, double fol) {
        // No capacity check here; montar's loop guard keeps the count at or below MAX.
        final int i = numCaixas++;
        regioes[i] = reg;
        folga[i] = fol;
        centros[i * 3] = cx;
        centros[i * 3 + 1] = cy;
        centros[i * 3 + 2] = cz;
        eixos[i * 9] = ax;
        eixos[i * 9 + 1] = ay;
        eixos[i * 9 + 2] = az;
        eixos[i * 9 + 3] = ux;
        eixos[i * 9 + 4] = uy;
        eixos[i * 9 + 5] = uz;
        eixos[i * 9 + 6] = nx;
        eixos[i * 9 + 7] = ny;
        eixos[i * 9 + 8] = nz;
        meias[i * 3] = hx;
        meias[i * 3 + 1] = hy;
        meias[i * 3 + 2] = hz;
    }

    // Grows the envelope at env[off..off+5] to contain the oriented box plus fol.
    private void estender(double[] env, int off, int caixa, double fol) {
        // Reach along world axis e is each half extent times the absolute e-component of its local
        // axis, summed; an unrotated box with half extents (1, 2, 3) and fol 0.5 reaches 1.5 along
        // x.
        for (int e = 0; e < 3; e++) {
            double r = Math.abs(eixos[caixa * 9 + e]) * meias[caixa * 3]
                    + Math.abs(eixos[caixa * 9 + 3 + e]) * meias[caixa * 3 + 1]
                    + Math.abs(eixos[caixa * 9 + 6 + e]) * meias[caixa * 3 + 2] + fol;
            env[off + e] = Math.min(env[off + e], centros[caixa * 3 + e] - r);
            env[off + 3 + e] = Math.max(env[off + 3 + e], centros[caixa * 3 + e] + r);
        }
    }

    // Signed distance to the oriented box, reduced by its slack.
    public double dist(int i, double x, double y, double z) {
        double dx = x - centros[i * 3];
        double dy = y - centros[i * 3 + 1];
        double dz = z - centros[i * 3 + 2];
        // q gathers squared overshoot past each face pair, mx the largest signed overshoot,
        // negative inside.
        double q = 0;
        double mx = -Double.MAX_VALUE;
        for (int e = 0; e < 3; e++) {
            double f = Math.abs(dx * eixos[i * 9 + 3 * e] + dy * eixos[i * 9 + 3 * e + 1]
                    + dz * eixos[i * 9 + 3 * e + 2]) - meias[i * 3 + e];
            if (f > 0) q += f * f;
            mx = Math.max(mx, f);
        }
        // Outside this is the Euclidean distance to the box, inside the negated depth to the
        // nearest face; half extents (1, 1, 1) and local offset (3, 0, 0) give f = (2, -1, -1), q
        // = 4, distance 2 minus the slack.
        return (q > 0 ? Math.sqrt(q) : mx) - folga[i];
    }

    /**
     * Double.MAX_VALUE when the region has no box.
     */
    public double distRegiao(int regiao, double x, double y, double z) {
        double min = Double.MAX_VALUE;
        for (int i = 0; i < numCaixas; i++) {
            if (regioes[i] == regiao) min = Math.min(min, dist(i, x, y, z));
        }
        return min;
    }

    /**
     * Returns -1 and writes Double.MAX_VALUE when no box of the wanted type exists.
     */
    private int maisPerto(boolean querFraco, double x, double y, double z, double[] outDist) {
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < numCaixas; i++) {
            if (fraco(regioes[i]) != querFraco) continue;
            double d = dist(i, x, y, z);
            if (d < bd) { bd = d; best = i; }
        }
        outDist[0] = bd;
        return best;
    }

    /**
     * The lower of the weak and body minima is the minimum over all boxes.
     */
    public double distMin(double x, double y, double z) {
        maisPerto(true, x, y, z, distTmp);
        double bf = distTmp[0];
        maisPerto(false, x, y, z, distTmp);
        return Math.min(bf, distTmp[0]);
    }

    public static double dist2AoCorpo(RelojoeiroAcerto acerto, double x, double y, double z) {
        if (acerto == null || !acerto.montado) return Double.NaN;
        return BossDistanciaAoCorpo.quadrado(acerto.distMin(x, y, z));
    }

    /**
     * Weak boxes are checked first, so a weak box within r wins even when a body box is closer.
     */
    public int naEsfera(double x, double y, double z, double r) {
        int pf = maisPerto(true, x, y, z, distTmp);
        if (pf >= 0 && distTmp[0] <= r) return regioes[pf];
        int pc = maisPerto(false, x, y, z, distTmp);
        if (pc >= 0 && distTmp[0] <= r) return regioes[pc];
        return NADA;
    }

    // Slab test of the ray against the padded oriented box; returns entry t or -1.
    public double noRaio(int i, double ox, double oy, double oz, double vx, double vy, double vz, double tMax) {
        // In the box's local frame, o is the origin's offset and d the direction's component per
        // axis, with each half extent widened by the slack.
        double px = ox - centros[i * 3];
        double py = oy - centros[i * 3 + 1];
        double pz = oz - centros[i * 3 + 2];
        // tNear starts at 0, so an origin inside the box returns 0; tFar caps hits at tMax.
        double tNear = 0;
        double tFar = tMax;
        for (int e = 0; e < 3; e++) {
            double ax = eixos[i * 9 + 3 * e];
            double ay = eixos[i * 9 + 3 * e + 1];
            double az = eixos[i * 9 + 3 * e + 2];
            double o = px * ax + py * ay + pz * az;
            double d = vx * ax + vy * ay + vz * az;
            double h = meias[i * 3 + e] + folga[i];
            // A ray parallel to this slab misses unless its origin already lies between the two
            // faces.
            if (Math.abs(d) < 1.0e-12) {
                if (Math.abs(o) > h) return -1;
            } else {
                // Face-crossing parameters, ordered so t1 is the entry; the interval shrinks per
                // axis and an empty one is a miss.
                double t1 = (-h - o) / d;
                double t2 = (h - o) / d;
                if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
                if (t1 > tNear) tNear = t1;
                if (t2 < tFar) tFar = t2;
                if (tNear > tFar) return -1;
            }
        }
        return tNear;
    }

    // Weak regions win over body regions unless they are more than PREFERE_FRACO further along the ray.
    public int primeiroNoRaio(double ox, double oy, double oz, double vx, double vy, double vz,
                              double tMax, double[] hit) {
        // Nearest entry t and region, kept separately for weak and body boxes; -1 equals NADA.
        double bf = Double.MAX_VALUE;
        double bc = Double.MAX_VALUE;
        int rf = -1;
        int rc = -1;
        for (int i = 0; i < numCaixas; i++) {
            double t = noRaio(i, ox, oy, oz, vx, vy, vz, tMax);
            if (t < 0) continue;
            if (fraco(regioes[i])) {
                if (t < bf) { bf = t; rf = regioes[i]; }
            } else if (t < bc) {
                bc = t;
                rc = regioes[i];
            }
        }
        int reg;
        double t;
        // With PREFERE_FRACO 3.0, a weak hit at t = 5 beats a body hit at t = 3, but one at t = 7
        // does not.
        if (rf != NADA && (rc == NADA || bf <= bc + PREFERE_FRACO)) {
            reg = rf; t = bf;
        } else if (rc != NADA) {
            reg = rc; t = bc;
        } else {
            reg = NADA; t = -1;
        }
        // hit gets t and the hit point, or four NaN values on a miss.
        if (hit != null) {
            if (t < 0) { hit[0] = hit[1] = hit[2] = hit[3] = Double.NaN; }
            else { hit[0] = t; hit[1] = ox + vx * t; hit[2] = oy + vy * t; hit[3] = oz + vz * t; }
        }
        return reg;
    }

    /**
     * regiao NADA searches every box.
     */
    public void pontoNaSuperficie(int regiao, double x, double y, double z, double[] out) {
        int melhor = -1;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < numCaixas; i++) {
            if (regiao != NADA && regioes[i] != regiao) continue;
            // Adding the slack back ranks boxes by distance to the bare box.
            double d = dist(i, x, y, z) + folga[i];
            if (d < bd) { bd = d; melhor = i; }
        }
        if (melhor < 0) { out[0] = x; out[1] = y; out[2] = z; return; }
        int i = melhor;
        double dx = x - centros[i * 3];
        double dy = y - centros[i * 3 + 1];
        double dz = z - centros[i * 3 + 2];
        double oxx = centros[i * 3];
        double oyy = centros[i * 3 + 1];
        double ozz = centros[i * 3 + 2];
        for (int e = 0; e < 3; e++) {
            double ax = eixos[i * 9 + 3 * e];
            double ay = eixos[i * 9 + 3 * e + 1];
            double az = eixos[i * 9 + 3 * e + 2];
            double p = dx * ax + dy * ay + dz * az;
            // Clamping each local coordinate gives the closest point on the unpadded box; a point
            // already inside comes back unchanged.
            p = Math.max(-meias[i * 3 + e], Math.min(meias[i * 3 + e], p));
            oxx += ax * p;
            oyy += ay * p;
            ozz += az * p;
        }
        out[0] = oxx;
        out[1] = oyy;
        out[2] = ozz;
    }

    public void centro(int i, double[] out) {
        out[0] = centros[i * 3];
        out[1] = centros[i * 3 + 1];
        out[2] = centros[i * 3 + 2];
    }

    /**
     * Single-element scratch for maisPerto results, shared by distMin and naEsfera.
     */
    private final double[] distTmp = new double[1];

    static {
        // Runs once at class load; needle 2 gets agulha_2_1, agulha_2_2 and agulha_2_3.
        for (int i = 0; i < AGULHAS; i++) {
            for (int s = 0; s < 3; s++) OSSOS_AGULHA[i][s] = "agulha_" + i + "_" + (s + 1);
        }
    }
}
