package com.dragonminez.champions.bosses.vigilia;

/**
 * A forma da Vigília: três rodas de olhos em volta de um núcleo, 5 blocos acima da posição da
 * entidade. Cada roda r tem {@link #N}[r] olhos (índice global {@link #BASE}[r] + o), raio
 * {@link #RAIO}[r] em pixels do modelo (16 por bloco) e gira no próprio plano a {@link #ROLO}[r]
 * graus por unidade de tempo. As cascas das rodas são partes {@link #CASCA_BASE}[r] +
 * 0..{@link #CASCA_SEG}[r]-1, depois dos 18 olhos e da pupila (parte 18).
 *
 * <p>Espaço "kit": o do modelo, em pixels, com +Z para a frente do corpo e +Y para cima; a roda
 * fica no plano XY e sua normal é +Z. Do kit ao mundo: o giro próprio da roda, a mira (pitch) e o
 * yaw do corpo ({@link #kitParaMundo}). Ângulos em graus; pitch positivo inclina a frente para
 * baixo, como no jogo.
 */
public final class VigiliaForma {

    private VigiliaForma() {}

    /** Nome de cada roda nos ossos do modelo. */
    public static final String[] NOMES = {"interna", "media", "externa"};
    /** Olhos por roda (18 no todo). */
    public static final int[] N = {4, 6, 8};
    /** Índice global do primeiro olho de cada roda. */
    public static final int[] BASE = {0, 4, 10};
    /** Raio de cada roda, em pixels do modelo. */
    public static final double[] RAIO = {48.0, 80.0, 112.0};
    /** Giro de cada roda no próprio plano, graus por unidade de tempo; as vizinhas giram ao contrário. */
    public static final double[] ROLO = {24.0, -16.0, 10.0};
    /** Segmentos da casca de cada roda (36 no todo). */
    public static final int[] CASCA_SEG = {8, 12, 16};
    /** Primeira parte da casca de cada roda: depois dos 18 olhos e da pupila. */
    public static final int[] CASCA_BASE = {19, 27, 39};

    /** Lado de uma casa (olho) de cada roda, em pixels. */
    private static final double[] CASA = {24.0, 28.0, 32.0};
    /** Raio da pupila em pixels, na escala 1. */
    private static final double PUPILA = 24.0;
    /** Curso das pálpebras de cada roda, em radianos. */
    private static final double[] PALP = {1.2, 1.2, 1.2};

    // ─── índices ───

    /** A roda do olho global g, ou -1 fora dos 18. */
    public static int rodaDoOlho(int g) {
        for (int r = 0; r < 3; r++) if (g >= BASE[r] && g < BASE[r] + N[r]) return r;
        return -1;
    }

    /** O índice do olho g dentro da roda dele, ou -1 fora dos 18. */
    public static int indiceNaRoda(int g) {
        int r = rodaDoOlho(g);
        return r < 0 ? -1 : g - BASE[r];
    }

    /** Os bits (índice global) dos olhos da roda viva na fase: a roda = a fase; da fase 3 em diante, nenhum. */
    public static int mascaraDaRoda(int fase) {
        if (fase < 0 || fase > 2) return 0;
        return ((1 << N[fase]) - 1) << BASE[fase];
    }

    /** Ângulo do olho o da roda r no plano da roda, em graus, antes do rolo. */
    public static double angOlho(int r, int o) {
        return o * 360.0 / N[r];
    }

    /** Meia casa da roda r, em blocos: o raio do olho e do tubo da roda. */
    public static double meiaCasa(int r) {
        return CASA[r] / 32.0;
    }

    /** Raio da pupila em blocos na escala dada. */
    public static double raioPupila(double escala) {
        return PUPILA / 16.0 * escala;
    }

    /** Curso das pálpebras da roda. */
    public static double palpCurso(int r) {
        return PALP[Math.max(0, Math.min(2, r))];
    }

    // ─── rotações ───

    /** Gira v no lugar: roll em Z, depois pitch em X, depois yaw em Y. */
    public static void girar(double[] v, double pitch, double yaw, double roll) {
        rotZ(v, roll);
        rotX(v, pitch);
        rotY(v, yaw);
    }

    /** Desfaz {@link #girar} com os mesmos ângulos. */
    public static void desgirar(double[] v, double pitch, double yaw, double roll) {
        rotY(v, -yaw);
        rotX(v, -pitch);
        rotZ(v, -roll);
    }

    private static void rotX(double[] v, double graus) {
        if (graus == 0) return;
        double a = Math.toRadians(graus), c = Math.cos(a), s = Math.sin(a);
        double y = v[1] * c - v[2] * s, z = v[1] * s + v[2] * c;
        v[1] = y;
        v[2] = z;
    }

    private static void rotY(double[] v, double graus) {
        if (graus == 0) return;
        double a = Math.toRadians(graus), c = Math.cos(a), s = Math.sin(a);
        double x = v[0] * c + v[2] * s, z = -v[0] * s + v[2] * c;
        v[0] = x;
        v[2] = z;
    }

    private static void rotZ(double[] v, double graus) {
        if (graus == 0) return;
        double a = Math.toRadians(graus), c = Math.cos(a), s = Math.sin(a);
        double x = v[0] * c - v[1] * s, y = v[0] * s + v[1] * c;
        v[0] = x;
        v[1] = y;
    }

