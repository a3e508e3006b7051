/*
 * Builds procedural textures for a scene. Each generator fills a four-element array o with red,
 * green, blue and alpha in 0..1 for one pixel, given the pixel's integer x and y and two further
 * doubles. pedir gives every name, size and generator to AmPalcoGl.pedir. Each accessor gives the
 * same name, size and generator to AmPalcoGl.textura, so the two places must stay in step.
 * Generators share the noise helpers vr and fbm, the byte-scale helper cor and the white-mask
 * helper luz.
 */
package com.dragonminez.champions.colheita.cliente;

final class AmReinoSalaTempoTexturas {

    /**
     * Name keys shared by pedir and the accessors; a generator's key and size must match in both
     * calls.
     */
    static final String AZULEJO = "sala_azulejo";
    static final String LAJE = "sala_laje";
    static final String MOSTRADOR = "sala_mostrador";
    static final String PORTA = "sala_porta";
    static final String SOMBRA = "sala_sombra";
    static final String POEIRA = "sala_poeira";
    static final String BRILHO = "sala_brilho";
    static final String RAIO = "sala_raio";
    static final String ANEL = "sala_anel";
    static final String ONDA = "sala_onda";

    private AmReinoSalaTempoTexturas() {}

    /**
     * Registers all ten textures; sizes are width then height, e.g. RAIO is 32 wide by 256 tall.
     */
    static void pedir() {
        AmPalcoGl.pedir(AZULEJO, 512, 512, AmReinoSalaTempoTexturas::azulejo);
        AmPalcoGl.pedir(LAJE, 256, 256, AmReinoSalaTempoTexturas::laje);
        AmPalcoGl.pedir(MOSTRADOR, 512, 512, AmReinoSalaTempoTexturas::mostrador);
        AmPalcoGl.pedir(PORTA, 256, 512, AmReinoSalaTempoTexturas::porta);
        AmPalcoGl.pedir(SOMBRA, 64, 64, AmReinoSalaTempoTexturas::sombra);
        AmPalcoGl.pedir(POEIRA, 64, 64, AmReinoSalaTempoTexturas::poeira);
        AmPalcoGl.pedir(BRILHO, 128, 128, AmReinoSalaTempoTexturas::brilho);
        AmPalcoGl.pedir(RAIO, 32, 256, AmReinoSalaTempoTexturas::raio);
        AmPalcoGl.pedir(ANEL, 128, 128, AmReinoSalaTempoTexturas::anel);
        AmPalcoGl.pedir(ONDA, 256, 256, AmReinoSalaTempoTexturas::onda);
    }

    /**
     * Only azulejo and laje pass true for the second flag; every other accessor passes false.
     */
    static AmPalcoGl.Tex azulejo() {
        return AmPalcoGl.textura(AZULEJO, 512, 512, true, true, AmReinoSalaTempoTexturas::azulejo);
    }

    static AmPalcoGl.Tex laje() {
        return AmPalcoGl.textura(LAJE, 256, 256, true, true, AmReinoSalaTempoTexturas::laje);
    }

    static AmPalcoGl.Tex mostrador() {
        return AmPalcoGl.textura(MOSTRADOR, 512, 512, true, false, AmReinoSalaTempoTexturas::mostrador);
    }

    static AmPalcoGl.Tex porta() {
        return AmPalcoGl.textura(PORTA, 256, 512, true, false, AmReinoSalaTempoTexturas::porta);
    }

    static AmPalcoGl.Tex sombra() {
        return AmPalcoGl.textura(SOMBRA, 64, 64, true, false, AmReinoSalaTempoTexturas::sombra);
    }

    static AmPalcoGl.Tex poeira() {
        return AmPalcoGl.textura(POEIRA, 64, 64, true, false, AmReinoSalaTempoTexturas::poeira);
    }

    static AmPalcoGl.Tex brilho() {
        return AmPalcoGl.textura(BRILHO, 128, 128, true, false, AmReinoSalaTempoTexturas::brilho);
    }

    static AmPalcoGl.Tex raio() {
        return AmPalcoGl.textura(RAIO, 32, 256, true, false, AmReinoSalaTempoTexturas::raio);
    }

    static AmPalcoGl.Tex anel() {
        return AmPalcoGl.textura(ANEL, 128, 128, true, false, AmReinoSalaTempoTexturas::anel);
    }

