package com.dragonminez.champions.colheita.amanhecer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * CORAÇÃO DE LANTERNA — calculadora pura: casca, furos (olhos e boca), fibras, sementes, a gaiola de
 * vinhas em volta do coração e o quadro de cada frame. Ângulos em radianos, salvo onde dito graus.
 * Sem Minecraft — só matemática, testável sem mundo.
 */
public final class AmAboboraCalc {

    private AmAboboraCalc() {}

    public static final int VERSAO = 1;
    public static final double GRAU = Math.PI / 180;   // graus → radianos

    // ===== A CASCA — elipsoide com gomos =====
    public static final double[] CENTRO = {0, 42, 42};   // [x, y, z]
    public static final double[] RAIOS = {92, 72, 85};   // semieixos [x, y, z]
    public static final int GOMOS = 12;                  // gomos verticais
    public static final double BOJO = 0.085;             // relevo dos gomos
    public static final double FACHADA_DE = 52, FACHADA_ATE = 66; // transição da fachada lisa para os gomos (graus)
    public static final double FRENTE_P = 3.2;           // expoente superquádrico da fachada
    public static final double ELEV_MIN = -32, ELEV_MAX = 88;

    // ===== PONTOS DA CENA =====
    public static final double[] CORACAO = {0, 15.5, 62};
    public static final double[] FOCO = {0, 13, 34};
    public static final double[] FRENTE0 = {0, 12, 34};  // frente "em repouso"
    public static final double[] MULTIDAO = {0, 0, 32};
    public static final double RAIO_CIRCULO = 24;
    public static final double NAVE_Z0 = -14, NAVE_Z1 = 128; // Z da nave: início → fim da linha-ouro

    // Altura da chama.
    public static final double ALTURA_CHAMA = 38;

    // A GAIOLA de vinhas em volta do coração.
    public static final double GAIOLA = 19;          // raio da gaiola
    public static final double[] BOCA_SAIDA = {0, 22, 118};

    public static final double RAD12 = 0.5235987755982988; // 30° — largura de um gomo
    public static final double SOLTE = 28, DA = 29.716, ACESA = 30, DRAGAO = 31, CORTE = 6.0 / 14;

    static double clamp(double v, double a, double b) { return v < a ? a : (v > b ? b : v); }
    static double mix(double a, double b, double k) { return a + (b - a) * k; }

    /** Smoothstep: a curva que faz a frente ir e voltar sem soluço. */
    public static double ss(double u) { u = clamp(u, 0, 1); return u * u * (3 - 2 * u); }

    /** Sorte determinística (mulberry32) — a mesma semente dá a mesma sequência. */
    public static final class Sorte {
        private int a;
        /**
         * Only the low 32 bits of the seed count; seeds differing above them give the same
         * sequence.
         */
        public Sorte(long semente) { this.a = (int) semente; }
        public double next() {
            a += 0x6D2B79F5;
            int t = a;
            // Int arithmetic wraps at 32 bits, which the sequence relies on; do not widen these to
            // long.
            t = (t ^ (t >>> 15)) * (t | 1);
            t ^= t + (t ^ (t >>> 7)) * (t | 61);
            // The mask reads t as unsigned, so the result is always in [0, 1).
            return ((t ^ (t >>> 14)) & 0xFFFFFFFFL) / 4294967296.0;
        }
    }

    /**
     * Halves round upward, so −0.5 gives 0 and 0.5 gives 1.
     */
    static double jsRound(double x) { return Math.floor(x + 0.5); }

    /** Peso dos gomos pelo grau {@code th}: 0 na fachada da frente, sobe até 1 entre FACHADA_DE e FACHADA_ATE. */
    public static double fachadaK(double th) {
        // For example, 59° gives (59 − 52)/14 = 0.5, so 0.5. At 52° or less it is 0, and at 66° or
        // more it is 1.
        double a = Math.abs(th) / GRAU;
        return ss((a - FACHADA_DE) / (FACHADA_ATE - FACHADA_DE));
    }

