package com.dragonminez.champions.natal.comum;

/**
 * Geometria dos Veios de Ki. O encaixe acha onde o cristal assenta (o ponto "de pé" mandado pelo
 * servidor, o chão sob o veio ou a parede sólida mais próxima) e a malha é um tufo de cristais
 * sextavados com ponta, todos relativos ao ponto do encaixe. A malha de efeitos é uma só para
 * todos os veios: quadrados de núcleo, feixe, anel e faíscas desenhados virados para a câmera.
 *
 * <p>Cristal: 13 floats por vértice (posição 3, normal 3, base 3, info 4 = índice do cristal,
 * altura relativa, altura do cristal, sorteio). Efeitos: 6 floats (canto 2, dados 4 = tipo,
 * índice, sorteio 1, sorteio 2).
 */
public final class NatalVeioMalha {
    private NatalVeioMalha() {
    }

    public static final int FLOATS_CRISTAL = 13;
    public static final int FLOATS_EFEITO = 6;
    public static final int EF_NUCLEO = 0;
    public static final int EF_FEIXE = 1;
    public static final int EF_ANEL = 2;
    public static final int EF_FAISCA = 3;
    public static final int N_FAISCAS = 12;
    /** Lados de cada cristal. */
    static final int LADOS = 6;

    /** Bloco sólido do mundo. */
    @FunctionalInterface
    public interface Solido {
        boolean solido(int x, int y, int z);
    }

    /**
     * Onde o cristal assenta: deslocamento (fx, fy, fz) do centro do bloco do veio (x + 0,5, y,
     * z + 0,5) até a base, a normal da superfície e a semente do veio.
     */
    public record Encaixe(double fx, double fy, double fz, double nx, double ny, double nz, long semente) {
    }

    /** Semente estável do id do veio (FNV-1a de 64 bits). */
    public static long semente(String id) {
        long h = 0xcbf29ce484222325L;
        String s = id == null ? "" : id;
        for (int i = 0; i < s.length(); i++) {
            h ^= s.charAt(i);
            h *= 0x100000001b3L;
        }
        return h;
    }

    /** Valor em [0, 1), o mesmo do coração para as mesmas entradas. */
    public static double hash(long semente, long a, long b, long c) {
        return NatalCoracaoMalha.hash(semente, a, b, c);
    }