    static AmPalcoGl.Tex onda() {
        return AmPalcoGl.textura(ONDA, 256, 256, true, false, AmReinoSalaTempoTexturas::onda);
    }

    // Value noise: hashed lattice corners blended with a smoothstep curve.
    static double vr(double x, double y, int s) {
        double fxi = Math.floor(x);
        double fyi = Math.floor(y);
        double fx = x - fxi;
        double fy = y - fyi;
        // Cubic fade 3f²−2f³, e.g. fx=0.25 gives 0.0625·2.5=0.15625, and fx=0.5 gives 0.5.
        double ux = fx * fx * (3.0 - 2.0 * fx);
        double uy = fy * fy * (3.0 - 2.0 * fy);
        int ix = AmPalcoRuido.i32(fxi);
        int iy = AmPalcoRuido.i32(fyi);
        double a = AmPalcoRuido.hash(ix, iy, s);
        double b = AmPalcoRuido.hash(ix + 1, iy, s);
        double c = AmPalcoRuido.hash(ix, iy + 1, s);
        double d = AmPalcoRuido.hash(ix + 1, iy + 1, s);
        // Expanded bilinear blend: ux=uy=0 returns a, ux=1 with uy=0 returns b, and both at 1
        // return d.
        return a + (b - a) * ux + (c - a) * uy + (a - b - c + d) * ux * uy;
    }

    // Fractal sum of value-noise octaves, normalised by the total amplitude.
    static double fbm(double x, double y, int s, int oct) {
        double v = 0, a = 0.5, f = 1, n = 0;
        for (int o = 0; o < oct; o++) {
            // Each octave doubles frequency, halves amplitude and reads its own seed, offset by 17
            // per octave.
            v += a * vr(x * f, y * f, s + o * 17);
            n += a;
            a *= 0.5;
            f *= 2;
        }
        // With oct=3, n=0.5+0.25+0.125=0.875; dividing keeps the sum on the scale of one vr call.
        // oct=0 gives 0/0, which is NaN.
        return v / n;
    }

    /**
     * Turns 0..255 channel values into 0..1; inputs are divided, not limited.
     */
    static void cor(double[] o, double r, double g, double b, double a) {
        o[0] = r / 255.0;
        o[1] = g / 255.0;
        o[2] = b / 255.0;
        o[3] = a / 255.0;
    }

    static void azulejo(int x, int y, double uu, double vv, double[] o) {
        final int s = 64;
        // 64-pixel tiles: pixel (130, 70) is in tile (2, 1) at offset (2, 6).
        int tx = x / s;
        int ty = y / s;
        int fx = x % s;
        int fy = y % s;
        double h = AmPalcoRuido.hash(tx, ty, 3);
        // Distance to the nearest tile edge; offset (2, 6) gives min(2, 6, 61, 57)=2.
        int borda = Math.min(Math.min(fx, fy), Math.min(s - 1 - fx, s - 1 - fy));
        double n = fbm(x / 40.0, y / 40.0, 11, 3);
        // A per-tile hash and fine noise vary brightness around 0.9. Tiles in a checkerboard
        // pattern are dimmed by 3.5 percent.
        double k = 0.9 + 0.06 * h + 0.05 * (n - 0.5);
        if (((tx + ty) & 1) != 0) {
            k *= 0.965;
        }
        // borda 0 or 1 is the grout line, 2 or 3 a bevel 7 percent darker, and 4 or more the tile
        // face. The example pixel with borda 2 falls in the bevel.
        if (borda < 1.6) {
            cor(o, 150, 132, 110, 255);
        } else if (borda < 3.5) {
            cor(o, 232 * k * 0.93, 222 * k * 0.93, 200 * k * 0.93, 255);
        } else {
            cor(o, 232 * k, 222 * k, 200 * k, 255);
        }
    }

    static void laje(int x, int y, double uu, double vv, double[] o) {
        final int s = 64;
        int tx = x / s;
        int ty = y / s;
        int fx = x % s;
        int fy = y % s;
        // Edge distance as in azulejo; only the outer two pixels of each 64-pixel slab get the
        // joint colour.
        int b = Math.min(Math.min(fx, fy), Math.min(s - 1 - fx, s - 1 - fy));
        double v = AmPalcoRuido.hash(tx, ty, 5);
        double n = fbm(x / 20.0, y / 20.0, 3, 4);
        double k = 0.72 + 0.12 * v + 0.12 * n;
        if (b < 2) {
            cor(o, 92, 84, 74, 255);
        } else {
            cor(o, 190 * k, 178 * k, 158 * k, 255);
        }
    }

