package com.dragonminez.champions.garimpo.cliente.fx;

/**
 * Calculo puro das texturas do ceu: nebulosa e ruido, sem tocar em texturas.
 */
public final class GxCeuCalc {

    private GxCeuCalc() {
    }

    /** Tamanho da textura equirretangular do ceu. */
    public static final int CEU_W = 1024, CEU_H = 512;
    /** Lado da textura de ruido. */
    public static final int RUIDO = 256;

    /** Nebulosa equirretangular de w x h pixels, em ARGB. */
    public static int[] nebulosa(int w, int h) {
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Latitude at the pixel centre, from near +π/2 on row 0 to near -π/2 on the last row.
            double lat = (0.5 - (y + 0.5) / h) * Math.PI;
            for (int x = 0; x < w; x++) {
                double lon = ((x + 0.5) / w - 0.5) * Math.PI * 2;
                // Unit direction for the pixel. Sampling 3D noise by direction leaves no seam
                // where longitude wraps and no pinching at the poles.
                double dx = Math.cos(lat) * Math.cos(lon), dy = Math.sin(lat), dz = Math.cos(lat) * Math.sin(lon);
                double f = fbm(dx * 1.6 + 3.1, dy * 1.6 + 1.7, dz * 1.6 + 5.3, 6);
                double g = fbm(dx * 3.4 + 9.2, dy * 3.4 + 4.4, dz * 3.4 + 2.2, 5);
                // 1 - |2n - 1| peaks at 1 where the noise is 0.5, and the sixth power narrows that
                // peak into thin filaments.
                double filete = Math.pow(1 - Math.abs(fbm(dx * 2.2 + 7.7, dy * 2.2 + 0.3, dz * 2.2 + 6.6, 5) * 2 - 1), 6);
                // faixa gaussiana em torno de um plano inclinado
                double meia = Math.exp(-Math.pow((dy * 0.9 + 0.35 * dx - 0.15 * dz) * 2.6, 2));

                double nuvem = Math.max(0, f - 0.38) * 1.9 * (0.35 + 0.9 * meia) + filete * 0.35 * meia;
                double detalhe = clamp(g * 1.4 - 0.25);

                double r = 0.010 + nuvem * (0.1 + 0.22 * detalhe);
                double g2 = 0.013 + (nuvem * (0.16 + 0.05 * detalhe) + filete * meia * 0.08);
                double b = 0.030 + nuvem * (0.36 + 0.1 * detalhe);

                // manchas escuras que apagam parte da cor
                double dobra = clamp((fbm(dx * 5.0 + 1.1, dy * 5.0 + 8.8, dz * 5.0 + 3.3, 4) - 0.52) * 4) * meia;
                // Dark patches remove up to 70% of red and green but only 60% of blue.
                px[x + y * w] = 0xff000000 | canal(r * (1 - 0.7 * dobra)) << 16
                        | canal(g2 * (1 - 0.7 * dobra)) << 8
                        | canal(b * (1 - 0.6 * dobra));
            }
        }
        return px;
    }

    /** Ruido periodico de 3 canais, lado x lado pixels, em ARGB. */
    public static int[] ruido(int lado) {
        int[] px = new int[lado * lado];
        for (int y = 0; y < lado; y++)
            for (int x = 0; x < lado; x++) {
                // Dividing by lado rather than lado - 1 puts u = 1 one pixel past the edge, where
                // the pattern repeats u = 0, so the texture tiles.
                double u = (double) x / lado, v = (double) y / lado;
                double a = fbmRep(u, v, 8, 5, 0), b = fbmRep(u, v, 16, 4, 37), c = fbmRep(u, v, 6, 5, 91);
                px[x + y * lado] = 0xff000000 | canal(a) << 16 | canal(b) << 8 | canal(Math.abs(c * 2 - 1));
            }
        return px;
    }

    private static int canal(double v) {
        return (int) Math.round(clamp(v) * 255);
    }

    private static double clamp(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private static double fbm(double x, double y, double z, int oitavas) {
        double v = 0, amp = 0.5, norma = 0;
        for (int i = 0; i < oitavas; i++) {
            v += amp * GxMalha.ruido(x, y, z);
            norma += amp;
            // The factor 2.03 and the offsets keep successive octaves off the same lattice points.
            x = x*2.03 + 1.7;
            y = y*2.03 + 9.2;
            z = z*2.03 + 3.1;
            amp *= 0.5;
        }
        return v / norma;
    }

    /** fbm 2D que repete a cada unidade de u e v. */
    private static double fbmRep(double u, double v, int frq0, int oitavas, int rs) {
        double soma = 0, amp = 0.5, norma = 0;
        int frq = frq0;
        for (int i = 0; i < oitavas; i++) {
            // The period equals the octave's frequency, so cell frq wraps to cell 0 and every
            // octave repeats at u = 1. The seed changes per octave.
            soma += amp * ruidoRep(u * frq, v * frq, frq, rs + i * 13);
            norma += amp;
            amp *= 0.5;
            frq *= 2;
        }
        return soma / norma;
    }

    /** Ruido de valor 2D com periodo {@code per}. */
    private static double ruidoRep(double x, double y, int per, int rs) {
        int xi = (int) Math.floor(x), yi = (int) Math.floor(y);
        double u = x - xi, v = y - yi;
        u = u * u * (3 - 2 * u);
        v = v * v * (3 - 2 * v);
        double a = hash(xi, yi, per, rs), b = hash(xi + 1, yi, per, rs);
        double c = hash(xi, yi + 1, per, rs), d = hash(xi + 1, yi + 1, per, rs);
        return a + (b - a) * u + (c + (d - c) * u - (a + (b - a) * u)) * v;
    }

    /** Valor pseudoaleatorio em [0, 1) para a celula, com as coordenadas dobradas no periodo. */
    private static double hash(int x, int y, int per, int rs) {
        x = Math.floorMod(x, per);
        y = Math.floorMod(y, per);
        double h = Math.sin(x * 127.1 + y * 311.7 + rs * 74.7) * 43758.5453;
        return h - Math.floor(h);
    }

}
