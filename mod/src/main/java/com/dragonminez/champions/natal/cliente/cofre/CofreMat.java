package com.dragonminez.champions.natal.cliente.cofre;

/**
 * Matemática do cofre: matrizes 4x4 em {@code double[16]} por linhas ({@code m[linha * 4 + coluna]}),
 * pontos e direções, hash e suavizações. Puro, sem Minecraft.
 */
public final class CofreMat {

    private CofreMat() {
    }

    public static double[] id() {
        return new double[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    /** Produto das matrizes na ordem dada: {@code mul(a, b, c)} = a·b·c (c age primeiro no ponto). */
    public static double[] mul(double[]... ms) {
        double[] r = ms.length == 0 ? id() : ms[0].clone();
        for (int k = 1; k < ms.length; k++) r = mul2(r, ms[k]);
        return r;
    }

    private static double[] mul2(double[] a, double[] b) {
        double[] r = new double[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                r[i * 4 + j] = a[i * 4] * b[j] + a[i * 4 + 1] * b[4 + j] + a[i * 4 + 2] * b[8 + j] + a[i * 4 + 3] * b[12 + j];
            }
        }
        return r;
    }

    public static double[] trans(double x, double y, double z) {
        double[] m = id();
        m[3] = x;
        m[7] = y;
        m[11] = z;
        return m;
    }

    /** Escala uniforme. */
    public static double[] escala(double s) {
        double[] m = id();
        m[0] = s;
        m[5] = s;
        m[10] = s;
        return m;
    }

    public static double[] rotX(double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new double[]{1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0, 0, 0, 0, 1};
    }

    public static double[] rotY(double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new double[]{c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0, 0, 0, 0, 1};
    }

    public static double[] rotZ(double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return new double[]{c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    /** O ponto (x, y, z) pela matriz {@code m} (sem divisão por w). */
    public static double[] ap(double[] m, double x, double y, double z) {
        return new double[]{
                m[0] * x + m[1] * y + m[2] * z + m[3],
                m[4] * x + m[5] * y + m[6] * z + m[7],
                m[8] * x + m[9] * y + m[10] * z + m[11]};
    }

    /** O ponto (x, y, z, 1) pela matriz {@code m}, com o w: coordenadas de recorte. */
    public static double[] ap4(double[] m, double x, double y, double z) {
        return new double[]{
                m[0] * x + m[1] * y + m[2] * z + m[3],
                m[4] * x + m[5] * y + m[6] * z + m[7],
                m[8] * x + m[9] * y + m[10] * z + m[11],
                m[12] * x + m[13] * y + m[14] * z + m[15]};
    }

    /** A direção (x, y, z) pela matriz {@code m}, sem a translação. */
    public static double[] dir(double[] m, double x, double y, double z) {
        return new double[]{
                m[0] * x + m[1] * y + m[2] * z,
                m[4] * x + m[5] * y + m[6] * z,
                m[8] * x + m[9] * y + m[10] * z};
    }

    /** O vetor com comprimento 1; o vetor nulo volta como está. */
    public static double[] norm(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return l < 1.0e-12 ? new double[]{v[0], v[1], v[2]} : new double[]{v[0] / l, v[1] / l, v[2] / l};
    }

    /** Matriz de vista do olho para o alvo, com o céu em +y; a câmera olha para -z da vista. */
    public static double[] olhar(double[] olho, double[] alvo) {
        double[] f = norm(new double[]{alvo[0] - olho[0], alvo[1] - olho[1], alvo[2] - olho[2]});
        // Olhando reto para cima ou para baixo, outro "cima" evita o produto vetorial nulo.
        double[] cima = Math.abs(f[1]) > 0.999 ? new double[]{0, 0, 1} : new double[]{0, 1, 0};
        double[] s = norm(cruz(f, cima));
        double[] u = cruz(s, f);
        return new double[]{
                s[0], s[1], s[2], -(s[0] * olho[0] + s[1] * olho[1] + s[2] * olho[2]),
                u[0], u[1], u[2], -(u[0] * olho[0] + u[1] * olho[1] + u[2] * olho[2]),
                -f[0], -f[1], -f[2], f[0] * olho[0] + f[1] * olho[1] + f[2] * olho[2],
                0, 0, 0, 1};
    }

    private static double[] cruz(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /** Projeção em perspectiva: campo de visão vertical em graus, aspecto, planos perto e longe. */
    public static double[] perspectiva(double fovGraus, double aspecto, double perto, double longe) {
        double f = 1.0 / Math.tan(Math.toRadians(fovGraus) / 2.0);
        return new double[]{
                f / aspecto, 0, 0, 0,
                0, f, 0, 0,
                0, 0, (longe + perto) / (perto - longe), 2 * longe * perto / (perto - longe),
                0, 0, -1, 0};
    }

    /** Hash determinístico em [0, 1). */
    public static double hash(int a, int b, int c) {
        int h = a * 374761393 ^ b * 668265263 ^ c * 1274126177;
        h = (h ^ h >>> 13) * 1274126177;
        return ((h ^ h >>> 16) & 0xFFFFFFFFL) / 4294967296.0;
    }

    public static double clamp(double v, double a, double b) {
        return v < a ? a : (v > b ? b : v);
    }

    /** Ease-out cúbico de 0 a 1, travado em [0, 1]. */
    public static double easeOutCubic(double t) {
        double k = 1 - clamp(t, 0, 1);
        return 1 - k * k * k;
    }

    /** Smoothstep de 0 a 1, travado em [0, 1]. */
    public static double suave(double t) {
        double k = clamp(t, 0, 1);
        return k * k * (3 - 2 * k);
    }
}
