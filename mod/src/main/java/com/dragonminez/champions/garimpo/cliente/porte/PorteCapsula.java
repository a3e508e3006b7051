package com.dragonminez.champions.garimpo.cliente.porte;

/**
 * Postura do jogador por estado: os braços encaixam num cilindro à frente do
 * peito, e os pesos dos 7 estados (parado/andando/correndo/no ar/voando/voo
 * rápido/água) se suavizam no tick.
 * Tudo aqui é matemática pura, sem import de Minecraft.
 */
public final class PorteCapsula {

    /**
     * Indices into FRENTE, RECUO, GIRO and NOMES; N is the count, so each table must keep N
     * entries in this order.
     */
    public static final int PARADO = 0, ANDA = 1, CORRE = 2, AR = 3, VOO = 4, VOO_RAPIDO = 5, AGUA = 6, N = 7;

    private PorteCapsula() {}

    public static final String[] NOMES = {
            "parado", "andando", "correndo", "no ar", "voando", "voo rapido", "na agua"
    };
    /** Pose-alvo por estado: dobra para a frente (graus), recuo do quadril (graus) e giro. */
    static final double[] FRENTE   = {58, 57, 54, 66, 60, 80, 62};
    static final double[] RECUO    = {4, 4, 9, 2, 0, 0, 0};
    /**
     * Factor on the hip's Y rotation in ossos: 1 leaves it as is, 0.5 halves it.
     */
    static final double[] GIRO     = {0.65, 0.5, 0.45, 0.7, 0.8, 1.0, 0.8};
    static final double   RESPIRA_GRAUS = 1.1;
    /**
     * At 0.32 Hz one breath lasts about 3.1 s.
     */
    static final double   RESPIRA_HZ    = 0.32;
    /** Queixo: no máximo 30° abaixo do neutro. */
    public static final double CABECA_MAX_BAIXO = 30.0;
    /** Folga entre o cilindro e a frente do peito. */
    public static final double FOLGA_PEITO = 0.9;
    /** Raio base do cilindro, em px. */
    public static final double RAIO_PX = 4.6;
    /** Meio-corpo do cilindro. */
    public static final double MEIO_CILINDRO = 0.55;

    /** Medidas do corpo do modelo, em px, nas coordenadas do quadril. */
    public static final class Corpo {
        /** Ombro de cada braço, nas coordenadas do quadril do jogador. */
        public final double[] ombroD = {5, 10, 0};
        public final double[] ombroE = {-5, 10, 0};
        /** Palma de cada braço em repouso, medida desde o ombro. */
        public final double[] palmaD = {-1, -8.4, 0};
        public final double[] palmaE = { 1, -8.4, 0};
        /** Frente do peito (Z) relativa ao quadril; sem medida, -2. */
        public double peitoZ = -2;
        /** = RAIO_PX inflado até 2x pelo comprimento do braço. */
        public double raio = RAIO_PX;

        /**
         * Copies values into this body's own arrays, so the two never share them; returns this for
         * chaining.
         */
        public Corpo de(Corpo o) {
            System.arraycopy(o.ombroD, 0, ombroD, 0, 3);
            System.arraycopy(o.ombroE, 0, ombroE, 0, 3);
            System.arraycopy(o.palmaD, 0, palmaD, 0, 3);
            System.arraycopy(o.palmaE, 0, palmaE, 0, 3);
            peitoZ = o.peitoZ;
            raio = o.raio;
            return this;
        }

