package com.dragonminez.champions.bosses.coro;

/**
 * A pose do coro no mundo: as caixas de {@link CoroTabela} giradas com a entidade e guardadas
 * como caixas alinhadas aos eixos que envolvem cada região.
 *
 * <pre>
 *   modelo:   +X = a lateral dela    +Z = a frente    +Y = pra cima
 *
 *   mundo:    ladoX   =  cos(a)   ladoZ   = sin(a)
 *             frenteX = -sin(a)   frenteZ = cos(a)
 * </pre>
 */
public final class CoroPose {

    /** Quanto a modelagem sobe quando está de pé. */
    public static final double SOBE_DE_PE      = 13.636363636363637;
    /** Quanto a modelagem avança quando está de pé. */
    public static final double AVANCA_DE_PE    = 3.6363636363636362;
    /** Escala da modelagem da boss. */
    public static final float  ESCALA          = 16.0f / 11.0f;
    /** Altura do pé da entidade em relação à origem da pose. */
    public static final double PE_ABAIXO       = -18.0 * 13.0 / 39.0;
    /** Achatamento padrão da órbita das coroinhas. */
    public static final double ACHATA          = 1.0;
    /** Deslocamento vertical padrão da órbita das coroinhas. */
    public static final double SOBE_ORBITA     = -44.0;
    public static final double PORTA_ALCANCE   = 31.0;

    /** Caixas da tabela no mundo — {@code CoroRegiao.N} × (minX minY minZ maxX maxY maxZ). */
    private final double[] caixas = new double[CoroRegiao.N * 6];

    /** Origem da pose no mundo. */
    private double rx, ry, rz;
    /**
     * Before the first colocar the pose faces +Z (angle 0), so mundo works as an unrotated offset
     * from the origin. The boxes stay all zero until then.
     */
    private double fx = 0, fz = 1;
    /** De pé, a modelagem sobe e avança (menos as pernas e as costelas). */
    private boolean deP;

    /**
     * Mede de novo. Chame antes de usar qualquer ponto.
     *
     * @param s ângulo da frente, em graus.
     */
    public void colocar(double x, double y, double z, double s, boolean deCostas, boolean deP) {
        this.rx = x;
        this.ry = y;
        this.rz = z;
        this.deP = deP;

        // ângulo em graus → vetor da frente
        double a = Math.toRadians(s);
        // Angle 0 gives a front of (0, 1), along world +Z, and 90° gives (-1, 0). The side is
        // always (fz, -fx), so at angle 0 side = +X.
        this.fx = -Math.sin(a); this.fz = Math.cos(a);

        // Both tables are indexed by region ordinal, so each needs exactly CoroRegiao.N rows in
        // enum order.
        float[][] origem = deCostas ? CoroTabela.ABERTO : CoroTabela.FECHADO;

        for (int i = 0; i < CoroRegiao.N; i++) {
            CoroRegiao r = CoroRegiao.TODAS[i];
            // Standing lifts and pushes forward every region except the legs and both rib boxes,
            // which stay where they were.
            boolean primeiro = deP && r != CoroRegiao.PERNAS
                    && r != CoroRegiao.COSTELAS_E && r != CoroRegiao.COSTELAS_D;
            double altOff = primeiro ? SOBE_DE_PE : 0;
            double frenteOff = primeiro ? AVANCA_DE_PE : 0;
            float[] c = origem[i];
            // The ±1e30 sentinels make the first corner always replace them.
            double lx0 = 1e30, ly0 = 1e30, lz0 = 1e30, lx1 = -1e30, ly1 = -1e30, lz1 = -1e30;
            // The rotation is only about Y, so the four X/Z corners are enough and Y is copied
            // unchanged. The result is the axis box that encloses the rotated rectangle. It is
            // bigger than the part at non-right angles: a 2×2 footprint at 45° becomes about
            // 2.83×2.83.
            for (int e = 0; e < 4; e++) {
                // (lado, frente): os quatro cantos da caixa no plano
                double lx = (e & 1) == 0 ? c[0] : c[3];
                double lz = ((e & 2) == 0 ? c[2] : c[5]) + frenteOff; // (frente varia c[2]↔c[5])
                // Same transform as mundo(lado, ·, frente).
                double wx = this.rx + lx * fz + lz * fx;
                double wz = this.rz - lx * fx + lz * fz;
                lx0 = Math.min(lx0, wx); lx1 = Math.max(lx1, wx);
                lz0 = Math.min(lz0, wz); lz1 = Math.max(lz1, wz);
            }
            double cy0 = this.ry + c[1] + altOff;
            double cy1 = this.ry + c[4] + altOff;
            // Six doubles per region, in the layout the min/max accessors read.
            int b = i * 6;
            caixas[b] = lx0; caixas[b+1] = cy0; caixas[b+2] = lz0;
            caixas[b+3] = lx1; caixas[b+4] = cy1; caixas[b+5] = lz1;
        }
    }

