/*
 * Turns a list of actors plus an optional meeting point and camera position into a fixed layout.
 * The layout holds the meeting point e, a horizontal duel axis u pointing from side 1 toward side
 * 2, its perpendicular s, the camera side sigma, and for each actor a mark, a start, a stop point
 * and a yaw. When only sides 1 and 2 appear, with one or two actors each, the layout is a duel and
 * actors walk from their start to a stop near e. Otherwise each actor stays on its mark facing e.
 * de builds the instance once, and posicao then replays the walk for a given time on a CenaLinha.
 */
package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.torneio.cena.CenaLinha;

import java.util.List;

/**
 * Geometria determinística da introdução: pontos de marca, início e parada de cada ator,
 * eixo do duelo (u), eixo lateral (s) e o lado da câmera (sigma).
 */
public final class IntroGeo {
    /**
     * Gap between the two sides in a duel: each side stops VAO/2 = 1.5 from e along u. ARCO is the
     * peak height added to the walk in posicao.
     */
    public static final double VAO = 3.0;
    public static final double ARCO = 0.32;
    /**
     * Distância lateral entre os dois atores do mesmo lado num duelo.
     */
    public static final double LADO_A_LADO = 2.2;

    public final boolean duelo;
    /**
     * e is the meeting point and u a unit horizontal vector. s is u turned a quarter turn, so u =
     * (0,0,1) gives s = (-1,0,0).
     */
    public final double[] e;
    public final double[] u;
    public final double[] s;
    /** +1/-1: de que lado do eixo do duelo fica a câmera. */
    public final double sigma;
    /**
     * Per-actor arrays, all indexed by the order of the list given to de.
     */
    public final double[][] marca;
    public final double[][] inicio;
    public final double[][] parada;
    public final float[] yaw;
    public final int[] lado;

    public record Ator(int lado, double[] marca, double[] inicio, float yaw) {
    }

    private IntroGeo(boolean duelo, double[] e, double[] u, double sigma, double[][] marca,
                     double[][] inicio, double[][] parada, float[] yaw, int[] lado) {
        this.duelo = duelo;
        this.e = e;
        this.u = u;
        // s is derived from u here rather than passed in, using the same formula de uses when
        // working out sigma.
        this.s = new double[]{-u[2], 0.0, u[0]};
        this.sigma = sigma;
        this.marca = marca;
        this.inicio = inicio;
        this.parada = parada;
        this.yaw = yaw;
        this.lado = lado;
    }