        /** Mede ombros, palmas e peito a partir dos pivôs e limites do modelo;
         *  o raio cresce com o comprimento do braço. */
        public Corpo medir(double[] pivoQuadril, double[] pivoD, double[] pivoE,
                           double bracoDMinX, double bracoDMinY, double bracoEMaxX, double troncoMinZ) {
            for (int i = 0; i < 3; i++) {
                ombroD[i] = pivoD[i] - pivoQuadril[i];
                ombroE[i] = pivoE[i] - pivoQuadril[i];
            }
            // The arm counts as at least 4 px long. Example: a 12 px arm puts the palm at -10.08
            // and the radius at 4.6 × 1.2 = 5.52; at 24 px the radius caps at 9.2.
            double compD = Math.max(4, pivoD[1] - bracoDMinY);
            palmaD[0] = bracoDMinX - pivoD[0];
            // a palma fica 16% antes da ponta do braço
            palmaD[1] = -(compD - 1.6 * compD / 10.0);
            palmaD[2] = 0;
            palmaE[0] = bracoEMaxX - pivoE[0];
            // The left palm reuses the right arm's length; only its X is measured on its own side.
            palmaE[1] = palmaD[1];
            palmaE[2] = 0;
            peitoZ = troncoMinZ - pivoQuadril[2];
            // escala pelo comprimento do braço (10px = 1x), entre 1x e 2x
            raio = RAIO_PX * Math.max(1, Math.min(2, compD / 10.0));
            return this;
        }
    }

    /** Corpo humano padrão. */
    public static final Corpo HUMANO = new Corpo();

    /** Tempos de entrada e de saída da pose, em segundos. */
    public static final double ENTRA_S = 0.32, SAI_S = 0.26;
    /** Tempo de troca entre estados, em segundos. */
    public static final double TROCA_ESTADO_S = 0.22;
    /** Tempo para ceder ou retomar a pose, em segundos. */
    public static final double CEDE_S = 0.15;

    /** Pose resolvida dos braços e do cilindro encaixado. */
    public static final class Pose {
        public double rx, ry, rz, recuo, giro = 1;
        // centro e eixo do cilindro encaixado
        public final double[] centro = new double[3];
        public final double[] eixo = new double[3];
        /** Direção frente (perpendicular ao eixo) e lado do cilindro encaixado. */
        public final double[] frente = new double[3];
        public final double[] lado = new double[3];
        public double raio;
        /** Palmas dos braços já girados. */
        public final double[] palmaD = new double[3];
        public final double[] palmaE = new double[3];
        /** Quanto a dobra foi empurrada além da pedida na última resolução. */
        double empurra;
        /** Corpo contra o qual o empurre foi medido. */
        Corpo memo;
    }

    private static double rad(double g) { return Math.toRadians(g); }

    /** Mistura os pesos dos 7 estados, acha a pose e a encaixa no corpo. */
    public static void posar(double[] pesos, double t, Corpo corpo, Pose out) {
        double soma = 0, frente = 0, recuo = 0, giro = 0;
        for (int i = 0; i < N; i++) {
            // Null, short or negative weights count as 0, so the weights need not sum to 1.
            double w = pesos != null && i < pesos.length ? Math.max(0, pesos[i]) : 0;
            soma += w; frente += w * FRENTE[i]; recuo += w * RECUO[i]; giro += w * GIRO[i];
        }
        double parado;
        if (soma <= 1e-9) {                        // palco vazio: em pé, calmo
            frente = FRENTE[PARADO];
            recuo = RECUO[PARADO];
            giro = GIRO[PARADO];
            parado = 1;
        } else {                                   // normaliza (interpolação de poses, não de eixos)
            frente /= soma; recuo /= soma; giro /= soma;
            // Breathing scales with the idle share. Example: parado 0.5 and corre 0.5 give a 56°
            // bend, recuo 6.5°, giro 0.55 and breathing of ±0.55°.
            parado = Math.max(0, pesos[PARADO]) / soma;
        }
        frente += RESPIRA_GRAUS * parado * Math.sin(t * Math.PI * 2 * RESPIRA_HZ);
        // resolver overwrites rx, ry and rz, so recuo and giro are written after it.
        resolver(rad(frente), corpo == null ? HUMANO : corpo, out);
        out.recuo = rad(recuo);
        out.giro = giro;
    }