    // ── o que cada região é, no mundo ────────────────────────────────────────────

    public double minX(int r) { return caixas[r * 6]; }
    /**
     * r is a region ordinal from 0 to N-1. Anything else throws ArrayIndexOutOfBoundsException.
     */
    public double minY(int r) { return caixas[r * 6 + 1]; }
    public double minZ(int r) { return caixas[r * 6 + 2]; }
    public double maxX(int r) { return caixas[r * 6 + 3]; }
    public double maxY(int r) { return caixas[r * 6 + 4]; }
    public double maxZ(int r) { return caixas[r * 6 + 5]; }

    /**
     * Um ponto da modelagem, no nosso mundo. A frente é perpendicular à lateral
     * ({@code fz = ladoX, -fx = ladoZ}): uma rotação pura, sem espelhar.
     */
    public double[] mundo(double lado, double alt, double frente) {
        // Returns a new array on every call.
        return new double[] {
                rx + lado * fz + frente * fx,
                ry + alt,
                rz - lado * fx + frente * fz
        };
    }

    /** Posição de uma boca no mundo. De pé, sobe e avança junto com a modelagem. */
    public double[] boca(int i) {
        // i runs from 0 to bocas()-1. Mouths always take the standing offsets, as do the door,
        // shell and bell points.
        float[] p = CoroTabela.BOCAS[i];
        return mundo(p[0],
                p[1] + (deP ? SOBE_DE_PE   : 0),
                p[2] + (deP ? AVANCA_DE_PE : 0));
    }

    /** Quantos focos de canto existem. */
    public static int bocas() { return CoroTabela.BOCAS.length; }

    /** Lado local da boca, em cubos do modelo. */
    public double bocaLado(int i) { return CoroTabela.BOCAS[i][0]; }

    /** Frente local da boca, somando o avanço de pé. */
    public double bocaFrente(int i) { return CoroTabela.BOCAS[i][2] + (deP ? AVANCA_DE_PE : 0); }

    /** Ponto da porta no mundo. */
    public double[] porta() { return mundo(0, 40 + (deP ? SOBE_DE_PE : 0), 10 + (deP ? AVANCA_DE_PE : 0)); }

    /** Centro da casca no mundo. */
    public double[] centroCasca() {
        return mundo(0, 28 + (deP ? SOBE_DE_PE : 0), 18 + (deP ? AVANCA_DE_PE : 0));
    }

    /** Ponto do sino no mundo. */
    public double[] sino() {
        float[] s = CoroTabela.SINO;
        return mundo(s[0], s[1] + (deP ? SOBE_DE_PE : 0), s[2] + (deP ? AVANCA_DE_PE : 0));
    }

    /**
     * Posição determinística de uma coroinha orbitando a porta, com o achatamento e o
     * deslocamento vertical padrão.
     */
    public double[] orbitaCoroinha(int ordem, long agora, double folgaFrente, double raio,
                                   long periodoMin) {
        // ACHATA 1.0 keeps the orbit circular; SOBE_ORBITA is -44.
        return orbitaCoroinha(ordem, agora, folgaFrente, raio, periodoMin, ACHATA, SOBE_ORBITA);
    }

