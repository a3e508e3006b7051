package com.dragonminez.champions.colheita.cliente;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * Texturas procedurais: pinturas por pixel ({@link AmPalcoGl.Pintura}) e uma pintura vetorial
 * em Graphics2D. Os materiais escalares saem em cinza.
 */
final class AmReinoNamekTex {

    private AmReinoNamekTex() {
    }

    /** Pinta o pixel (px, py) em RGBA de 0 a 255; o alfa chega valendo 255. */
    interface Canvas {
        void c(int px, int py, double[] inout);
    }

    static AmPalcoGl.Pintura canvas(int w, int h, boolean costura, Canvas fonte) {
        // These buffers are allocated once and reused by every call of the returned painting, so
        // calls must not overlap.
        double[] p = new double[4];
        double[] q = new double[4];
        double[] r = new double[4];
        double[] s = new double[4];
        return (x, y, u, v, out) -> {
            // The alpha is reset before each call. Painters such as rocha, chao or casa write only
            // o[0..2], so they come out opaque.
            p[3] = 255.0;
            fonte.c(x, y, p);
            if (costura) {
                // Mistura bilinear com as cópias deslocadas de w e h, para a textura fechar nas bordas.
                s[3] = 255.0;
                r[3] = 255.0;
                q[3] = 255.0;
                fonte.c(x - w, y, q);
                fonte.c(x, y - h, r);
                fonte.c(x - w, y - h, s);
                // The weights blend toward the copies shifted by w and h. At x = w/4, a = 0.25:
                // 75% comes from this sample and 25% from the one at x - w.
                double a = (double) x / w;
                double b = (double) y / h;
                for (int i = 0; i < 4; i++) {
                    p[i] = p[i] * (1 - a) * (1 - b) + q[i] * a * (1 - b)
                            + r[i] * (1 - a) * b + s[i] * a * b;
                }
            }
            for (int i = 0; i < 4; i++) {
                // Limita a 0..255 e arredonda para passos de 1/255.
                out[i] = Math.rint(AmReinoNamekCena.cl(p[i], 0, 255)) / 255.0;
            }
        };
    }

    /** Quadrado do valor, levado a sRGB. */
    static double luz(double a) {
        return AmPalcoRuido.srgb(a * a);
    }

    /** Auréola radial branca, com alfa em sRGB. */
    static void pintaBrilho(int x, int y, double u, double v, double[] o) {
        // Assumes a 128 px tile: pixel centers map to about -1..1, and r = 1 on the inscribed
        // circle.
        double r = Math.hypot((x + 0.5) / 64.0 - 1.0, (y + 0.5) / 64.0 - 1.0);
        double a = Math.exp(-r * r * 5.0) * (1 - AmReinoNamekCena.sss(0.82, 1.00, r))
                + 0.35 * Math.exp(-r * 2.4) * (1 - AmReinoNamekCena.sss(0.70, 1.00, r));
        o[0] = o[1] = o[2] = 1.0;
        // Rounded to 8 bits first, then squared and taken to sRGB. pintaBrilhoLin keeps only the
        // square.
        o[3] = luz(Math.round(255 * AmReinoNamekCena.cl(a, 0, 1)) / 255.0);
    }

    /** A mesma auréola, com alfa linear (quadrado do valor arredondado). */
    static void pintaBrilhoLin(int x, int y, double u, double v, double[] o) {
        double r = Math.hypot((x + 0.5) / 64.0 - 1.0, (y + 0.5) / 64.0 - 1.0);
        double a = Math.round(255 * AmReinoNamekCena.cl(Math.exp(-r * r * 5.0) * (1 - AmReinoNamekCena.sss(0.82, 1.00, r))
                + 0.35 * Math.exp(-r * 2.4) * (1 - AmReinoNamekCena.sss(0.70, 1.00, r)), 0, 1)) / 255.0;
        o[0] = o[1] = o[2] = 1.0;
        o[3] = a * a;
    }

    /** Raio vertical estreito: forte no centro, some nas pontas; alfa linear. */
    static void pintaRaioLin(int x, int y, double u, double v, double[] o) {
        double uu = (x + 0.5) / 16.0 - 1.0;
        double vv = (y + 0.5) / 128.0 - 1.0;
        // The vertical factor is 0 at both ends. Across the ray, uu = 0.5 already gives exp(-3.5),
        // about 0.03.
        double a = Math.round(255 * AmReinoNamekCena.cl(Math.exp(-uu * uu * 14.0) * Math.pow(1.0 - Math.abs(vv), 2.2), 0, 1)) / 255.0;
        o[0] = o[1] = o[2] = 1.0;
        o[3] = a * a;
    }