    public static IntroGeo de(List<Ator> atores, double[] encontro, double[] camera, double sigmaPreferido) {
        int n = atores == null ? 0 : atores.size();
        double[][] marca = new double[n][];
        double[][] inicio = new double[n][];
        double[][] parada = new double[n][];
        float[] yaw = new float[n];
        int[] lado = new int[n];
        // a and b hold the first index seen on side 1 and on side 2. na, nb and outros count
        // actors per side and decide whether the layout is a duel.
        int a = -1;
        int b = -1;
        int na = 0;
        int nb = 0;
        int outros = 0;
        for (int i = 0; i < n; i++) {
            Ator at = atores.get(i);
            // Arrays are cloned so later edits to the Ator arrays do not move the layout. A
            // missing mark becomes the origin, and a missing start becomes the mark.
            marca[i] = at.marca() != null ? at.marca().clone() : new double[3];
            inicio[i] = at.inicio() != null ? at.inicio().clone() : marca[i].clone();
            yaw[i] = at.yaw();
            lado[i] = at.lado();
            if (at.lado() == 1) {
                na++;
                if (a < 0) a = i;
            } else if (at.lado() == 2) {
                nb++;
                if (b < 0) b = i;
            } else {
                outros++;
            }
        }
        boolean duelo = outros == 0 && na >= 1 && nb >= 1 && na <= 2 && nb <= 2;
        // Without an explicit meeting point, the centroid of the marks is used.
        double[] e = encontro != null ? encontro.clone() : meio(marca);
        double[] u = null;
        // The axis runs from side 1's mean start to side 2's mean start. horizontal returns null
        // when those means are under 0.25 apart, so the code then tries the marks, then the facing
        // of the first side-1 actor (actor 0 if there is none), and finally +Z.
        if (a >= 0 && b >= 0) {
            u = horizontal(sub(meioDoLado(inicio, lado, 2),
                    meioDoLado(inicio, lado, 1)));
            if (u == null) {
                u = horizontal(sub(meioDoLado(marca, lado, 2),
                        meioDoLado(marca, lado, 1)));
            }
        }
        if (u == null && n > 0) u = direcao(yaw[a >= 0 ? a : 0]);
        if (u == null) u = new double[]{0.0, 0.0, 1.0};

        double[] s = {-u[2], 0.0, u[0]};
        // sigma starts from the sign of sigmaPreferido, with zero counting as +1. It is then
        // replaced by the side of s the camera lies on, unless the camera is within 0.001 of the
        // duel line.
        double sigma = sigmaPreferido >= 0.0 ? 1.0 : -1.0;
        if (camera != null) {
            double d = (camera[0] - e[0]) * s[0] + (camera[2] - e[2]) * s[2];
            if (Math.abs(d) > 1.0E-3) sigma = d > 0.0 ? 1.0 : -1.0;
        }

        for (int i = 0; i < n; i++) {
            if (duelo) {
                // Side 1 stops behind e along u, and every other side stops ahead of it, always at
                // e's height. With e = (0,64,0), u = (0,0,1) and no partner, a side-1 actor stops
                // at (0,64,-1.5).
                double lado1 = lado[i] == 1 ? -1.0 : 1.0;
                double lat = lateral(inicio, lado, i, s);
                double[] p = {
                        e[0] + u[0] * lado1 * VAO / 2.0 + s[0] * lat,
                        e[1],
                        e[2] + u[2] * lado1 * VAO / 2.0 + s[2] * lat
                };
                // Se a parada fica atrás ou perto demais do início, o ator para na metade
                // do caminho até o encontro.
                double[] dir = lado[i] == 1 ? u : new double[]{-u[0], 0.0, -u[2]};
                // ate is how far the actor must walk along its own direction to reach p. Example:
                // a side-1 actor starting at z = -1.2 gives ate = -0.3, so meioCaminho = 1.2 * 0.5
                // = 0.6 and the stop moves to z = -0.6. The max(0) keeps an actor already past e
                // at its start.
                double ate = (p[0] - inicio[i][0]) * dir[0] + (p[2] - inicio[i][2]) * dir[2];
                if (ate < 0.6) {
                    double meioCaminho = Math.max(0.0, ((e[0] - inicio[i][0]) * dir[0]
                            + (e[2] - inicio[i][2]) * dir[2]) * 0.5);
                    p = new double[]{
                            inicio[i][0] + dir[0] * meioCaminho + s[0] * lat,
                            e[1],
                            inicio[i][2] + dir[2] * meioCaminho + s[2] * lat
                    };
                }
                parada[i] = p;
                // In a duel each actor faces its walking direction, so the two sides face each
                // other.
                yaw[i] = yawPara(dir);
            } else {
                parada[i] = marca[i].clone();
                // Outside a duel the actor keeps its mark and turns toward e. If it is under 0.25
                // from e horizontally, it keeps its own yaw instead.
                double[] olha = horizontal(sub(e, marca[i]));
                if (olha != null) yaw[i] = yawPara(olha);
            }
        }
        return new IntroGeo(duelo, e, u, sigma, marca, inicio, parada, yaw, lado);
    }

    /**
     * Gives the offset along s for an actor with a partner on the same side. The one further
     * toward negative s gets -1.1 and the other +1.1, with ties broken by index so the two never
     * share a spot. With more than two actors on a side, the last other match is taken as the
     * partner.
     */
    private static double lateral(double[][] inicio, int[] lado, int i, double[] s) {
        int companheiro = -1;
        for (int j = 0; j < lado.length; j++) if (j != i && lado[j] == lado[i]) companheiro = j;
        if (companheiro < 0) return 0.0;
        double mi = inicio[i][0] * s[0] + inicio[i][2] * s[2];
        double mc = inicio[companheiro][0] * s[0] + inicio[companheiro][2] * s[2];
        boolean menor = mi < mc || (mi == mc && i < companheiro);
        return (menor ? -1 : 1) * LADO_A_LADO / 2.0;
    }

    /**
     * Mean of the points of side l. Returns the zero vector when that side has no actor.
     */
    private static double[] meioDoLado(double[][] ps, int[] lado, int l) {
        double[] c = new double[3];
        int k = 0;
        for (int i = 0; i < ps.length; i++) if (lado[i] == l) {
            c[0] += ps[i][0];
            c[1] += ps[i][1];
            c[2] += ps[i][2];
            k++;
        }
        if (k > 0) {
            c[0] /= k;
            c[1] /= k;
            c[2] /= k;
        }
        return c;
    }