    /** Começa na dobra pedida (mais o empurre anterior, se for o mesmo corpo) e a
     *  aumenta 1,5° por volta até o cilindro ficar à frente do peito, no máximo 88°. */
    public static void resolver(double rx, Corpo corpo, Pose out) {
        // The memo compares by reference, so a different Corpo with equal measures starts with the
        // full search.
        boolean memo = out.memo == corpo;
        // empurre: rx + a dobra extra da última vez, menos 3°
        double x = memo && out.empurra > 0
                ? Math.min(rad(88), rx + Math.max(0, out.empurra - rad(3))) : rx;
        // The previous extra bend comes back minus 3° per call, so the push fades step by step.
        // Each turn stops once the cylinder's rear edge (centro Z + raio) is at least FOLGA_PEITO
        // in front of the chest, at more negative Z, or at 88°. At 1.5° per turn, 60 turns cover
        // the whole range.
        for (int volta = 0; volta < 60; volta++) {
            afastar(x, corpo, out, memo || volta > 0);
            // deixa folga pro peito do jogador
            if (out.centro[2] + out.raio <= corpo.peitoZ - FOLGA_PEITO || x >= rad(88)) break;
            x = Math.min(rad(88), x + rad(1.5));
        }
        // In radians; reused only when the same Corpo comes back.
        out.empurra = x - rx;
        out.memo = corpo;
    }

    /** Acha por bisseção o ry em que o raio encaixado iguala o raio do corpo. */
    private static void afastar(double rx, Corpo corpo, Pose out, boolean perto) {
        // tenta primeiro só ±5° em volta do ry anterior
        if (perto) {
            // This window is used only when the radius strictly crosses corpo.raio inside it;
            // otherwise the full search below runs.
            double lo = out.ry - rad(5), hi = out.ry + rad(5);
            double rLo = encaixe(rx, lo, corpo, null), rHi = encaixe(rx, hi, corpo, null);
            if (!Double.isNaN(rLo) && !Double.isNaN(rHi) && rLo > corpo.raio && rHi < corpo.raio) {
                // Assumes the radius falls as ry grows; NaN counts as below the target and moves
                // hi. 26 halvings shrink the 10° window to about 1.5e-7°.
                for (int i = 0; i < 26; i++) {
                    double m = (lo + hi) / 2, r = encaixe(rx, m, corpo, null);
                    if (!Double.isNaN(r) && r > corpo.raio) lo = m; else hi = m;
                }
                out.rx = rx; out.ry = (lo + hi) / 2; out.rz = 0;
                encaixe(rx, out.ry, corpo, out);
                return;
            }
        }
        // bisseção completa entre -70° e 25°
        double lo = rad(-70), hi = rad(25);
        // 44 halvings of the 95° range reach about 5e-12°.
        for (int i = 0; i < 44; i++) {
            double m = (lo + hi) / 2, r = encaixe(rx, m, corpo, null);
            if (!Double.isNaN(r) && r > corpo.raio) lo = m; else hi = m;
        }
        out.rx = rx; out.ry = (lo + hi) / 2; out.rz = 0;
        encaixe(rx, out.ry, corpo, out);
    }

