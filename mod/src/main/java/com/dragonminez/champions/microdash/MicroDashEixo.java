/*
 * Derives a unit dash axis in screen space from projected points, then sizes and orients a frame
 * along it. eixoPasso samples a Projetor at step 0 and at shrinking steps and hands both points to
 * eixoTela. quadro and eixosMundo turn such an axis into half extents and world axes.
 */
package com.dragonminez.champions.microdash;

public final class MicroDashEixo {

    public static final double MIN_PX = 2.0;

    public static final double CORPO_LARGURA = 0.48;
    public static final double CORPO_ALTURA = 0.5828;

    private MicroDashEixo() {}

    public static float[] eixoTela(double c0x, double c0y, double w0, boolean c1ok, double c1x, double c1y,
            double w1, double largura, double altura) {
        if (c1ok) {
            double dx = c1x - c0x, dy = c1y - c0y;
            double l = Math.sqrt(dx * dx + dy * dy);
            if (Double.isFinite(l) && l >= MIN_PX) {
                return new float[] { (float) (dx / l), (float) (dy / l) };
            }
        }
        // Without a usable second point, the axis points from the start toward screen centre when
        // w1 ≥ w0, and away from it otherwise, including when no sample exists. Within MIN_PX of
        // centre it falls back to ±y.
        boolean afasta = c1ok && w1 >= w0;
        double sx = largura * 0.5 - c0x, sy = altura * 0.5 - c0y;
        double ls = Math.sqrt(sx * sx + sy * sy);
        double k = afasta ? 1.0 : -1.0;
        if (Double.isFinite(ls) && ls >= MIN_PX) {
            return new float[] { (float) (k * sx / ls), (float) (k * sy / ls) };
        }
        return new float[] { 0.0F, afasta ? 1.0F : -1.0F };
    }

    public interface Projetor {
        double[] tela(double passo);
    }

    public static float[] eixoPasso(Projetor projetor, double largura, double altura) {
        return eixoPasso(projetor, 1.0, largura, altura);
    }

    public static float[] eixoPasso(Projetor projetor, double kInicial, double largura, double altura) {
        double[] c0 = projetor.tela(0.0);
        if (c0 == null) return null;
        double[] c1 = null;
        // k is clamped to [0.02, 1] and halves after each null sample, stopping at or below 0.01;
        // starting from 1 that allows seven tries, down to 0.015625.
        double k = Math.min(1.0, Math.max(0.02, kInicial));
        while (k > 0.01 && c1 == null) {
            c1 = projetor.tela(k);
            k *= 0.5;
        }
        return eixoTela(c0[0], c0[1], c0[2], c1 != null, c1 == null ? 0.0 : c1[0], c1 == null ? 0.0 : c1[1],
                c1 == null ? 0.0 : c1[2], largura, altura);
    }

    public static float[] quadro(double ex, double ey, double altura, double desloc) {
        double c = Math.abs(ex), s = Math.abs(ey);
        double wb = CORPO_LARGURA * altura, hb = CORPO_ALTURA * altura;
        double aoLongo = c * wb + s * hb;
        double atraves = s * wb + c * hb;
        double meiaA = altura * 0.62;
        // The half length is at least 0.60·altura, long enough for the body's extent along the
        // axis to fill 94% of it, and at least desloc + 0.35·altura.
        double meiaL = Math.max(Math.max(altura * 0.60, aoLongo / 0.94), desloc + altura * 0.35);
        double corpoU = Math.min(0.45, aoLongo / (2.0 * meiaL));
        double corpoV = Math.min(0.47, atraves / (2.0 * meiaA));
        return new float[] { (float) meiaL, (float) meiaA, (float) corpoU, (float) corpoV };
    }

    public static double[][] eixosMundo(double ex, double ey, double[] direita, double[] cima) {
        double[] l = new double[3], a = new double[3];
        for (int i = 0; i < 3; i++) {
            l[i] = direita[i] * ex + cima[i] * ey;
            a[i] = -direita[i] * ey + cima[i] * ex;
        }
        return new double[][] { l, a };
    }
}