    public static double loboW(double th) {
        double s = th / RAD12;
        // For example, th = 0 gives 0, and th = 15° gives s = 0.5, rounded to 1, which gives 1.
        return Math.abs(s - jsRound(s)) * 2; // 0 no meio do gomo, 1 no sulco entre os gomos
    }

    /**
     * Ponto 3D da casca no grau {@code th} e elevação {@code ph} (radianos), recuado de {@code encolhe}
     * para dentro ({@code NaN} conta como 0).
     */
    public static double[] casca(double th, double ph, double encolhe) {
        // (d0, d1, d2) is a unit direction, and r0 is the distance to the surface along it.
        double cp = Math.cos(ph), d0 = Math.sin(th) * cp, d1 = Math.sin(ph), d2 = Math.cos(th) * cp;
        double a2 = d0 * d0 / (RAIOS[0] * RAIOS[0]) + d1 * d1 / (RAIOS[1] * RAIOS[1]);
        double c = Math.max(0, d2) / RAIOS[2];
        // frente (d2 > 0) = SUPERQUÁDRICA; trás = elipsoide TRIAXIAL.
        double r0 = d2 > 0 ? 1 / Math.pow(Math.pow(a2, FRENTE_P / 2) + Math.pow(c, FRENTE_P), 1 / FRENTE_P)
                           : 1 / Math.sqrt(a2 + (d2 * d2) / (RAIOS[2] * RAIOS[2]));
        // bojo = lobos dos gomos, sem ruído; some na fachada.
        double w = loboW(th);
        double bojo = BOJO * (1 - w * w) * Math.pow(Math.max(0, cp), 0.6) * fachadaK(th);
        // encolhe is subtracted after the bulge, so it recesses by absolute units, not by a
        // fraction.
        double r = r0 * (1 + bojo) - (Double.isNaN(encolhe) ? 0 : encolhe);
        return new double[]{CENTRO[0] + d0 * r, CENTRO[1] + d1 * r, CENTRO[2] + d2 * r};
    }

    /** Z da super-elipse da fachada no ponto (x, y). */
    public static double zFachada(double x, double y) {
        double a = (x - CENTRO[0]) / RAIOS[0], b = (y - CENTRO[1]) / RAIOS[1];
        // The 0.01 floor keeps the base positive so the fractional power never gives NaN outside
        // the face ellipse.
        return CENTRO[2] + RAIOS[2]
                * Math.pow(Math.max(0.01, 1 - Math.pow(a * a + b * b, FRENTE_P / 2)), 1 / FRENTE_P);
    }

    /** Ângulos dos arcos: gomos a cada 30°, com uma faixa livre na frente. */
    public static double[] arcos() {
        List<Double> l = new ArrayList<>();
        for (int k = 0; k < 12; k++) {
            double a = -165 + k * 30;
            // This skips −45, −15, 15 and 45, leaving 8 arcs in ascending order.
            if (Math.abs(a) < 60) continue; // deixa a frente livre
            l.add(a * GRAU);
        }
        double[] o = new double[l.size()];
        for (int i = 0; i < o.length; i++) o[i] = l.get(i);
        return o;
    }

    // ===== OS FUROS — polígonos no plano da frente, {x, y} =====
    public static final double[][] OLHO_D = {
        {12, 51}, {21, 57}, {23, 54.5}, {34, 64}, {36, 61.5}, {47, 72},
        {60, 83}, {63, 68}, {60, 54}, {46, 48.5}, {27, 47}};
    public static final double[][] BOCA = {
        {-62, 45}, {-53, 33}, {-44, 31}, {-40, 37}, {-33, 23}, {-20, 15}, {-13, 15}, {-9, 24}, {-3, 11},
        {8, 9}, {14, 12}, {18, 23}, {23, 13}, {36, 19}, {41, 32}, {45, 26}, {54, 31}, {62, 45},
        {48, 39}, {41, 36}, {36, 28}, {30, 33}, {16, 31}, {10, 26}, {5, 31},
        {-8, 30}, {-15, 33}, {-19, 25}, {-25, 31}, {-38, 33}, {-43, 39}, {-50, 39}};
    public static final double[][] OLHO_E = espelha(OLHO_D);
    public static final double[][] CENTROS = {{42, 66}, {-42, 66}, {0, 24}};