    /** Distância, ao longo da normal de cada palma, até o cilindro que as duas
     *  tocam; grava a pose encaixada se pedido. Retorna NaN se não encaixa. */
    static double encaixe(double rx, double ry, Corpo corpo, Pose out) {
        double[] pd = new double[3], pe = new double[3];
        double[] nd = new double[3], ne = new double[3];
        girar(rx, ry, 0, corpo.palmaD[0], corpo.palmaD[1], corpo.palmaD[2], pd);
        girar(rx, ry, 0, -1, 0, 0, nd);   // normal da palma direita
        // The left arm uses -ry, mirroring the right.
        girar(rx, -ry, 0, corpo.palmaE[0], corpo.palmaE[1], corpo.palmaE[2], pe);
        girar(rx, -ry, 0, 1, 0, 0, ne);   // normal da palma esquerda
        for (int i = 0; i < 3; i++) { pd[i] += corpo.ombroD[i]; pe[i] += corpo.ombroE[i]; }
        double[] a = {pd[0] - pe[0], pd[1] - pe[1], pd[2] - pe[2]};
        double[] b = {nd[0] - ne[0], nd[1] - ne[1], nd[2] - ne[2]};
        // |a + b·r| = k·r: a distância entre os dois pontos de contato cresce com r
        double k = 1.1;
        // Squaring |a + b·r| = k·r gives (b·b − k²)r² + 2(a·b)r + a·a = 0, solved for r below.
        double A = dot(b, b) - k * k, B = 2 * dot(a, b), C = dot(a, a);
        double r;
        // With A near zero the equation is linear in r.
        if (Math.abs(A) < 1e-12) {
            r = -C / B;
        } else {
            double disc = B * B - 4 * A * C;
            if (disc < 0) return Double.NaN;
            double s = Math.sqrt(disc);
            double r1 = (-B - s) / (2 * A), r2 = (-B + s) / (2 * A);
            double lo = Math.min(r1, r2), hi = Math.max(r1, r2);
            // lo is taken only if it is positive; otherwise the larger root is used.
            r = lo > 1e-6 ? lo : hi;   // menor raiz positiva
        }
        if (!(r > 1e-6)) return Double.NaN;
        // The right contact point must keep a greater X than the left one.
        if (pd[0] + nd[0] * r <= pe[0] + ne[0] * r) return Double.NaN;  // palitos cruzados = inviável
        if (out != null) {
            for (int i = 0; i < 3; i++) {
                double cd = pd[i] + nd[i] * r, ce = pe[i] + ne[i] * r;
                out.centro[i] = (cd + ce) / 2;
                // eixo runs from the left contact to the right one; centro is their midpoint.
                out.eixo[i] = cd - ce;
                out.palmaD[i] = pd[i]; out.palmaE[i] = pe[i];
            }
            normalizar(out.eixo);
            // frente is (0,0,-1) minus its part along eixo; if eixo lies along Z this is zero and
            // normalizar turns it into +X.
            double pr = -out.eixo[2];       // frente = -Z projetado no plano normal ao eixo
            out.frente[0] = -out.eixo[0] * pr; out.frente[1] = -out.eixo[1] * pr;
            out.frente[2] = -1 - out.eixo[2] * pr;
            normalizar(out.frente);
            cruz(out.eixo, out.frente, out.lado);
            out.raio = r;
        }
        return r;
    }

    /** Gira (x, y, z) em X, depois em Y, depois em Z (ordem XYZ extrínseca). */
    public static void girar(double rx, double ry, double rz,
                             double x, double y, double z, double[] o) {
        double c = Math.cos(rx), s = Math.sin(rx);
        double y1 = y * c - z * s, z1 = y * s + z * c;
        double x1 = x;
        c = Math.cos(ry); s = Math.sin(ry);
        double x2 = x1 * c + z1 * s, z2 = -x1 * s + z1 * c;
        double y2 = y1;
        c = Math.cos(rz); s = Math.sin(rz);
        o[0] = x2 * c - y2 * s; o[1] = x2 * s + y2 * c; o[2] = z2;
    }

    static double dot(double[] a, double[] b) { return a[0]*b[0] + a[1]*b[1] + a[2]*b[2]; }
    static void cruz(double[] a, double[] b, double[] o) {
        double x = a[1]*b[2] - a[2]*b[1], y = a[2]*b[0] - a[0]*b[2], z = a[0]*b[1] - a[1]*b[0];
        o[0] = x; o[1] = y; o[2] = z;
    }
    static void normalizar(double[] v) {
        double l = Math.sqrt(dot(v, v));
        // A zero-length vector becomes +X instead of being divided by zero.
        if (l < 1e-12) { v[0] = 1; v[1] = 0; v[2] = 0; return; }
        v[0] /= l; v[1] /= l; v[2] /= l;
    }