    /** Nuvem de FBM com contorno suave, mais clara em cima. */
    static void pintaNuvem(int x, int y, double uu, double vv, double[] o) {
        double u = (x + 0.5) / 64.0 - 1.0;
        double v = (y + 0.5) / 64.0 - 1.0;
        // Positive v is the lower half. Stretching it by 1.3 pulls the lower edge in, which gives
        // the flatter base.
        double r = Math.hypot(u, v * (v > 0 ? 1.3 : 1.0)); // a base achatada
        double n = AmReinoNamekCena.fbm(x / 128.0 * 6.0, y / 128.0 * 6.0, 29, 5);
        double e = 1.0 - r / (0.52 + 0.46 * n);
        double a = AmReinoNamekCena.sss(0.0, 0.22, e);
        double luz = 0.82 + 0.18 * AmReinoNamekCena.cl(-v * 1.2 + 0.3, 0, 1) - 0.12 * (1.0 - n);
        double d = Math.round(255 * AmReinoNamekCena.cl(luz, 0, 1)) / 255.0;
        o[0] = o[1] = o[2] = d;
        o[3] = Math.round(255 * a) / 255.0;
    }

    /** Grama: nove folhas afiladas e curvas, em cinza mais claro no topo. */
    static void pintaGrama(int x, int y, double uu, double vv, double[] o) {
        double a = 0;
        for (int i = 0; i < 9; i++) {
            double bx = 6 + i * 6.3 + 3.0 * Math.sin(i * 7.1);
            double alt = 34 + 26 * AmReinoNamekCena.h2(i, 3, 5);
            double v = 64 - y; // altura acima da base
            if (v > alt) continue;
            // The bend grows with the square of the relative height, so each blade's foot stays at
            // bx.
            double cx = bx + (v / alt) * (v / alt) * (AmReinoNamekCena.h2(i, 1, 7) - 0.5) * 16.0;
            // Width goes from 2.9 px at the foot to 0.3 px at the tip.
            double larg = 2.6 * (1 - v / alt) + 0.3;
            a = Math.max(a, AmReinoNamekCena.cl(1.0 - Math.abs(x - cx) / larg, 0, 1));
        }
        // Goes from 1.0 on row 0 to 0.55 on row 64.
        double k = 0.55 + 0.45 * (1.0 - y / 64.0);
        double d = Math.round(255 * k) / 255.0;
        o[0] = o[1] = o[2] = d;
        o[3] = Math.round(255 * a) / 255.0;
    }

    /** FBM de valor periódico (período px × py na primeira oitava), normalizado a 0..1. */
    static double per(double fx, double fy, int s, int oct, int px, int py) {
        double v = 0, a = 0.5, f = 1, n = 0;
        for (int k = 0; k < oct; k++, a *= 0.5, f *= 2) {
            double X = fx * f, Y = fy * f;
            double ix = Math.floor(X), iy = Math.floor(Y), ux = X - ix, uy = Y - iy;
            // Smoothstep weights 3u² - 2u³ remove the creases at cell edges.
            ux = ux * ux * (3 - 2 * ux);
            uy = uy * uy * (3 - 2 * uy);
            // The period grows with the frequency, so every octave repeats over the same tile.
            // With px = 32 and f = 4, P = 128 matches X = fx * 4 at fx = 32.
            double P = px * f, Q = py * f;
            // Each octave gets its own seed, so the octaves do not repeat one another.
            int sk = s + k * 13;
            double w00 = AmReinoNamekCena.h2(m(ix, P), m(iy, Q), sk);
            double w10 = AmReinoNamekCena.h2(m(ix + 1, P), m(iy, Q), sk);
            double w01 = AmReinoNamekCena.h2(m(ix, P), m(iy + 1, Q), sk);
            double w11 = AmReinoNamekCena.h2(m(ix + 1, P), m(iy + 1, Q), sk);
            v += a * (w00 + (w10 - w00) * ux + (w01 - w00) * uy + (w00 - w10 - w01 + w11) * ux * uy);
            n += a;
        }
        // Divides by the total amplitude, for example 0.875 for three octaves, giving a weighted
        // mean of the corner values.
        return v / n;
    }

    private static double m(double v, double p) {
        // Java's % keeps the sign of the dividend, so a second wrap is needed. With p = 32, -1
        // gives 31, not -1.
        return ((v % p) + p) % p;
    }