    /** Espelha o polígono (x→−x) e inverte a ordem dos vértices pra manter o sentido do giro. Pura. */
    static double[][] espelha(double[][] l) {
        double[][] o = new double[l.length][];
        // Reversing the order keeps mirrored polygons with the same winding as the original.
        for (int i = 0; i < l.length; i++) { double[] p = l[l.length - 1 - i]; o[i] = new double[]{-p[0], p[1]}; }
        return o;
    }

    /** {olho direito, olho esquerdo, boca}. */
    public static double[][][] furos() { return new double[][][]{OLHO_D, OLHO_E, BOCA}; }

    /** Teste ray-casting de ponto no polígono. Pura. */
    public static boolean dentroPoli(double[][] L, double x, double y) {
        boolean d = false;
        // j starts at the last vertex, so the polygon closes itself; repeating the first point is
        // not needed.
        for (int i = 0, j = L.length - 1; i < L.length; j = i++) {
            double[] a = L[i], b = L[j];
            // An edge counts only when it straddles y, so horizontal edges (equal y) never reach
            // the division. Points exactly on an edge may fall either way.
            if ((a[1] > y) != (b[1] > y) && x < (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]) + a[0]) d = !d;
        }
        return d;
    }

    public static boolean naJanela(double x, double y) {
        return dentroPoli(OLHO_D, x, y) || dentroPoli(OLHO_E, x, y) || dentroPoli(BOCA, x, y);
    }

    // Talhos fixos da fachada, espelhados aos pares.
    public static final double[][] TALHOS_MEUS = {
        {-27, 38.5, -0.22}, {27, 38.5, 0.22}, {-37, 41, -0.3}, {37, 41, 0.3}, {-47, 45, -0.38}, {47, 45, 0.38}};

    /** Z da linha-ouro na nave para a frente {@code f} (0..1). Pura. */
    public static double linhaOuro(double f) {
        // f = 0 gives −14, f = 1 gives 128; the 1.08 power slows the start a little.
        return mix(NAVE_Z0, NAVE_Z1, Math.pow(clamp(f, 0, 1), 1.08));
    }

    /** A frente: curva + empurrão da força + um toque logo depois da minha nota. Pura. */
    public static double frente(double fCurva, double forca, double meuDesde) {
        // A NaN force counts as neutral 0.5. Force 1 adds 0.10, 0 subtracts 0.10, and meuDesde = 0
        // adds 0.004, fading to 0 at 0.25.
        double fb = Double.isNaN(forca) ? 0.5 : forca;
        return clamp(fCurva + 0.10 * (fb - 0.5) * 2 + (meuDesde < 0.25 ? 0.004 * (1 - meuDesde / 0.25) : 0), 0, 1);
    }

    // ===== O PLANO — decide onde dói primeiro; é PURO e testável sem mundo. =====

    /** Um talho do plano: gomo, j, ângulo, quando ({@code u}) e elevações. */
    public record Talho(int gomo, int j, double th, double u, double ph0, double ph1) {}

    /** Os talhos da NAVE, em ordem de {@code u}. Pura; determinística pela semente. */
    public static List<Talho> talhosNave(long sem) {
        // A zero seed means "use the default", so 0 and 700592 give the same plan. Every R.next()
        // call below consumes the stream in order, so adding, removing or reordering a call shifts
        // every later talho.
        Sorte R = new Sorte(sem != 0 ? sem : 700592L);
        List<Talho> l = new ArrayList<>();
        for (int k = 0; k < 12; k++) {
            double a = -180 + k * 30;
            // a runs −180..150 in steps of 30, and −30, 0 and 30 are skipped. That leaves 9 gomos
            // × 3 = 27 talhos, and `gomo` keeps k, so 5–7 never appear.
            if (Math.abs(a) < 60) continue;
            for (int j = 0; j < 3; j++) {
                double th = (a + (j - 1) * 7.2) * GRAU;
                // The factor is 1 for gomos with |a| > 90° and 0.2 otherwise, so gomos nearer the
                // front get u below 0.06 + 0.86·0.64 ≈ 0.61 and are cut earlier; rear gomos reach
                // up to 0.92.
                double u = clamp(0.06 + 0.86 * R.next() * (0.55 + 0.45 * (Math.abs(a) / 180 > 0.5 ? 1 : 0.2)), 0, 1);
                double ph0 = (22 + R.next() * 6) * GRAU;
                double ph1 = (44 + R.next() * 8 + (j == 1 ? 6 : 0)) * GRAU;
                l.add(new Talho(k, j, th, u, ph0, ph1));
            }
        }
        // List.sort is stable, so talhos with equal u keep their gomo/j order.
        l.sort(Comparator.comparingDouble(Talho::u)); // menor u primeiro
        return l;
    }

    /** Fração de entalhes pelos acertos médios por nota. Pura, testável sem mundo. */
    public static double entalhes(int nNotas, double acertosMedios) {
        // nNotas ≤ 0 counts as 1. For example, 10 notes with 5 average hits give 0.08 + 0.92·0.5 =
        // 0.54.
        return clamp(0.08 + 0.92 * (acertosMedios / Math.max(1, nNotas)), 0, 1);
    }

    // ===== A LANTERNA — a luz por nível. =====

    /** A leitura da LUZ por nível. */
    public record Nivel(double olhos, double boca, double racha, double largura, double luz) {}

    static final Nivel[] NIVEIS = {
        new Nivel(1, 0, 0, 0.82, 0.7),   // nível 1 — só os olhos
        new Nivel(1, 1, 0, 1.0, 0.9),    // nível 2 — olhos e boca
        new Nivel(1, 1, 1, 1.2, 1.15)};  // nível 3 — olhos, boca e racha

    /** Os parâmetros da luz pra um nível, escalados por {@code k}; nível fora de 1..3 usa o 2. Pura. */
    public static Nivel lanterna(int nivel, double k) {
        Nivel N = nivel >= 1 && nivel <= 3 ? NIVEIS[nivel - 1] : NIVEIS[1];
        // largura is not scaled by k.
        return new Nivel(N.olhos * k, N.boca * k, N.racha * k, N.largura, N.luz * k);
    }

    /** Um foco de luz de um furo: posição + direção + raio. */
    public record Furo(double[] p, double[] d, double r) {}

    // Os olhos: posição + direção + raio.
    public static final Furo FURO_OLHO_D = new Furo(new double[]{27.6, 65.3, -72}, new double[]{0.1, 0.03, -1}, 11);
    public static final Furo FURO_OLHO_E = new Furo(new double[]{-27.6, 65.3, -72}, new double[]{-0.1, 0.03, -1}, 11);
    // A boca larga.
    public static final Furo FURO_BOCA = new Furo(new double[]{0, 30, -78}, new double[]{0, -0.06, -1}, 17);

    public static final double C = 1.7142857142857142; // 12/7
    public static final double P = 0.42857142857142855; // 3/7

    /** Ponto da casca com grau e elevação em GRAUS, recuado de {@code enc}. */
    static double[] naParede(double grau, double elev, double enc) {
        return casca(grau * GRAU, elev * GRAU, enc);
    }

    /** Uma fibra de {@code a} a {@code b}, caindo {@code sag} no meio, raio {@code r}; {@code arco=1} nos arcos grandes. */
    public record Fibra(double[] a, double[] b, double sag, double r, int arco, int i) {}

    /** Uma semente: posição, rotações {@code rx/ry/rz}, tamanho {@code k} e onde está ("chao", "parede", "fibra"). */
    public record Semente(double[] p, double rx, double ry, double rz, double k, String onde) {}

    /** As FIBRAS presas na parede: 8 arcos grandes, 6 arcos altos e 34 fios curtos. Pura; determinística pela semente. */
    public static List<Fibra> fibras(long sem) {
        Sorte R2 = new Sorte(sem != 0 ? sem : 990026L);
        List<Fibra> r = new ArrayList<>();
        double[][] Z = {{-105, 105}, {-75, 75}, {-135, 135}, {-120, 120}, {-90, 90}, {-150, 150}, {-66, 66}, {-165, 165}};
        for (int i = 0; i < Z.length; i++) {
            double e0 = 18 + 6 * R2.next(), e1 = 18 + 6 * R2.next();
            double[] a = naParede(Z[i][0], e0, 0.8), b = naParede(Z[i][1], e1, 0.8);
            // Both arc groups store −sag. fibraEm subtracts the sag, so these arcs rise in the
            // middle instead of hanging.
            double sag = 22 + 20 * R2.next(), raio = 1.5 + 0.9 * R2.next(); // sag negativo: o arco sobe no meio
            r.add(new Fibra(a, b, -sag, raio, 1, i));
        }
        for (int i = 0; i < 6; i++) {
            double e0 = 44 + 5 * R2.next(), e1 = 44 + 5 * R2.next();
            // The high arcs reuse the first 6 pairs of Z, each end pulled 10° toward the front.
            double[] a = naParede(Z[i][0] + 10, e0, 0.8), b = naParede(Z[i][1] - 10, e1, 0.8);
            double sag = 12 + 14 * R2.next(), raio = 1.0 + 0.6 * R2.next();
            r.add(new Fibra(a, b, -sag, raio, 1, i + 8));
        }
        for (int k = 0; k < 34; k++) {
            double a = (R2.next() < 0.5 ? -1 : 1) * (64 + R2.next() * 114);
            double da = (R2.next() < 0.5 ? -1 : 1) * (12 + R2.next() * 22);
            double e = -6 + R2.next() * 58;
            double[] pa = naParede(a, e, 0.8), pb = naParede(a + da, e + (R2.next() - 0.5) * 12, 0.8);
            double sag = 3 + R2.next() * 11, raio = 0.28 + 0.34 * R2.next(); // estes caem no meio
            // Indices are 0–7, 8–13 and then 20–53; 14–19 are never used.
            r.add(new Fibra(pa, pb, sag, raio, 0, k + 20));
        }
        return r;
    }

    /** O ponto da fibra na fração {@code u} — reta de a a b, descida em parábola de {@code sag}. */
    public static double[] fibraEm(Fibra f, double u) {
        // The parabola is 0 at u = 0 and 1 and equals sag at u = 0.5, so the ends stay exactly on
        // a and b.
        double s = 4 * u * (1 - u) * f.sag;
        return new double[]{mix(f.a[0], f.b[0], u), mix(f.a[1], f.b[1], u) - s, mix(f.a[2], f.b[2], u)};
    }

    /** As SEMENTES já com posição, rotação e tamanho, espalhadas no chão, na parede e nas fibras. */
    public static List<Semente> sementes(long sem, List<Fibra> fib) {
        // One Sorte feeds the floor, the walls and the fibres in turn. Changing how many draws one
        // section makes changes every seed after it.
        Sorte R = new Sorte(sem != 0 ? sem : 0x5EED5);
        List<Semente> l = new ArrayList<>();
        double[] A = MULTIDAO;
        // CHÃO — até 44 sementes fora do círculo e dentro da casca.
        for (int i = 0, tent = 0; i < 44 && tent < 800; tent++) {
            // Multiplying two draws biases rr toward 26, so seeds cluster near the circle.
            double a = R.next() * Math.PI * 2, rr = 26 + R.next() * R.next() * 60;
            double x = A[0] + Math.cos(a) * rr, z = A[2] + Math.sin(a) * rr * 1.06;
            double k = 3.2 + R.next() * R.next() * (8 - 2.5);
            // The clearance grows with the seed size, e.g. k = 5 needs more than 24 + 3 = 27 from
            // MULTIDAO.
            if (Math.hypot(x - A[0], z - A[2]) <= RAIO_CIRCULO + k * 0.6) continue;
            double l2 = (x / 76) * (x / 76) + ((z - 42) / 70) * ((z - 42) / 70);
            // This keeps seeds inside an ellipse under the shell and outside a 13 radius around
            // the heart's x, z (0, 62).
            if (l2 > 0.78 || Math.hypot(x, z - 62) < 13) continue;
            double rx = 0.5 * (R.next() - 0.5), ry = R.next() * 6.283, rz = (R.next() - 0.5) * 0.6;
            l.add(new Semente(new double[]{x, k * 0.1, z}, rx, ry, rz, k, "chao"));
            // i only advances on an accepted seed, and the loop gives up after 800 tries, so the
            // floor can end up with fewer than 44.
            i++;
        }
        // PAREDE — três por arco, voltadas pela tangente.
        for (double th : arcos()) {
            // There are 8 arcs × 3 = 24 wall seeds. ry turns each one along the tangent of its
            // arc.
            for (int j = 0; j < 3; j++) {
                double e = 6 + j * 9 + R.next() * 5, th0 = th + (R.next() - 0.5) * 0.09;
                double[] P2 = casca(th0, e * GRAU, 2.4);
                double k = 3.0 + R.next() * 3, rx = (R.next() - 0.5) * 2.4, ry = th + Math.PI / 2, rz = (R.next() - 0.5) * 1.2;
                l.add(new Semente(P2, rx, ry, rz, k, "parede"));
            }
        }
        // FIBRAS — cada fibra de arco leva 1-3 sementes espalhadas em `u`.
        if (fib != null) {
            for (Fibra f : fib) {
                // Only the 14 arc fibres (the first two groups) get seeds. The short threads (arco
                // 0) get none.
                if (f.arco != 1) continue;
                int n = 1 + (int) Math.floor(R.next() * 3);
                for (int j = 0; j < n; j++) {
                    double u = 0.18 + 0.64 * R.next();
                    double[] P3 = fibraEm(f, u);
                    double k = 1.8 + R.next() * 2.2, rx = (R.next() - 0.5) * 1.0, ry = R.next() * 6.283, rz = 1.3 + (R.next() - 0.5) * 0.7;
                    l.add(new Semente(new double[]{P3[0], P3[1] - f.r * 0.8, P3[2]}, rx, ry, rz, k, "fibra"));
                }
            }
        }
        return l;
    }

    // ===== A GAIOLA — vinhas torcidas em volta do coração e raízes que as prendem à casca e ao chão. =====

    /** Uma vinha: pontos, raio de {@code r0} a {@code r1}; {@code raiz=true} para as raízes. */
    public record Vinha(double[][] pts, double r0, double r1, boolean raiz) {}

    /** A GAIOLA: seis arcos torcidos em volta do coração, raízes do topo até a casca e da base até o chão. Pura. */
    public static List<Vinha> gaiola() {
        double[] H = CORACAO; double R = GAIOLA;
        List<Vinha> M = new ArrayList<>();

        // Seis arcos de meridiano, de baixo para cima, cada um com sua torção.
        for (int i = 0; i < 6; i++) {
            double a0 = (i / 6.0) * Math.PI * 2 + 0.3;
            double turn = 1.15 + (i % 3) * 0.12;     // vinhas que torcem diferente
            double[][] pts = new double[19][];
            for (int j = 0; j <= 18; j++) {
                double u = j / 18.0;
                double ang = a0 + (u - 0.5) * turn;
                // el goes from −π/2 to π/2, so cos(el) is 0 at j = 0 and j = 18. All six arcs
                // start and end on the same axis point.
                double el = (u - 0.5) * Math.PI;      // −90° (base) → +90° (topo)
                double rr = R * (1 + 0.05 * Math.sin(u * 19 + i)); // leve ondulação do raio
                double y = H[1] + 6.5 + Math.sin(el) * R * 1.16;  // gaiola alongada e erguida acima do coração
                pts[j] = new double[]{H[0] + Math.cos(ang) * Math.cos(el) * rr, y, H[2] + Math.sin(ang) * Math.cos(el) * rr};
            }
            M.add(new Vinha(pts, 0.62, 0.92, false));
        }
        // With the current values the top pole is 15.5 + 6.5 + 19·1.16 = 44.04.
        double[] topo = {H[0], H[1] + 6.5 + R * 1.16, H[2]};          // polo de cima da gaiola
        // With the current values the raw bottom pole is 22 − 22.04 = −0.04, so base becomes 0.2.
        double[] base = {H[0], Math.max(0.2, H[1] + 6.5 - R * 1.16), H[2]}; // polo de baixo, nunca abaixo de 0.2

        // A raiz grossa do topo até o teto da casca.
        double[] C = CENTRO; double[] teto = casca(0.5, 1.4660765716752369, 2.0);
        M.add(raiz(topo, new double[]{C[0] + 3, teto[1], C[2] + 4}, -7, 1.7, 3.2));

        // Raízes do topo até pontos da casca (graus, elevação, sag).
        for (double[] g : new double[][]{{-52, 52, -5}, {52, 52, -5}, {-100, 40, -2}, {100, 40, -2}, {28, 62, -3}, {-28, 62, -3}}) {
            M.add(raiz(topo, casca(g[0] * GRAU, g[1] * GRAU, 1.5), g[2], 1.0, 2.2));
        }
        // Raízes da base até o chão em volta do coração (dx, dz, r1).
        for (double[] g : new double[][]{{-20, -8, 1.8}, {18, -10, 1.8}, {-16, 14, 1.6}, {17, 13, 1.6}, {0, -18, 1.4}}) {
            M.add(raiz(base, new double[]{H[0] + g[0], -0.6, H[2] + g[1]}, 1.2, 1.1, g[2]));
        }
        return M;
    }

    /** Uma raiz torcida: do {@code a} ao {@code b}, afundando {@code sag} no meio e serpeando em ±0.9, de raio {@code r0}→{@code r1}. */
    static Vinha raiz(double[] a, double[] b, double sag, double r0, double r1) {
        double[][] pts = new double[17][];
        for (int j = 0; j <= 16; j++) {
            // k is 0 at both ends and 1 at the middle, so the ±0.9 wiggle vanishes at the anchors.
            // A negative sag arches the root upward.
            double u = j / 16.0, s = 4 * u * (1 - u) * sag, k = 1 - Math.abs(u - 0.5) * 2;
            pts[j] = new double[]{mix(a[0], b[0], u) + Math.sin(u * 7 + a[0]) * 0.9 * k, mix(a[1], b[1], u) - s, mix(a[2], b[2], u) + Math.cos(u * 6 + a[2]) * 0.9 * k};
        }
        return new Vinha(pts, r0, r1, true);
    }

    // ===== As constantes do roteiro: múltiplos de C = 12/7, arredondados a 4 casas. =====
    static double c(int k) { return Math.round(k * C * 10000) / 10000.0; }
    /**
     * C is four beats of P (12/7 = 4·3/7), so each mark falls on a night beat, e.g. c(9) =
     * 15.4286, c(16) = 27.4286.
     */
    public static final double BOCA_T = c(9), ABRE = c(10), PEGA = c(11), DENTRO = c(12),
            DEMO = c(13), VOLTA = c(14), NOITE = c(15), ULTIMA = c(16);

    /** UMA entrada do frame. */
    public record Entrada(
            double t, double noite, double fC, double solte, double acende, double nota,
            double chamaK, double estoura, double forca, double meuDesde, double ent) {}

    /** O QUADRO do frame — tudo que a cena precisa, já misturado. Mutável e reutilizável entre frames. */
    public static final class Quadro {
        /**
         * quadro overwrites every field on each call. The uF and facho arrays are reused, so
         * anyone holding them sees the next frame's values.
         */
        public double bate, noite, f, linha, solte, acende, nota, chamaK;
        public double uIdade, meuFlash, entalhe, uFk, janK, janQ, aperto, apertoY;
        public double inf, esc, chamaOuro, queima, estoura, infla, fachoK, luzK;
        /** Ponto entre FRENTE0 e CORACAO pela frente. */
        public final double[] uF = new double[3];
        public final double[] facho = new double[3];
    }

    /** {@code quadro(o, new Quadro())} — por conveniência (cria um). */
    public static Quadro quadro(Entrada o) { return quadro(o, new Quadro()); }

    /** Calcula o quadro a partir da entrada {@code o}, escrevendo em {@code q} e devolvendo-o. */
    public static Quadro quadro(Entrada o, Quadro q) {
        double tb = clamp(o.t, 0, 200), Pb = P;
        double noite = clamp(o.noite, 0, 1);
        // A shorter period means faster beats: P at night, 2P by day.
        double ritmo = noite > 0.5 ? Pb : Pb * 2;             // de noite a batida vem duas vezes mais rápido
        // The double modulo keeps fase in [0, 1) even for negative quotients.
        double fase = ((tb / ritmo % 1) + 1) % 1;
        double pul = Math.exp(-fase * 4.6);
        // This is a second, smaller bump at fase 0.28. There pul is about 0.28 and dub is 0.55, so
        // bate is 0.55; at fase 0 bate is 1.
        double dub = Math.exp(-Math.pow((fase - 0.28) / 0.10, 2)) * 0.55;
        double bate = Math.max(pul, dub);
        double f = frente(clamp(o.fC, 0, 1), o.forca, o.meuDesde);
        double solte = clamp(o.solte, 0, 1), acende = clamp(o.acende, 0, 1), nota = clamp(o.nota, 0, 1),
               chamaK = clamp(o.chamaK, 0, 1), uIdade = clamp(o.meuDesde / 0.62, 0, 1);
        // uF stops at 92% of the way to the heart. With f = 1, z = 34 + 28·0.92 = 59.76.
        double kFr = f * 0.92;
        for (int i = 0; i < 3; i++) q.uF[i] = FRENTE0[i] + (CORACAO[i] - FRENTE0[i]) * kFr;
        double janK = clamp(0.10 + 0.55 * (f - 0.3) * 1.4 - 0.5 * noite + 0.5 * solte + acende, 0, 1);
        // janQ goes from 0 at janK 0.45 to 1 at janK 0.75.
        double janQ = ss((janK - 0.45) / 0.30);
        // The max keeps esc above 0 when chamaK is 0. With noite 0, f 1, bate 0 and chamaK 1, esc
        // = 14.2.
        double inf = noite * 0.42 + (1 - f) * 0.22, esc = (14.2 + 7 * inf) * (1 + 0.045 * bate) * Math.max(0.0001, chamaK);
        double[] fr = {0.16, 0.08, 0.62}, qu = {1.6, 0.86, 0.22};
        for (int i = 0; i < 3; i++) q.facho[i] = fr[i] + (qu[i] - fr[i]) * janQ;
        q.bate = bate; q.noite = noite; q.f = f; q.linha = linhaOuro(f); q.solte = solte; q.acende = acende;
        // meuFlash is 1 at meuDesde 0 and fades to 0 at 0.62.
        q.nota = nota; q.chamaK = chamaK; q.uIdade = uIdade; q.meuFlash = o.meuDesde < 0.62 ? (1 - uIdade) : 0;
        // entalhe and uFk may reach 1.2, not 1.
        q.entalhe = clamp(o.ent + 0.42 * solte + acende, 0, 1.2); q.uFk = clamp(0.55 + 0.60 * f, 0, 1.2);
        q.janK = janK; q.janQ = janQ; q.aperto = 1 - 0.011 * bate - 0.008 * noite; q.apertoY = 1 - 0.006 * bate;
        q.inf = inf; q.esc = esc; q.chamaOuro = clamp((f - 0.5) * 1.5 + solte * 0.4, 0, 1);
        q.queima = clamp(solte * 1.1 + (f - 0.6), 0, 1); q.estoura = clamp(o.estoura, 0, 1);
        q.infla = inf * 0.8; q.fachoK = (0.10 + 0.60 * janK) * (1 - 0.25 * noite) * (1 - 0.45 * acende);
        q.luzK = 1 - 0.4 * noite + 0.8 * acende;
        return q;
    }
}