    /** Kit (pixels) para um deslocamento no mundo (blocos), pelo yaw do corpo. */
    public static void kitParaMundo(double[] kit, double yaw, double[] out) {
        double a = Math.toRadians(yaw), c = Math.cos(a), s = Math.sin(a);
        double x = kit[0] / 16.0, y = kit[1] / 16.0, z = kit[2] / 16.0;
        out[0] = x * c - z * s;
        out[1] = y;
        out[2] = x * s + z * c;
    }

    /** Deslocamento no mundo (blocos) para o kit (pixels): o inverso de {@link #kitParaMundo}. */
    public static void mundoParaKit(double dx, double dy, double dz, double yaw, double[] out) {
        double a = Math.toRadians(yaw), c = Math.cos(a), s = Math.sin(a);
        out[0] = (dx * c + dz * s) * 16.0;
        out[1] = dy * 16.0;
        out[2] = (-dx * s + dz * c) * 16.0;
    }

    // ─── pose ───

    /**
     * O olho o da roda r no mundo. O núcleo fica em (cx, y + 5, cz); a roda recebe seu rolo (graus,
     * no plano), seu giro (gYaw, gPitch), a mira (pitch, com yaw e roll extras) e o yaw do corpo.
     */
    public static void olhoMundo(double cx, double y, double cz, double yaw, double pitch,
                                 double yawExtra, double rollExtra, double gYaw, double gPitch, double rolo,
                                 int r, int o, double[] tmp, double[] out) {
        double a = Math.toRadians(angOlho(r, o) + rolo);
        tmp[0] = RAIO[r] * Math.cos(a);
        tmp[1] = RAIO[r] * Math.sin(a);
        tmp[2] = 0.0;
        girar(tmp, gPitch, gYaw, 0.0);
        girar(tmp, pitch, yawExtra, rollExtra);
        kitParaMundo(tmp, yaw, out);
        out[0] += cx;
        out[1] += y + 5.0;
        out[2] += cz;
    }

    /** A normal da roda no mundo (unitária), com o mesmo giro de {@link #olhoMundo}. */
    public static void normalMundo(double yaw, double pitch, double yawExtra, double rollExtra,
                                   double gYaw, double gPitch, double[] tmp, double[] out) {
        tmp[0] = 0.0;
        tmp[1] = 0.0;
        tmp[2] = 16.0;
        girar(tmp, gPitch, gYaw, 0.0);
        girar(tmp, pitch, yawExtra, rollExtra);
        kitParaMundo(tmp, yaw, out);
    }

    /**
     * O giro (yaw, pitch) que aponta a normal de uma roda do núcleo (x, y + 5, z) para o alvo,
     * já descontados o yaw do corpo e a mira. sai2 = {yaw, pitch}.
     */
    public static void giroPara(double x, double y, double z, double yaw, double pitch,
                                double yawExtra, double rollExtra, double tx, double ty, double tz,
                                double[] tmp, double[] sai2) {
        mundoParaKit(tx - x, ty - (y + 5.0), tz - z, yaw, tmp);
        desgirar(tmp, pitch, yawExtra, rollExtra);
        double h = Math.sqrt(tmp[0] * tmp[0] + tmp[2] * tmp[2]);
        if (h < 1e-9 && Math.abs(tmp[1]) < 1e-9) {
            sai2[0] = 0.0;
            sai2[1] = 0.0;
            return;
        }
        sai2[0] = Math.toDegrees(Math.atan2(tmp[0], tmp[2]));
        sai2[1] = Math.toDegrees(Math.atan2(-tmp[1], h));
    }

    /** O yaw do jogo para olhar de (x, z) para (tx, tz). */
    public static double yawPara(double x, double z, double tx, double tz) {
        return Math.toDegrees(Math.atan2(-(tx - x), tz - z));
    }

    /** O pitch do jogo (positivo para baixo) para olhar do ponto ao alvo. */
    public static double miraPitch(double x, double y, double z, double tx, double ty, double tz) {
        double dx = tx - x, dz = tz - z;
        return Math.toDegrees(Math.atan2(-(ty - y), Math.sqrt(dx * dx + dz * dz)));
    }

    // ─── caixas ───

    /** Distância ao quadrado do ponto à caixa; 0 dentro dela. */
    public static double dist2Caixa(double x, double y, double z,
                                    double x0, double y0, double z0, double x1, double y1, double z1) {
        double dx = Math.max(Math.max(x0 - x, 0), x - x1);
        double dy = Math.max(Math.max(y0 - y, 0), y - y1);
        double dz = Math.max(Math.max(z0 - z, 0), z - z1);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Onde o raio (origem o, direção d) entra na caixa, em unidades de d, até max; -1 se não
     * chega. Origem dentro da caixa dá 0.
     */
    public static double raioNaCaixa(double ox, double oy, double oz, double dx, double dy, double dz,
                                     double x0, double y0, double z0, double x1, double y1, double z1,
                                     double max) {
        double tmin = 0.0, tmax = max;
        double[] o = {ox, oy, oz}, d = {dx, dy, dz}, lo = {x0, y0, z0}, hi = {x1, y1, z1};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-12) {
                if (o[i] < lo[i] || o[i] > hi[i]) return -1.0;
                continue;
            }
            double t1 = (lo[i] - o[i]) / d[i], t2 = (hi[i] - o[i]) / d[i];
            if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
            tmin = Math.max(tmin, t1);
            tmax = Math.min(tmax, t2);
            if (tmin > tmax) return -1.0;
        }
        return tmin;
    }
}
