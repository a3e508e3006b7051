/*
 * Builds the decorative scenery pieces for a set of named scenes, using the time t and the context
 * ctx. polir picks one builder by scene id, and that builder appends Peca entries to the caller's
 * list without clearing it, so the caller owns the list and its contents. All builders share the
 * same small helpers: P makes vectors, h and hs give repeatable per-index values, nq cuts piece
 * counts by quality, sombra lays a pair of shadow discs, and longe picks the radius of a distant
 * ring. The céu scene reads the NOS table, which the static initializer fills once; planetas()
 * lazily copies that table into a cached read-only list.
 */
package com.dragonminez.champions.eventoaovivo.comum;

import com.dragonminez.champions.eventoaovivo.comum.EvCenarios.Ctx;
import com.dragonminez.champions.eventoaovivo.comum.EvCenarios.Inter;
import com.dragonminez.champions.eventoaovivo.comum.EvCenarios.Mundo;
import com.dragonminez.champions.eventoaovivo.comum.EvCenarios.Paleta;
import com.dragonminez.champions.eventoaovivo.comum.EvCenarios.Peca;
import com.dragonminez.champions.eventoaovivo.comum.EvCenarios.Setup;
import com.dragonminez.champions.eventoaovivo.comum.EvFxBase.Planeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.COR_CHAMA;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.H;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.MZ;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.add;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.anelCubos;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.batida;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.bola;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.chama;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.circulo;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.clamp;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.corMix;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.cross;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.cubo;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.disco;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.ease;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.ein;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.eout;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.escala;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.eulerDeEixos;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.fita;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.len;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.lerp;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.modulo;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.mul;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.norm;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.paleta;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.posFenda;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.pulso;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.quadro8;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.rola;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.segmento;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.setup;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.spr;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.sub;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenarios.surge;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.ABI_ALGA;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.CAM_DOCES;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.CAT_CHUMBO;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.CAT_OURO;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.CAT_PEDRA;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.CAT_PEDRA_ESC;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.DOC_ESPIRAL;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.DOC_GOMA;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.DOC_PALITO;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.DOC_PIRULITO;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.ESC_BALA;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.ESC_OLHO;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.ESC_OSSO;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.ESC_PALITO;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.ESC_PAPEL;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.GIG_PAVIO;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.GIG_TALO_ESC;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.OSS_BURACO;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.OSS_OLHO;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.OSS_OSSO;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.OSS_OSSO_ESC;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.PAP_TINTA;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.PIX;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.ROSACEA_C;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.SER_ANEL;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.SER_NUVEM;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.SER_NUVEM_B;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.SOM_B;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.caminhoX;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.fechaEscolha;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.montagem;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.normalAbobora;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.recorte;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.voltaMola;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.yAbobora;
import static com.dragonminez.champions.eventoaovivo.comum.EvCenariosMundos.yPagina;
import static com.dragonminez.champions.eventoaovivo.comum.EvFxBase.hf;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class EvCenariosPolimento {

    /**
     * h passes this as the first argument to hf on every call, so every h and hs value in the
     * class goes through it.
     */
    static final int SEM_P = 7999973;

    private EvCenariosPolimento() {}

    /**
     * Returns a new three-element array on each call, so a caller can write into the result
     * without touching anyone else's vector; for example, P(1, 2, 3) gives {1, 2, 3}.
     */
    static double[] P(double x, double y, double z) { return new double[]{x, y, z}; }

    /**
     * Keyed by object index i and channel k. Each builder uses its own channel numbers (lanterns
     * use 11 and 12, serpente clouds 131 to 133), so different properties of one object read
     * separate values and stay the same from frame to frame for the same (i, k).
     */
    static double h(int i, int k) { return hf(SEM_P, i, k); }

    /**
     * Both helpers return an Euler triple with only one axis set; builders pass it as the trailing
     * rotation argument of cubo, or of segment-style calls.
     */
    static double[] rotY(double a) { return new double[]{0, a, 0}; }

    static double[] rotZ(double a) { return new double[]{0, 0, a}; }

    /**
     * Maps h onto a symmetric range for jitter around a centre: an h of 0.25 gives -0.5, and 0.5
     * gives 0.
     */
    static double hs(int i, int k) { return h(i, k) * 2.0 - 1.0; } // [-1,1]


    /**
     * LOW halves the count with integer division and MEDIUM keeps three quarters, rounded down.
     * For n = 10 that gives 5 and 7 (30 / 4 = 7). Any other value, including a null qual, keeps
     * all 10, because the string-literal equals calls never throw on null.
     */
    static int nq(Ctx ctx, int n) {
        if ("LOW".equals(ctx.qual)) return n / 2;
        if ("MEDIUM".equals(ctx.qual)) return (n * 3) / 4;
        return n;
    }

    /**
     * Lays two discs along normal n: an inner one lifted 0.07 with radius r and alpha a, and a
     * wider, fainter outer one lifted 0.06. For r = 2 and a = 0.35, the outer disc gets radius 3.5
     * and alpha 0.147.
     */
    static void sombra(List<Peca> out, double[] c, double[] n, double r, double[] cor, double a) {
        disco(out, "DISCO", add(c, mul(n, 0.07)), n, r, cor, a, 0.0);
        disco(out, "DISCO", add(c, mul(n, 0.06)), n, r * 1.75, cor, a * 0.42, 0.0);
    }

    //  PLANEJAMENTO: pontos acima
    static final double[] CIMA = {0, 1, 0};

    /**
     * Derives the far-ring radius as 0.9 divided by the palette's fog value, clamped to the range
     * 120 to 420. A fog of 0.005 gives 180, and 0.001 gives 900, clamped to 420. With no palette,
     * or with fog at or below 1e-5, the radius is padrao.
     */
    static double longe(String id, double padrao) {
        Paleta p = paleta(id);
        double d = p == null ? 0 : p.nevoa();
        return d > 1e-5 ? clamp(0.9 / d, 120, 420) : padrao;
    }

    /**
     * Ids that match no case fall through to the empty default and add nothing; every scene
     * builder receives the same t, ctx and out.
     */
    static void polir(String id, double t, Ctx ctx, List<Peca> out) {
        switch (id) {
            case "ceu" -> ceu(t, ctx, out);
            case "corredor" -> corredor(t, ctx, out);
            case "papel" -> papel(t, ctx, out);
            case "pixel" -> pixel(t, ctx, out);
            case "catedral" -> catedral(t, ctx, out);
            case "gigante" -> gigante(t, ctx, out);
            case "serpente" -> serpente(t, ctx, out);
            case "escolha" -> escolha(t, ctx, out);
            case "doces" -> doces(t, ctx, out);
            case "ossos" -> ossos(t, ctx, out);
            case "sombras" -> sombras(t, ctx, out);
            case "abismo" -> abismo(t, ctx, out);
            default -> {}
        }
    }

    //PLANEJAMENTO: I · CÉU INFINITO

    record No(double[] p, double r, double[] nucleo, double[] halo) {}

    /**
     * Node positions are pulled toward this point, and each relight ring is turned to face it.
     */
    static final double[] CENTRO = {0, 16, MZ};
    static final double[] OURO_K = H("#ffcc55");
    static final double[] OURO_CLARO = H("#fff2c0");
    /**
     * Upper limit on a node's distance from CENTRO after the static initializer rescales it.
     */
    static final double DIST_NO = 700;
    /**
     * Filled once in the static block. Index 0 is drawn with its own branch in ceu, and index 4
     * also gets the extra ring at the end of ceu.
     */
    static final No[] NOS;
    /**
     * Stays null until the first planetas() call, then holds the cached read-only list.
     */
    private static List<Planeta> planetas;

    /**
     * Builds the list on the first call and returns that same list afterwards. Each Planeta gets
     * cloned copies of the node's position and core colour, so it shares no arrays with NOS, and a
     * radius of 0.4 times the node radius.
     */
    static List<Planeta> planetas() {
        List<Planeta> l = planetas;
        if (l != null) return l;
        ArrayList<Planeta> a = new ArrayList<>();
        for (No n : NOS) a.add(new Planeta(n.p().clone(), n.r() * 0.4, n.nucleo().clone()));
        return planetas = Collections.unmodifiableList(a);
    }
    static {
        // Each row gives x, y, z and a raw radius before rescaling; row order matches cor and the
        // k index used in ceu.
        double[][] src = {
                {0, -1400, -500, 1000},       // Árvore da Vida
                {-900, -600, -1800, 160},
                {800, -320, -1500, 90},
                {760, 10, -1200, 130},
                {-900, 300, -1700, 220},
                {300, 380, -1500, 60}};
        // One pair per src row: the first entry feeds the core colour and the second the halo
        // colour.
        String[][] cor = {
                {"#8fdcff", "#1a4a9a"}, {"#a8ffd0", "#1a6a5a"},
                {"#ece8ff", "#5a52a0"}, {"#ffb88a", "#8a2a2a"},
                {"#dab4ff", "#4a2a8a"}, {"#fff8e0", "#8a7a5a"}};
        NOS = new No[src.length];
        for (int i = 0; i < src.length; i++) {
            // aproxima cada nó até no máximo DIST_NO do centro, escalando o raio junto
            double[] d = sub(P(src[i][0], src[i][1], src[i][2]), CENTRO);
            // A node farther than DIST_NO is moved along its direction from CENTRO to exactly
            // DIST_NO, and its radius shrinks by the same factor D / L. A node already closer
            // keeps both, since D / L = 1. Example: raw radius 160 at distance 1400 gives 160 ×
            // 0.5 × 1.5 = 120.
            double L = len(d), D = Math.min(L, DIST_NO);
            NOS[i] = new No(add(CENTRO, mul(d, D / L)),
                    src[i][3] * D / L * (i == 0 ? 0.85 : 1.5),
                    H(cor[i][0]), H(cor[i][1]));
        }
    }

    /**
     * Draws one set of glows per node, then a ring around NOS[4]. Brightness comes from the world
     * light level, the optional relight timing in ctx.reacende, and a gold blend. A null ctx.mundo
     * is replaced by a new Mundo.
     */
    static void ceu(double t, Ctx ctx, List<Peca> out) {
        Mundo M = ctx.mundo != null ? ctx.mundo : new Mundo();
        // A NaN light level counts as full light (1.0); a NaN gold value counts as 0, and any gold
        // value is clamped to [0, 1] before easing.
        double Lz = Double.isNaN(M.planetasLuz) ? 1.0 : M.planetasLuz;
        double ouro = ease(clamp(Double.isNaN(M.dragaoOuro) ? 0 : M.dragaoOuro, 0, 1));
        for (int k = 0; k < NOS.length; k++) {
            // Node k fades out as Lz falls across its own window from 0.3 + 0.1k to 0.38 + 0.1k,
            // so higher k goes dark first. For k = 2, Lz ≥ 0.58 means fully lit and Lz ≤ 0.5 means
            // fully off.
            No n = NOS[k];
            // luz por planeta: cada um apaga num limiar próprio de Lz
            double lit = clamp((Lz - (0.3 + 0.1 * k)) / 0.08, 0, 1);
            // reacende: cada planeta volta aceso em sequência, com um clarão
            double flash = 0, x = -1;
            // Node k relights at reacende + 2(k + 1) × (60/140), which is about 0.857 after
            // reacende for k = 0 and about 5.14 for k = 5. From then on, lit is forced to 1 and
            // the flash exp(-5x) decays to about 0.37 after 0.2. If reacende is NaN or not
            // reached, x stays -1, which also turns off the expanding ring.
            if (!Double.isNaN(ctx.reacende) && t >= ctx.reacende) {
                x = t - (ctx.reacende + (k + 1) * 2 * (60.0 / 140));
                if (x >= 0) {
                    lit = 1;
                    flash = Math.exp(-x * 5.0);
                }
            }
            // Keeps a floor of 0.12, so a node that has gone dark stays faintly visible; full lit
            // gives 1.0.
            double luz = 0.12 + 0.88 * lit;
            // pulso das estrelas na batida
            double tw = 1.0 + 0.12 * lit * pulso(batida(t)[1], 5.0);
            // At full gold, the core moves 55% and the halo 40% toward OURO_K; luzC is then always
            // halfway between the core and OURO_CLARO.
            double[] nuc = corMix(n.nucleo(), OURO_K, 0.55 * ouro);
            double[] hal = corMix(n.halo(), OURO_K, 0.4 * ouro);
            double[] luzC = corMix(nuc, OURO_CLARO, 0.5); // núcleo clareado rumo ao ouro claro

            // Node 0 draws a very wide halo, a raised core glow, and three sprites orbiting it,
            // instead of the two-sprite planet look. The middle orbiter has a fixed colour, and
            // all three dim to 60% at full gold.
            if (k == 0) {
                // Árvore da Vida
                spr(out, "BRILHO", n.p(), n.r() * 3.4, hal, 0.05 + 0.16 * luz);
                spr(out, "BRILHO", add(n.p(), P(0, 60, 0)), n.r() * 1.6 * tw,
                        nuc, 0.05 + 0.2 * luz);
                for (int j = 0; j < 3; j++) {
                    // The orbit angle advances 0.02 per time unit, with the three sprites 2.1 rad
                    // apart. The z term is squashed by 0.6 to make an ellipse, and each sprite
                    // sits higher by 30 per step.
                    double a = t * 0.02 + j * 2.1, rr = n.r() * (0.9 + 0.25 * j);
                    spr(out, "BRILHO", add(n.p(), P(rr * Math.cos(a), 40 + 30 * j, rr * Math.sin(a) * 0.6)),
                            n.r() * 1.3, j == 1 ? H("#5a3ab0") : hal,
                            (0.04 + 0.08 * luz) * (1 - 0.4 * ouro));
                }
            } else {
                // planeta: halo largo + núcleo
                spr(out, "BRILHO", n.p(), n.r() * 3.2, hal, 0.05 + 0.22 * luz);
                // The core alpha runs from 0.1 when dark to 0.72 when fully lit; tw widens it on
                // the pulse.
                spr(out, "BRILHO", n.p(), n.r() * 1.1 * tw, nuc, 0.1 + 0.62 * luz);
            }
            // pontinho-estrela na escala do próprio planeta; o clarão estoura ele
            spr(out, "ESTRELA", n.p(), n.r() * (k == 0 ? 0.35 : 0.9) * (1 + 2.4 * flash) * tw,
                    luzC, Math.min(1, 0.06 + 0.7 * luz + 0.5 * flash));
            // anel que se expande e some logo depois de reacender
            if (x >= 0 && x < 0.8) {
                // Lasts 0.8 after the node relights. u goes from 0 to 1, the alpha of both strips
                // drops linearly to 0, and the radius grows from its base (0.5r for node 0, 1.2r
                // for the others) by 2.6 × eout(u) times that base.
                double u = x / 0.8, rr = n.r() * (k == 0 ? 0.5 : 1.2) * (1 + 2.6 * eout(u));
                // dv points from the node to CENTRO. eu is perpendicular to both dv and CIMA, and
                // ev completes the pair, so the ring lies in a plane facing CENTRO.
                double[] dv = norm(sub(CENTRO, n.p()));
                double[] eu = norm(cross(dv, CIMA)), ev = cross(eu, dv);
                // Both strips trace the same 40-segment circle: a thin, brighter one and a wider
                // glow, each with a minimum width for small nodes.
                fita(out, "NUCLEO", circulo(n.p(), eu, ev, rr, 40),
                        Math.max(1.5, n.r() * 0.04), 0.7 * (1 - u), luzC);
                fita(out, "GLOW", circulo(n.p(), eu, ev, rr, 40),
                        Math.max(4, n.r() * 0.16), 0.35 * (1 - u), nuc);
            }
        }
        // anel do planeta NOS[4]: acende por último
        No an = NOS[4];
        // The ring uses its own light window, 0.7 to 0.78. Under relight it turns on 10 × (60/140)
        // ≈ 4.29 after reacende, which is the same moment NOS[4] itself relights, since 2 × (4 +
        // 1) = 10.
        double la = clamp((Lz - 0.7) / 0.08, 0, 1);
        if (!Double.isNaN(ctx.reacende) && t >= ctx.reacende + 10.0 * (60.0 / 140)) la = 1;
        // The ring plane uses two fixed tilted axes rather than facing CENTRO. Its radius is 1.9
        // times the node's, and its alpha never drops below 0.08.
        fita(out, "GLOW",
                circulo(an.p(), norm(P(1, 0.3, 0.1)), norm(P(0, 0.25, 1)), an.r() * 1.9, 48),
                an.r() * 0.12, 0.08 + 0.22 * la,
                corMix(an.nucleo(), OURO_K, 0.4 * ouro));
    }

    //PLANEJAMENTO: II · CORREDOR INFINITO

    static final double[] CRD_POLPA = H("#a8461a"), CRD_POLPA_B = H("#b8561e");
    static final double[] CRD_FIO = H("#ffc070"), CRD_SEM = H("#ffe6a0");

    /**
     * Scrolls three groups through the z range from ZA to ZB at speed V0: rings of blocks,
     * three-point glowing threads, and sparkles. The z values come from rola with the context time
     * tl0.
     */
    static void corredor(double t, Ctx ctx, List<Peca> out) {
        // ESP = 200 / 6 ≈ 33.33. The twelve rings are spaced ESP / 2 ≈ 16.67 apart, so 12 × 16.67
        // = 200 covers the full scroll range exactly once.
        double tl = ctx.tl0(), V0 = 26, ZA = -175, ZB = 25;
        double ESP = (ZB - ZA) / 6.0, RT = 15, Y = 16;
        double[] bt = batida(t);
        // anéis do túnel: 8 gomos por anel, surgindo ao longe
        for (int k = 0; k < 12; k++) {
            // The quarter-spacing start of -8.33 for k = 0 offsets the rings so none starts on ZB.
            double z = rola(-k * ESP / 2.0 - ESP / 4.0, V0, tl, ZA, ZB);
            // Rings whose surge factor is at or below 0.02 are skipped rather than drawn at
            // near-zero size.
            double s = surge(z, ZA);
            if (s <= 0.02) continue;
            for (int i = 0; i < 8; i++) {
                // Eight blocks at 45° steps on a radius of 17.6. rotZ(a + π/2) turns each block
                // tangent to the ring, and (i + k) % 2 alternates the two colours between
                // neighbours and between adjacent rings.
                double a = (i + 1.0) / 8.0 * Math.PI * 2.0, r = RT + 2.6;
                // The pulse phase is delayed by 0.055 per ring index and wrapped by modulo into
                // [0, 1), so the glow moves ring by ring along the tunnel.
                cubo(out, P(r * Math.cos(a), Y + r * Math.sin(a), z),
                        escala(P(10.8, 1.2, ESP * 0.49), s),
                        (i + k) % 2 == 0 ? CRD_POLPA : CRD_POLPA_B,
                        0.08 + 0.10 * pulso(modulo(bt[1] - k * 0.055, 1), 4), "gomos",
                        rotZ(a + Math.PI / 2));
            }
        }
        // Threads start 19 units apart; any that scrolls within 12 of ZA is dropped.
        int nf = nq(ctx, 10);
        for (int i = 0; i < nf; i++) {
            double z = rola(-i * 19 - 7, V0, tl, ZA, ZB);
            if (z < ZA + 12) continue;
            // The angle stays between 0.25π and 0.75π, the upper half at radius 12.75. Every third
            // thread flips the sine so it hangs below Y instead.
            double a = Math.PI * (0.25 + 0.5 * h(i, 1));
            double x = RT * 0.85 * Math.cos(a), y = Y + RT * 0.85 * Math.sin(a) * (i % 3 == 0 ? -1 : 1);
            double sw = Math.sin(t * 1.1 + i) * 0.7;
            // The middle point moves 5 toward the line y = Y and sways ±0.7 in x, so the thread
            // bows inward between two end points that stay on the wall.
            fita(out, "GLOW", new double[][]{P(x, y, z), P(x * 0.7 + sw, y + (y > Y ? -5 : 5), z - 4), P(x * 0.85, y, z - 9)},
                    0.2, 0.5, CRD_FIO);
        }
        // Sparkles start 12.5 apart at radius 0.92 × RT, with a size between 0.56 and 1.8 that
        // breathes over time.
        int ns = nq(ctx, 16);
        for (int i = 0; i < ns; i++) {
            double z = rola(-i * 12.5 - 3, V0, tl, ZA, ZB);
            if (z < ZA + 6) continue;
            double a = h(i, 3) * Math.PI * 2;
            spr(out, "BRILHO", P(RT * 0.92 * Math.cos(a), Y + RT * 0.92 * Math.sin(a), z),
                    (0.7 + 0.8 * h(i, 4)) * (0.8 + 0.4 * Math.sin(t * 3 + i)), CRD_SEM, 0.8);
        }
    }

    //PLANEJAMENTO: III · HALLOWEEN

    static final double[] PAPL_LANTERNA = H("#ff8a2a"), PAPL_LUZ = H("#ffb060");
    static final double[] PAPL_SOMBRA = H("#7a6a50"), PAPL_SKY = H("#d8c8a6"), PAPL_SKY2 = H("#c4b290");

    static final double[][] CONFETE = {H("#e8762a"), H("#5a3a7a"), H("#fbf6ea"), H("#1e1414"), H("#ffd25a")};

    /**
     * Scrolls hanging lanterns, flapping shapes, pop-up cutouts near and far, two fixed background
     * layers and falling confetti, all between ZA and ZB at speed V0.
     */
    static void papel(double t, Ctx ctx, List<Peca> out) {
        // quant turns true in the last 2 × 60/140 ≈ 0.857 of the duration; with the 6.86 fallback
        // that is once tl passes about 6.003. It is forwarded to every recorte call.
        double tl = ctx.tl0(), dur = ctx.durOu(6.86), V0 = 22, ZA = -180, ZB = 30;
        double ZPOP = -60;
        boolean quant = tl > dur - 2.0 * (60.0 / 140);
        // lanternas de papel balançando
        int nl = nq(ctx, 8);
        for (int i = 0; i < nl; i++) {
            double lado = i % 2 == 0 ? -1 : 1;
            double x = lado * (10.5 + 8.0 * h(i, 11));
            double z = rola(-i * 26 - 10, V0, tl, ZA, ZB);
            double y = 24.0 + 6.0 * h(i, 12) + 0.5 * Math.sin(t * 1.3 + i);
            // Lanterns that have scrolled past MZ + 18 are skipped.
            if (z > MZ + 18) continue;
            double bal = 0.12 * Math.sin(t * 1.7 + i * 2);
            // The body and its two caps share one rotation, so the caps stay aligned with the body
            // as it spins and tilts by bal.
            cubo(out, P(x, y, z), P(1.5, 1.9, 1.5), PAPL_LANTERNA, 0.75, "papel", P(0, t * 0.4 + i, bal));
            cubo(out, P(x, y + 1.05, z), P(1.0, 0.25, 1.0), PAP_TINTA, 0, "papel", P(0, t * 0.4 + i, bal));
            cubo(out, P(x, y - 1.05, z), P(1.0, 0.25, 1.0), PAP_TINTA, 0, "papel", P(0, t * 0.4 + i, bal));
            spr(out, "BRILHO", P(x, y, z), 5.5, PAPL_LUZ, 0.55);
            // The cord runs from the lantern top up to y = 44. Its top end is shifted by -3 × bal,
            // so it leans against the sway.
            fita(out, "SOMBRA", new double[][]{P(x, y + 1.2, z), P(x - bal * 3.0, 44, z)}, 0.06, 0.9, PAP_TINTA);
        }
        int nm = nq(ctx, 6);
        for (int i = 0; i < nm; i++) {
            double lado = i % 2 == 0 ? 1 : -1;
            double x0 = lado * (11.0 + 9.0 * h(i, 21));
            double z = rola(-i * 35 - 22, V0, tl, ZA, ZB);
            double x = x0 + Math.sin(t * 1.5 + i) * 0.8;
            double y = 25.0 + 5.0 * h(i, 22);
            // b flaps at 12 rad per time unit; the side pieces rise by 0.25 b and rotate by ±0.45
            // b in opposite directions.
            double b = Math.sin(t * 12 + i * 1.7);
            cubo(out, P(x, y, z), P(0.9, 0.7, 0.18), PAP_TINTA, 0, "papel");
            cubo(out, P(x - 1.1, y + 0.25 * b, z), P(1.6, 0.9, 0.12), PAP_TINTA, 0, "papel", rotZ(0.45 * b));
            cubo(out, P(x + 1.1, y + 0.25 * b, z), P(1.6, 0.9, 0.12), PAP_TINTA, 0, "papel", rotZ(-0.45 * b));
            // The cord's top is pinned at x0, while the body drifts around x0 by ±0.8.
            fita(out, "SOMBRA", new double[][]{P(x, y + 0.35, z), P(x0, 44, z)}, 0.06, 0.9, PAP_TINTA);
        }
        int nt = nq(ctx, 8);
        for (int i = 0; i < nt; i++) {
            double lado = i % 2 == 0 ? -1 : 1;
            double d = 5.0 + 3.5 * h(i, 31);
            double z = rola(-i * 24 - 14, V0, tl, ZA, ZB);
            // pop-up: o recorte levanta da página ao se aproximar e deita de novo
            // ao passar da câmera
            double p = clamp((z - (ZPOP - 5)) / 5.0, 0, 1) * (1 - ease(clamp((z - (MZ + 8)) / 8.0, 0, 1)));
            // At p = 0 this gives -π/2, lying flat; it reaches 0 when voltaMola(p) is 1.
            double rx = -Math.PI / 2 * (1 - voltaMola(p));
            double[] base = P(lado * d, yPagina(d), z);
            // Every third cutout (i % 3 == 2) uses the abobora shape and the rest use lapide, at a
            // scale from 0.55 to 0.70.
            recorte(out, i % 3 == 2 ? "abobora" : "lapide", base, rx, 0.55 + 0.15 * h(i, 32), quant);
            // A shadow appears only once p passes 0.3, and its alpha grows with p.
            if (p > 0.3) sombra(out, base, CIMA, 1.8, PAPL_SOMBRA, 0.35 * p);
        }
        int na = nq(ctx, 8);
        for (int i = 0; i < na; i++) {
            double lado = i % 2 == 0 ? 1 : -1;
            double d = 34.0 + 18.0 * h(i, 41);
            double z = rola(-i * 27 - 40, V0, tl, ZA, ZB);
            // árvores e casas, mais afastadas
            double p = clamp((z - (ZPOP - 25)) / 6.0, 0, 1);
            double rx = -Math.PI / 2 * (1 - voltaMola(p));
            double[] base = P(lado * d, yPagina(d), z);
            // Every third entry (i % 3 == 1) is a casa at scale 1.5; the others are arvore at 2.4.
            recorte(out, i % 3 == 1 ? "casa" : "arvore", base, rx, i % 3 == 1 ? 1.5 : 2.4, quant);
            if (p > 0.3) sombra(out, base, CIMA, 3.4, PAPL_SOMBRA, 0.3 * p);
        }
        // papéis de fundo — duas camadas ao longe (z constante)
        for (int c = 0; c < 2; c++) {
            double z = -300 - 70 * c;
            double[] cor = c == 0 ? PAPL_SKY : PAPL_SKY2;
            for (int i = 0; i < 9; i++) {
                double x = -240 + i * 60 + 18.0 * hs(i + 10 * c, 51);
                double w = 50.0 + 30.0 * h(i + 10 * c, 52), hh = 16.0 + 26.0 * h(i + 10 * c, 53);
                cubo(out, P(x, 2.0 + hh / 2.0, z), P(w, hh, 0.6), cor, 0, "papel", rotZ(0.25 * hs(i + 10 * c, 54)));
                // Only even pieces of the front layer get the two extra pieces on top; the second
                // one is rotated 45°.
                if (c == 0 && i % 2 == 0) {
                    cubo(out, P(x + 6, 2.0 + hh + 5, z + 0.5), P(6, 10, 0.4), PAP_TINTA, 0, "papel");
                    cubo(out, P(x + 6, 2.0 + hh + 11, z + 0.5), P(4.2, 4.2, 0.4), PAP_TINTA, 0, "papel", rotZ(Math.PI / 4));
                }
            }
        }
        // Each piece falls from y = 34 to 4, then wraps back up via modulo 30, at a speed between
        // 1.2 and 2.0.
        int nc = nq(ctx, 40);
        for (int i = 0; i < nc; i++) {
            double x = 18.0 * hs(i, 61), z = rola(-60.0 * h(i, 62), V0 * 0.8, tl, MZ - 60, MZ + 12);
            double y = 34 - modulo(t * (1.2 + 0.8 * h(i, 63)) + h(i, 64) * 30, 30);
            // Pieces within 2.5 in x and 4 in z of MZ are skipped.
            if (Math.abs(x) < 2.5 && Math.abs(z - MZ) < 4) continue;
            double g = t * (2 + 3 * h(i, 65)) + i;
            cubo(out, P(x + Math.sin(g * 0.7) * 0.8, y, z), P(0.62, 0.42, 0.03),
                    CONFETE[i % CONFETE.length], 0.18, "papel", P(g, g * 0.6 + i, g * 0.3));
        }
    }

    //PLANEJAMENTO: IV · MUNDO PIXEL

    static void pixel(double t, Ctx ctx, List<Peca> out) {
        // Index 8 of the montagem result is read as the loop length volta. Setting ZA = ZB - volta
        // makes the scroll range exactly that long.
        Object[] M0 = (Object[]) montagem("pixel");
        double volta = (double) M0[8];
        // tq is the stepped time from quadro8; every motion below uses it instead of tl, and ro
        // rounds each scrolled z to a whole unit.
        double tl = ctx.tl0(), tq = quadro8(tl, 8.0), V0 = 24, ZB = 30;
        double ZA = ZB - volta;
        double[] bt = batida(t);
        double[] Pd = PIX.get('d'), Pp = PIX.get('p'), Po = PIX.get('o'), Pl = PIX.get('l');
        DoubleUnaryOperator ro = z0 -> Math.round(rola(z0, V0, tq, ZA, ZB));
        // boneco
        int nh = nq(ctx, 10);
        for (int i = 0; i < nh; i++) {
            double lado = i % 2 == 0 ? -1 : 1;
            // Figures are spaced volta / nh apart, so however many nq allows, they spread evenly
            // over one loop.
            double x = lado * (8.5 + (i % 3)), z = ro.applyAsDouble(-i * volta / nh - 6);
            // Every third figure is the two-cube shape. The rest are cube figures with two small
            // front pieces, and even ones among them rise 0.5 while the beat phase is below 0.25.
            if (i % 3 == 0) {
                // cogumelo
                cubo(out, P(x, 7.7, z), P(1.4, 2.4, 0.6), Pp, 0.12, "pixel");
                cubo(out, P(x, 8.5, z + 0.32), P(0.9, 0.3, 0.1), Pd, 0, "pixel");
            } else {
                double pulo = bt[1] < 0.25 && i % 2 == 0 ? 0.5 : 0; // pula na batida
                cubo(out, P(x, 7.5 + pulo, z), P(2.0, 2.0, 2.0), Po, 0.3, "pixel");
                cubo(out, P(x, 8.8 + pulo, z), P(0.4, 0.6, 0.4), Pp, 0.10, "pixel");
                cubo(out, P(x - 0.45, 7.8 + pulo, z + 1.02), P(0.4, 0.4, 0.06), Pl, 0.9, "pixel");
                cubo(out, P(x + 0.45, 7.8 + pulo, z + 1.02), P(0.4, 0.4, 0.06), Pl, 0.9, "pixel");
            }
        }
        // peças grandes emoldurando os lados, longe do centro
        int nm = nq(ctx, 8);
        for (int i = 0; i < nm; i++) {
            double lado = i % 2 == 0 ? 1 : -1;
            // The large side pieces use the same even spread, volta / nm. Even i sits on the +x
            // side and odd i on the -x side.
            double x = lado * (34.0 + 20.0 * h(i, 71)), z = ro.applyAsDouble(-i * volta / nm - 20);
            if (i % 2 == 0) {
                // cogumelo gigante: 3 anéis escalonados
                for (int s = 0; s < 3; s++)
                    cubo(out, P(x, 2 + s * 4, z), P(16 - s * 6, 4, 12 - s * 4),
                            s == 2 ? Pp : Pd, 0.05 + 0.05 * s, "pixel");
            } else {
                // haste + folhas-cubo escalonadas
                double xt = lado * (22.0 + 6.0 * h(i, 72));
                // The stalk and three offsets are mirrored by lado, so the pieces always point
                // away from the centre line.
                cubo(out, P(xt, 9.0, z), P(1.4, 10, 1.4), Pd, 0, "pixel");
                cubo(out, P(xt + 1.6 * lado, 12.0, z), P(2.4, 0.8, 0.8), Pd, 0, "pixel");
                cubo(out, P(xt - 1.2 * lado, 10.4, z), P(1.8, 0.8, 0.8), Pd, 0, "pixel");
                cubo(out, P(xt + 2.6 * lado, 13.0, z), P(0.8, 1.6, 0.8), Pd, 0, "pixel");
            }
        }
        // paredes do fundo com ameias; a torre do meio é mais alta
        for (int i = 0; i < 11; i++) {
            double x = -150 + i * 30;
            double hh = 18.0 + 22.0 * h(i, 81) + (i == 5 ? 26 : 0);
            double z = -230 - 10 * (i % 2);
            cubo(out, P(x, hh / 2, z), P(i % 3 == 0 ? 10 : 16, hh, 4), Pd, 0, "pixel");
            for (int c = -1; c <= 1; c += 2)
                cubo(out, P(x + c * 5, hh + 1.5, z), P(3, 3, 4), Pd, 0, "pixel");
            // Only walls whose h value is above 0.35 get a window. Its alpha jumps from 0.6 to 1.0
            // on one step in four of floor(2 tq + i).
            if (h(i, 82) > 0.35) // janelas salpicadas, acendendo/apagando
                cubo(out, P(x + 2.0 * hs(i, 83), hh * 0.6, z + 2.1), P(2.0, 2.4, 0.3), Pl,
                        0.6 + 0.4 * (modulo(Math.floor(tq * 2.0 + i), 4) == 0 ? 1 : 0), "pixel");
        }
        // micro-pixels em posições quantizadas que saltam com o tempo,
        // longe do centro da cena
        int nc = nq(ctx, 28);
        // salto steps four times per unit of tq. Adding it to i × 131 gives a new key for each
        // pixel, so all positions jump together on each step.
        int salto = (int) Math.floor(tq * 4.0);
        for (int i = 0; i < nc; i++) {
            int k = i * 131 + salto;
            double x = 16.0 * hs(k, 91), y = 9.0 + 20.0 * h(k, 92),
                    z = MZ - 4.0 - 24.0 * h(k, 93);
            // Pixels that land within 2 in x and 3 in z of MZ are skipped.
            if (Math.abs(x) < 2 && Math.abs(z - MZ) < 3) continue;
            // One value in three of floor(8 tq + i) mod 3 hides the pixel, which makes each one
            // blink.
            if (modulo(Math.floor(tq * 8 + i), 3) == 0) continue; // pisca
            double s = bt[1] < 0.2 ? 0.7 : 0.45; // cresce na batida
            // Positions are rounded to a 0.5 grid; the size is 0.7 early in the beat and 0.45
            // after.
            cubo(out, P(Math.round(x * 2) / 2.0, Math.round(y * 2) / 2.0, Math.round(z * 2) / 2.0),
                    P(s, s, 0.2), i % 3 == 0 ? Po : Pl, 1.0, "pixel");
        }
    }

    //PLANEJAMENTO: V · CATEDRAL

    static final double[] CATP_MADEIRA = H("#4a2c1c"), CATP_LUZ = H("#ffd8a0");
    static final double[] CATP_SOMBRA = H("#0c0812"), CATP_LONGE = H("#120a1e");

    /**
     * Places a point alto above the yAbobora height at (x, z).
     */
    static double[] naAbobora(double x, double z, double alto) {
        return P(x, yAbobora(x, z) + alto, z);
    }

    static void catedral(double t, Ctx ctx, List<Peca> out) {
        // Wraps time into [0, 1) over a period of 120/70 ≈ 1.714; this phase drives the beam
        // pulse.
        double fc = modulo(t / (120.0 / 70), 1);
        // bancos de madeira dos dois lados
        for (double z = 28; z >= -16; z -= 5.5) {
            for (int lado : new int[]{-1, 1}) {
                double x = lado * 8.6;
                // The seat, the back (0.75 behind) and an end piece (on the side toward the aisle)
                // make up one bench per side.
                cubo(out, P(x, 1.1, z), P(8.2, 0.5, 1.6), CATP_MADEIRA, 0, "tabua");
                cubo(out, P(x, 2.0, z + 0.75), P(8.2, 1.9, 0.3), CATP_MADEIRA, 0, "tabua");
                cubo(out, P(x - lado * 4.0, 1.4, z + 0.1), P(0.3, 2.8, 1.9), CAT_PEDRA_ESC, 0, "tabua");
            }
        }
        // lustres: anel de ouro pendurado por corrente, com chamas ao redor
        int nc = nq(ctx, 3);
        // nq(ctx, 3) keeps the first nc of these z values: only 22 on LOW (3 / 2 = 1), and 22 and
        // 4 on MEDIUM (9 / 4 = 2).
        double[] zs = {22, 4, -14};
        for (int k = 0; k < nc; k++) {
            double z = zs[k], y = 37 + 0.4 * Math.sin(t * 0.7 + k), g = 0.06 * Math.sin(t * 0.9 + k * 2);
            double[] c = P(0, y, z);
            // The ring's first axis tilts by g, up to ±0.06 rad, so the ring rocks slowly.
            anelCubos(out, c, P(Math.cos(g), Math.sin(g), 0), P(0, 0, 1),
                    3.2, 8, 0.4, 0.4, CAT_OURO, 0.25, "liso", 0);
            // The chain runs from just above the ring's centre up to y = 51.5.
            fita(out, "SOMBRA", new double[][]{add(c, P(0, 0.2, 0)), P(0, 51.5, z)}, 0.14, 0.95, CAT_CHUMBO);
            // chamas ao redor do anel
            for (int i = 0; i < 8; i++) {
                double a = i / 8.0 * Math.PI * 2;
                // The flames sit on the same 3.2 radius as the ring. Seed i + k × 8 gives each of
                // the up to 24 flames its own value.
                chama(out, P(3.2 * Math.cos(a), y + 0.35, z + 3.2 * Math.sin(a)), 0.55, t, i + k * 8);
            }
            spr(out, "BRILHO", c, 16, CATP_LUZ, 0.18);
        }
        // ROSÁCEA — três feixes de luz pulsando, sem geometria
        double[] R0 = ROSACEA_C;
        // The pulse is computed once and shared by all three beams.
        double pulse = pulso(fc, 3.0);
        for (int i = -1; i <= 1; i++) {
            // feixe da rosácea ao chão
            double[] a = P(R0[0] + i * 3, R0[1] - 2, R0[2] + 1.5), b = P(i * 9, 0.2, 8 + 4 * Math.abs(i));
            // The beam from the window to the floor has its middle point at the halfway lerp. The
            // centre beam is 8.5 wide and the side beams 7; their alpha moves between 0.06 and
            // 0.11 with the pulse.
            fita(out, "GLOW", new double[][]{a, lerp(a, b, 0.5), b}, 8.5 - Math.abs(i) * 1.5, 0.06 + 0.05 * pulse,
                    i == 0 ? CATP_LUZ : (i < 0 ? H("#c070ff") : H("#40d0c0")));
            // partículas ao longo do feixe
            int nd = nq(ctx, 6);
            for (int j = 0; j < nd; j++) {
                // Each particle travels the beam once every 1 / 0.03 ≈ 33.3 time units. Its alpha
                // of 0.5 × sin(πu) fades to 0 at both ends.
                double u = modulo(h(j + i * 10, 101) + t * 0.03, 1);
                double[] p = add(lerp(a, b, u), P(2.2 * hs(j + i * 10, 102), 0.8 * Math.sin(t * 0.8 + j), 2.2 * hs(j + i * 10, 103)));
                spr(out, "BRILHO", p, 0.35 + 0.3 * h(j, 104), CATP_LUZ, 0.5 * Math.sin(Math.PI * u));
            }
        }
        // nave: arcobotantes e colunas de pedra dos dois lados
        for (double z : new double[]{34, 22, 10, -2, -14, -26}) {
            for (int lado : new int[]{-1, 1}) {
                segmento(out, P(lado * 17.6, 35, z), P(lado * 27, 15, z), 1.3, 1.3, CAT_PEDRA_ESC, 0, "pedra");
                cubo(out, P(lado * 27.5, 13, z), P(2.6, 26, 2.6), CAT_PEDRA, 0, "pedra");
                cubo(out, P(lado * 27.5, 28.5, z), P(1.6, 5, 1.6), CAT_PEDRA_ESC, 0, "pedra", rotY(Math.PI / 4));
            }
        }
        // agulhas no fundo longínquo
        double R = longe("catedral", 150);
        for (int i = 0; i < 14; i++) {
            // arco de -2.3 a 2.3 rad dividido em 14 posições
            double a = -2.3 + i * (4.6 / 13.0) + 0.1 * hs(i, 111), r = R * (0.9 + 0.25 * h(i, 112));
            // Fourteen spires on an arc from -2.3 to 2.3 rad (step ≈ 0.354) sit on a circle
            // centred at x = 0, z = MZ. Every third one (i = 0, 3, 6, 9, 12) gets an orange glow.
            double hh = 30.0 + 40.0 * h(i, 113), x = r * Math.sin(a), z = MZ - r * Math.cos(a);
            cubo(out, P(x, hh / 2, z), P(5, hh, 5), CATP_LONGE, 0, "pedra", rotY(Math.PI / 4));
            cubo(out, P(x, hh + 6, z), P(2.4, 12, 2.4), CATP_LONGE, 0, "pedra", rotY(Math.PI / 4));
            if (i % 3 == 0) spr(out, "BRILHO", P(x, hh * 0.7, z), 3.0, H("#ff9a40"), 0.5);
        }    }

    //PLANEJAMENTO: VI · GIGANTE

    static final double[] GIGP_SEMENTE = H("#f3e2b8"), GIGP_ARANHA = H("#1a0f1f"), GIGP_OLHO = H("#ff3a2a"),
            GIGP_FIO = H("#e8e4ff");
    static final double[] GIGP_SOMBRA = H("#3a1404"), GIGP_LONGE = H("#2a1e3a");
    static final double[] GIGP_CERA = H("#efe4c8");
    static final double[][] GIGP_BALA = {H("#9a4aff"), H("#ff8a1a"), H("#4ad06a")};

    /**
     * Places pieces on the abobora surface aligned to its normal (seeds, three-part candies, two
     * stalks), a hanging eight-legged figure, two giant candles, and a far ring of towers and a
     * hat.
     */
    static void gigante(double t, Ctx ctx, List<Peca> out) {
        // 6 sementes deitadas sobre a casca da abóbora, alinhadas à normal
        double[][] SEMENTES = {{-16, -4, 0.4}, {-22, 14, 1.9}, {18, -12, 2.6},
                {24, 2, 0.9}, {-8, -20, 1.3}, {12, -24, 2.2}};
        for (int i = 0; i < SEMENTES.length; i++) {
            // The third SEMENTES column is a yaw angle. er is that horizontal direction, et = n ×
            // er, and ez = et × n, which gives an orthogonal frame whose y axis follows the
            // surface normal for eulerDeEixos.
            double x = SEMENTES[i][0], z = SEMENTES[i][1];
            double[] n = normalAbobora(x, z), c = naAbobora(x, z, 0.3);
            double[] er = norm(P(Math.cos(SEMENTES[i][2]), 0, Math.sin(SEMENTES[i][2])));
            double[] et = norm(cross(n, er)), ez = cross(et, n);
            cubo(out, c, P(2.4, 0.6, 3.6), GIGP_SEMENTE, 0.05, "cera", eulerDeEixos(et, n, ez));
            // sombra no ponto de apoio
            sombra(out, naAbobora(x, z, 0.0), n, 2.4, GIGP_SOMBRA, 0.35);
        }
        // balas: corpo + duas pontas, alinhadas à superfície
        double[][] BALAS = {{-26, -14}, {28, 18}, {-4, -30}};
        for (int i = 0; i < BALAS.length; i++) {
            // The candy body sits 1.1 above the surface. Its two end pieces sit ±2.3 along et, so
            // they line up along the tangent, and their shadow is laid at surface height.
            double x = BALAS[i][0], z = BALAS[i][1];
            double[] n = normalAbobora(x, z), c = naAbobora(x, z, 1.1);
            double[] er = norm(P(Math.cos(i * 1.7), 0, Math.sin(i * 1.7)));
            double[] et = norm(cross(n, er)), ez = cross(et, n);
            double[] rot = eulerDeEixos(et, n, ez);
            cubo(out, c, P(3.2, 2.0, 2.0), GIGP_BALA[i], 0.12, "liso", rot);
            cubo(out, add(c, mul(et, 2.3)), P(1.4, 1.6, 1.6), GIGP_BALA[i], 0.12, "liso", eulerDeEixos(et, n, ez));
            cubo(out, add(c, mul(et, -2.3)), P(1.4, 1.6, 1.6), GIGP_BALA[i], 0.12, "liso", eulerDeEixos(et, n, ez));
            sombra(out, naAbobora(x, z, 0.0), n, 3.2, GIGP_SOMBRA, 0.4);
        }
        // ARANHA pendurada por um fio, subindo e descendo devagar.
        // Corpo escuro, 4 pares de pernas, olhos vermelhos
        double[] A = P(-17, 27 + 2.0 * Math.sin(t * 0.6), -2);
        fita(out, "NUCLEO", new double[][]{add(A, P(0, 2.4, 0)), P(-17, 140, -2)}, 0.12, 0.55, GIGP_FIO);
        bola(out, A, 2.6, GIGP_ARANHA, 0.03, "liso");
        bola(out, add(A, P(0, -1.2, 2.6)), 1.5, GIGP_ARANHA, 0.03, "liso");
        for (int s : new int[]{-1, 1}) {
            // olho na frente da cabeça
            spr(out, "BRILHO", add(A, P(s * 0.6, -0.9, 3.9)), 1.4, GIGP_OLHO, 0.85);
            // 4 pernas dobradas: coxa da barriga ao joelho, canela descendo
            for (int k = 0; k < 4; k++) {
                // The four legs per side fan out with a from -0.9 to 0.9 in steps of 0.6. Each
                // knee lifts 2.6 plus a small sway, and each foot drops 4.2 below its knee.
                double a = -0.9 + k * 0.6, w = 0.25 * Math.sin(t * 1.6 + k + s);
                double[] j0 = add(A, P(s * 1.8, 0, 1.6 * Math.sin(a) * 1.4));
                double[] j1 = add(j0, P(s * 3.6, 2.6 + w, 2.2 * Math.sin(a)));
                double[] j2 = add(j1, P(s * 1.6, -4.2, 1.2 * Math.sin(a)));
                segmento(out, j0, j1, 0.45, 0.45, GIGP_ARANHA, 0.03, "liso");
                segmento(out, j1, j2, 0.38, 0.38, GIGP_ARANHA, 0.03, "liso");
            }
        }
        // velas gigantes de cera nas bordas, com chama no topo
        double[][] VELAS = {{74, -66, 70}, {-96, 8, 46}};
        // Each VELAS row is x, z and height. A second, identical block rotated 45° gives an
        // eight-sided column, topped by a wick, a flame and a wide glow 6 above the top.
        for (int i = 0; i < VELAS.length; i++) {
            double[] b = naAbobora(VELAS[i][0], VELAS[i][1], 0);
            double vh = VELAS[i][2];
            cubo(out, P(b[0], b[1] + vh / 2, b[2]), P(12, vh, 12), GIGP_CERA, 0.06, "cera");
            // segundo bloco girado 45°
            cubo(out, P(b[0], b[1] + vh / 2, b[2]), P(12, vh, 12), GIGP_CERA, 0.06, "cera", rotY(Math.PI / 4));
            cubo(out, P(b[0], b[1] + vh + 1.5, b[2]), P(1.0, 3.0, 1.0), GIG_PAVIO, 0, "liso");
            chama(out, P(b[0], b[1] + vh + 3, b[2]), 7.0, t, i + 1);
            spr(out, "BRILHO", P(b[0], b[1] + vh + 6, b[2]), 50.0, COR_CHAMA, 0.18);
        }
        // dois talos curvos sobre a casca da abóbora
        for (int v = 0; v < 2; v++) {
            // anterior is null for the first point, so each stalk of ten points draws nine
            // segments; its radius grows from 14 to 77 while the angle bends by 0.09 per step.
            double[] anterior = null;
            for (int i = 0; i <= 9; i++) {
                double a = (v == 0 ? 1.9 : 4.4) + i * 0.09 + 0.05 * Math.sin(i * 1.3);
                double r = 14 + i * 7;
                double[] p = naAbobora(r * Math.sin(a), 10.0 + r * Math.cos(a), 0.9);
                if (anterior != null)
                    segmento(out, anterior, p, 1.6, 1.4, GIG_TALO_ESC, 0, "gomos");
                anterior = p;
            }
        }
        // torres de cera ao longe, com brilho de chama no topo
        double R = 300;
        for (int i = 0; i < 6; i++) {
            double a = -2.4 + i * 0.95, x = R * Math.sin(a), z = 10 - R * Math.cos(a);
            double hh = 80.0 + 70.0 * h(i, 121);
            cubo(out, P(x, -60 + hh / 2, z), P(34, hh, 34), GIGP_LONGE, 0, "cera", rotY(a));
            spr(out, "BRILHO", P(x, -60 + hh + 8, z), 26.0, COR_CHAMA, 0.4);
        }
        // chapéu ao longe: aba + copa em camadas tortas
        double[] HAT = P(-250, -70, -230);
        // The brim is followed by five stacked layers that shrink by 9 per step and shift and tilt
        // a little more each time.
        cubo(out, add(HAT, P(0, 2, 0)), P(90, 4, 90), GIGP_LONGE, 0, "liso", rotY(0.3)); // aba
        for (int s = 0; s < 5; s++)
            cubo(out, add(HAT, P(3 * s, 14 + s * 20, -2 * s)), P(46 - s * 9, 22, 46 - s * 9),
                    GIGP_LONGE, 0, "liso", P(0.05 * s, 0.3 + 0.1 * s, 0.08 * s));    }

    //PLANEJAMENTO: VII · SERPENTE

    static final double[] SERP_POSTE = H("#6a3a10"), SERP_LANTERNA = H("#ff9a3a"),
            SERP_ROCHA = H("#b0602a"), SERP_GRAMA = H("#5aa83a"), SERP_TRONCO = H("#6a4a2a"), SERP_COPA = H("#3a8a3a");

    /**
     * Places scrolling path posts and clouds, four drifting islands and a far ring of clouds. The
     * path waves up and down once the serpente interaction has passed its turn point.
     */
    static void serpente(double t, Ctx ctx, List<Peca> out) {
        double tl = ctx.tl0(), V0 = 26, ZA = -330, ZB = 30;
        // acorda: depois da virada da interação "serpente", o caminho passa a ondular
        Inter I = ctx.inter;
        // Ramps from 0 to 1 over one time unit after tlVirada, or 3.43 when that is null; for
        // example, I.tl() = 3.93 with the fallback gives 0.5. It is 0 when there is no interaction
        // or the id differs.
        double acorda = I != null && "serpente".equals(I.id())
                ? clamp((I.tl() - (ctx.tlVirada != null ? ctx.tlVirada : 3.43)) / 1.0, 0, 1) : 0;
        // altura do caminho em z
        DoubleUnaryOperator yR = z1 -> 9.0 + acorda * 2.6 * Math.sin(z1 * 0.09 - t * 3.2);
        // POSTES com lanternas seguindo o caminho
        int np = nq(ctx, 10);
        // With acorda at 0, yR is a flat 9. At full acorda, the height waves ±2.6 along z and
        // moves over time.
        for (int k = 0; k < np; k++) {
            double z = rola(-k * 36 - 6, V0, tl, ZA, ZB);
            // s subtracts the scroll offset V0·tl from z, so caminhoX reads the bend at the post's
            // own fixed spot along the path.
            double s = z - V0 * tl, x0 = caminhoX(s), y = yR.applyAsDouble(z) + 0.5;
            double sg = surge(z, ZA, 40); // surge ao longe
            if (sg <= 0.02) continue;
            for (int lado : new int[]{-1, 1}) {
                double x = x0 + lado * 2.6; // nas duas margens do caminho
                // All three parts are raised and scaled by sg, so each post grows out of the path
                // as it appears in the distance.
                cubo(out, P(x, y + 0.5 * sg, z), escala(P(0.3, 1, 0.3), sg), SERP_POSTE, 0, "tabua");        // poste baixo
                cubo(out, P(x, y + 1.25 * sg, z), escala(P(0.7, 0.8, 0.7), sg), SERP_LANTERNA, 0.9, "papel"); // lanterna
                spr(out, "BRILHO", P(x, y + 1.25 * sg, z), 2.6 * sg, SERP_LANTERNA, 0.6);                     // halo
            }
        }
        // nuvens de blocos dos dois lados do caminho
        int nn = nq(ctx, 8);
        // Each cloud is a wide base plus two smaller cubes, sized by e from 4 to 7 and placed on
        // alternating sides 15 to 29 from x = 0.
        for (int i = 0; i < nn; i++) {
            double lado = i % 2 == 0 ? -1 : 1;
            double x = lado * (15.0 + 14.0 * h(i, 131)), y = -4.0 + 6.0 * h(i, 132),
                    z = rola(-i * 41 - 15, V0, tl, ZA, ZB);
            double e = 4.0 + 3.0 * h(i, 133);
            cubo(out, P(x, y, z), P(e * 2.4, e * 0.6, e * 1.6), SER_NUVEM_B, 0.15, "nuvem"); // achatado-largo
            cubo(out, P(x - e * 0.4, y + e * 0.5, z), P(e * 1.2, e * 0.9, e * 1.1), SER_NUVEM, 0.2, "nuvem");
            cubo(out, P(x + e * 0.5, y + e * 0.35, z + e * 0.2), P(e * 0.9, e * 0.7, e * 0.9), SER_NUVEM, 0.2, "nuvem");
        }
        // ILHAS FLUTUANTES: torrão de pedra suspenso, tampo de grama e uma árvore
        // em miniatura
        for (int i = 0; i < 4; i++) {
            // Islands alternate sides at ±60 to 90. Their z increases by V0 × 0.35 = 9.1 per unit
            // of tl without wrapping, and they bob ±1.5.
            double lado = i % 2 == 0 ? 1 : -1, x = lado * (60.0 + 30.0 * h(i, 141)),
                    y = 16.0 + 22.0 * h(i, 142) + 1.5 * Math.sin(t * 0.4 + i),
                    z = -60 - i * 60 + V0 * 0.35 * tl; // derivam devagar
            bola(out, P(x, y, z), 7, SERP_ROCHA, 0.08, "pedra", 0.7);            // torrão de rocha
            disco(out, "DISCO_SOLIDO", P(x, y + 4.7, z), CIMA, 9.2, SERP_GRAMA, 1.0, 0.2); // tampo de grama
            cubo(out, P(x + 2, y + 8, z), P(1.0, 6, 1.0), SERP_TRONCO, 0, "liso"); // tronquinho
            cubo(out, P(x + 2, y + 12, z), P(5, 4, 5), SERP_COPA, 0.08, "liso");          // copa
            spr(out, "BRILHO", P(x, y + 2, z), 22, SER_ANEL, 0.12);               // brilho sob a ilha
        }
        // nuvens ao longe
        double R = longe("serpente", 300);
        // Eight clusters use longe with a fallback of 300, at angles from -2.0 step 0.57. Three
        // balls per cluster stack at y = -10, 20 and 50 and shrink by 8 per level.
        for (int i = 0; i < 8; i++) {
            double a = -2.0 + i * 0.57, r = R * (0.95 + 0.2 * h(i, 151)), x = r * Math.sin(a), z = 10 - r * Math.cos(a);
            for (int s = 0; s < 3; s++) {
                double rr = 34 - s * 8 + 6 * h(i * 3 + s, 152);
                bola(out, P(x + 14.0 * hs(i * 3 + s, 153), -10 + s * 30, z), rr,
                        s % 2 == 0 ? SER_NUVEM_B : SER_NUVEM, 0.25, "nuvem", 0.8);
            }
        }
    }

    //PLANEJAMENTO: VIII · ESCOLHA

    static void escolha(double t, Ctx ctx, List<Peca> out) {
        // fecha is eased once here and eased again with ein when positions are blended, so the
        // pull toward the slots starts slowly.
        double fecha = ease(fechaEscolha(ctx));
        // dois lados: balas à esquerda e ossinhos à direita, que se recolhem
        // às fendas conforme a escolha fecha
        double[] A = posFenda(ctx, "f_escolha_a"), B = posFenda(ctx, "f_escolha_b");
        // Even i goes to the A side (x < 0) and odd i to the B side. Each base floats inside x 22
        // to 46, y 2 to 36, z -70 to -10 before blending.
        int nd = nq(ctx, 16);
        for (int i = 0; i < nd; i++) {
            int lado = i % 2 == 0 ? -1 : 1;
            double f = h(i, 161) * 6;
            double[] base = P(lado * (22 + 24 * h(i, 162)) + Math.sin(t * 0.3 + f) * 1.5,
                    2 + 34 * h(i, 163) + Math.sin(t * 0.5 + f) * 1.2, -70 + 60 * h(i, 164));
            // Blends from the base position at fecha = 0 to the slot position at fecha = 1.
            double[] p = lerp(base, lado < 0 ? A : B, ein(fecha));
            double[] rot = P(t * 0.6 + f, t * 0.4 + f * 2, 0);
            // The size drops to 40% when fecha reaches 1.
            double e = (1.2 + 0.8 * h(i, 165)) * (1 - 0.6 * fecha);
            if (lado < 0) {
                // bala embrulhada: corpo + papel
                cubo(out, p, P(1.4 * e, 1.0 * e, 1.0 * e), ESC_BALA[i % 4], 0.25, "liso", rot);
                cubo(out, p, P(2.8 * e, 0.9 * e, 0.12), ESC_PAPEL, 0.10, "liso", rot);
            } else {
                // ossinho: haste + duas pontas
                double[] dn = norm(P(Math.cos(rot[0]), Math.sin(rot[0]) * 0.4, Math.sin(rot[1])));
                double[] a = add(p, mul(dn, -1.6 * e)), b = add(p, mul(dn, 1.6 * e));
                segmento(out, a, b, 0.5 * e, 0.5 * e, ESC_OSSO, 0.05, "osso");
                cubo(out, a, P(e, e, e), ESC_OSSO, 0.05, "osso");
                cubo(out, b, P(e, e, e), ESC_OSSO, 0.05, "osso");
            }
        }
        // ilhas ao longe: a doce à esquerda (IC), a de osso à direita (IO),
        // flutuando em fase oposta
        double bob = Math.sin(t * 0.4) * 1.5;
        // The two islands mirror each other in x and bob in opposite directions by ±1.5.
        double[] IC = P(-78, -2 + bob, -110), IO = P(78, -2 - bob, -110);
        // lado doce: nuvem + 3 pirulitos (palito alto, disco colorido no topo)
        bola(out, IC, 14, H("#f6a8cf"), 0.15, "nuvem", 0.45);
        // Three sticks are spaced 8 apart in x, each topped by a solid disc facing +z and coloured
        // by index.
        for (int i = 0; i < 3; i++) {
            double[] b = add(IC, P(-8 + i * 8, 6, -4 + 3 * i));
            cubo(out, add(b, P(0, 4, 0)), P(0.8, 8, 0.8), ESC_PALITO, 0, "liso");
            disco(out, "DISCO_SOLIDO", add(b, P(0, 9, 0.6)), P(0, 0, 1), 3.0, ESC_BALA[i], 1.0, 0.35);
        }
        // lado osso: pedra + ossos + caveira
        bola(out, IO, 14, H("#b8a07e"), 0.05, "pedra", 0.45);
        // Three rods rise from the island top with z spacing 6; the ball and two glow sprites
        // beside them sit on the island's +x side.
        for (int i = 0; i < 3; i++) {
            segmento(out, add(IO, P(-8, 6, -6 + 6 * i)), add(IO, P(-2, 16, -6 + 6 * i)),
                    1.0, 1.0, ESC_OSSO, 0.05, "osso");
        }
        bola(out, add(IO, P(6, 9, 0)), 4, ESC_OSSO, 0.08, "osso");
        // olhos da caveira
        spr(out, "BRILHO", add(IO, P(4.6, 9.5, 3.4)), 2.2, ESC_OLHO, 0.8);
        spr(out, "BRILHO", add(IO, P(7.4, 9.5, 3.4)), 2.2, ESC_OLHO, 0.8);
        // partículas: balinhas caindo de um lado, poeira subindo do outro
        int nc = nq(ctx, 30);
        // Each particle wraps in a 40-unit band from y = -4 to 36. Even i falls at 1.2 per time
        // unit as small spinning cubes; odd i rises at 0.8 as dust sprites.
        for (int i = 0; i < nc; i++) {
            int lado = i % 2 == 0 ? -1 : 1;
            double x = lado * (4 + 26 * h(i, 171));
            double y = modulo(h(i, 172) * 40 + t * (lado < 0 ? -1.2 : 0.8), 40) - 4;
            double z = -40 + 50 * h(i, 173);
            double g = t * 2 + i;
            if (lado < 0) {
                cubo(out, P(x, y, z), P(0.16, 0.5, 0.16), ESC_BALA[i % 4], 0.4, "liso", P(g, g * 0.7, 0));
            } else {
                spr(out, "PUFF", P(x, y, z), 0.9 + 0.6 * h(i, 174), H("#8a8078"), 0.35);
            }
        }    }

    //PLANEJAMENTO: IX · HALLOWEEN DOS DOCES

    static final double[] DOCP_SOMBRA = H("#8a3a6a"), DOCP_CARAMELO = H("#e09a3a"), DOCP_POCA = H("#c8782a");
    static final double[][] DOCP_PASTEL = {H("#ffc0e0"), H("#c8f0e0"), H("#e0c8ff"), H("#fff0c0")};
    static final double[][] PIR = {{-16, -8}, {14, -14}, {-30, 6}, {26, 2}, {-8, -22}, {34, -20}, {-24, -26}};
    static final double[][] PIR2 = {{-20, -40}, {22, -36}, {-38, -16}, {42, -6}, {-12, -52}, {8, -46}};

    /**
     * The shadows for the fixed PIR spots and for both montagem lists go down first, then the
     * scrolling pieces and distant clouds. p, the beat pulse, is shared by every size and wobble
     * below.
     */
    static void doces(double t, Ctx ctx, List<Peca> out) {
        double p = pulso(batida(t)[1], 6.0);
        // In L[0] rows, [0] and [1] are x and z and [3] scales the shadow. L[1] rows use x + 0.8.
        double[][][] L = (double[][][]) montagem("doces");
        for (int i = 0; i < PIR.length; i++) sombra(out, P(PIR[i][0], 0, PIR[i][1]), CIMA, 1.6, DOCP_SOMBRA, 0.35);
        for (double[] g : L[0]) sombra(out, P(g[0], 0, g[1]), CIMA, 2.2 * g[3], DOCP_SOMBRA, 0.3);
        for (double[] b : L[1]) sombra(out, P(b[0] + 0.8, 0, b[1]), CIMA, 1.3, DOCP_SOMBRA, 0.3);
        sombra(out, P(-22, 0, -30), CIMA, 9.0, DOCP_SOMBRA, 0.3);
        // pirulitos no fundo, com espiral girando voltada para a câmera
        int np = nq(ctx, PIR2.length);
        // Uses up to six PIR2 entries: 3 on LOW and 4 on MEDIUM.
        for (int i = 0; i < np; i++) {
            double x = PIR2[i][0], z = PIR2[i][1], hh = 14 + (i % 3) * 3;
            double rr = 4 * (1 + 0.08 * p); // cresce na batida
            double[] c = P(x, hh + 3.5, z);
            // n is the horizontal direction from the piece toward CAM_DOCES, so the disc and
            // spiral turn to face that point; eu is the sideways axis in the disc's plane.
            double[] n = norm(P(CAM_DOCES[0] - x, 0, CAM_DOCES[2] - z)), eu = norm(cross(CIMA, n));
            cubo(out, P(x, hh / 2, z), P(0.9, hh, 0.9), DOC_PALITO, 0, "liso");               // palito
            disco(out, "DISCO_SOLIDO", c, n, rr, DOC_PIRULITO[(i + 1) % 4], 1, 0.25);        // disco do pirulito
            // espiral: fita em 2 voltas planas
            double[][] esp = new double[17][];
            // 17 points cover two turns (4π) in the disc plane. The radius grows from 0.3 to 3.5,
            // the whole spiral spins at 2 rad per time unit, and it sits 0.06 in front of the
            // disc.
            for (int j = 0; j <= 16; j++) {
                double a = j / 16.0 * Math.PI * 2 * 2 - t * 2.0, q = 0.3 + 3.2 * j / 16.0;
                esp[j] = add(add(c, mul(n, 0.06)), add(mul(eu, q * Math.cos(a)), mul(CIMA, q * Math.sin(a))));
            }
            fita(out, "NUCLEO", esp, 0.4, 0.9, DOC_ESPIRAL);
            // sombra no CHÃO, ao pé
            sombra(out, P(x, 0, z), CIMA, 1.7, DOCP_SOMBRA, 0.35);
            // gota de caramelo caindo do disco; gota e poça no mesmo ciclo u
            double ciclo = 1.6 + 0.5 * h(i, 181), u = modulo(t / ciclo + h(i, 182), 1);
            // The drop falls quadratically from just under the disc to y = 0; at u = 0.5 it is at
            // 0.75 of its start height.
            double y0 = hh + 3.5 - rr * 0.9, yy = y0 - y0 * u * u;
            cubo(out, add(P(x, 0, z), add(mul(eu, 0.6), P(0, yy, 0))), P(0.28, 0.55 + 0.4 * u, 0.28), DOCP_CARAMELO, 0.3, "liso");
            // The pool appears only in the last 8% of the cycle, growing from radius 0.8 to 1.04.
            if (u > 0.92) disco(out, "DISCO_SOLIDO", add(P(x, 0.04, z), mul(eu, 0.6)), CIMA, 0.8 + 3.0 * (u - 0.92), DOCP_POCA, 1.0, 0.20);
        }
        // 4 poças de calda de caramelo que piscam
        double[][] POCAS = {{-14, -12, 4.5}, {20, -22, 3.5}, {-32, 2, 3.0}, {32, -2, 4.0}};
        // Each POCAS row is x, z and radius. The radius swells 4% on the pulse, and the alpha
        // waves between 0.10 and 0.40.
        for (int i = 0; i < POCAS.length; i++)
            disco(out, "DISCO_SOLIDO", P(POCAS[i][0], 0.035, POCAS[i][1]), CIMA, POCAS[i][2] * (1 + 0.04 * p), DOCP_POCA, 1.0, 0.25 + 0.15 * Math.sin(t * 2 + i));
        // 8 gominhas
        int ng = nq(ctx, 8);
        // Pieces sit on an arc around MZ at a distance of 16 to 32. Any that land with x > -4 and
        // z > 0 are skipped. The pulse squashes height by up to 12% and widens by up to 7%.
        for (int i = 0; i < ng; i++) {
            double a = 2.4 + i * 0.5 + 0.2 * hs(i, 191), d = 16 + 16 * h(i, 192);
            double x = d * Math.sin(a), z = MZ - d * Math.cos(a), e = 0.9 + 0.5 * h(i, 193), sy = 1 - 0.12 * p, sx = 1 + 0.07 * p; // respira com a música
            if (x > -4 && z > 0) continue;
            cubo(out, P(x, e * sy, z), P(3.2 * e * sx, 2.0 * e * sy, 3.2 * e * sx), DOC_GOMA[(i + 2) % 4], 0.2, "liso"); // corpo
            cubo(out, P(x, 2.4 * e * sy, z), P(2.0 * e * sx, 1.4 * e * sy, 2.0 * e * sx), DOC_GOMA[(i + 2) % 4], 0.2, "liso"); // cabeça
            sombra(out, P(x, 0, z), CIMA, 2.2 * e, DOCP_SOMBRA, 0.3);
        }
        // 4 copinhos com sorvete no fundo, LONGE da arena
        double[][] CUP = {{-70, -60}, {66, -78}, {-96, 10}, {92, -10}};
        // The ice-cream ball and the top piece ride up by the pulse factor j, and the ball's last
        // argument also scales with j.
        for (int i = 0; i < CUP.length; i++) {
            double x = CUP[i][0], z = CUP[i][1], s = 1 + 0.15 * h(i, 201), j = 1 + 0.05 * p; // sorvete e cereja pulsam na batida
            cubo(out, P(x, 5 * s, z), P(18 * s, 10 * s, 18 * s), DOCP_PASTEL[i % 4], 0.05, "gomos", rotY(Math.PI / 8)); // copinho
            bola(out, P(x, 13 * s * j, z), 11 * s, DOC_PIRULITO[i % 4], 0.12, "nuvem", 0.75 * j);            // bola de sorvete
            bola(out, P(x, 21 * s * j, z), 2.4 * s, H("#ff2a4a"), 0.3, "liso");                            // cereja
            sombra(out, P(x, 0, z), CIMA, 11 * s, DOCP_SOMBRA, 0.3);
        }
        // nuvens de algodão doce ao LONGE, em blocos tortos de cores pastel
        double R = longe("doces", 190);
        // Seven clusters use longe with a fallback of 190. Three stacked layers shrink 30% per
        // step and each is turned a further 0.4 rad.
        for (int i = 0; i < 7; i++) {
            double a = -2.3 + i * 0.75 + 0.1 * hs(i, 211), r = R * (0.95 + 0.15 * h(i, 212));
            double x = r * Math.sin(a), z = MZ - r * Math.cos(a), w = 60 + 40 * h(i, 213);
            for (int s = 0; s < 3; s++) {
                cubo(out, P(x, 8 + s * 14, z), P(w * (1 - 0.3 * s), 16, w * (1 - 0.3 * s)),
                        DOCP_PASTEL[(i + s) % 4], 0.12, "nuvem", rotY(a + s * 0.4));
            }
        }    }

    //PLANEJAMENTO: X · OSSOS

    static final double[] OSSP_SOMBRA = H("#5a2a18"), OSSP_POEIRA = H("#d8b898"), OSSP_MESA = H("#3a120c"), OSSP_MESA_B = H("#4a1a12");

    /**
     * Lays shadows for fixed spots and for montagem list L[1], then draws ground pieces with eyes
     * that glow on the beat, two fences, a spine with ribs, two towers, a far ring of tables and
     * drifting dust.
     */
    static void ossos(double t, Ctx ctx, List<Peca> out) {
        double[][][] L = (double[][][]) montagem("ossos");
        double pb = pulso(batida(t)[1], 4.0);
        // sombras projetadas
        sombra(out, P(-34, 0, -62), CIMA, 13.0, OSSP_SOMBRA, 0.35);
        for (double[] xz : new double[][]{{40, -80}, {-70, -40}, {70, -10}, {-50, -110}})
            sombra(out, P(xz[0], 0, xz[1]), CIMA, 3.0, OSSP_SOMBRA, 0.35);
        for (double[] o : L[1]) sombra(out, P(o[0], 0, o[1]), CIMA, 1.1, OSSP_SOMBRA, 0.25);
        // sombras nas duas fileiras laterais
        for (double z : new double[]{-40, -30, -20, -10, 0, 10})
            for (int s : new int[]{-1, 1}) sombra(out, P(s * 19.2, 0, z + 4), CIMA, 1.5, OSSP_SOMBRA, 0.3);
        // caveiras no chão, olhos brilhando na batida
        double[][] CAV = {{-18, -6, 0.6}, {22, -12, 2.4}, {-28, 12, 1.2}, {16, -28, 0.2}, {-6, -34, 1.8}};
        for (int i = 0; i < CAV.length; i++) {
            // f is the facing direction for yaw a and ld the sideways axis at right angles to it;
            // the lower piece sits 0.9 forward and 0.6 down.
            double x = CAV[i][0], z = CAV[i][1], a = CAV[i][2];
            double[] c = P(x, 0.9, z);
            double[] f = P(Math.sin(a), 0, Math.cos(a)), ld = P(Math.cos(a), 0, -Math.sin(a));
            bola(out, c, 1.3, OSS_OSSO, 0.04, "osso", 0.9);
            cubo(out, add(c, add(mul(f, 0.9), P(0, -0.6, 0))), P(1.6, 0.6, 1.0), OSS_OSSO_ESC, 0.03, "osso", rotY(a)); // mandíbula
            for (int s : new int[]{-1, 1}) {
                // Two sockets sit ±0.45 to each side, 1.25 forward. Each glow sits another 0.3
                // forward and grows with the beat pulse pb.
                double[] o = add(c, add(mul(f, 1.25), add(mul(ld, 0.45 * s), P(0, 0.2, 0))));
                cubo(out, o, P(0.5, 0.5, 0.2), OSS_BURACO, 0, "liso", rotY(a));
                spr(out, "BRILHO", add(o, mul(f, 0.3)), 1.0 + 0.8 * pb, OSS_OLHO, 0.3 + 0.5 * pb);
            }
            sombra(out, P(x, 0, z), CIMA, 2.0, OSSP_SOMBRA, 0.35);
        }
        // duas cercas de ossos fincados, ligados por uma travessa
        for (int f = 0; f < 2; f++) {
            // Each fence has six posts 2.2 apart with small random lean and height, and a rail
            // running 11 from x0, exactly the span of the posts.
            double x0 = f == 0 ? -26 : 14, z0 = f == 0 ? -12 : -20;
            for (int i = 0; i < 6; i++) {
                double x = x0 + i * 2.2, y = 1.1 + 0.15 * hs(i + f * 10, 221);
                cubo(out, P(x, y, z0), P(0.45, 2.2, 0.45), OSS_OSSO, 0.03, "osso", rotZ(0.12 * hs(i + f * 10, 222)));
                cubo(out, P(x, 2.3, z0), P(0.8, 0.6, 0.8), OSS_OSSO, 0.03, "osso");
            }
            segmento(out, P(x0, 1.6, z0), P(x0 + 11, 1.4, z0), 0.35, 0.35, OSS_OSSO_ESC, 0.03, "osso");
        }
        // espinha gigante ao fundo, com costelas
        double[] p0 = null;
        // Thirteen pieces run from (50, 3, -110) to (100, 3, -60) with small sine waves. Ribs go
        // on even i from 2 to 10, which is five pairs. The first piece gets no shadow because p0
        // is still null.
        for (int i = 0; i <= 12; i++) {
            double u = i / 12.0;
            double[] p = P(50 + 50 * u, 3 + 2 * Math.sin(u * 5), -110 + 50 * u + 8 * Math.sin(u * 7));
            cubo(out, p, P(4.2, 3.4, 3.4), OSS_OSSO, 0.03, "osso", rotY(u * 1.2)); // vértebra
            if (i % 2 == 0 && i > 0 && i < 12)
                for (int s : new int[]{-1, 1})
                    segmento(out, add(p, P(0, 1, 0)), add(p, P(s * 9, 7 - u * 2, -s * 4)), 1.2, 1.2, OSS_OSSO_ESC, 0.03, "osso");
            if (p0 != null) sombra(out, P(p[0], 0, p[2]), CIMA, 3.0, OSSP_SOMBRA, 0.3);
            p0 = p;
        }
        // torres de osso empilhadas
        for (double[] xz : new double[][]{{-96, -70}, {92, 40}}) {
            // Three blocks stacked to y = 37.5, narrowing as they rise; the top one is turned 45°.
            double x = xz[0], z = xz[1];
            cubo(out, P(x, 9, z), P(5, 18, 5), OSS_OSSO, 0.03, "osso");
            cubo(out, P(x, 23, z), P(3.6, 12, 3.6), OSS_OSSO, 0.03, "osso");
            cubo(out, P(x, 33, z), P(2, 9, 2), OSS_OSSO, 0.03, "osso", rotY(Math.PI / 4));
            sombra(out, P(x, 0, z), CIMA, 4.0, OSSP_SOMBRA, 0.3);
        }
        // mesas de pedra ao longe
        double R = longe("ossos", 220);
        // Eight tables use longe with a fallback of 220. The top is 12% wider than the body, and
        // both are turned by -a to face the centre.
        for (int i = 0; i < 8; i++) {
            double a = -2.5 + i * 0.70 + 0.12 * hs(i, 231), r = R * (0.95 + 0.2 * h(i, 232));
            double x = r * Math.sin(a), z = MZ - r * Math.cos(a);
            double w = 40 + 40 * h(i, 233), hh = 20.0 + 25.0 * h(i, 234);
            cubo(out, P(x, hh / 2, z), P(w, hh, w * 0.7), OSSP_MESA, 0, "pedra", rotY(-a));      // corpo
            cubo(out, P(x, hh + 2, z), P(w * 1.12, 4, w * 0.8), OSSP_MESA_B, 0, "pedra", rotY(-a)); // tampo mais largo
        }
        // poeira correndo rente ao chão
        int nd = nq(ctx, 24);
        // x wraps through [-45, 45) as the dust drifts at 5 to 8 per time unit. vida = sin(π(x +
        // 45) / 90) is 0 at both edges and 1 at x = 0.
        for (int i = 0; i < nd; i++) {
            double x = modulo(h(i, 241) * 90 + t * (5.0 + 3.0 * h(i, 242)), 90) - 45,
                    z = MZ - 8 - 56 * h(i, 243), y = 0.3 + 1.6 * h(i, 244) + 0.3 * Math.sin(t + i);
            double vida = Math.sin(Math.PI * clamp((x + 45) / 90, 0, 1)); // some nas bordas
            spr(out, "PUFF", P(x, y, z), 0.9 + 1.1 * h(i, 245), OSSP_POEIRA, 0.2 * vida);
        }    }

    //PLANEJAMENTO: XI · SOMBRAS

    static void sombras(double t, Ctx ctx, List<Peca> out) {
        // Every piece in this scene uses the single colour SOM_B, and every solid uses alpha 0.45.
        double[] B = SOM_B;
        // árvores inclinadas com galhos balançando
        int na = nq(ctx, 9);
        // Trunks stand 48 to 74 from MZ at angles from -2.6 step 0.62. lean shifts the top by up
        // to 25% of the height.
        for (int i = 0; i < na; i++) {
            double a = -2.6 + i * 0.62 + 0.2 * hs(i, 251),
                    d = 48.0 + 26.0 * h(i, 252);
            double x = d * Math.sin(a), z = MZ - d * Math.cos(a), hh = 18.0 + 12.0 * h(i, 253);
            double lean = 0.25 * hs(i, 254);
            double[] topo = P(x + lean * hh, hh, z); // tronco inclinado
            segmento(out, P(x, 0, z), topo, 1.2, 1.2, B, 0.45, "liso");
            // Branches grow at 50%, 67% and 84% of the trunk height on alternating sides, getting
            // shorter (8, 6.4, 4.8) and swaying ±0.1 rad.
            for (int k = 0; k < 3; k++) { // galhos alternando de lado
                double u = 0.5 + k * 0.17, s = k % 2 != 0 ? 1.0 : -1.0,
                        ln = 8.0 - k * 1.6, ang = 0.75 + 0.10 * Math.sin(t * 0.8 + i + k);
                double[] q = P(x + lean * hh * u, hh * u, z);
                segmento(out, q, P(q[0] + s * ln * Math.sin(ang), q[1] + ln * Math.cos(ang), z + 0.5 * s),
                        0.5, 0.5, B, 0.45, "liso");
            }
        }
        // cruzes baixas
        for (int i = 0; i < 6; i++) {
            // Six crosses stand 22 to 28 from MZ at angles from 1.2 step 0.32; each upright and
            // crossbar is turned by its own angle.
            double a = 1.2 + i * 0.32, d = 22.0 + 6.0 * h(i, 261);
            double x = d * Math.sin(a), z = MZ - d * Math.cos(a);
            cubo(out, P(x, 1.6, z), P(0.5, 3.2, 0.5), B, 0.45, "liso", rotY(a));
            cubo(out, P(x, 2.3, z), P(1.8, 0.45, 0.5), B, 0.45, "liso", rotY(a));
        }
        // cerca de estacas tortas
        for (int i = 0; i < 12; i++) {
            // Twelve stakes stand on a 26 radius at angles from -1.9 back to -3.22. Their roll
            // cycles through -0.1, 0 and 0.1 by i % 3.
            double a = -1.9 - i * 0.12;
            double x = 26.0 * Math.sin(a), z = MZ - 26.0 * Math.cos(a);
            cubo(out, P(x, 1.3, z), P(0.4, 2.6, 0.4), B, 0.45, "liso", P(0, a, (i % 3 - 1) * 0.1));
        }
        // linha do horizonte ao fundo
        double R = longe("sombras", 200);
        // 25 points run from x = -320 to 320 in steps of 26.67 at z = -R, with heights of 6 plus
        // an uneven bump of up to 18.
        double[][] pts = new double[25][];
        for (int i = 0; i <= 24; i++) {
            double x = -320 + i * (640.0 / 24.0);
            pts[i] = P(x, 6 + 18.0 * Math.abs(Math.sin(i * 1.7)) * h(i, 271), -R); // margem do fundo longínquo
        }
        fita(out, "NUCLEO", pts, 0.6, 0.85, B);
        // silhueta de castelo ao fundo
        {
            // The 13 outline points trace a stepped shape from y = 4 up to a peak of 50 and back,
            // placed 2 in front of the horizon line.
            double cx = -60, cz = -R + 2;
            double[][] cas = {{cx - 20, 4}, {cx - 20, 30}, {cx - 14, 30}, {cx - 14, 22},
                    {cx - 4, 22}, {cx - 4, 42}, {cx + 2, 50}, {cx + 8, 42}, {cx + 8, 22},
                    {cx + 18, 22}, {cx + 18, 34}, {cx + 24, 34}, {cx + 24, 4}};
            double[][] cp = new double[cas.length][];
            for (int i = 0; i < cas.length; i++) cp[i] = P(cas[i][0], cas[i][1], cz);
            fita(out, "NUCLEO", cp, 0.5, 0.85, B);
        }
        // três estouros por batida, em posições sorteadas pelo número da batida
        double[] bt = batida(t);
        // nb, the whole beat number, seeds the ids nb × 3 + k, so each beat draws three new
        // positions and they stay fixed during that beat.
        int nb = (int) bt[0];
        for (int k = 0; k < 3; k++) {
            int id = nb * 3 + k;
            double u = bt[1];
            // Only the first 60% of each beat draws. Over that part, r grows from 0.6 by 3.2 ×
            // eout(u / 0.6), and alpha drops linearly from 0.9 to 0.
            if (u > 0.60) continue; // só na primeira parte da batida
            double a0 = h(id, 281) * Math.PI * 2, d = 14.0 + 30.0 * h(id, 282);
            double[] c = P(d * Math.sin(a0), 2.0 + 26.0 * h(id, 283),
                    MZ - 10.0 - d * Math.abs(Math.cos(a0)));
            double r = 0.6 + 3.2 * eout(u / 0.6), al = 0.90 * (1.0 - u / 0.60); // some ao fim do estouro
            spr(out, "BRILHO", c, 1.4 * (1 - u), B, al);
            // Seven rays spaced about 2π / 7 apart, each jittered by up to 0.6 rad. Each runs from
            // 35% to 100% of its length and ends in a small cube at 115%.
            for (int j = 0; j < 7; j++) {
                double g = j / 7.0 * Math.PI * 2 + h(id, 284 + j) * 0.6,
                        rr = r * (0.6 + 0.6 * h(id, 290 + j));
                double[] e = P(Math.cos(g), Math.sin(g), 0.3 * hs(id, 297 + j));
                fita(out, "NUCLEO", new double[][]{add(c, mul(e, rr * 0.35)), add(c, mul(e, rr))},
                        0.22 * (1 - u), al, B); // raios saindo do centro
                cubo(out, add(c, mul(e, rr * 1.15)), P(0.25, 0.25, 0.25), B, 0.45, "liso"); // estilhaço na ponta
            }
        }    }

    //PLANEJAMENTO: XII · ABISMO
    static final double[] ABIP_BOLHA = H("#c8f4ff"), ABIP_PENHASCO = H("#021a24"), ABIP_ROCHA = H("#06202a");
    static final double[][] ABIP_PONTA = {H("#7ff0ff"), H("#ff60d0"), H("#a0ffb0")};

    static void abismo(double t, Ctx ctx, List<Peca> out) {
        // com "tudo_para" ativo, o tempo conta a partir dele e o brilho cai (×0.4)
        Setup sP = setup(ctx, "tudo_para");
        double tt = sP != null ? t - sP.tl() : t;
        double apaga = sP != null ? 0.4 : 1.0;
        // bolhas subindo de 3 fontes; deriva ligeira por senóides
        double[][] FONTES = {{-20, -18}, {24, -30}, {6, 26}};
        // Three sources each get nb bubbles. The index f × 20 + i keeps the sources' random
        // channels apart as long as nb stays at 12 or below.
        int nb = nq(ctx, 12);
        for (int f = 0; f < FONTES.length; f++)
            for (int i = 0; i < nb; i++) {
                // u cycles at a rate of 0.10 to 0.14, moving each bubble from y = -31 to 39. The
                // zig-zag widens with u, the size grows with u, and the alpha peaks at mid-rise.
                double u = modulo(tt * (0.10 + 0.04 * h(f * 20 + i, 301)) + h(f * 20 + i, 302), 1),
                        y = -31 + 70 * u,
                        x = FONTES[f][0] + 1.2 * Math.sin(tt * 2 + i) * u, // ziguezague que se abre
                        z = FONTES[f][1] + 1.2 * Math.cos(tt * 1.7 + i) * u;
                double s = 0.35 + 0.5 * h(f * 20 + i, 303) + 0.5 * u, // cresce subindo
                        a = 0.55 * Math.sin(Math.PI * u) * apaga; // pico no meio da trilha
                spr(out, "BRILHO", P(x, y, z), s, ABIP_BOLHA, a);
                spr(out, "HALO", P(x, y, z), s * 2.2, ABIP_BOLHA, 0.12 * a);
            }
        // partículas subindo devagar em volta do centro
        int nl = nq(ctx, 20);
        // Particles start 7 to 23 from MZ and rise from y = 4 to 34 over 1 / 0.05 = 20 time units,
        // fading in and out with sin(πu).
        for (int i = 0; i < nl; i++) {
            double a0 = h(i, 311) * Math.PI * 2, d = 7.0 + 16.0 * h(i, 312),
                    u = modulo(tt * 0.05 + h(i, 313), 1);
            double[] p = P(d * Math.sin(a0) + 0.8 * Math.sin(tt + i), 4 + 30 * u, MZ - d * Math.cos(a0));
            spr(out, "BRILHO", p, 0.3 + 0.4 * h(i, 314), ABIP_BOLHA,
                    0.45 * Math.sin(Math.PI * u) * apaga);
        }
        // algas ondulando, com ponta luminosa
        int nk = nq(ctx, 12);
        for (int i = 0; i < nk; i++) {
            double a = h(i, 321) * Math.PI * 2, d = 30.0 + 26.0 * h(i, 322);
            double x = d * Math.sin(a), z = MZ - d * Math.cos(a);
            double f = h(i, 323) * 6.0;
            double[] q0 = P(x, -34, z);
            // Each strand has 4 to 6 segments, because the cast truncates 3h. The width tapers
            // from 1.5 to 0.5. Sway grows with j so the tip moves most, and q0 ends at the tip,
            // where the glow is placed.
            int n = 4 + (int) (3.0 * h(i, 324));
            for (int j = 1; j <= n; j++) { // algas ondulando pra cima
                double sw = j * 0.8 * Math.sin(tt * 0.5 + f + j * 0.4);
                double[] q = P(x + sw, -34 + j * 6.5, z + sw * 0.4);
                segmento(out, q0, q, 1.5, 0.5, ABI_ALGA, 0.05, "liso");
                q0 = q;
            }
            spr(out, "BRILHO", q0, 2.2, ABIP_PONTA[i % 3], 0.70 * apaga); // bioluminescência
        }
        // rochas da borda
        for (int i = 0; i < 6; i++) {
            // Six rocks stand 66 to 106 from MZ, 1.05 rad apart. Each is a base of height 14 to 30
            // on y = -34, a tilted top piece, and a glow on the crest.
            double a = -2.6 + i * 1.05, d = 66.0 + 40.0 * h(i, 331);
            double x = d * Math.sin(a), z = MZ - d * Math.cos(a);
            double hh = 14.0 + 16.0 * h(i, 332);
            cubo(out, P(x, -34 + hh / 2, z), P(7, hh, 7), ABIP_ROCHA, 0, "pedra", rotY(a));
            cubo(out, P(x + 1, -34 + hh + 4, z), P(4, 8, 4), ABIP_ROCHA, 0, "pedra", P(0.1, a, 0.15));
            spr(out, "BRILHO", P(x + 1, -34 + hh + 8.5, z), 5.0, ABIP_PONTA[i % 3], 0.65 * apaga); // ponta na crista
        }
        // penhascos ao longe, com picos em parte deles
        double R = longe("abismo", 130) * 1.25;
        // Eighteen cliffs use the longe radius scaled by 1.25 (fallback 130, so 162.5) and spread
        // out to 25% farther. Angles run from -3.1 in steps of 0.35. Every third cliff gets an
        // extra peak offset by 30% of its width.
        for (int i = 0; i < 18; i++) {
            double a = -3.1 + i * 0.35 + 0.12 * hs(i, 341);
            double r = R * (1.0 + 0.25 * h(i, 342));
            double x = r * Math.sin(a), z = MZ - r * Math.cos(a);
            double w = 14.0 + 16.0 * h(i, 343), hh = 50.0 + 70.0 * h(i, 344);
            cubo(out, P(x, -40 + hh / 2, z), P(w, hh, w * 0.8), ABIP_PENHASCO, 0, "pedra",
                    P(0.08 * hs(i, 345), -a + 0.5 * hs(i, 346), 0.10 * hs(i, 347)));
            if (i % 3 == 0) {
                cubo(out, P(x + w * 0.3, -40 + hh + 6, z), P(w * 0.5, 16, w * 0.4),
                        ABIP_PENHASCO, 0, "pedra", rotY(-a + 0.4));
            }
        }    }
}