    /** Como a anterior, com o achatamento da frente escolhido. */
    public double[] orbitaCoroinha(int ordem, long agora, double folgaFrente, double raio,
                                   long periodoMin, double achatamento) {
        return orbitaCoroinha(ordem, agora, folgaFrente, raio, periodoMin, achatamento, SOBE_ORBITA);
    }

    /**
     * Posição determinística de uma coroinha orbitando a porta. A ordem espalha as coroinhas
     * (sentido alternado, resto mod 3 e o ângulo de ouro), e uma oscilação leve mexe a altura.
     */
    public double[] orbitaCoroinha(int ordem, long agora, double folgaFrente, double raio,
                                   long periodoMin, double achatamento, double sobe) {
        // A negative ordem is clamped to 0, so parity and n % 3 stay non-negative.
        int n = Math.max(0, ordem);
        double sentido = (n & 1) == 0 ? 1.0 : -1.0;
        // The radius grows by 0, 4 or 8 depending on n % 3.
        double ampliacao = 4 * (n % 3);
        // A 1000 ms floor keeps floorMod from dividing by zero.
        long periodo = Math.max(1000L, periodoMin);
        // Each ordem starts 2.39996 rad further on, so ordem 1 starts that far ahead of ordem 0.
        // floorMod keeps the phase periodic even for a negative agora.
        double fase = n * 2.39996 + sentido * 2.0 * Math.PI
                * Math.floorMod(agora, periodo) / periodo;
        double lado = Math.cos(fase) * (raio + ampliacao);
        double frente = 10 + (deP ? AVANCA_DE_PE : 0)
                + folgaFrente
                + Math.sin(fase) * (raio + ampliacao) * achatamento;
        // Example with the defaults, not standing, n = 0: 40 - 44 - 18 = -22. n = 2 gives -22 + 14
        // = -8. On top of that it bobs ±1.5 every 3000 ms.
        double altura = 40 + sobe + (deP ? SOBE_DE_PE : 0) - 18 + 7 * (n % 3)
                + 1.5 * Math.sin(2.0 * Math.PI * Math.floorMod(agora, 3000L) / 3000.0 + 0.3 * n);
        return mundo(lado, altura, frente);
    }

    // ── a régua ──────────────────────────────────────────────────────────────────

    /** Coordenada lateral de um ponto, relativa à pose. */
    public double ladoDe(double x, double z) {
        // This is the inverse of mundo on the horizontal plane: since fx² + fz² = 1,
        // ladoDe(mundo(l, a, f)) = l. Y is ignored.
        return (x - rx) * fz  -  (z - rz) * fx;
    }

    /** Coordenada frontal de um ponto, relativa à pose. */
    public double frenteDe(double x, double z) {
        return (x - rx) * fx  +  (z - rz) * fz;
    }

    /** Pé da entidade no mundo. */
    public double[] peDaEntidade() { return mundo(0, PE_ABAIXO, 3); }

    /**
     * The front and side are unit vectors, perpendicular to each other.
     */
    public double frenteX()  { return fx; }
    public double frenteZ()  { return fz; }

    public double ladoX() { return fz; }
    public double ladoZ() { return -fx; }

    /** Distância ao quadrado até a caixa da região (zero = ponto dentro dela). */
    public double distancia2(int r, double x, double y, double z) {
        // Each axis gap is 0 inside the range and otherwise the distance to the nearest face. The
        // result is squared so no sqrt is needed.
        double dx = Math.max(Math.max(minX(r) - x, 0), x - maxX(r));
        double dy = Math.max(Math.max(minY(r) - y, 0), y - maxY(r));
        double dz = Math.max(Math.max(minZ(r) - z, 0), z - maxZ(r));
        return dx * dx + dy * dy + dz * dz;
    }

    /** A região da modelagem mais perto de um ponto. */
    public int maisProxima(double x, double y, double z) {
        // Ties keep the lowest ordinal, so a point inside several boxes returns the first of them.
        int melhor = 0;
        double melhorD = Double.MAX_VALUE;
        for (int r = 0; r < CoroRegiao.N; r++) {
            double d = distancia2(r, x, y, z);
            if (d < melhorD) { melhorD = d; melhor = r; }
        }
        return melhor;
    }