    /**
     * Counts first to size the array, then fills it with indices in ascending order.
     */
    public int[] atoresDoLado(int l) {
        int k = 0;
        for (int v : lado) if (v == l) k++;
        int[] out = new int[k];
        k = 0;
        for (int i = 0; i < lado.length; i++) if (lado[i] == l) out[k++] = i;
        return out;
    }

    /**
     * Maior distância horizontal entre pares de pontos, ignorando os nulos.
     */
    public static double extensao(double[]... ps) {
        double m = 0.0;
        for (int i = 0; i < ps.length; i++) {
            for (int j = i + 1; j < ps.length; j++) {
                if (ps[i] == null || ps[j] == null) continue;
                m = Math.max(m, distH(ps[i], ps[j]));
            }
        }
        return m;
    }

    public int atores() {
        return marca.length;
    }

    /**
     * Returns the first actor index on side l, or -1.
     */
    public int doLado(int l) {
        for (int i = 0; i < lado.length; i++) if (lado[i] == l) return i;
        return -1;
    }

    public double[] frente(int i) {
        return direcao(yaw[i]);
    }

    /**
     * Returns null outside a duel, when skipped, for a bad index, or for t below 0 or at
     * l.aberto() and later. The actor waits at its start until t = 400, walks until t = 1400, then
     * holds at the stop. At tau = 0.5, avanco gives about 0.905 of the way and the hop reaches its
     * full ARCO height. The sine is zero at both ends, so the hop starts and ends at the
     * interpolated height.
     */
    public double[] posicao(int i, CenaLinha l, double t, boolean pulada) {
        if (!duelo || pulada || i < 0 || i >= marca.length || t >= l.aberto() || t < 0.0) return null;
        if (t < 400.0) return inicio[i].clone();
        double tau = (t - 400.0) / 1000.0;
        if (tau >= 1.0) return parada[i].clone();
        double k = avanco(tau);
        double[] p = lerp(inicio[i], parada[i], k);
        p[1] += ARCO * Math.pow(Math.sin(Math.PI * tau), 0.8);
        return p;
    }

    /**
     * Ease-out curve clamped to [0,1], computed as 1 - (1 - x)^3.4. It moves fast at first and
     * slows near the stop.
     */
    public static double avanco(double tau) {
        double x = Math.max(0.0, Math.min(1.0, tau));
        return 1.0 - Math.pow(1.0 - x, 3.4);
    }

    public double vaoSaida() {
        return extensao(inicio);
    }

    /**
     * Same measure as extensao, taken over the marks.
     */
    public double vaoMarcas() {
        double m = 0.0;
        for (int i = 0; i < marca.length; i++) {
            for (int j = i + 1; j < marca.length; j++) {
                m = Math.max(m, distH(marca[i], marca[j]));
            }
        }
        return m;
    }

    public double[] centroMarcas() {
        return meio(marca);
    }

    /**
     * Centroid that skips null points. Returns the zero vector if every point is null or the array
     * is empty.
     */
    static double[] meio(double[][] ps) {
        double[] c = new double[3];
        int n = 0;
        for (double[] p : ps) {
            if (p == null) continue;
            c[0] += p[0];
            c[1] += p[1];
            c[2] += p[2];
            n++;
        }
        if (n > 0) {
            c[0] /= n;
            c[1] /= n;
            c[2] /= n;
        }
        return c;
    }

    static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    static double[] lerp(double[] a, double[] b, double k) {
        return new double[]{
                a[0] + (b[0] - a[0]) * k,
                a[1] + (b[1] - a[1]) * k,
                a[2] + (b[2] - a[2]) * k
        };
    }

    /**
     * Unit vector in the XZ plane, or null when the horizontal length is below 0.25. Callers treat
     * null as having no usable direction.
     */
    static double[] horizontal(double[] v) {
        double l = Math.hypot(v[0], v[2]);
        return l < 0.25 ? null : new double[]{v[0] / l, 0.0, v[2] / l};
    }

    static double distH(double[] a, double[] b) {
        return Math.hypot(a[0] - b[0], a[2] - b[2]);
    }

    /**
     * Yaw 0 faces +Z and yaw 90 faces -X. yawPara is the inverse, so yawPara(direcao(y)) returns y
     * up to a multiple of 360.
     */
    public static double[] direcao(float yaw) {
        double r = Math.toRadians(yaw);
        return new double[]{-Math.sin(r), 0.0, Math.cos(r)};
    }

    public static float yawPara(double[] d) {
        return (float) Math.toDegrees(Math.atan2(-d[0], d[2]));
    }
}