    /** Aplica a pose aos ossos com o peso dado; a cabeça compensa o quadril e não
     *  desce além de CABECA_MAX_BAIXO. */
    public static void ossos(Pose p, double peso,
                             float[] bracoD, float[] bracoE, float[] quadril, float[] cabeca) {
        if (peso <= 0) return;
        double w = Math.min(1, peso);
        // Arm arrays need at least 6 entries because misturar also zeroes 3..5; the left arm takes
        // mirrored ry and rz.
        if (bracoD != null) misturar(bracoD, p.rx, p.ry, p.rz, w);
        if (bracoE != null) misturar(bracoE, p.rx, -p.ry, -p.rz, w);
        double dx = 0, dy = 0;
        if (quadril != null) {
            dx = p.recuo * w;
            // Example: giro 0.65, w 1 and quadril[1] 0.4 give dy = -0.14, leaving the hip at 0.26.
            dy = quadril[1] * (p.giro - 1) * w;
            quadril[0] += (float) dx;
            quadril[1] += (float) dy;
        }
        if (cabeca != null) {
            // The head takes the opposite of the hip change, so it keeps facing the same way.
            cabeca[0] -= (float) dx;
            cabeca[1] -= (float) dy;
            double lim = -rad(CABECA_MAX_BAIXO);
            // Pulls toward the limit only by w; at w 1 it lands exactly on -30°.
            if (cabeca[0] < lim) cabeca[0] += (float) ((lim - cabeca[0]) * w);
        }
    }

    /** Aproxima a rotação (índices 0..2) do alvo e leva os índices 3..5 a zero,
     *  na proporção w. */
    private static void misturar(float[] o, double rx, double ry, double rz, double w) {
        o[0] += (float) ((rx - o[0]) * w);
        o[1] += (float) ((ry - o[1]) * w);
        o[2] += (float) ((rz - o[2]) * w);
        o[3] += (float) (-o[3] * w);
        o[4] += (float) (-o[4] * w);
        o[5] += (float) (-o[5] * w);
    }

    /** Smoothstep: entrada lenta e fim macio, sem salto nas curvas. */
    public static double suave(double x) {
        x = x < 0 ? 0 : (x > 1 ? 1 : x);
        return x * x * (3 - 2 * x);
    }

    /** Leva o peso a 1 em ENTRA_S s ou a 0 em SAI_S s. */
    public static double passo(double p, boolean alvo, double dt) {
        if (!(dt > 0)) return p;   // sem tempo não anda
        // From 0 to 1 takes 0.32 s; with dt 0.05 each step adds about 0.156. A NaN dt also leaves
        // p unchanged.
        return alvo ? Math.min(1, p + dt / ENTRA_S) : Math.max(0, p - dt / SAI_S);
    }

    /** Peso que cede até 0 e volta até 1, ambos em CEDE_S s. */
    public static double passoCede(double p, boolean cede, double dt) {
        if (!(dt > 0)) return p;
        return cede ? Math.max(0, p - dt / CEDE_S) : Math.min(1, p + dt / CEDE_S);
    }

    /** Leva os pesos dos 7 estados ao estado atual, linear em TROCA_ESTADO_S s.
     *  Sem tempo não mexe. */
    public static void passoEstados(double[] pesos, int atual, double dt) {
        // With dt 0.05 each weight moves about 0.227 per call. An atual outside 0..6 drives every
        // weight to 0, which posar treats as idle.
        double d = !(dt > 0) ? 0 : dt / TROCA_ESTADO_S;
        for (int i = 0; i < N; i++) {
            double alvo = i == atual ? 1 : 0;
            pesos[i] = pesos[i] < alvo ? Math.min(alvo, pesos[i] + d)
                    : Math.max(alvo, pesos[i] - d);
        }
    }

    /** Clipe → estado; o voo rápido é testado antes do voo, senão viraria voo. */
    public static int estadoDoClipe(String clipe, boolean voando, boolean naAgua) {
        String c = clipe == null ? "" : clipe;
        if (c.contains("fly_fast") || c.startsWith("voo.p.")
                || c.startsWith("voo.hip") || c.startsWith("voo.ign")) return VOO_RAPIDO;
        // The voando flag outranks swimming, so naAgua is reached only when not flying.
        if (voando || c.startsWith("base.fly") || c.startsWith("voo.")) return VOO;
        if (c.contains("swim") || naAgua) return AGUA;
        if (c.equals("base.run")) return CORRE;
        if (c.startsWith("base.walk") || c.startsWith("base.crouching_walk")) return ANDA;
        if (c.equals("base.jump") || c.equals("base.landing")) return AR;
        return PARADO;
    }
}