    static void mostrador(int x, int y, double uu, double vv, double[] o) {
        final int N = 256;
        // Maps the 512-pixel square to −1..1 about its centre. Pixel 0 gives −0.998 and pixel 511
        // gives 0.998.
        double u = (x + 0.5) / N - 1.0;
        double v = (y + 0.5) / N - 1.0;
        double r = Math.hypot(u, v);
        double a = Math.atan2(v, u);
        // k keeps the strongest of three ring masks, at radii 0.96, 0.86 and 0.30.
        double k = AmPalcoRuido.sss(0.022, 0.0, Math.abs(r - 0.96));
        k = Math.max(k, AmPalcoRuido.sss(0.012, 0.0, Math.abs(r - 0.86)));
        k = Math.max(k, AmPalcoRuido.sss(0.01, 0.0, Math.abs(r - 0.30)));

        // s12 counts twelfths of a turn. m is 0 mid-twelfth and 1 at each boundary; the double
        // modulo folds negative atan2 angles into 0..1.
        double s12 = a / (Math.PI * 2) * 12.0;
        double m = Math.abs(((s12 % 1.0) + 1.0) % 1.0 - 0.5) * 2.0;
        // Adding 12.5 then flooring rounds s12 to the nearest boundary index. Indices divisible by
        // 3 get weight 1.0 and the rest 0.6.
        if (r > 0.865 && r < 0.955) {
            k = Math.max(k, AmPalcoRuido.sss(0.86, 0.95, m)
                    * ((Math.floor(((s12 % 12.0) + 12.5) % 12.0) % 3 == 0) ? 1.0 : 0.6));
        }
        // Between radii 0.30 and 0.86, 24 marks are added, scaled by 0.25.
        if (r > 0.300 && r < 0.860) {
            double s24 = a / (Math.PI * 2) * 24.0;
            k = Math.max(k, 0.25 * AmPalcoRuido.sss(0.985, 1.0,
                    Math.abs(((s24 % 1.0) + 1.0) % 1.0 - 0.5) * 2.0));
        }
        // Colour is fixed; only alpha carries the pattern.
        cor(o, 255, 214, 140, Math.round(255 * AmPalcoRuido.clamp(k, 0, 1)));
    }

    /**
     * Fractions of texture height for the three horizontal bands that porta draws.
     */
    static final double[] FAIXAS = {0.12, 0.50, 0.88};

    static void porta(int x, int y, double uu, double vv, double[] o) {
        double u = x / 256.0;
        double v = y / 512.0;
        // tab is 0..5, since x≤255 gives u·6<6. It offsets the noise so each strip's grain
        // differs, while v·40 stretches the grain vertically.
        int tab = (int) Math.floor(u * 6.0);
        double n = fbm(u * 6.0 + tab * 3, v * 40.0, 9, 4);
        double r = 70 + 26 * n + 6 * AmPalcoRuido.hash(tab, 1, 2);
        double g = 44 + 16 * n;
        double b = 26 + 9 * n;
        // Darkens pixels within 0.03 of a strip boundary, e.g. u·6=5.98 gives |0.98−0.5|=0.48.
        if (Math.abs((u * 6.0) % 1.0 - 0.5) > 0.47) {
            r *= 0.6;
            g *= 0.6;
            b *= 0.6;
        }

        // Band colour overrides the wood within 0.03 of height of each FAIXAS entry.
        for (double fy : FAIXAS) if (Math.abs(v - fy) < 0.030) {
            r = 96;
            g = 72;
            b = 44;
        }

        // Scaling u by 2 and v by 4 makes both equal pixels/128, so studs are round with radius
        // 6.4 pixels. Each later override wins, so the order of these blocks sets what is on top.
        for (double fy : FAIXAS) for (int i = 0; i < 6; i++) {
            double cx = (i + 0.5) / 6.0;
            if (Math.hypot((u - cx) * 2.0, (v - fy) * 4.0) < 0.05) {
                r = 190;
                g = 150;
                b = 80;
            }
        }
        // Ring centred at u 0.5, v 0.32, about 34.6 to 43.5 pixels out; drawn last, so it covers
        // bands and studs.
        double rr = Math.hypot((u - 0.5) * 2.0, (v - 0.32) * 4.0);
        if (rr < 0.34 && rr > 0.27) {
            r = 200;
            g = 160;
            b = 86;
        }
        cor(o, Math.round(r), Math.round(g), Math.round(b), 255);
    }