    /**
     * Um raio atravessa a modelagem. Devolve a primeira peça que ele acha dentro do alcance, ou
     * {@code -1}. A {@link CoroRegiao#NAVE} só é devolvida quando o raio não acha outra peça.
     */
    public int primeiraNoRaio(double ox, double oy, double oz, double dx, double dy, double dz,
                              double alcance) {
        // Slab test. melhor shrinks to the nearest hit found so far, so later boxes are clipped by
        // it. t0 starts at 0, so boxes behind the origin are skipped, and an origin inside a box
        // hits at 0. The direction need not be unit length; t and alcance are measured in
        // multiples of it.
        int acertada = -1;
        double melhor = alcance;
        boolean achouNave = false;
        int nave = CoroRegiao.NAVE.ordinal();
        for (int r = 0; r < CoroRegiao.N; r++) {
            double t0 = 0, t1 = melhor;
            for (int eixo = 0; eixo < 3 && t0 <= t1; eixo++) {
                double p  = eixo == 0 ? ox : eixo == 1 ? oy : oz;
                double d  = eixo == 0 ? dx : eixo == 1 ? dy : dz;
                double lo = caixas[r * 6 + eixo];
                double hi = caixas[r * 6 + 3 + eixo];
                // A near-zero component would divide by almost nothing. The ray is parallel to
                // that slab, so it either stays inside it or misses.
                if (Math.abs(d) < 1e-9) {
                    if (p < lo || p > hi) t0 = t1 + 1; // raio paralelo e fora da faixa
                    continue;
                }
                double a = (lo - p) / d, b = (hi - p) / d;
                t0 = Math.max(t0, Math.min(a, b));
                t1 = Math.min(t1, Math.max(a, b));
            }
            if (t0 > t1) continue;
            // The nave is checked before the distance comparison, so it never lowers melhor and
            // never hides a farther piece.
            if (r == nave) { achouNave = true; continue; }
            // The strict comparison gives ties to the lower ordinal.
            if (t0 < melhor) { melhor = t0; acertada = r; }
        }
        // acertada < 0 e a nave foi cruzada: só ela estava no caminho
        if (acertada < 0 && achouNave) acertada = nave;
        return acertada;
    }

    /**
     * A caixa de uma peça cruza a caixa orientada do golpe. Testa a separação nos três eixos do
     * golpe ({@code x2}, {@code y2}, {@code z2}), com as meias-larguras {@code hx}, {@code hy}, {@code hz}.
     */
    public boolean cruzaCaixaDoGolpe(int r, double cx, double cy, double cz,
                                     double[] x2, double[] y2, double[] z2,
                                     double hx, double hy, double hz) {
        double acx = (minX(r) + maxX(r)) * 0.5;
        double acy = (minY(r) + maxY(r)) * 0.5;
        double acz = (minZ(r) + maxZ(r)) * 0.5;
        double ahx = (maxX(r) - minX(r)) * 0.5;
        double ahy = (maxY(r) - minY(r)) * 0.5;
        double ahz = (maxZ(r) - minZ(r)) * 0.5;
        double dx = acx - cx, dy = acy - cy, dz = acz - cz;
        // Only the strike box's own three axes are tested. x2, y2 and z2 must each have three
        // components and unit length, and (cx, cy, cz) is the strike box's centre.
        return sobrepoe(dx, dy, dz, x2, hx, ahx, ahy, ahz)
                && sobrepoe(dx, dy, dz, y2, hy, ahx, ahy, ahz)
                && sobrepoe(dx, dy, dz, z2, hz, ahx, ahy, ahz);
    }

    private static boolean sobrepoe(double dx, double dy, double dz,
                                    double[] eixo, double meiaA,
                                    double hx, double hy, double hz) {
        // meiaB is the region box's half-width projected on the axis. The 1e-5 margin counts
        // touching faces as crossing.
        double meiaB = hx * Math.abs(eixo[0]) + hy * Math.abs(eixo[1]) + hz * Math.abs(eixo[2]);
        return Math.abs(dx * eixo[0] + dy * eixo[1] + dz * eixo[2]) <= meiaA + meiaB + 1e-5;
    }
}
