/*
 * Builds extra decorative geometry on one bone of a character through a PincelII brush, choosing
 * what to draw from a visual name and a bone index. montar is the entry point. It returns early
 * unless the PecasIIDef is active with positive forca and usa allows the pair, and otherwise calls
 * each drawing routine whose key def.tem reports; every routine reads time, seed, stage and
 * counters from an Estado. The routines share static scratch state: contorno, elitro, lua and
 * chifre write into saida, a stroke is gathered by traco and nele into the tr arrays and drawn by
 * riscar or cinta, and vai and foi bracket an anchored piece through the static ancora and centro
 * fields. Because of that shared state, each stroke must be drawn before the next traco, and each
 * vai must be closed by its foi before another begins.
 */
package com.dragonminez.champions.divino.visual.patamar2.malha;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.patamar2.logica.PecasIIDef;
import com.dragonminez.champions.divino.visual.patamar2.logica.VisivelTroca;

import java.util.List;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class MalhaPecasII {
    private MalhaPecasII() {}

    /**
     * Bone names in the same order as the index constants CORPO to BRACO_E, so OSSOS.get(CABECA)
     * is "head".
     */
    public static final List<String> OSSOS = List.of("body", "head", "right_arm", "left_arm");

    public static final int CORPO = 0;
    public static final int CABECA = 1;
    public static final int BRACO_D = 2;
    public static final int BRACO_E = 3;

    public static final int TRIS_MAX = 2600;

    /**
     * Per-call inputs that the routines here only read. degrau is clamped to 0..3 by crua, valores
     * carries counters read through v, and t drives every animation. semente seeds the per-piece
     * hashes, reduzido freezes phases at fixed values, and corpo2 selects the second set of
     * positions.
     */
    public static final class Estado {
        public int degrau;
        public int[] valores;
        public double t;
        public int semente;
        public boolean reduzido;
        public boolean corpo2;

        /**
         * A value below zero means no transition. placas reacts only while troca lies in [0,
         * 1.05), and subindo picks the opening curve or the closing curve.
         */
        public float troca = -1f;
        public boolean subindo = true;

        /**
         * Returns valores[i], or 0 when the array is null or the index is out of range, so a
         * routine can ask for a counter that a given visual never fills.
         */
        public int v(int i) {
            return valores != null && i >= 0 && i < valores.length ? valores[i] : 0;
        }

        /**
         * Maps stage 0 to 1 and stage 3 to 0, clamping values outside that range: degrau 1 gives 1
         * - 1/3 = 0.667 and degrau 5 gives 0. Most effects scale their count or motion by this
         * factor.
         */
        public float crua() {
            return 1f - Math.max(0, Math.min(3, degrau)) / 3f;
        }

        /**
         * Ratio valores[0] / valores[1] passed through PincelII.sat. When valores is null or the
         * divisor is not positive it returns padrao instead, which avoids dividing by zero.
         * Example: valores {3, 4} gives sat(0.75).
         */
        public float pct(float padrao) {
            return valores != null && v(1) > 0 ? PincelII.sat((float) v(0) / v(1)) : padrao;
        }

    }

    /**
     * Table of the bones that carry pieces for each visual; an unknown visual name gets nothing.
     * montar checks this first, so a case in montar's switch has no effect unless the pair is
     * allowed here.
     */
    public static boolean usa(String visual, int osso) {
        return switch (visual) {
            case "namekian", "bioandroid" -> osso == CORPO || osso == CABECA;
            case "majin" -> osso == BRACO_D || osso == CORPO;
            case "human", "android" -> osso == BRACO_D || osso == BRACO_E;
            case "saiyan", "frostdemon" -> osso == CORPO;
            case "sphinxian" -> osso == CORPO || osso == BRACO_D || osso == BRACO_E;
            case "demon" -> osso == CABECA;
            case "grays" -> osso == CORPO || osso == BRACO_D || osso == BRACO_E;
            default -> false;
        };
    }

    /**
     * caixa is an optional declared box of six floats, laid out as in CAIXAS. A null array or one
     * shorter than six falls back to the default box for the bone.
     */
    public static void montar(PincelII pincel, String visual, int osso, PecasIIDef def,
                              Estado estado, float[] caixa) {
        // Nothing is drawn for a missing or inactive definition, or for one whose forca is zero or
        // negative.
        if (def == null || !def.ativo || def.forca <= 0f) return;
        if (!usa(visual, osso)) return;
        float[] caixaPeca = caixa(osso, caixa);

        switch (visual) {
            case "saiyan" -> {
                if (def.tem("arcos")) arcos(pincel, def, estado);
                // Sparks use a base count of 5 once degrau reaches 3 and 8 below that, before
                // def.vezes adjusts it.
                if (def.tem("centelhas")) centelhas(pincel, def, estado, estado.degrau >= 3 ? 5 : 8);
            }
            case "frostdemon" -> {
                if (def.tem("gotas")) {
                    // Each frostdemon piece is wrapped in vai and foi, so the anchor for that key
                    // moves and scales only the triangles that piece adds.
                    int at = vai(pincel, def, "gotas", osso);
                    gotasDeOuro(pincel, def, estado);
                    foi(pincel, at);
                }
                if (def.tem("polido")) {
                    int at = vai(pincel, def, "polido", osso);
                    polido(pincel, def, estado);
                    foi(pincel, at);
                }
            }
            case "namekian" -> {
                // The namekian head uses key antenas and the body uses key brasas. Both go through
                // the anchor bracket for their own key.
                String chave = osso == CABECA ? "antenas" : "brasas";
                if (def.tem(chave)) {
                    int at = vai(pincel, def, chave, osso);
                    if (osso == CABECA) antenas(pincel, def, estado);
                    else brasas(pincel, def, estado);
                    foi(pincel, at);
                }
            }
            case "human" -> {
                if (def.tem("tinta")) tinta(pincel, def, estado, caixaPeca);
                // Paint drops fall only from the right arm, while the strokes appear on both arms.
                if (def.tem("gotas") && osso == BRACO_D) pingosDeTinta(pincel, def, estado, caixaPeca);
            }
            case "android" -> {
                if (def.tem("placas")) placas(pincel, def, estado, caixaPeca, osso);
                // Hexagons are drawn only beside the right arm; plates go on both arms.
                if (def.tem("hexagonos") && osso == BRACO_D) hexagonos(pincel, def, estado, caixaPeca);
            }
            case "bioandroid" -> {
                // The bioandroid body gets veins and the constellation, and the head gets the
                // face.
                if (osso == CORPO) {
                    if (def.tem("veias")) veias(pincel, def, estado);
                    if (def.tem("constelacao")) constelacao(pincel, def, estado);
                } else {
                    if (def.tem("rosto")) rosto(pincel, def, estado);
                }
            }
            case "majin" -> {
                if (osso == BRACO_D) {
                    if (def.tem("fio")) fioDeGoma(pincel, def, estado, caixaPeca);
                } else {
                    if (def.tem("perola")) perola(pincel, def, estado);
                }
            }
            case "sphinxian" -> {
                if (osso == CORPO) {
                    // Moons are always attempted on the body, and luas checks the orbita and luas
                    // keys itself. The planet also needs valores[5] to equal exactly 1.
                    luas(pincel, def, estado);
                    if (def.tem("planeta") && estado.v(5) == 1) planeta(pincel, def, estado);
                } else if (def.tem("pontas")) {
                    pontas(pincel, def, estado, caixaPeca);
                }
            }
            case "demon" -> {
                if (def.tem("chifres")) chifres(pincel, def, estado);
                if (def.tem("olho")) terceiroOlho(pincel, def, estado);
            }
            case "grays" -> {
                if (def.tem("cicatrizes")) cicatrizes(pincel, def, estado, caixaPeca, osso);
            }
            default -> { }
        }
    }

    /**
     * Anchor of the piece currently between vai and foi; foi sets it back to DE_FABRICA.
     */
    private static PecasIIDef.Ancora ancora = PecasIIDef.Ancora.DE_FABRICA;

    /**
     * Centre of the default bone box, computed by vai and reused by foi for the same piece.
     */
    private static float centroX, centroY, centroZ;

    // Leva a origem do pincel para o espaço da âncora e devolve o primeiro triângulo da peça.
    private static int vai(PincelII pincel, PecasIIDef def, String chave, int osso) {
        // The anchor is read per key, so two pieces on one bone can have different anchors. A
        // neutral anchor leaves pincel.ox/oy/oz untouched, and foi then returns at once.
        ancora = def.ancora(chave);
        if (!ancora.neutra()) {
            // The centre comes from CAIXAS, not from the declared box that montar received.
            float[] c = CAIXAS[osso];
            centroX = (c[0] + c[3]) * 0.5f;
            centroY = (c[1] + c[4]) * 0.5f;
            centroZ = (c[2] + c[5]) * 0.5f;

            // Applies the inverse of foi's mapping to pincel.ox/oy/oz. With centre 0, ox 1, offset
            // 0.2 and escala 2, ox becomes (1 - 0.2) / 2 = 0.4, and foi later maps 0.4 * 2 + 0.2
            // back to 1.
            pincel.ox = centroX + (pincel.ox - centroX - ancora.x()) / ancora.escala();
            pincel.oy = centroY + (pincel.oy - centroY - ancora.y()) / ancora.escala();
            pincel.oz = centroZ + (pincel.oz - centroZ - ancora.z()) / ancora.escala();
        }
        // The value read here is handed to foi as the first index whose vertices it reworks.
        return pincel.s.tris;
    }

    // Aplica escala e deslocamento da âncora aos triângulos gerados desde vai().
    private static void foi(PincelII pincel, int desde) {
        // For a neutral anchor the pass is skipped, and nothing drawn since vai is changed.
        if (ancora.neutra()) return;
        float e = ancora.escala(), dx = ancora.x(), dy = ancora.y(), dz = ancora.z();
        // Each index unit covers three vertices, and each vertex takes ten floats of pincel.s.v.
        // Only the first three of those ten are treated as x, y, z; the other seven are left as
        // they are.
        for (int v = desde * 3, n = pincel.s.tris * 3; v < n; v++) {
            int o = v * 10;
            // Scales about the box centre by escala, then shifts by the anchor offset.
            pincel.s.v[o    ] = centroX + (pincel.s.v[o    ] - centroX) * e + dx;
            pincel.s.v[o + 1] = centroY + (pincel.s.v[o + 1] - centroY) * e + dy;
            pincel.s.v[o + 2] = centroZ + (pincel.s.v[o + 2] - centroZ) * e + dz;
        }

        // Restores pincel.ox/oy/oz to their values before vai by reversing its inverse mapping.
        pincel.ox = centroX + (pincel.ox - centroX) * e + dx;
        pincel.oy = centroY + (pincel.oy - centroY) * e + dy;
        pincel.oz = centroZ + (pincel.oz - centroZ) * e + dz;
        // Reset so the next vai starts from the default anchor.
        ancora = PecasIIDef.Ancora.DE_FABRICA;
    }

    /**
     * Default boxes as min x, y, z then max x, y, z. Rows 0 to 3 line up with CORPO to BRACO_E;
     * rows 4 and 5 have no index constant here.
     */
    private static final float[][] CAIXAS = {
            {-0.25f, 0.75f, -0.125f, 0.25f, 1.5f, 0.125f},
            {-0.25f, 1.5f, -0.25f, 0.25f, 2f, 0.25f},
            { 0.25f, 0.75f, -0.125f, 0.5f, 1.5f, 0.125f},
            {-0.5f, 0.75f, -0.125f, -0.25f, 1.5f, 0.125f},
            { 0f, 0f, -0.125f, 0.25f, 0.75f, 0.125f},
            {-0.25f, 0f, -0.125f, 0f, 0.75f, 0.125f},
    };

    /**
     * Returns the declared array itself, not a copy, when it has at least six entries. Otherwise
     * osso must be a valid row of CAIXAS.
     */
    static float[] caixa(int osso, float[] declarada) {
        return declarada != null && declarada.length >= 6 ? declarada : CAIXAS[osso];
    }

    /**
     * Signed fourth root: keeps the sign of v and takes |v|^(1/4), so -0.0625 becomes -0.5.
     */
    private static float potencia(float v) {
        return (v < 0f ? -1f : 1f) * (float) Math.sqrt(Math.sqrt(Math.abs(v)));
    }

    /**
     * Shared six-float output. contorno fills a position in 0..2 and a normal in 3..5; elitro, lua
     * and chifre write only the position. Every call overwrites it, so callers copy what they need
     * before the next call.
     */
    private static final float[] saida = new float[6];

    // Ponto e normal num contorno arredondado (superelipse) em volta da caixa.
    private static void contorno(float[] caixa, double angulo, float altura, float folga) {
        // The point lies on |x/rx|^8 + |z/rz|^8 = 1 around the box centre, because the fourth
        // roots of cos and sin raised to the 8th give cos² + sin² = 1. This squared-off loop
        // follows a rectangular box more closely than a circle, and folga widens both half-sizes.
        float cx = (caixa[0] + caixa[3]) * 0.5f;
        float cz = (caixa[2] + caixa[5]) * 0.5f;
        float rx = (caixa[3] - caixa[0]) * 0.5f + folga;
        float rz = (caixa[5] - caixa[2]) * 0.5f + folga;
        float c = (float) Math.cos(angulo), s = (float) Math.sin(angulo);
        float pc = potencia(c), ps = potencia(s);
        // At angle 0 the point is (cx + rx, altura, cz) and the normal is (1, 0, 0).
        saida[0] = cx + pc * rx;
        saida[1] = altura;
        saida[2] = cz + ps * rz;

        // The normal follows the gradient of the curve, which is proportional to pc^7 / rx and
        // ps^7 / rz.
        float nx = (float) Math.pow(Math.abs(pc), 7.0) * Math.signum(pc) / rx;
        float nz = (float) Math.pow(Math.abs(ps), 7.0) * Math.signum(ps) / rz;
        float m = (float) Math.sqrt(nx * nx + nz * nz);
        // When both components underflow, the code falls back to the circle direction (c, s) so
        // the division below has a non-zero divisor.
        if (m < 1e-6f) {
            nx = c;
            nz = s;
            m = 1f;
        }
        saida[3] = nx / m;
        // Normals stay horizontal, so strokes lie along the vertical sides of the box.
        saida[4] = 0f;
        saida[5] = nz / m;
    }

    /**
     * Public wrapper around contorno. Its result is read through qx, qz, qnx and qnz, or straight
     * from saida as fioDeGoma does.
     */
    static void ponto(float[] caixa, double angulo, float altura, float folga) {
        contorno(caixa, angulo, altura, folga);
    }

    static float qx() { return saida[0]; }

    static float qz() { return saida[2]; }

    static float qnx() { return saida[3]; }

    static float qnz() { return saida[5]; }

    /**
     * Capacity of the stroke buffer. nele drops every point after the 26th, so one stroke holds at
     * most 26 samples.
     */
    private static final int MAX_T = 26;
    private static final float[] trX = new float[MAX_T];
    private static final float[] trY = new float[MAX_T];
    private static final float[] trZ = new float[MAX_T];
    private static final float[] trNX = new float[MAX_T];
    private static final float[] trNZ = new float[MAX_T];
    private static final float[] trLarg = new float[MAX_T];
    private static final float[] trAlfa = new float[MAX_T];
    /**
     * Number of points gathered since the last traco; riscar, cinta and the width loops read only
     * this many.
     */
    private static int nPontos;

    /**
     * Starts a new stroke by resetting the count. The arrays are not cleared; later nele calls
     * overwrite them.
     */
    static void traco() {
        nPontos = 0;
    }

    /**
     * Appends one sample at the contorno point for this angle, height and folga, with its
     * horizontal normal, half-width and alpha.
     */
    static void nele(float[] caixa, double angulo, float altura, float folga, float meiaLargura, float alfa) {
        if (nPontos >= MAX_T) return;
        contorno(caixa, angulo, altura, folga);
        trX[nPontos] = saida[0];
        trY[nPontos] = saida[1];
        trZ[nPontos] = saida[2];
        trNX[nPontos] = saida[3];
        trNZ[nPontos] = saida[5];
        trLarg[nPontos] = meiaLargura;
        trAlfa[nPontos] = alfa;
        nPontos++;
    }

    // Desenha o traço acumulado como faixa com as bordas esmaecidas para os dois lados.
    static void riscar(PincelII pincel, int cor, float alfaGeral) {

        // Side direction of the previous sample, kept so each quad joins the previous edge offset
        // to the current one.
        float pnx = 0f, pny = 0f, pnz = 0f;
        for (int i = 0; i < nPontos; i++) {
            // The tangent is a central difference between neighbours; the first and last samples
            // use their one neighbour.
            int a = Math.max(0, i - 1), b = Math.min(nPontos - 1, i + 1);

            float tx = trX[b] - trX[a], ty = trY[b] - trY[a], tz = trZ[b] - trZ[a];

            // Cross product of the tangent with the surface normal (nx, 0, nz). It gives a side
            // direction that lies on the box surface and runs across the stroke.
            float nx = ty * trNZ[i];
            float ny = tz * trNX[i] - tx * trNZ[i];
            float nz = -ty * trNX[i];
            float m = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Left unnormalised when its length is nearly zero, which happens when neighbouring
            // samples coincide.
            if (m > 1e-7f) {
                nx /= m;
                ny /= m;
                nz /= m;
            }

            // Each segment draws two quads, one to each side, from the centre line at full alpha
            // out to the edge at alpha 0; this produces the soft fade. A stroke with fewer than
            // two samples draws nothing.
            if (i > 0) {
                for (int lado = -1; lado <= 1; lado += 2) {
                    pincel.quad(
                            trX[i - 1], trY[i - 1], trZ[i - 1], cor, alfaGeral * trAlfa[i - 1],
                            trX[i], trY[i], trZ[i], cor, alfaGeral * trAlfa[i],
                            trX[i] + nx * trLarg[i] * lado, trY[i] + ny * trLarg[i] * lado,
                                    trZ[i] + nz * trLarg[i] * lado, cor, 0f,
                            trX[i - 1] + pnx * trLarg[i - 1] * lado, trY[i - 1] + pny * trLarg[i - 1] * lado,
                                    trZ[i - 1] + pnz * trLarg[i - 1] * lado, cor, 0f
                    );
                }
            }
            pnx = nx;
            pny = ny;
            pnz = nz;
        }
    }

    /**
     * Brief lightning arcs around the body shell, skipped entirely when reduzido. The count is
     * def.vezes of round(3.4 * crua), plus 2 when the bit with value 4 in valores[2] is set;
     * degrau 0 gives vezes(3) and degrau 3 gives vezes(0) plus any bonus.
     */
    private static void arcos(PincelII p, PecasIIDef def, Estado e) {
        if (e.reduzido) return;
        int qtd = def.vezes(Math.round(3.4f * e.crua())) + ((e.v(2) & 4) != 0 ? 2 : 0);
        for (int a = 0; a < qtd; a++) {
            double pf = 0.42 + 0.21 * PincelII.acaso2(a, e.semente);
            // Each arc runs on its own period pf and offset taken from the seed. The integer cycle
            // picks new random endpoints, and the arc shows only while the fractional phase is at
            // most 0.42.
            double posi = e.t / pf + PincelII.acaso2(a + 9, e.semente);
            int ciclo = (int) Math.floor(posi);
            float fase = (float) (posi - ciclo);
            if (fase > 0.42f) continue;

            float pico = 0.05f;
            // The envelope rises over phase 0 to 0.05 and falls from 0.22 to 0.42, so it reaches
            // zero at the same phase as the visibility cut above.
            float f = PincelII.suave(0f, pico, fase) * (1f - PincelII.suave(0.22f, 0.42f, fase));

            float forca = f * 0.85f * def.forca;
            float j1 = PincelII.acaso2(ciclo * 7 + a, e.semente + 3);
            float j2 = PincelII.acaso2(ciclo * 11 + a, e.semente + 5);
            float j3 = PincelII.acaso2(ciclo * 13 + a, e.semente + 8);

            double ang = 2 * Math.PI * j1;
            // The start height is 0.25 plus up to 1.75 times j2. The end height is shifted by (j3
            // - 0.5) * 0.85 and clamped to [0.1, 2.2]. curv is the angular sweep of 0.5 + 0.7 * j3
            // radians, turned one way or the other by j2.
            float y0 = 0.25f + 1.75f * j2;
            float y1 = Math.max(0.1f, Math.min(2.2f, y0 + (j3 - 0.5f) * 0.85f));
            float curv = (0.5f + 0.7f * j3) * (j2 < 0.5f ? -1f : 1f);
            float raio = 1.1f;

            // Both endpoints sit on the CascaII shell radii at their heights, pushed out by 10
            // percent.
            float x0 = (float) Math.cos(ang) * CascaII.rx(y0) * raio;
            float z0 = (float) Math.sin(ang) * CascaII.rz(y0) * raio;
            float x1 = (float) Math.cos(ang + curv) * CascaII.rx(y1) * raio;
            float z1 = (float) Math.sin(ang + curv) * CascaII.rz(y1) * raio;

            int deg = 9;
            p.luz();
            // The last seed term changes each time floor(fase * 9) steps up. The visible phase
            // runs from 0 to 0.42, so each arc takes four shapes while it shows.
            p.raio(x0, y0, z0, x1, y1, z1, 0.012f * def.tamanho, 0.085f,
                    def.cor, def.nucleo, forca, ciclo * 3.7 + a * 11.3 + Math.floor(fase * 9f) * 1.9, deg);
        }
    }

    /**
     * Rising sparks around the body shell, counted by def.vezes(base). With reduzido every spark
     * sits at phase 0.5, so the sparks still show but stop moving.
     */
    private static void centelhas(PincelII p, PecasIIDef def, Estado e, int base) {
        int qtd = def.vezes(base);
        float crua = e.crua();
        p.soma();
        for (int k = 0; k < qtd; k++) {
            double pf = 1.4 + 1.1 * PincelII.acaso2(k + 3, e.semente);
            double posi = e.t / pf + PincelII.acaso2(k + 17, e.semente);
            int ciclo = (int) Math.floor(posi);
            float fase = e.reduzido ? 0.5f : (float) (posi - ciclo);
            float j1 = PincelII.acaso2(k * 5 + ciclo, e.semente + 1);
            float j2 = PincelII.acaso2(k * 9 + ciclo, e.semente + 2);

            double ang = 2 * Math.PI * j1;
            float r0 = 0.3f + 1.5f * j2;
            // Both the rise and the outward growth shrink with crua: at crua 1 a spark climbs 0.7
            // over its cycle, and at crua 0 only 0.35.
            float sobe = fase * (0.35f + 0.35f * crua);
            float expand = 1.15f + 0.25f * fase * crua;
            float propX = (float) Math.cos(ang) * CascaII.rx(r0) * expand;
            float propZ = (float) Math.sin(ang) * CascaII.rz(r0) * expand;
            float deriva = crua * 0.05f * (float) Math.sin(fase * 23f + k);
            float px = propX + deriva;

            float py = r0 + sobe;
            float pz = propZ;
            // Fades in over phase 0 to 0.2 and out from 0.55 to 1.
            float forma = PincelII.suave(0f, 0.2f, fase) * (1f - PincelII.suave(0.55f, 1f, fase));
            float forca = forma * (0.55f + 0.35f * crua) * def.forca;
            p.estrela(px, py, pz, (0.04f + 0.035f * j2) * def.tamanho,
                    def.cor, def.nucleo, forca, (float) (k * 0.6));
        }
    }

    /**
     * Golden drips falling down the body. The count is def.vezes(round(9 * crua * usoCorpo)): crua
     * 1 with pct 1 gives vezes(9), and degrau 3 gives a base of 0. Without counters pct falls back
     * to 0.6, which makes usoCorpo 0.74.
     */
    private static void gotasDeOuro(PincelII p, PecasIIDef def, Estado e) {
        float crua = e.crua();
        float usoCorpo = 0.35f + 0.65f * e.pct(0.6f);
        int qtd = def.vezes(Math.round(9f * crua * usoCorpo));
        for (int k = 0; k < qtd; k++) {
            double pf = 1.1 + 0.8 * PincelII.acaso2(k + 1, e.semente);
            double posi = e.t / pf + PincelII.acaso2(k + 21, e.semente);
            int ciclo = (int) Math.floor(posi);
            float fase = e.reduzido ? 0.3f : (float) (posi - ciclo);
            float j1 = PincelII.acaso2(k * 3 + ciclo, e.semente + 4);
            float j2 = PincelII.acaso2(k * 7 + ciclo, e.semente + 6);

            // Drops are spread evenly around the body by k / qtd, each nudged by up to 0.6 of its
            // slot. max(1, qtd) only guards the division.
            double ang = 2 * Math.PI * (k + 0.6 * j1) / Math.max(1, qtd);
            float r0 = 0.55f + 1.05f * j2;
            // Falls from r0 along the parabola r0 - 0.95 * fase², never lower than 0.05.
            float alt = Math.max(0.05f, r0 - fase * 0.95f * fase);
            float x = (float) Math.cos(ang) * CascaII.rx(r0) * 1.02f;
            float z = (float) Math.sin(ang) * CascaII.rz(r0) * 1.04f;
            float y = alt;
            float forma = PincelII.suave(0f, 0.12f, fase) * (1f - PincelII.suave(0.7f, 1f, fase));
            float forca = forma * def.forca;
            MalhaResquicioII.solto(p, "cera", x, y, z, 0.75f * def.tamanho, fase, j2,
                    def.cor, def.nucleo, forca * 0.9f, e.t);
            // Additive mode is set for the star on every drop, after MalhaResquicioII.solto has
            // drawn.
            p.soma();
            p.estrela(x, y, z, 0.07f * def.tamanho, def.cor, def.nucleo, forca * 0.75f, 0.3f);
        }
    }

    /**
     * Glints that grow with stage, the opposite of most effects here. desgaste is 1 - crua, so
     * degrau 0 gives strength 0 and returns at once, while degrau 3 with pct 1 gives 1.
     */
    private static void polido(PincelII p, PecasIIDef def, Estado e) {
        float desgaste = 1f - e.crua();
        float forcaBase = desgaste * (0.35f + 0.65f * e.pct(1f));
        if (forcaBase <= 0.02f) return;

        p.soma();
        // Positions come from the anchor's own point list when it has one, otherwise from
        // BRILHOS_2 for corpo2 or from BRILHOS.
        float[][] pt = def.ancora("polido").pontos() != null
            ? def.ancora("polido").pontos()
            : e.corpo2 ? BRILHOS_2 : BRILHOS;
        for (int k = 0; k < pt.length; k++) {
            // Each point flashes on its own period of 3.1 + 0.37k, offset by 0.271k. The pico
            // envelope is non-zero only in the first 0.26 of each cycle, so for most of the time a
            // glint falls under the 0.02 cut and is skipped.
            double fase = e.t / (3.1 + 0.37 * k) + k * 0.271;
            // In reduced mode points 0, 3 and 6 hold prog 0.1, between the rise and fall edges,
            // and the rest hold 1, past the fall edge, so only every third glint shows.
            float prog = e.reduzido ? (k % 3 == 0 ? 0.1f : 1f) : (float) (fase - Math.floor(fase));
            float pico = PincelII.suave(0f, 0.07f, prog) * (1f - PincelII.suave(0.1f, 0.26f, prog));
            float forca = pico * forcaBase * def.forca;
            if (forca < 0.02f) continue;
            float[] v = pt[k];

            p.estrela(v[0], v[1], v[2], (0.1f + 0.1f * forca) * def.tamanho,
                    def.cor, def.nucleo, forca, 0.25f);

            p.brilho(v[0], v[1], v[2], 0.16f * def.tamanho, def.cor, forca * 0.35f, 12);
        }
    }

    /**
     * Fixed glint positions in model space for the default body; BRILHOS_2 is the set used for
     * corpo2.
     */
    private static final float[][] BRILHOS = {
        { 0.340f, 1.480f, -0.120f},
        {-0.300f, 1.400f, -0.160f},
        { 0.100f, 1.940f, -0.270f},
        {-0.360f, 1.050f, -0.100f},
        { 0.160f, 1.200f, -0.200f},
        {-0.120f, 0.620f, -0.160f},
        { 0.300f, 1.440f,  0.160f},
        {-0.200f, 1.200f,  0.200f},
    };

    private static final float[][] BRILHOS_2 = {
        { 0.170f, 1.370f, -0.145f},
        {-0.130f, 1.270f, -0.145f},
        { 0.050f, 1.210f, -0.145f},
        { 0.230f, 1.440f, -0.140f},
        {-0.100f, 1.020f, -0.145f},
        { 0.110f, 0.790f, -0.140f},
        { 0.160f, 1.350f,  0.140f},
        {-0.170f, 1.140f,  0.140f},
    };

    /**
     * Antenna tip positions, left then right, used by antenas when corpo2 is set.
     */
    private static final float[][] PONTAS = {
        {-0.137f, 1.8676f, -0.3253f},
        { 0.1548f, 1.8614f, -0.3334f},
    };

    /**
     * Namekian antennas. With corpo2 only the glowing tips are drawn at PONTAS; otherwise each
     * antenna is a chain of cones ending in a sphere.
     */
    private static void antenas(PincelII p, PecasIIDef def, Estado e) {
        int base = Cor.mix(def.cor, 0x8A3A10, 0.22);

        int topo = Cor.mix(def.cor, 0x3A1204, 0.55);

        // The active count is 2 when there are no counters. The left antenna lights above 0 and
        // the right above 1, so a count of 1 lights only the left.
        int ativasSafe = e.valores == null ? 2 : e.v(0);

        if (e.corpo2) {
            for (int lado = -1; lado <= 1; lado += 2) {
                // In this mode an unlit tip is skipped entirely.
                if (ativasSafe <= (lado < 0 ? 0 : 1)) continue;
                float[] po = PONTAS[lado < 0 ? 0 : 1];
                float px = po[0], py = po[1], pz = po[2];
                p.luz();
                p.esfera(px, py, pz, 0.030f * def.tamanho, def.nucleo, def.borda,
                        def.cor, def.nucleo, 1f, 12);
                p.soma();
                p.brilho(px, py, pz, 0.11f * def.tamanho, def.cor, 0.55f * def.forca, 12);
            }
            return;
        }

        for (int lado = -1; lado <= 1; lado += 2) {
            // The sway amplitude of 0.012 grows to 0.024 at crua 1. Below it is weighted by u², so
            // the root stays still and the tip moves most.
            float balanca = e.reduzido ? 0f : 0.012f * (float) Math.sin(e.t * 2.1 + lado) * (1f + e.crua());
            float bx = 0.135f * lado, by = 1.925f, bz = -0.262f, brg = 0.026f * def.tamanho;
            p.materia();
            int nSeg = 9;
            // Nine cones, each running from the previous end to the next curve sample, so the
            // chain stays continuous. The radius tapers from 0.026 to 0.014 times tamanho.
            for (int s = 1; s <= nSeg; s++) {
                float u = s / (float) nSeg;

                float x1 = (0.135f + 0.075f * u * u) * lado + balanca * u * u;
                float y1 = 1.925f + 0.46f * u - 0.10f * u * u * u;
                float z1 = -0.262f - 0.17f * (float) Math.sin(u * 2.4);
                float brg1 = (0.026f - 0.012f * u) * def.tamanho;
                p.cone(bx, by, bz, x1, y1, z1, brg, brg1, base, topo,
                        Cor.mix(base, def.borda, 0.35), 1f, 8);
                bx = x1;
                by = y1;
                bz = z1;
                brg = brg1;
            }

            boolean viva = ativasSafe > (lado < 0 ? 0 : 1);
            p.luz();

            // Lit tips take the definition's colours and get a glow; unlit tips reuse the darker
            // stalk colours.
            int anel = viva ? def.nucleo : base;
            int contorno = viva ? def.borda : base;
            int miolo = viva ? def.cor : topo;
            p.esfera(bx, by, bz, 0.030f * def.tamanho, anel, contorno, miolo, viva ? def.nucleo : topo, 1f, 12);
            if (viva) {
                p.soma();
                p.brilho(bx, by, bz, 0.11f * def.tamanho, def.cor, 0.55f * def.forca, 12);
            }
        }
    }

    /**
     * Embers rising on both sides of the chest. The count is def.vezes(round(8 * crua)), which has
     * a base of 0 at degrau 3. Even k goes to +x and odd k to -x.
     */
    private static void brasas(PincelII p, PecasIIDef def, Estado e) {
        int qtd = def.vezes(Math.round(8f * e.crua()));
        for (int k = 0; k < qtd; k++) {
            double pf = 0.9 + 0.6 * PincelII.acaso2(k + 2, e.semente);
            double posi = e.t / pf + PincelII.acaso2(k + 31, e.semente);
            int ciclo = (int) Math.floor(posi);
            float fase = e.reduzido ? 0.4f : (float) (posi - ciclo);
            float j1 = PincelII.acaso2(k * 3 + ciclo, e.semente + 14);
            float j2 = PincelII.acaso2(k * 7 + ciclo, e.semente + 16);

            float px0 = (k % 2 == 0 ? 1f : -1f) * (0.30f + 0.20f * j1);
            float py = 1.42f + (0.55f * fase) * (0.6f + j2);
            float pz = (j2 - 0.5f) * 0.30f;

            // Each ember drifts 0.10 further out over its cycle.
            px0 += (k % 2 == 0 ? 1f : -1f) * 0.10f * fase;
            float forca = PincelII.suave(0f, 0.15f, fase) * (1f - PincelII.suave(0.5f, 1f, fase)) * 0.85f;
            MalhaResquicioII.solto(p, "labaredas", px0, py, pz, 0.7f * def.tamanho, fase, j1,
                    def.cor, def.borda, forca * def.forca, e.t);
        }
    }

    /**
     * Three paint strokes wound around an arm box; the counters say how many are lit, 3 by
     * default. lado is true for a box centred at positive x, and it mirrors the start angle and
     * the winding direction.
     */
    private static void tinta(PincelII p, PecasIIDef def, Estado e, float[] caixa) {
        int ativasSafe = e.valores == null ? 3 : e.v(0);
        float acaboSafe = e.crua();
        float altura = caixa[4] - caixa[1];
        boolean lado = caixa[0] + caixa[3] > 0f;
        for (int a = 0; a < 3; a++) {
            boolean viva = ativasSafe > a;
            // Start angle is 0.30 on one side or pi - 0.30 on the other, and the strokes are
            // spread 2.094 apart, about a third of a turn.
            double base = (lado ? 0.30 : -0.30 + Math.PI) + a * 2.094;

            traco();
            int pontos = 20;
            for (int s = 0; s <= pontos; s++) {
                float u = s / (float) pontos;
                // Each stroke climbs 62 percent of the box height, and each later stroke starts 10
                // percent higher.
                float y = caixa[1] + altura * (0.10f + 0.10f * a + 0.62f * u);
                float desgaste = e.reduzido ? 0f : acaboSafe * 0.012f * (float) Math.sin(e.t * 9.0 + s * 1.3 + a * 2);
                double ang = base + (lado ? 1 : -1) * (u * 2.5 + 0.35 * Math.sin(u * 5f + a)) + desgaste * 6f;
                // The half-width bulges from 0.010 at the ends to 0.032 near u = 0.435, where
                // sin(pi * 1.15u) peaks. From u = 0.87 the min clamp gives sin(pi) = 0, leaving
                // the 0.010 base.
                float bolbo = 0.010f + 0.022f * (float) Math.sin(Math.PI * Math.min(1f, u * 1.15f));
                float meia = Math.max(0.004f, (bolbo * def.tamanho) + desgaste * 0.5f);
                // Fades in over the first 8 percent and out over the last 14 percent.
                float alfa = PincelII.suave(0f, 0.08f, u) * (1f - PincelII.suave(0.86f, 1f, u));
                nele(caixa, ang, y, 0.012f, meia, alfa);
            }

            p.luz();
            // Unlit strokes are drawn darker, at half strength, and get no overlay.
            riscar(p, Cor.mix(def.cor, def.escura, viva ? 0.10 : 0.45), viva ? 0.95f : 0.50f);
            if (viva) {

                // Widths are scaled in place, so the highlight below, at 1.6 times, ends up at
                // 0.72 of the original width.
                for (int i = 0; i < nPontos; i++) trLarg[i] *= 0.45f;
                p.soma();
                riscar(p, def.borda, (0.30f + 0.15f * acaboSafe * (e.reduzido ? 0f : (float) Math.sin(e.t * 7.0 + a * 2.2))) * def.forca);
                // The travelling highlight appears only when crua is 0.5 or less, which means
                // degrau 2 and 3, and never in reduced mode.
                if (!e.reduzido && acaboSafe <= 0.5f) {

                    // Brilho que percorre o traço ao longo do tempo.
                    float info = (float) ((e.t * 0.55 + a * 0.37) % 1.40) - 0.20f;
                    // info runs from -0.20 to 1.20 over a period of 1.40 / 0.55, about 2.5 time
                    // units, so the band enters before the first sample and leaves past the last.
                    // Each sample's alpha becomes a smoothstep of its distance to info within 0.16
                    // of the stroke; at distance 0.08, k is 0.5 and the alpha is 0.5.
                    for (int i = 0; i < nPontos; i++) {
                        float k = Math.max(0f, 1f - Math.abs((float) i / (nPontos - 1) - info) / 0.16f);
                        trAlfa[i] = k * k * (3f - 2f * k);
                        trLarg[i] *= 1.6f;
                    }
                    riscar(p, def.nucleo, 0.85f * def.forca);
                }
            }
        }
    }

    /**
     * Drops falling from the bottom of the right arm box; len is the box depth along z. The count
     * is def.vezes(round(3 * crua)).
     */
    private static void pingosDeTinta(PincelII p, PecasIIDef def, Estado e, float[] caixa) {
        float len = caixa[5] - caixa[2];
        int qtd = def.vezes(Math.round(3f * e.crua()));
        for (int k = 0; k < qtd; k++) {
            double pf = 1.5 + 0.7 * PincelII.acaso2(k + 2, e.semente);
            double posi = e.t / pf + PincelII.acaso2(k + 5, e.semente);
            float fase = e.reduzido ? 0.2f : (float) (posi - Math.floor(posi));
            float j1 = PincelII.acaso2(k, e.semente + 9);
            float px = caixa[0] + (caixa[3] - caixa[0]) * (0.2f + 0.6f * j1);
            // Falls 0.55 * fase² below a point 0.02 under the box bottom.
            float py = caixa[1] - 0.02f - 0.55f * fase * fase;
            float pz = caixa[2] + len * (0.3f + 0.4f * j1);
            float forca = PincelII.suave(0f, 0.15f, fase) * (1f - PincelII.suave(0.6f, 1f, fase));
            MalhaResquicioII.solto(p, "tinta", px, py, pz, 0.8f * def.tamanho, fase, j1,
                    def.cor, def.borda, forca * def.forca, e.t);
        }
    }

    /**
     * Four hinged plates around an arm at 56 percent of its height, a band around the arm at that
     * height, and a thin edge line over the band. inti is the plate tilt in degrees: 13 at degrau
     * 3 up to 18 at degrau 0, plus a jitter of up to 2.2 times crua when not reduced.
     */
    private static void placas(PincelII p, PecasIIDef def, Estado e, float[] caixa, int osso) {
        float acabo = e.crua();
        float altura = caixa[4] - caixa[1];
        float cy = caixa[1] + altura * 0.56f;

        float tamBase = altura * 0.4f;
        float cx = (caixa[0] + caixa[3]) / 2f, cz = (caixa[2] + caixa[5]) / 2f;
        float meioX = (caixa[3] - caixa[0]) / 2f, meioZ = (caixa[5] - caixa[2]) / 2f;
        int lado = cx > 0 ? 1 : -1;

        float inti = 13f + 5f * acabo;
        if (!e.reduzido) inti += acabo * (0.5f * (float) Math.sin(e.t * 13 + lado) + 0.5f * (float) Math.sin(e.t * 7.3)) * 2.2f;

        // Durante a troca as placas abrem e fecham.
        if (e.troca >= 0f && e.troca < 1.05f) {
            // folga is the bump sin(pi * sat(u / 0.85)). It peaks at u = 0.425 and reaches sin(pi)
            // = 0 once the sat argument is 1. Opening blends from 0 toward the resting tilt plus
            // up to 46 degrees of overshoot; closing blends the tilt down with up to 40. Example,
            // opening at u = 0.425 with inti 18: 7.65 + 46 = 53.65 degrees.
            float u = PincelII.sat(e.troca);
            float folga = (float) Math.sin(Math.PI * PincelII.sat(u / 0.85f));
            if (e.subindo) {
                inti = inti * u + 46f * folga;
            } else {
                inti = inti * (1f - u) + 40f * folga;
            }
        }
        // Loaded count for the lights on plate 0; 3 when there are no counters.
        int qtd = e.valores == null ? 3 : e.v(0);
        for (int k = 0; k < 4; k++) {

            // Plate 0 faces outward along x on the arm's own side, plate 3 faces toward the body,
            // and plates 1 and 2 face -z and +z. Each hinge edge is 80 percent of the box
            // half-size across it and sits 0.012 beyond the box face.
            float nx = k == 0 ? lado : k == 3 ? -lado : 0f;
            float nz = k == 1 ? -1f : k == 2 ? 1f : 0f;
            float metade = (k == 0 || k == 3 ? meioZ : meioX) * 0.80f;
            float desp = (k == 0 || k == 3 ? meioX : meioZ) + 0.012f;
            // The inner plate is 62 percent as long and tilts half as far.
            float largura = tamBase * (k == 3 ? 0.62f : 1f) * def.tamanho;
            placa(p, def, e, cx + nx * desp, cy, cz + nz * desp,
                    nx, nz, metade, largura, inti * (k == 3 ? 0.5f : 1f), k, qtd, osso);
        }

        p.materia();
        traco();
        // The band is a 17-sample loop around the box, with angle 0 repeated at the end to close
        // it. cinta ignores the stored half-width and uses its own 0.020.
        for (int s = 0; s <= 16; s++) nele(caixa, 2 * Math.PI * s / 16.0, cy + 0.012f, 0.020f, 0.020f, 1f);
        cinta(p, def.escura, 1f, 0.020f);

        p.luz();
        traco();
        // A slightly wider, thin edge stroke drawn over the band.
        for (int s = 0; s <= 16; s++) nele(caixa, 2 * Math.PI * s / 16.0, cy + 0.012f, 0.0225f, 0.006f, 0.9f);
        riscar(p, def.borda, 0.85f);
    }

    /**
     * Draws the gathered points as a vertical ribbon 2 * recuo tall. The bottom edge is shaded 20
     * percent toward black and the top 18 percent toward white, and unlike riscar there is no side
     * fade.
     */
    private static void cinta(PincelII p, int cor, float alfa, float recuo) {
        for (int s = 1; s < nPontos; s++) {
            p.quad(
                    trX[s - 1], trY[s - 1] - recuo, trZ[s - 1], Cor.mix(cor, 0, 0.20), alfa,
                    trX[s], trY[s] - recuo, trZ[s], Cor.mix(cor, 0, 0.20), alfa,
                    trX[s], trY[s] + recuo, trZ[s], Cor.mix(cor, 0xFFFFFF, 0.18), alfa,
                    trX[s - 1], trY[s - 1] + recuo, trZ[s - 1], Cor.mix(cor, 0xFFFFFF, 0.18), alfa
            );
        }
    }

    /**
     * One two-faced slab hinged at (cx, cy, cz), tilted outward by inti degrees from hanging
     * straight down and esp thick. It carries two glowing stripes, a bottom line, and on plate 0
     * three charge lights.
     */
    private static void placa(PincelII p, PecasIIDef def, Estado e, float cx, float cy, float cz,
                              float nx, float nz, float metade, float largura,
                              float inti, int idx, int carregadas, int osso) {
        double r = Math.toRadians(inti);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);

        // Base local da placa: u ao longo da borda, v descendo pela placa, w para fora.
        float ux = -nz, uz = nx;

        // With r as the tilt, v = (nx sin, -cos, nz sin) points down the plate and leans outward
        // as inti grows; at 0 degrees it points straight down. w is perpendicular to v because nx²
        // + nz² = 1 for every plate.
        float vx = nx * s, vy = -c, vz = nz * s;

        float wx = nx * c, wy = s, wz = nz * c;

        float esp = 0.020f;
        // CANTOS is shared scratch, rewritten on every call.
        float[][] cantos = CANTOS;
        p.materia();
        int clara = Cor.mix(def.escura, 0xFFFFFF, 0.24);
        int sombra = Cor.mix(def.escura, 0x000000, 0.15);
        int borda = Cor.mix(def.escura, 0xFFFFFF, 0.42);

        // Row 0 is the inner face in the hinge plane and row 1 is the outer face, offset by esp
        // along w. Corners go hinge-left, hinge-right, far-right, far-left. The far edge is wider
        // than the hinge edge (metade against 0.86 metade), so each plate flares away from the
        // hinge, and the outer face is slightly smaller.
        for (int c0 = 0; c0 < 2; c0++) {

            float off = c0 == 0 ? 0f : esp;
            float[] cc = cantos[c0];
            float lm = metade * 0.86f;
            float lM = metade * (c0 == 0 ? 1f : 0.90f);
            float dp = largura * (c0 == 0 ? 1f : 0.96f);
            cc[0] = cx - ux * lm + wx * off;  cc[1] = cy + wy * off;  cc[2] = cz - uz * lm + wz * off;
            cc[3] = cx + ux * lm + wx * off;  cc[4] = cy + wy * off;  cc[5] = cz + uz * lm + wz * off;
            cc[6] = cx + ux * lM + vx * dp + wx * off;  cc[7] = cy + vy * dp + wy * off;  cc[8] = cz + uz * lM + vz * dp + wz * off;
            cc[9] = cx - ux * lM + vx * dp + wx * off;  cc[10] = cy + vy * dp + wy * off; cc[11] = cz - uz * lM + vz * dp + wz * off;
        }
        float[] co = cantos[0], cf = cantos[1];

        // Outer face, light at the hinge and shading to def.escura at the far edge.
        p.quad(cf[0], cf[1], cf[2], clara, 1f, cf[3], cf[4], cf[5], clara, 1f,
               cf[6], cf[7], cf[8], def.escura, 1f, cf[9], cf[10], cf[11], def.escura, 1f);

        // Inner face, in one flat shadow colour.
        p.quad(co[0], co[1], co[2], sombra, 1f, co[3], co[4], co[5], sombra, 1f,
               co[6], co[7], co[8], sombra, 1f, co[9], co[10], co[11], sombra, 1f);

        // Side walls join each corner to the next on both faces, which closes the slab.
        for (int i = 0; i < 4; i++) {
            int prox = (i + 1) % 4;
            p.quad(co[3 * i], co[3 * i + 1], co[3 * i + 2], borda, 1f,
                   co[3 * prox], co[3 * prox + 1], co[3 * prox + 2], borda, 1f,
                   cf[3 * prox], cf[3 * prox + 1], cf[3 * prox + 2], borda, 1f,
                   cf[3 * i], cf[3 * i + 1], cf[3 * i + 2], borda, 1f);
        }

        // Stripes sit 0.004 outside the outer face.
        float fitaNorm = esp + 0.004f;
        float acaboSafeFita = e.crua();
        // figSubir pulses the glow of the stripes and the line. It runs faster and deeper at
        // higher crua and is fixed at 1 when reduced.
        float figSubir = e.reduzido ? 1f : 0.85f + 0.15f * (float) Math.sin(e.t * (5f + 7f * acaboSafeFita) + idx * 1.7) * (0.4f + 0.6f * acaboSafeFita);
        for (int lado = -1; lado <= 1; lado += 2) {
            // Stripes sit at ±48 percent of the half-length and run from 12 to 82 percent of the
            // plate length.
            float o = metade * 0.48f * lado;

            float inI = largura * 0.12f, inF = largura * 0.82f;
            p.luz();
            fita(p, cx + ux * o + vx * inI + wx * fitaNorm, cy + vy * inI + wy * fitaNorm, cz + uz * o + vz * inI + wz * fitaNorm,
                    cx + ux * o + vx * inF + wx * fitaNorm, cy + vy * inF + wy * fitaNorm, cz + uz * o + vz * inF + wz * fitaNorm,
                    ux, uz, 0.013f, def.borda, 0.75f);
            p.soma();
            fita(p, cx + ux * o + vx * inI + wx * fitaNorm * 1.1f, cy + vy * inI + wy * fitaNorm * 1.1f, cz + uz * o + vz * inI + wz * fitaNorm * 1.1f,
                    cx + ux * o + vx * inF + wx * fitaNorm * 1.1f, cy + vy * inF + wy * fitaNorm * 1.1f, cz + uz * o + vz * inF + wz * fitaNorm * 1.1f,
                    ux, uz, 0.010f, def.cor, 0.85f * figSubir * def.forca);
        }
        p.soma();
        float ry = largura * 0.985f;
        float rl = metade * 0.92f;
        p.linha(cx - ux * rl + vx * ry, cy + vy * ry, cz - uz * rl + vz * ry,
                cx + ux * rl + vx * ry, cy + vy * ry, cz + uz * rl + vz * ry,
                0.016f, def.cor, 0.75f * figSubir * def.forca);

        // Only the outward plate carries the three lights, at 28, 48 and 68 percent down the
        // plate. Light j is lit while carregadas > j; otherwise it is drawn in fixed dark colours.
        if (idx != 0) return;
        for (int j = 0; j < 3; j++) {
            float ly = largura * (0.28f + 0.20f * j);
            float lx = cx + vx * ly + wx * fitaNorm * 1.4f;
            float lyy = cy + vy * ly + wy * fitaNorm * 1.4f;
            float lz = cz + vz * ly + wz * fitaNorm * 1.4f;
            boolean acesa = carregadas > j;
            p.luz();
            p.disco(lx, lyy, lz, 0.018f, acesa ? def.nucleo : 0x3A4250, 1f, acesa ? def.borda : 0x1E232C, 1f, 10);
            if (acesa) {
                p.soma();
                p.brilho(lx, lyy, lz, 0.055f, def.borda, 0.75f * def.forca, 10);
            }
        }
    }

    private static final float[][] CANTOS = new float[2][12];

    /**
     * A straight soft strip from a to b: two quads spread ±lar along (ux, 0, uz), at full alpha on
     * the centre line and fading to 0 at each edge.
     */
    private static void fita(PincelII p, float ax, float ay, float az, float bx, float by, float bz,
                             float ux, float uz, float lar, int cor, float alfa) {
        for (int lado = -1; lado <= 1; lado += 2) {
            float a0x = ax, a0y = ay, a0z = az, a1x = bx, a1y = by, a1z = bz;
            p.quad(a0x, a0y, a0z, cor, alfa, a1x, a1y, a1z, cor, alfa,
                    a1x + ux * lar * lado, a1y, a1z + uz * lar * lado, cor, 0f,
                    a0x + ux * lar * lado, a0y, a0z + uz * lar * lado, cor, 0f);
        }
    }

    /**
     * Three hexagons floating 0.20 beyond the outer x of the right arm box, at 30, 54 and 78
     * percent of its height, with the middle one pushed 0.035 further out. The counters say how
     * many are switched on, 3 by default.
     */
    private static void hexagonos(PincelII p, PecasIIDef def, Estado e, float[] caixa) {
        int ativasSafe = e.valores == null ? 3 : e.v(0);
        float cx = caixa[3], altura = caixa[4] - caixa[1];
        float acaboSafe = e.crua();
        for (int h = 0; h < 3; h++) {
            float balanca = e.reduzido ? 0f : (float) Math.sin(e.t * 1.7 + h * 2.1) * (0.01f + 0.022f * acaboSafe);
            float px = cx + 0.20f + 0.035f * (h == 1 ? 1 : 0) + balanca;
            float py = caixa[1] + altura * (0.30f + 0.24f * h) + balanca;
            float pz = (caixa[2] + caixa[5]) / 2f - 0.03f;
            float raio = 0.060f * def.tamanho;
            boolean ligado = ativasSafe > h;
            // PincelII.base is called for this position before p.rx through p.uz are read. Those
            // six values are then passed to every polygon call for the hexagon.
            p.base(px, py, pz);
            float rx = p.rx, ry = p.ry, rz = p.rz;
            float ux = p.ux, uy = p.uy, uz = p.uz;
            // Lit hexagons spin at 0.6 per time unit and unlit ones at 0.2, with no spin in
            // reduced mode. Lit ones add a counter-rotating inner hexagon and a glow.
            double rot = e.reduzido ? 0.0 : e.t * (ligado ? 0.6 : 0.2) + h;
            p.luz();
            p.poligono(px, py, pz, rx, ry, rz, ux, uy, uz, raio, 6, rot,
                    def.cor, ligado ? 0.16f : 0.03f, def.cor, ligado ? 0.34f : 0.06f);
            p.poligonoLinha(px, py, pz, rx, ry, rz, ux, uy, uz, raio, 6, rot, 0.012f,
                    ligado ? def.cor : Cor.mix(def.cor, 0x2A3A48, 0.60), ligado ? 0.95f : 0.50f);
            if (ligado) {
                p.soma();
                p.poligonoLinha(px, py, pz, rx, ry, rz, ux, uy, uz, raio * 0.62f, 6, -rot, 0.008f,
                        def.borda, 0.80f * def.forca);
                p.brilho(px, py, pz, raio * 1.9f, def.cor, 0.30f * def.forca, 12);
            }
        }
    }

    /**
     * Maps a point (i, q) of a rotated grid into model space. Both coordinates are mixed linearly
     * and divided by 16, x is mirrored by lado, and z is pushed out by 0.016. Only saida 0 to 2
     * are written.
     */
    private static void elitro(int lado, float i, float q) {
        saida[0] = lado * (-0.08f + 0.985f * i + 0.172f * q) / 16f;
        saida[1] = (23.28f + 0.1736f * i - 0.9766f * q) / 16f;
        saida[2] = (3.09f + 0.13f * q) / 16f + 0.016f;
    }

    /**
     * Vein paths in the elitro grid: i runs from d[0] to d[2] with a sideways bow of d[4] * sin(pi
     * * u), and q runs from d[1] to d[3].
     */
    private static final float[][] VEIAS = {
            {0.6f, 1.2f, 5.3f, 17.6f, 1.2f},
            {0.6f, 1.8f, 3.2f, 16.0f, 0.8f},
            {0.5f, 2.4f, 1.2f, 12.5f, 0.4f},
    };

    /**
     * Glowing veins, three on each side. Each vein is two strips of p.ponto samples between p.fita
     * and p.fim: a lit 0.020 base in def.cor, then an additive 0.011 core in def.borda whose
     * strength follows a wave moving along the vein.
     */
    private static void veias(PincelII p, PecasIIDef def, Estado e) {
        float acaboSafe = e.crua();
        float pctSafe = e.pct(0.7f);
        for (int lado = -1; lado <= 1; lado += 2) {
            for (int v = 0; v < VEIAS.length; v++) {
                float[] d = VEIAS[v];

                for (int pass = 0; pass < 2; pass++) {
                    if (pass == 0) p.luz(); else p.soma();
                    p.fita();
                    int steps = 10;
                    for (int s = 0; s <= steps; s++) {
                        float u = s / (float) steps;
                        float mi = d[0] + (d[2] - d[0]) * u + d[4] * (float) Math.sin(Math.PI * u);
                        float ma = d[1] + (d[3] - d[1]) * u;
                        elitro(lado, mi, ma);
                        // The wave speeds up with crua, from 2.6 to 5.6 per time unit, and is held
                        // at 0.5 when reduced.
                        float onda = e.reduzido ? 0.5f
                                : 0.5f + 0.5f * (float) Math.sin(u * 7f - e.t * (2.6 + 3.0f * acaboSafe) + v + lado);
                        float alfa = PincelII.suave(0f, 0.08f, u) * (1f - PincelII.suave(0.75f, 1f, u));
                        // Overall alpha scales from 0.45 at pct 0 to 1 at pct 1; pct falls back to
                        // 0.7.
                        alfa *= 0.45f + 0.55f * pctSafe;
                        if (pass == 0) {

                            p.ponto(saida[0], saida[1], saida[2], 0.020f, def.cor, alfa * 0.85f);
                        } else {

                            float mElev = (0.25f + 0.55f * onda) * def.forca;
                            p.ponto(saida[0], saida[1], saida[2], 0.011f, def.borda, alfa * mElev);
                        }
                    }
                    p.fim();
                }
            }
        }
    }

    /**
     * The five stars of the constellation as x, y; all of them sit at z = dz.
     */
    private static final float[][] CONST = {
            {-0.78f, 1.50f}, {-0.60f, 2.06f}, {0.00f, 2.50f}, {0.60f, 2.06f}, {0.78f, 1.50f},
    };
    /**
     * valores[3] is a bit mask of lit stars, with bit i for star i; without counters it is 31, all
     * five. A segment is broken when either end star is off: mask 23 (binary 10111) leaves star 3
     * dark, so segments 2-3 and 3-4 are drawn thin and faint.
     */
    private static void constelacao(PincelII p, PecasIIDef def, Estado e) {
        int ativasSafe = e.valores == null ? 31 : e.v(3);
        float acaboSafe = e.crua();
        float dz = 0.36f;

        for (int i = 0; i + 1 < CONST.length; i++) {
            boolean quebrado = ((ativasSafe >> i & 1) == 0) || ((ativasSafe >> (i + 1) & 1) == 0);
            // falha dims the lines by up to 55 percent times crua in a flicker, and is fixed at 1
            // when reduced.
            float falha = e.reduzido ? 1f : 1f - 0.55f * acaboSafe * (0.5f + 0.5f * (float) Math.sin(e.t * 6.3 + i * 2.1));
            p.luz();
            p.linha(CONST[i][0], CONST[i][1], dz, CONST[i + 1][0], CONST[i + 1][1], dz,
                    quebrado ? 0.009f : 0.014f, def.cor, (quebrado ? 0.16f : 0.75f) * falha);

            if (!quebrado) { p.soma(); p.linha(CONST[i][0], CONST[i][1], dz, CONST[i + 1][0], CONST[i + 1][1], dz, 0.008f, def.borda, 0.65f * falha * def.forca); }
        }

        // Lit stars are larger and brighter and get an additive glow and star; dark stars use a
        // fixed dull colour.
        for (int i = 0; i < CONST.length; i++) {
            boolean ligada = (ativasSafe >> i & 1) != 0;
            float balanca = e.reduzido ? 0f : 0.012f * (float) Math.sin(e.t * 1.6 + i * 1.3) * (1f + acaboSafe);
            float px = CONST[i][0], py = CONST[i][1] + balanca;
            float raio = (ligada ? 0.050f : 0.026f) * def.tamanho;

            p.luz();
            p.disco(px, py, dz, raio * 0.62f, ligada ? def.nucleo : 0x5A2430, ligada ? 1f : 0.55f, def.cor, ligada ? 0.90f : 0.30f, 12);

            if (ligada) {
                p.soma();
                p.brilho(px, py, dz, raio * 3.2f, def.cor, 0.55f * def.forca, 14);
                p.estrela(px, py, dz, raio * 2.6f, def.cor, def.nucleo, 0.85f * def.forca, 0f);
            }
        }
    }

    /**
     * Glowing face shape on the head, with its style chosen by VisivelTroca.rostoVestido; a
     * negative style draws nothing. The layers are kept apart by small z offsets around cz.
     */
    private static void rosto(PincelII p, PecasIIDef def, Estado e) {
        int vestido = VisivelTroca.rostoVestido(e.valores);
        if (vestido < 0) return;
        float pulso = e.reduzido ? 1f : 0.90f + 0.10f * (float) Math.sin(e.t * 5.0);
        float cx = 0f, cz = -0.335f, cy = 1.740f, r = 0.270f * def.tamanho;
        float alfa = 0.86f * pulso;

        int pele = Cor.mix(def.cor, 0x2A060E, 0.35);

        p.soma();
        p.discoPlano(cx, cy, cz - 0.004f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, r * 1.9f, def.cor, 0.40f * def.forca, def.cor, 0f, 24);

        p.luz();
        // Styles 0 to 3 each add their own set of spikes. Style 4 has no spikes and adds six small
        // dots further on, and any other value keeps only the shared discs.
        switch (vestido) {
            case 0 -> {
                ponta(p, cz, cy, r, -0.55f, 0.20f, -1.55f, 0.55f, 0.42f, pele, alfa);
                ponta(p, cz, cy, r,  0.55f, 0.20f,  1.55f, 0.55f, 0.42f, pele, alfa);
                ponta(p, cz, cy, r, -0.45f, 0.55f, -1.15f, 1.35f, 0.40f, pele, alfa);
                ponta(p, cz, cy, r,  0.45f, 0.55f,  1.30f, 1.15f, 0.40f, pele, alfa);
                ponta(p, cz, cy, r,  0.00f, 0.65f,  0.10f, 1.60f, 0.42f, pele, alfa);
            }
            case 1 -> {
                ponta(p, cz, cy, r, -0.45f, 0.45f, -0.70f, 1.65f, 0.42f, pele, alfa);
                ponta(p, cz, cy, r,  0.45f, 0.45f,  0.70f, 1.65f, 0.42f, pele, alfa);
                ponta(p, cz, cy, r,  0.00f, 0.55f,  0.00f, 2.05f, 0.50f, pele, alfa);
            }
            case 2 -> {
                ponta(p, cz, cy, r, -0.28f, 0.65f, -0.62f, 1.45f, 0.10f, pele, alfa);
                ponta(p, cz, cy, r,  0.28f, 0.65f,  0.62f, 1.45f, 0.10f, pele, alfa);
                ponta(p, cz, cy, r, -0.70f, 0.05f, -1.45f, 0.40f, 0.22f, pele, alfa);
                ponta(p, cz, cy, r,  0.70f, 0.05f,  1.45f, 0.40f, 0.22f, pele, alfa);
            }
            case 3 -> {
                ponta(p, cz, cy, r, -0.60f, 0.35f, -1.55f, 0.95f, 0.26f, pele, alfa);
                ponta(p, cz, cy, r,  0.60f, 0.35f,  1.55f, 0.95f, 0.26f, pele, alfa);
            }
            default -> { }
        }

        // Shared face disc and a flattened lower disc, drawn over the spikes.
        p.discoPlano(cx, cy, cz, 0.80f, 0f, 0f, 0f, 1f, 0f, 0f, r * 0.92f, pele, alfa, pele, alfa, 24);
        p.discoPlano(cx, cy - r * 1.35f, cz + 0.002f, 1.55f, 0f, 0f, 0f, 0.62f, 0f, 0f, r, pele, alfa * 0.85f, pele, 0f, 24);

        if (vestido == 4) {
            for (int i = 0; i < 6; i++) {
                // Six dots in two columns at ±0.14 r and three rows stepping down 0.16 r from 0.66
                // r. Bit 0 of i picks the column and i >> 1 picks the row.
                float lx = ((i & 1) * 2 - 1) * r * 0.14f;
                float ly = cy + r * (0.66f - 0.16f * (i >> 1));
                p.discoPlano(lx, ly, cz - 0.006f, 1f, 0f, 0f, 0f, 1f, 0f, 0f, r * 0.055f,
                        def.nucleo, alfa, def.nucleo, alfa * 0.6f, 8);
            }
        }

        p.soma();
        // One narrow tilted glowing slit on each side, mirrored by lado.
        for (int lado = -1; lado <= 1; lado += 2) {
            p.discoPlano(cx + lado * r * 0.28f, cy + r * 0.06f, cz - 0.008f, 1.4f, 0.35f * lado, 0f, 0f, 0.55f, 0f, 0f,
                    r * 0.12f, def.nucleo, alfa, def.cor, 0f, 10);
        }

        p.anelPlano(cx, cy, cz - 0.006f, 0.80f, 0f, 0f, 0f, 1f, 0f, r * 0.95f, 0.018f, def.borda, def.cor, alfa * 0.8f, 0, 2 * Math.PI, 28);
    }

    /**
     * A triangle spike in face units, scaled by r: its base is centred at (x0, y0) with half-width
     * meia across the direction to the tip (x1, y1). Example, (-0.55, 0.20) to (-1.55, 0.55) with
     * meia 0.42: the direction length is about 1.06 and the base offset about (-0.139, -0.396).
     * The two points must differ, since the offset is divided by their distance.
     */
    private static void ponta(PincelII p, float cz, float cy, float r,
                              float x0, float y0, float x1, float y1, float meia, int cor, float alfa) {
        float dx = x1 - x0, dy = y1 - y0;
        float m = (float) Math.sqrt(dx * dx + dy * dy);
        float px = -dy / m * meia, py = dx / m * meia;
        p.tri((x0 + px) * r, cy + (y0 + py) * r, cz + 0.003f, cor, alfa,
              (x0 - px) * r, cy + (y0 - py) * r, cz + 0.003f, cor, alfa,
              x1 * r, cy + y1 * r, cz + 0.003f, cor, alfa);
    }

    /**
     * A majin goo strand winding around the right arm box between 6 percent of its height and 20
     * to 28 percent, plus a loose end hanging off its outer side. Each part is drawn twice, as a
     * lit base and then an additive thin core. usoCorpo (pct, 0.5 by default) adds turns, from 2
     * to 3.5, and raises the upper end of the spiral.
     */
    private static void fioDeGoma(PincelII p, PecasIIDef def, Estado e, float[] caixa) {
        float usoCorpo = e.pct(0.5f);
        float acabo = e.crua();
        float altura = caixa[4] - caixa[1];
        // tenso is the vibration amplitude of the spiral's distance from the box, 0 when reduced.
        float tenso = e.reduzido ? 0f : (0.004f + 0.014f * usoCorpo) * (0.4f + 0.6f * acabo);
        float topo = caixa[1] + altura * 0.06f, base = caixa[1] + altura * (0.20f + 0.08f * usoCorpo);
        double voltas = 2.0 + 1.5 * usoCorpo;

        for (int camada = 0; camada < 2; camada++) {
            if (camada == 0) p.luz(); else p.soma();
            p.fita();
            int pts = 39;
            for (int s = 0; s <= pts; s++) {
                float u = s / (float) pts;
                // Calls the static ponto, whose result lands in saida; the height passed in comes
                // back out unchanged in saida[1].
                ponto(caixa, u * voltas * 2.0 * Math.PI, topo + (base - topo) * u,
                        0.026f + tenso * (float) Math.sin(u * 60f + e.t * 31.0));
                float meia = camada == 0 ? 0.024f * def.tamanho : 0.008f;
                float a = (camada == 0 ? 0.95f : 0.55f * def.forca)
                        * PincelII.suave(0f, 0.04f, u) * (1f - PincelII.suave(0.96f, 1f, u));
                p.ponto(saida[0], saida[1], saida[2], meia, camada == 0 ? def.cor : def.borda, a);
            }
            p.fim();

            p.fita();
            // The loose end starts 0.020 beyond the box's max x, drops 0.34 and tapers to 35
            // percent of its width, swinging more toward its end.
            float gx = caixa[3] + 0.020f, gz = (caixa[2] + caixa[5]) / 2f;
            for (int s = 0; s <= 14; s++) {
                float u = s / 14f;
                p.ponto(gx + 0.05f * u + (e.reduzido ? 0f
                                : (float) Math.sin(e.t * 2.4 - u * 3.1) * 0.09f * u
                                + tenso * 1.5f * (float) Math.sin(e.t * 37.0 - u * 22f) * u),
                        topo - 0.34f * u,
                        gz + 0.05f * (float) Math.sin(e.reduzido ? 0 : e.t * 1.9 + u * 2) * u,
                        (camada == 0 ? 0.022f : 0.007f) * (1f - 0.65f * u) * def.tamanho,
                        camada == 0 ? def.cor : def.borda,
                        (camada == 0 ? 0.92f : 0.5f * def.forca) * (1f - PincelII.suave(0.90f, 1f, u)));
            }
            p.fim();
        }
    }

    /**
     * Four soft pearl glows at PEROLAS. Strength grows with stage, from 0.30 at degrau 0 to 0.65
     * at degrau 3, and each pearl bobs 0.02 and shifts toward a pale colour with its phase.
     */
    private static void perola(PincelII p, PecasIIDef def, Estado e) {
        float acaboSafe = e.crua();

        float forca = (0.30f + 0.35f * (1f - acaboSafe));
        p.soma();
        for (int i = 0; i < PEROLAS.length; i++) {
            float[] pe = PEROLAS[i];
            float fase = e.reduzido ? 0.5f : 0.5f + 0.5f * (float) Math.sin(e.t * 0.9 + i * 1.9);
            p.brilho(pe[0], pe[1] + fase * 0.02f, pe[2], pe[3] * def.tamanho,
                    Cor.mix(def.cor, 0xD8F0FF, fase), forca * (0.35f + 0.40f * fase) * def.forca * 0.6f, 14);
        }
    }
    /**
     * Rows are x, y, z and a glow size before tamanho is applied.
     */
    private static final float[][] PEROLAS = {
            { 0.160f, 1.950f, -0.220f, 0.17f},
            {-0.240f, 1.420f, -0.160f, 0.15f},
            { 0.300f, 1.440f, -0.100f, 0.14f},
            {-0.060f, 1.120f, -0.170f, 0.12f},
    };

    /**
     * Up to five moons on a tilted orbit around the body, with an optional faint orbit ring. The
     * count is valores[0] clamped to 0..5, or 5 without counters.
     */
    private static void luas(PincelII p, PecasIIDef def, Estado e) {
        int quantas = e.valores == null ? 5 : Math.max(0, Math.min(5, e.v(0)));
        float crua = e.crua();

        float orbita = 0.98f, yCentro = 1.28f;

        double fase = e.reduzido ? 0.7 : e.t * 0.62;

        if (def.tem("orbita") && quantas > 0) {
            // The ring shows only below crua 0.70, which means degrau 1 and up, at strength 0.30 *
            // (1 - crua).
            if (crua < 0.70f) {
                p.soma();
                float f = 0.30f * (1f - crua) * def.forca;
                p.anelPlano(0f, yCentro, 0f, 1f, 0.14f, 0f, 0f, 0.10f, 1f, orbita,
                        0.012f, def.cor, def.cor, f, 0, 2 * Math.PI, 44);
            }
        }

        // Without the luas key only the ring is drawn.
        if (!def.tem("luas")) return;

        // Ordena as luas da mais distante para a mais próxima da câmera.
        final int[] ordem = ORDEM;
        final float[] dist = DIST;
        // These positions are used only for sorting. Each moon is computed again below because
        // every lua call overwrites saida.
        for (int i = 0; i < quantas; i++) {
            lua(i, quantas, fase, orbita, yCentro, crua, e);
            // Squared distance to (p.ox, p.oy, p.oz) is enough for ordering.
            float ddx = saida[0] - p.ox, ddy = saida[1] - p.oy, ddz = saida[2] - p.oz;
            dist[i] = ddx * ddx + ddy * ddy + ddz * ddz;
            ordem[i] = i;
        }

        // Insertion sort of the indices by descending distance, so farther moons are drawn first.
        for (int i = 1; i < quantas; i++) {
            for (int j = i; j > 0 && dist[ordem[j]] > dist[ordem[j - 1]]; j--) {
                int t = ordem[j];
                ordem[j] = ordem[j - 1];
                ordem[j - 1] = t;
            }
        }
        for (int i = 0; i < quantas; i++) {
            int idx = ordem[i];
            lua(idx, quantas, fase, orbita, yCentro, crua, e);
            float px = saida[0], py = saida[1], pz = saida[2];
            // Size varies per moon index through a fixed hash seed of 3, not the state seed.
            float tam = (0.100f + 0.012f * PincelII.acaso2(idx, 3)) * def.tamanho;

            p.soma();
            p.brilho(px, py, pz, tam * 2.1f, def.cor, 0.26f * def.forca, 14);

            p.luz();
            p.esfera(px, py, pz, tam, def.nucleo, Cor.mix(def.cor, def.escura, 0.24), def.escura, def.cor, 1f, 20);
            DetalhesTroca.crateras(p, px, py, pz, tam, Cor.mix(def.cor, def.escura, 0.60), 0.6f);
        }
    }

    /**
     * Sized for the five-moon cap in luas.
     */
    private static final int[] ORDEM = new int[5];
    private static final float[] DIST = new float[5];

    /**
     * Writes moon i's position into saida. Angles are spaced evenly by 2pi/qtd from fase, the
     * radius is orbita plus a wobble scaled by crua, and the height is tilted by 0.14 dx + 0.10 dz
     * about yCentro.
     */
    private static void lua(int i, int qtd, double fase, float orbita, float yCentro, float crua, Estado e) {
        double ang = fase + 2 * Math.PI * i / Math.max(1, qtd);
        float raio = orbita + (e.reduzido ? 0f : crua * 0.05f * (float) Math.sin(e.t * 5.1 + i * 2.4));
        float dx = (float) Math.cos(ang) * raio, dz = (float) Math.sin(ang) * raio;
        saida[0] = dx;
        saida[1] = yCentro + 0.14f * dx + 0.10f * dz
                + (e.reduzido ? 0f : 0.030f * (float) Math.sin(e.t * 1.3 + i));
        saida[2] = dz;
    }

    /**
     * A larger planet on its own orbit of radius 1.05 at height 1.86, turning the opposite way to
     * the moons, with two tilted rings that shrink in width and alpha. Reduced mode holds it at
     * angle 2.4.
     */
    private static void planeta(PincelII p, PecasIIDef def, Estado e) {
        double fase = e.reduzido ? 2.4 : -e.t * 0.48 + 2.4;
        float orbita = 1.05f, tam = 0.215f * def.tamanho;
        float px = (float) Math.cos(fase) * orbita, pz = (float) Math.sin(fase) * orbita;
        float py = 1.86f + (e.reduzido ? 0f : 0.04f * (float) Math.sin(e.t * 1.1));

        p.soma();
        p.brilho(px, py, pz, tam * 2.3f, def.cor, 0.34f * def.forca, 20);

        int mare = Cor.mix(def.cor, def.escura, 0.30);
        p.luz();
        p.esfera(px, py, pz, tam, def.nucleo, mare, def.escura, def.cor, 1f, 28);
        DetalhesTroca.crateras(p, px, py, pz, tam, Cor.mix(def.cor, def.escura, 0.65), 0.6f);

        for (int a = 0; a < 2; a++) {
            p.anelPlano(px, py, pz, 0.96f, 0.22f, 0.10f, -0.16f, 0.20f, 0.96f,
                    tam * (1.62f + 0.26f * a), 0.03f - 0.010f * a,
                    def.borda, def.cor, 0.85f - 0.25f * a, 0, 2 * Math.PI, 40);
        }
    }

    /**
     * Three small downward spikes under a sphinxian arm box, at z offsets -0.07, 0 and 0.07. They
     * are shifted 0.02 outward and lean outward on the side where the box sits, and each has an
     * additive glow at 80 percent of its length.
     */
    private static void pontas(PincelII p, PecasIIDef def, Estado e, float[] caixa) {
        boolean lado = caixa[0] + caixa[3] > 0f;
        float ox = (caixa[0] + caixa[3]) / 2f + (lado ? 0.02f : -0.02f);
        float oy = caixa[1];
        float comprimento = 0.10f * def.tamanho;
        for (int s = -1; s <= 1; s++) {
            float oz = (caixa[2] + caixa[5]) / 2f + s * 0.07f;

            p.materia();
            p.cone(ox, oy + 0.015f, oz, ox + (lado ? 0.015f : -0.015f), oy - comprimento, oz - 0.02f,
                    0.026f, 0.002f, def.borda, Cor.mix(def.borda, 0x8A6A3A, 0.55), 0xFFFFFF, 1f, 8);
            p.soma();
            p.brilho(ox + (lado ? 0.012f : -0.012f), oy - comprimento * 0.8f, oz - 0.015f,
                    0.045f, def.cor, 0.35f * def.forca, 8);
        }
    }

    /**
     * Horn centre line at parameter t, from 0 at the root to 1 at the tip, written to saida. x
     * moves out and then bends back by 0.1 t³. Height and backward lean are scaled by cool, which
     * callers pass as def.tamanho; the sideways spread is not scaled.
     */
    private static void chifre(int lado, float t, float cool) {
        float x = lado * (0.175f + 0.220f * t - 0.100f * t * t * t);
        float y = 1.92f + cool * (0.860f * t - 0.060f * t * t);
        float z = 0f + cool * (0.340f * t * t) - 0.030f * (float) Math.sin(Math.PI * t);
        saida[0] = x;
        saida[1] = y;
        saida[2] = z;
    }

    /**
     * Demon horns. Each side is 12 chained cones tapering from radius 0.066 with a slight bulge,
     * with two luminous helices wound around them. valores[0], 3 by default, is how many thirds of
     * the horn glow.
     */
    private static void chifres(PincelII p, PecasIIDef def, Estado e) {
        int passos = 12;
        int vis = e.valores == null ? 3 : e.v(0);
        float acabo = e.crua();
        for (int lado = -1; lado <= 1; lado += 2) {

            chifre(lado, 0f, def.tamanho);
            float ax = saida[0], ay = saida[1], az = saida[2], ar = 0.066f;
            p.materia();
            for (int s = 1; s <= passos; s++) {
                float t = s / (float) passos;
                float r = 0.066f * (1f - t) + 0.004f + 0.008f * (float) Math.sin(Math.PI * t);
                chifre(lado, t, def.tamanho);
                p.cone(ax, ay, az, saida[0], saida[1], saida[2], ar, r,
                        Cor.mix(def.escura, 0xFFFFFF, 0.22), def.escura, Cor.mix(def.escura, 0x8A5A6A, 0.45), 1f, 10);
                ax = saida[0];
                ay = saida[1];
                az = saida[2];
                ar = r;
            }

            // Duas espirais luminosas enroladas em cada chifre.
            for (int ponta = 0; ponta < 2; ponta++) {
                for (int camada = 0; camada < 2; camada++) {
                    if (camada == 0) p.luz(); else p.soma();
                    p.fita();
                    int av = 22;
                    for (int s = 0; s <= av; s++) {
                        float t = s / (float) av;
                        float r = 0.066f * (1f - t) + 0.010f;
                        chifre(lado, t, def.tamanho);

                        // 6.2 radians is just under one full turn along the horn. The second helix
                        // is offset by pi and the left horn by 1.2.
                        double ang = t * 6.2 + ponta * Math.PI + (lado < 0 ? 1.2 : 0);
                        // The glow fills the horn by thirds. With vis 2, vis - 3t + 0.15 is at
                        // least 1 up to t = 0.383 and reaches 0 at t = 0.717, and sat of it fades
                        // the glow between those points.
                        float vivida = PincelII.sat(vis - t * 3f + 0.15f);

                        float pulso = e.reduzido ? 1f
                                : 0.75f + 0.25f * (float) Math.sin(t * 9f - e.t * (2.0f + 4f * acabo) + ponta);

                        p.ponto(saida[0] + (float) Math.cos(ang) * r, saida[1],
                                saida[2] + (float) Math.sin(ang) * r,
                                (1f - 0.5f * t) * (camada == 0 ? 0.014f : 0.008f),
                                camada == 0 ? Cor.mix(def.escura, def.cor, 0.25 + 0.75 * vivida) : def.borda,
                                (camada == 0 ? 0.95f : 0.75f * vivida * def.forca) * pulso
                                        * PincelII.suave(0f, 0.05f, t) * (1f - PincelII.suave(0.90f, 1f, t)));
                    }
                    p.fim();
                }
            }
        }
    }

    /**
     * Third eye on the forehead: a dark rim, a pale eye, an iris and a slit pupil as stacked flat
     * discs, plus an additive glow scaled by openness. Openness dips by up to 30 percent times
     * crua in a slow pulse.
     */
    private static void terceiroOlho(PincelII p, PecasIIDef def, Estado e) {
        float cx = 0f, cy = 1.865f, cz = -0.262f;
        float acabo = e.crua();

        float aberto = e.reduzido ? 1f : 1f - 0.30f * acabo * (0.5f + 0.5f * (float) Math.sin(e.t * 3.1));

        // Piscada breve no fim de cada ciclo.
        float piscar = e.reduzido ? 0f : (float) (e.t * 0.21 % 1.0);
        // Each cycle lasts 1/0.21, about 4.8 time units, and the blink takes its last 3.5 percent.
        // The factor falls linearly from 1 at 0.965 to 0 at 0.9825, then rises back to 1 at 1.
        // Example: piscar 0.97 gives 0.0125 / 0.0175, about 0.71.
        if (piscar > 0.965f) aberto *= Math.abs((piscar - 0.9825f) / 0.0175f);

        float ext = 0.085f * def.tamanho;
        // Eye height never drops below 6 percent of its full value.
        float eixoX = ext, eixoY = 0.05f * def.tamanho * Math.max(0.06f, aberto);

        p.luz();
        p.discoPlano(cx, cy, cz + 0.002f, eixoX * 1.22f, 0, 0, 0, eixoY * 1.45f, 0, 0,
                1f, def.escura, 1f, def.escura, 0.9f, 20);

        p.discoPlano(cx, cy, cz, eixoX, 0, 0, 0, eixoY, 0, 0, 1f, 0xFFF7E0, 1f,
                Cor.mix(0xFFF7E0, def.cor, 0.45), 1f, 20);

        // The iris is capped by the eye height, so it shrinks as the eye closes.
        float eixoI = Math.min(0.04f * def.tamanho, eixoY * 1.0f);
        p.discoPlano(cx, cy, cz - 0.002f, eixoI, 0, 0, 0, eixoI, 0, 0, 1f, def.borda, 1f,
                Cor.mix(def.cor, 0x8A5A10, 0.35), 1f, 18);

        p.discoPlano(cx, cy, cz - 0.004f, eixoI * 0.22f, 0, 0, 0, eixoI * 0.92f, 0, 0, 1f,
                def.escura, 1f, def.escura, 1f, 14);

        p.soma();
        p.brilho(cx, cy, cz - 0.010f, 0.16f * def.tamanho, def.cor, 0.45f * aberto * def.forca, 16);
    }

    /**
     * Scar paths: start angle, start height as a fraction of the box, angle sweep (applied at 0.62
     * scale) and height span.
     */
    private static final double[][] CICATRIZES = {
            {0.40, 0.16, 1.90,  0.62},
            {2.60, 0.30, -1.60, 0.50},
            {4.60, 0.10, 1.30,  0.55},
    };

    /**
     * Three scars on the grays body or arms. Each is a jittered stroke drawn as a wide dark
     * under-layer and the main line, plus a bright core and a wide glow while lit. valores[0], 3
     * by default, counts the lit scars.
     */
    private static void cicatrizes(PincelII p, PecasIIDef def, Estado e, float[] caixa, int osso) {
        int vis = e.valores == null ? 3 : e.v(0);
        float acabo = e.crua();
        float altura = caixa[4] - caixa[1];
        boolean lado = caixa[0] + caixa[3] > 0f;
        for (int c = 0; c < 3; c++) {
            boolean viva = vis > c;
            double[] d = CICATRIZES[c];

            traco();
            int steps = 14;
            for (int s = 0; s <= steps; s++) {
                float u = s / (float) steps;
                // The jitter comes from a fixed seed of 11 keyed by sample, scar and bone, so it
                // does not move over time. It is forced to 0 at the first and last sample, which
                // keeps both ends on the path.
                float onda = (PincelII.acaso2(s + c * 17 + osso * 5, 11) - 0.5f) * (s % steps == 0 ? 0f : 1f);

                double ang = d[0] + (lado ? 1 : -1) * (d[2] * u * 0.62 + onda * 0.30);
                float y = caixa[1] + altura * (float) (d[1] + d[3] * u) + onda * 0.045f;
                float bolbo = (0.006f + 0.020f * (float) Math.sin(Math.PI * u));
                float meia = bolbo * def.tamanho;
                float alfa = PincelII.suave(0f, 0.10f, u) * (1f - PincelII.suave(0.88f, 1f, u));
                nele(caixa, ang, y, 0.010f, meia, alfa);
            }

            p.luz();
            // Widths are copied to LARG so each pass scales from the originals rather than
            // compounding, unlike tinta.
            float[] baseLarg = LARG;
            for (int i = 0; i < nPontos; i++) {
                baseLarg[i] = trLarg[i];
                trLarg[i] *= 1.7f;
            }
            riscar(p, def.escura, 0.85f);
            for (int i = 0; i < nPontos; i++) trLarg[i] = baseLarg[i];

            // Flicker speeds up with crua; it is held at 1 when reduced.
            float acend = e.reduzido ? 1f : 0.82f + 0.18f * (float) Math.sin(e.t * (2.2 + 5f * acabo) + c * 2);
            riscar(p, viva ? def.cor : Cor.mix(def.cor, def.escura, 0.72), viva ? 0.95f * acend : 0.55f);

            if (viva) {
                for (int i = 0; i < nPontos; i++) trLarg[i] = baseLarg[i] * 0.45f;
                p.soma();
                riscar(p, def.nucleo, 0.80f * acend * def.forca);
                for (int i = 0; i < nPontos; i++) trLarg[i] = baseLarg[i] * 3.2f;
                riscar(p, def.cor, 0.28f * acend * def.forca);
            }
        }
    }
    /**
     * Scratch copy of the stroke widths for cicatrizes, sized to the stroke buffer.
     */
    private static final float[] LARG = new float[MAX_T];
}