    /**
     * Acha o assento do cristal. Com {@code dePe} (x, y, z do mundo) ele manda; senão o primeiro
     * topo sólido na coluna, do bloco de cima até 4 abaixo; senão a face sólida vizinha mais perto;
     * senão o próprio ponto, para cima.
     */
    public static Encaixe encaixar(long semente, int bx, int by, int bz, double[] dePe, Solido solido) {
        double cx = bx + 0.5, cz = bz + 0.5;
        if (dePe != null && dePe.length >= 3) {
            return new Encaixe(dePe[0] - cx, dePe[1] - by, dePe[2] - cz, 0, 1, 0, semente);
        }
        for (int y = by + 1; y >= by - 4; y--) {
            if (solido.solido(bx, y, bz) && !solido.solido(bx, y + 1, bz)) {
                return new Encaixe(0, y + 1 - by, 0, 0, 1, 0, semente);
            }
        }
        int[][] lados = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}};
        for (int[] d : lados) {
            if (solido.solido(bx + d[0], by, bz + d[2]) && d[1] == 0) {
                // encosta na face da parede, com a normal saindo dela
                return new Encaixe(d[0] * 0.5, 0.5, d[2] * 0.5, -d[0], 0, -d[2], semente);
            }
            if (d[1] == 1 && solido.solido(bx, by + 1, bz)) {
                return new Encaixe(0, 1, 0, 0, -1, 0, semente);
            }
        }
        return new Encaixe(0, 0, 0, 0, 1, 0, semente);
    }

    /** O tufo de cristais do encaixe, relativo ao ponto de assento. */
    public static float[] malhaCristais(Encaixe e) {
        NatalCoracaoMalha.Buf b = new NatalCoracaoMalha.Buf(FLOATS_CRISTAL);
        long s = e.semente();
        double[] n = {e.nx(), e.ny(), e.nz()};
        // base ortonormal em volta da normal
        double[] u = Math.abs(n[1]) > 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0};
        double[] t1 = norm(cruz(u, n)), t2 = cruz(n, t1);
        int cristais = 5 + (int) (hash(s, 1, 0, 0) * 3);
        for (int c = 0; c < cristais; c++) {
            boolean central = c == 0;
            double ang = hash(s, c, 2, 0) * Math.PI * 2;
            double afasta = central ? 0 : 0.15 + 0.25 * hash(s, c, 3, 0);
            double inclina = central ? 0.08 * hash(s, c, 4, 0) : 0.25 + 0.45 * hash(s, c, 4, 0);
            double altura = central ? 1.4 + 0.5 * hash(s, c, 5, 0) : 0.55 + 0.6 * hash(s, c, 5, 0);
            double raio = central ? 0.17 : 0.07 + 0.06 * hash(s, c, 6, 0);
            double sorteio = hash(s, c, 7, 0);
            double ca = Math.cos(ang), sa = Math.sin(ang);
            double[] base = {(t1[0] * ca + t2[0] * sa) * afasta, (t1[1] * ca + t2[1] * sa) * afasta,
                    (t1[2] * ca + t2[2] * sa) * afasta};
            // eixo: a normal inclinada para fora do tufo
            double[] eixo = norm(new double[]{n[0] + (t1[0] * ca + t2[0] * sa) * inclina,
                    n[1] + (t1[1] * ca + t2[1] * sa) * inclina, n[2] + (t1[2] * ca + t2[2] * sa) * inclina});
            double[] a1 = norm(cruz(Math.abs(eixo[1]) > 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0}, eixo));
            double[] a2 = cruz(eixo, a1);
            double corpo = altura * 0.78;
            double[][] baixo = new double[LADOS][], cima = new double[LADOS][];
            for (int k = 0; k < LADOS; k++) {
                double g = (k + hash(s, c, 8, 0)) * Math.PI * 2 / LADOS;
                double[] d = {a1[0] * Math.cos(g) + a2[0] * Math.sin(g), a1[1] * Math.cos(g) + a2[1] * Math.sin(g),
                        a1[2] * Math.cos(g) + a2[2] * Math.sin(g)};
                baixo[k] = new double[]{base[0] - eixo[0] * 0.1 + d[0] * raio, base[1] - eixo[1] * 0.1 + d[1] * raio,
                        base[2] - eixo[2] * 0.1 + d[2] * raio};
                cima[k] = new double[]{base[0] + eixo[0] * corpo + d[0] * raio * 0.92,
                        base[1] + eixo[1] * corpo + d[1] * raio * 0.92, base[2] + eixo[2] * corpo + d[2] * raio * 0.92};
            }
            double[] ponta = {base[0] + eixo[0] * altura, base[1] + eixo[1] * altura, base[2] + eixo[2] * altura};
            for (int k = 0; k < LADOS; k++) {
                int k2 = (k + 1) % LADOS;
                // lado do prisma
                tri(b, baixo[k], baixo[k2], cima[k2], base, c, 0, corpo / altura, altura, sorteio);
                double tc = corpo / altura;
                triAlturas(b, baixo[k], cima[k2], cima[k], base, c, new double[]{0, tc, tc}, altura, sorteio);
                // faceta da ponta
                tri(b, cima[k], cima[k2], ponta, base, c, corpo / altura, 1, altura, sorteio);
            }
        }
        return b.array();
    }

    private static void tri(NatalCoracaoMalha.Buf b, double[] p0, double[] p1, double[] p2, double[] base,
                            int cristal, double t0, double t1, double altura, double sorteio) {
        double[] nn = norm(cruz(sub(p1, p0), sub(p2, p0)));
        for (double[] p : new double[][]{p0, p1, p2}) {
            double t = p == p2 ? t1 : t0;
            b.add(p[0], p[1], p[2], nn[0], nn[1], nn[2], base[0], base[1], base[2], cristal, t, altura, sorteio);
        }
    }

    private static void triAlturas(NatalCoracaoMalha.Buf b, double[] p0, double[] p1, double[] p2, double[] base,
                                   int cristal, double[] ts, double altura, double sorteio) {
        double[] nn = norm(cruz(sub(p1, p0), sub(p2, p0)));
        double[][] ps = {p0, p1, p2};
        for (int i = 0; i < 3; i++) {
            double[] p = ps[i];
            b.add(p[0], p[1], p[2], nn[0], nn[1], nn[2], base[0], base[1], base[2], cristal, ts[i], altura, sorteio);
        }
    }

    /** A malha de efeitos comum a todos os veios. */
    public static synchronized float[] malhaEfeitos() {
        NatalCoracaoMalha.Buf b = new NatalCoracaoMalha.Buf(FLOATS_EFEITO);
        quad(b, EF_NUCLEO, 0, 0, 0);
        quad(b, EF_FEIXE, 0, 0, 0);
        quad(b, EF_ANEL, 0, 0, 0);
        for (int i = 0; i < N_FAISCAS; i++) quad(b, EF_FAISCA, i, hash(i, 1, 19, 3), hash(i, 2, 19, 3));
        return b.array();
    }

    private static void quad(NatalCoracaoMalha.Buf b, int tipo, int indice, double r1, double r2) {
        double[][] cantos = {{-1, -1}, {1, -1}, {1, 1}, {-1, -1}, {1, 1}, {-1, 1}};
        for (double[] c : cantos) b.add(c[0], c[1], tipo, indice, r1, r2);
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] cruz(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] norm(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return l < 1e-12 ? new double[]{0, 1, 0} : new double[]{v[0] / l, v[1] / l, v[2] / l};
    }
}