    static void sombra(int x, int y, double uu, double vv, double[] o) {
        // r is 0 at the centre and 1 at mid-edge. At r=0.5, 0.5^1.6≈0.33 gives alpha
        // round(84.1)=84.
        double r = Math.hypot((x + 0.5) / 32.0 - 1.0, (y + 0.5) / 32.0 - 1.0);
        cor(o, 255, 255, 255, Math.round(255 * Math.pow(AmPalcoRuido.clamp(1.0 - r, 0, 1), 1.6)));
    }

    static void poeira(int x, int y, double uu, double vv, double[] o) {
        double u = (x + 0.5) / 32.0 - 1.0;
        double v = (y + 0.5) / 32.0 - 1.0;
        double r = Math.hypot(u, v);
        // Noise moves the falloff radius up from 0.55 by 0.4 per unit of n, giving a ragged edge;
        // alpha is then scaled by 0.8.
        double n = fbm(x / 64.0 * 5.0, y / 64.0 * 5.0, 7, 4);
        cor(o, 255, 255, 255, Math.round(255 * AmPalcoRuido.clamp(1.0 - r / (0.55 + 0.4 * n), 0, 1) * 0.8));
    }

    static void brilho(int x, int y, double uu, double vv, double[] o) {
        double r = Math.hypot((x + 0.5) / 64.0 - 1.0, (y + 0.5) / 64.0 - 1.0);
        // Gaussian core plus a 0.35-weighted exponential halo. At r=0.5 the core's exp is
        // e^−1.25≈0.29 and the halo's e^−1.2≈0.30.
        double a = Math.exp(-r * r * 5.0) * (1.0 - AmPalcoRuido.sss(0.82, 1.0, r))
                + 0.35 * Math.exp(-r * 2.4) * (1.0 - AmPalcoRuido.sss(0.70, 1.0, r));
        luz(o, a);
    }

    static void raio(int x, int y, double uu, double vv, double[] o) {
        double u = (x + 0.5) / 16.0 - 1.0;
        double v = (y + 0.5) / 128.0 - 1.0;
        // Gaussian across the width times a 2.2-power fade toward both ends; at v=±0.5 the fade is
        // 0.5^2.2≈0.22.
        luz(o, Math.exp(-u * u * 14.0) * Math.pow(1.0 - Math.abs(v), 2.2));
    }

    static void anel(int x, int y, double uu, double vv, double[] o) {
        double r = Math.hypot((x + 0.5) / 64.0 - 1.0, (y + 0.5) / 64.0 - 1.0);
        // Ring peaking at r=0.80 with width 0.07; at r=0.87 the Gaussian is e^−1≈0.37.
        luz(o, Math.exp(-Math.pow((r - 0.80) / 0.07, 2.0)) * (1.0 - AmPalcoRuido.sss(0.95, 1.0, r)));
    }

    static void onda(int x, int y, double uu, double vv, double[] o) {
        // Reads uu and vv instead of pixel indices, with the centre at 0.5. Alpha is stored
        // without luz's byte rounding.
        double r = Math.hypot(uu - 0.5, vv - 0.5) * 2.0;
        o[0] = o[1] = o[2] = 1.0;
        o[3] = Math.exp(-Math.pow((r - 0.86) / 0.06, 2.0)) * (1.0 - AmPalcoRuido.ss((r - 0.92) / 0.08));
    }

    static void luz(double[] o, double a) {
        // Rounds alpha to a byte step before AmPalcoLote.sr, e.g. a=0.5 becomes 128/255.
        o[0] = o[1] = o[2] = 1.0;
        o[3] = AmPalcoLote.sr(Math.round(255 * AmPalcoRuido.clamp(a, 0, 1)) / 255.0);
    }
}