    /**
     * Rocha em cinza: bandas horizontais onduladas com lábio no topo de cada uma, grão fino,
     * fendas e manchas alongadas.
     */
    static void rocha(int x, int y, double[] o) {
        double u = x / 512.0;
        double v = y / 512.0;
        // The scale and the period are equal here (32 and 32, 6 and 6), so the noise wraps exactly
        // at u and v = 1.
        double grao = per(u * 32.0, v * 32.0, 3, 3, 32, 32);
        double larga = per(u * 6.0, v * 6.0, 7, 4, 6, 6);
        double yy = v * 9.0 + (larga - 0.5) * 0.9;
        double fx = yy - Math.floor(yy);
        // Nine bands per tile; fx is the position within the band, from 0 to 1.
        double banda = Math.floor(yy);
        double tom = 0.72 + 0.22 * AmReinoNamekCena.h2(banda, 1, 11);
        double labio = AmReinoNamekCena.sss(0.82, 0.93, fx) * (1 - AmReinoNamekCena.sss(0.93, 1.0, fx));
        // min(fx, 1 - fx) is the distance to the nearest band edge.
        double sulco = 1.0 - 0.45 * AmReinoNamekCena.sss(0.0, 0.06, 0.06 - Math.min(fx, 1.0 - fx));
        // Fendas finas
        double fis = per(u * 14.0, v * 2.5, 19, 3, 14, 3);
        double fisL = 1.0 - 0.55 * AmReinoNamekCena.sss(0.035, 0, Math.abs(fis - 0.5));
        // Manchas alongadas na horizontal
        double esc = 1.0 - 0.18 * AmReinoNamekCena.sss(0.55, 0.85, per(u * 24.0, v * 1.2, 23, 2, 24, 2));
        double k = AmReinoNamekCena.cl(tom * (0.86 + 0.24 * grao) * sulco * fisL * esc + 0.16 * labio, 0.0, 1.2);
        double c = Math.round(255 * AmReinoNamekCena.cl(k * 0.95, 0, 1));
        o[0] = o[1] = o[2] = c;
    }

    /** Chão em cinza: ruído grosso e fino, escurecido fora dos tufos. */
    static void chao(int x, int y, double[] o) {
        double n = AmReinoNamekCena.fbm(x / 256.0 * 16.0, y / 256.0 * 16.0, 41, 4);
        double m = AmReinoNamekCena.fbm(x / 256.0 * 64.0, y / 256.0 * 64.0, 43, 2);
        double tufo = AmReinoNamekCena.sss(0.45, 0.75, AmReinoNamekCena.fbm(x / 256.0 * 40.0 + 3, y / 256.0 * 40.0, 47, 3));
        double k = 0.68 + 0.22 * n + 0.14 * m - 0.12 * (1.0 - tufo);
        double c = Math.round(255 * AmReinoNamekCena.cl(k, 0, 1));
        o[0] = o[1] = o[2] = c;
    }

    /** Casca em tons castanhos, com sulcos verticais e nós. */
    static void casca(int x, int y, double[] o) {
        double f = AmReinoNamekCena.fbm(x / 64.0 * 10.0, y / 256.0 * 2.0, 51, 3);
        double n = AmReinoNamekCena.fbm(x / 64.0 * 3.0, y / 256.0 * 18.0, 53, 3);
        double sulco = 1.0 - 0.4 * AmReinoNamekCena.sss(0.62, 0.74, f);
        double no = 1.0 - 0.35 * AmReinoNamekCena.sss(0.8, 0.95, AmReinoNamekCena.fbm(x / 64.0 * 4.0 + 9, y / 256.0 * 6.0, 57, 2));
        double k = (0.60 + 0.30 * n) * sulco * no;
        // k = 0.6 gives 120, 95 and 69.
        o[0] = Math.round(150 * k + 30);
        o[1] = Math.round(122 * k + 22);
        o[2] = Math.round(92 * k + 14);
    }

    /**
     * Parede cilíndrica da casa: base em blocos com porta, corpo liso com sujeira junto à base
     * e faixas escuras das janelas.
     */
    static void casa(int x, int y, double[] o) {
        double u = x / 512.0;
        // Flipped so that v = 0 is the bottom row.
        double v = 1.0 - y / 256.0;
        // A is the angle around the cylinder; np samples on a circle in A, so u = 0 and u = 1
        // meet.
        double A = u * Math.PI * 2.0;
        double vBase = AmReinoNamekCena.casaV(0.0);
        double vJan = AmReinoNamekCena.casaV(0.52) - 0.06;

        if (v < vBase) {
            // Faixa escura no pé da parede
            if (v < 0.05) {
                o[0] = 62.0;
                o[1] = 66.0;
                o[2] = 54.0;
                return;
            }
            // Two block rows of 0.0275 between v = 0.05 and 0.105. Above them fi = 2, and the
            // joint terms are switched off.
            double fi = v < 0.105 ? Math.floor((v - 0.05) / 0.0275) : 2.0;
            // Odd rows are shifted by half a block; there are 44 blocks around.
            double bloco = Math.floor(u * 44.0 + (fi % 2.0) * 0.5);
            double jv = v < 0.105 ? Math.min((v - 0.05) % 0.0275, 0.0275 - (v - 0.05) % 0.0275) : 1.0;
            double jh = Math.abs(((u * 44.0 + (fi % 2.0) * 0.5) % 1.0) - 0.5);
            double k = (0.66 + 0.12 * AmReinoNamekCena.h2(bloco, fi, 5.0)
                    + 0.06 * (np(A, v, 30.0, 7.0) - 0.5) * 2.0)
                    * (1.0 - 0.35 * AmReinoNamekCena.sss(0.006, 0.0, jv) * (v < 0.105 ? 1 : 0))
                    * (1.0 - 0.35 * AmReinoNamekCena.sss(0.460, 0.5, jh) * (v < 0.105 ? 1 : 0));
            // A porta, junto a u = 0
            double porta = AmReinoNamekCena.sss(0.05, 0.0, Math.min(u, 1.0 - u)) * (v > 0.1 ? 1 : 0);
            k = AmReinoNamekCena.L(k, 0.86, 0.6 * porta);
            o[0] = 218.0 * k;
            o[1] = 216.0 * k;
            o[2] = 190.0 * k;
            return;
        }

        // Corpo liso, com variação larga e fina
        double larga = 0.5 * np(A, v, 1.0, 3.0) + 0.3 * np(A, v, 2.4, 5.0) + 0.2 * np(A, v, 5.0, 9.0);
        double fina = 0.6 * np(A, v, 24.0, 11.0) + 0.4 * np(A, v, 60.0, 13.0);
        double k = 0.93 + 0.07 * (larga - 0.5) * 2.0 + 0.03 * (fina - 0.5) * 2.0 - 0.035 * (1.0 - v);
        double r = 238.0 * k, g = 233.0 * k, b = 214.0 * k;

        // Sujeira logo acima da base, com borda irregular
        double borda = vBase + 0.06 + 0.04 * np(A, v, 3.0, 15.0) + 0.015 * np(A, v, 16.0, 17.0);
        double sujo = 0.60 * AmReinoNamekCena.sss(borda, vBase, v);
        r = AmReinoNamekCena.L(r, 128.0, sujo);
        g = AmReinoNamekCena.L(g, 140.0, sujo);
        b = AmReinoNamekCena.L(b, 108.0, sujo);

        // Faixas escuras das janelas, de vBase até vJan
        for (double ju : AmReinoNamekCena.JANELAS_U) {
            // Distance wraps around the cylinder: u = 0.98 and ju = 0.02 give 0.04, not 0.96.
            double du = Math.min(Math.abs(u - ju), 1.0 - Math.abs(u - ju));
            double lg = 0.011 + 0.006 * np(A, v, 40.0, 19.0);
            double esc = AmReinoNamekCena.sss(lg, lg * 0.30, du)
                    * AmReinoNamekCena.sss(vBase + 0.02, vJan, v) * (v < vJan ? 1 : 0)
                    * (0.55 + 0.45 * np(A, v, 30.0, 21.0));
            r = AmReinoNamekCena.L(r, 176.0, 0.42 * esc);
            g = AmReinoNamekCena.L(g, 172.0, 0.42 * esc);
            b = AmReinoNamekCena.L(b, 150.0, 0.42 * esc);
        }
        o[0] = r;
        o[1] = g;
        o[2] = b;
    }

    /** Ruído 3D amostrado sobre um círculo em A, para que a textura feche sem costura em u. */
    private static double np(double A, double v, double f, double s) {
        return AmReinoNamekCena.vr3(50.0 + Math.cos(A) * f, v * f * 1.5, 50.0 + Math.sin(A) * f, s);
    }

    /** Vidro de janela: fundo escuro, um brilho embaixo e escurecimento na borda. */
    static void janela(int x, int y, double[] o) {
        double u = (x + 0.5) / 32.0 - 1.0;
        // Flipped so that negative v is the lower half, where the glow sits.
        double v = 1.0 - (y + 0.5) / 32.0;
        double r = Math.hypot(u, v);
        double fundo = 0.05 + 0.07 * AmReinoNamekCena.cl(0.4 - v * 0.6, 0, 1);
        double luz = 0.20 * Math.exp(-(u * u * 2.5 + (v + 0.4) * (v + 0.4) * 4.0));
        double k = (fundo + luz) * (1.0 - 0.6 * AmReinoNamekCena.sss(0.7, 1.0, r));
        o[0] = Math.round(255 * k * 0.86);
        o[1] = Math.round(255 * k * 0.97);
        o[2] = Math.round(255 * k);
    }

    /**
     * Tapete periódico de folhas, 256 px: 1700 folhas em 30 cachos, em cinza, cada uma com nervura.
     */
    static void folhas(Graphics2D g) {
        int N = 256;
        g.setColor(new Color(40, 40, 40));
        g.fillRect(0, 0, N, N);
        // A fixed seed gives the same carpet on every run. The array lets rnd advance it.
        long[] sem = {911L};
        double[][] cachos = new double[30][];
        for (int i = 0; i < 30; i++) {
            cachos[i] = new double[] {rnd(sem) * N, rnd(sem) * N, 20 + rnd(sem) * 18};
        }
        AffineTransform base = g.getTransform();
        BasicStroke traco = new BasicStroke(0.8f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        // An alpha of 51 is 20% of 255.
        Color nervura = new Color(0, 0, 0, 51);
        for (int k = 0; k < 1700; k++) {
            double[] c = cachos[k % cachos.length];
            double a = rnd(sem) * Math.PI * 2.0;
            // Without the square root, leaves would crowd toward each cluster's center.
            double d = Math.sqrt(rnd(sem)) * c[2];  // sqrt = distribuição uniforme no disco
            double x = c[0] + Math.cos(a) * d;
            double y = c[1] + Math.sin(a) * d * 0.85;
            // 1 at the top of the cluster and 0 at its bottom, since y grows downward. Higher
            // leaves come out lighter.
            double alto = AmReinoNamekCena.cl(1.0 - (y - (c[1] - c[2])) / (2.0 * c[2]), 0, 1);
            double L = 5.5 + 5.0 * rnd(sem);
            double Lg = L * (0.38 + 0.14 * rnd(sem));
            // Ângulo segue a direção a partir do centro do cacho, com desvio fixo e um pouco de acaso
            double ang = Math.atan2(Math.sin(a) * 0.85, Math.cos(a)) * 0.7
                    + 0.47123889803846897 + (rnd(sem) - 0.5) * 0.9;
            double v = 0.38 + 0.42 * alto + 0.20 * rnd(sem);
            Color[] cores = {cinza(v * 0.50), cinza(v * 0.92), cinza(v * 1.08)};
            // Each leaf is drawn at the nine offsets of ±256, so a leaf crossing an edge reappears
            // on the opposite side and the carpet tiles.
            for (int ox = -256; ox <= 256; ox += 256) for (int oy = -256; oy <= 256; oy += 256) {
                double X = x + ox;
                double Y = y + oy;
                // Copies that lie wholly outside the tile plus the leaf length are skipped.
                if (X < -L || X > N + L || Y < -L || Y > N + L) continue;  // corte da borda
                // The transform is restored before each copy, so the translate and rotate do not
                // accumulate.
                g.setTransform(base);
                g.translate(X, Y);
                g.rotate(ang);
                g.setPaint(new LinearGradientPaint(new Point2D.Double(-L, 0), new Point2D.Double(L, 0),
                        new float[] {0, 0.55f, 1}, cores));
                Path2D.Double folha = new Path2D.Double();
                folha.moveTo(-L, 0);
                folha.quadTo(0, -Lg * 1.7, L, 0);
                folha.quadTo(0, Lg * 1.7, -L, 0);
                folha.closePath();
                g.fill(folha);
                // Nervura escura ao longo da folha
                g.setPaint(nervura);
                g.setStroke(traco);
                Path2D.Double nv = new Path2D.Double();
                nv.moveTo(-L * 0.85, 0);
                nv.quadTo(0, -Lg * 0.25, L * 0.8, 0);
                g.draw(nv);
            }
        }
        g.setTransform(base);
    }

    private static double rnd(long[] s) {
        // This is the Park–Miller generator. The product still fits in a long. From a nonzero seed
        // it never reaches 0, so the result lies strictly between 0 and 1.
        s[0] = s[0] * 16807L % 2147483647L;
        return s[0] / 2147483647.0;
    }

    private static Color cinza(double v) {
        // The clamp matters because v * 1.08 can exceed 1; it becomes 255.
        int q = (int) Math.round(255 * AmReinoNamekCena.cl(v, 0, 1));
        return new Color(q, q, q);
    }
}
