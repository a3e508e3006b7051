/*
 * Turns a short text spec into a space-sky layout of up to four bodies plus sun, star and nebula
 * settings, and turns a layout plus a time into per-frame float arrays. layout passes the spec
 * through AmbienteTema.parametros and caches the parsed result in a shared 16-entry map. ler
 * starts from padrao, applies each ';'-separated entry, then clamps every value and caps the body
 * list at SLOTS. quadro orders the bodies by radius, builds each body's surface frame with base
 * and the vector helpers, and uses cobreSol to work out how much of the sun the bodies hide.
 * valorComTerra and valorGirado build spec strings in the entry syntax that ler parses.
 */
package com.dragonminez.champions.ambiente.comum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class EspacoCeuCalc {

    public static final String TEMA = "espaco";

    /**
     * Number of body slots in Quadro; ler and ordem both cap their lists at this size.
     */
    public static final int SLOTS = 4;

    /**
     * Degrees-to-radians factor; angles in specs and Astro values are in degrees until multiplied
     * by this.
     */
    static final double GRAU = Math.PI / 180.0;

    private EspacoCeuCalc() {}

    public static final float[] NEVOA_COR = {0.004f, 0.005f, 0.009f};
    public static final float NEVOA_PERTO = 0.7f;
    public static final float NEVOA_LONGE = 1.0f;

    /**
     * Each kind's letter must differ from 'x', 'g', 's' and 'k', because ler handles those as
     * commands before it looks a letter up here.
     */
    public enum Tipo {

        TERRA    ('t', "earth_surface_v1",   4, 0.012f, new float[]{0.30f, 0.56f, 1.00f}, 1.0f, 0.024f),

        LUA      ('l', "moon_surface_v1",    1, 0.010f, new float[]{0f, 0f, 0f},          0.0f, 0.000f),
        MARTE    ('m', "mars_surface_v1",    2, 0.010f, new float[]{0.98f, 0.62f, 0.44f}, 0.3f, 0.014f),
        JUPITER  ('j', "jupiter_surface_v1", 3, 0.005f, new float[]{0.96f, 0.86f, 0.72f}, 0.16f, 0.010f),
        VENUS    ('v', "venus_surface_v1",   5, 0.012f, new float[]{1.00f, 0.90f, 0.70f}, 0.55f, 0.020f),
        NETUNO   ('n', "neptune_surface_v1", 3, 0.005f, new float[]{0.45f, 0.66f, 1.00f}, 0.35f, 0.012f),
        URANO    ('u', "uranus_surface_v1",  3, 0.005f, new float[]{0.62f, 0.90f, 0.96f}, 0.35f, 0.012f),

        MERCURIO ('c', "mercury_surface_v1", 1, 0.010f, new float[]{0f, 0f, 0f},          0.0f, 0.000f),
        EUROPA   ('e', "europa_surface_v1",  1, 0.012f, new float[]{0f, 0f, 0f},          0.0f, 0.000f),
        TITA     ('i', "titan_surface_v1",   5, 0.010f, new float[]{0.96f, 0.70f, 0.36f}, 0.50f, 0.018f);

        public final char letra;
        public final String textura;
        public final int modelo;
        public final float ambiente;
        public final float atmForca;
        public final float atmAltura;
        public final float[] atmCor;

        Tipo(char letra, String textura, int modelo, float ambiente, float[] atmCor, float atmForca, float atmAltura) {
            this.letra = letra;
            this.textura = textura;
            this.modelo = modelo;
            this.ambiente = ambiente;
            this.atmCor = atmCor;
            this.atmForca = atmForca;
            this.atmAltura = atmAltura;
        }

        /**
         * Returns null for an unknown letter, which ler uses to ignore unknown removals and
         * entries.
         */
        public static Tipo porLetra(char c) {
            for (Tipo t : values()) if (t.letra == c) return t;
            return null;
        }
    }

    /**
     * az, el and raio are degrees, giro is spin in degrees per unit of quadro's time, and polo,
     * rolar and longitude are passed to base to orient the surface.
     */
    public record Astro(Tipo tipo, double az, double el, double raio, double giro,
                        double polo, double rolar, double longitude) {
        /**
         * Keeps kind and orientation, replacing only the four values a spec entry can set.
         */
        public Astro com(double az, double el, double raio, double giro) {
            return new Astro(tipo, az, el, raio, giro, polo, rolar, longitude);
        }
    }

    public record Layout(double giro, List<Astro> astros,
                         double solAz, double solEl, double solRaio,
                         double estrelas, double nebulosa) {

        public Astro astro(Tipo t) {
            for (Astro a : astros) if (a.tipo == t) return a;
            return null;
        }
    }

    /**
     * Builds a fresh default on every call; ler starts from it, and valorComTerra and valorGirado
     * read its Earth as the reference.
     */
    public static Layout padrao() {
        List<Astro> a = new ArrayList<>();

        a.add(new Astro(Tipo.TERRA,   225.0, 9.0, 17.0, 0.25, 16.0, -14.0, -20.0));

        a.add(new Astro(Tipo.LUA,     140.0, 24.0, 4.2, 0.0,  4.0, 8.0, 0.0));
        a.add(new Astro(Tipo.MARTE,   298.0, 33.0, 1.5, 0.02, 10.0, -6.0, 40.0));
        a.add(new Astro(Tipo.JUPITER,  92.0, 13.0, 2.6, 0.03, 0.0, 4.0, 0.0));
        return new Layout(0.0, a, 28.0, 40.0, 0.55, 1.0, 1.0);
    }

    /**
     * Access-ordered map that drops its least recently used entry once a 17th key arrives; because
     * get also reorders entries, every access must hold the CACHE lock.
     */
    static final Map<String, Layout> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Layout> e) { return size() > 16; }
    };

    public static final int LARGURA_PADRAO = 1774;

    /**
     * Parsing runs inside the lock, so callers with the same key parse once and then share one
     * layout instance.
     */
    public static Layout layout(String spec) {
        String p = AmbienteTema.parametros(spec);
        synchronized (CACHE) {
            Layout c = CACHE.get(p);
            if (c == null) { c = ler(p); CACHE.put(p, c); }
            return c;
        }
    }

    // Entries separated by ';': 'x' removes bodies by letter, 'g' sky rotation,
    // 's' sun az/el/radius, 'k' stars/nebula, any body letter sets az/el/radius/spin.
    public static Layout ler(String spec) {
        Layout base = padrao();
        double giro = base.giro;
        double solAz = base.solAz, solEl = base.solEl, solRaio = base.solRaio;
        double estrelas = base.estrelas, nebulosa = base.nebulosa;

        // Keyed by kind, so a later entry for a letter overwrites an earlier one; insertion order
        // decides which bodies survive the SLOTS cap.
        Map<Tipo, Astro> astros = new LinkedHashMap<>();
        for (Astro a : base.astros) astros.put(a.tipo, a);

        if (spec != null) {
            // Lowercasing makes keys case-insensitive; empty parts such as a trailing ';' are
            // skipped.
            for (String parte : spec.toLowerCase(Locale.ROOT).split(";")) {
                String s = parte.trim();
                if (s.isEmpty()) continue;
                char chave = s.charAt(0);
                String val = s.substring(1).trim();
                // Takes a run of letters, so 'xlm' drops both Moon and Mars.
                if (chave == 'x') {
                    for (char c : val.toCharArray()) {
                        Tipo t = Tipo.porLetra(c);
                        if (t != null) astros.remove(t);
                    }
                    continue;
                }
                // An entry with no valid leading number, such as 'sabc', is ignored entirely.
                double[] n = numeros(val);
                if (n.length == 0) continue;
                switch (chave) {
                    case 'g' -> giro = n[0];
                    case 's' -> {
                        solAz = n[0];
                        if (n.length > 1) solEl = n[1];
                        if (n.length > 2) solRaio = n[2];
                    }
                    case 'k' -> {
                        estrelas = n[0];
                        if (n.length > 1) nebulosa = n[1];
                    }
                    default -> {
                        Tipo t = Tipo.porLetra(chave);
                        if (t == null) continue;
                        Astro atual = astros.get(t);
                        // A body not yet present starts from novo with az and el 0, so 'v30' adds
                        // Venus at az 30, el 0, radius 2 and spin 0.02.
                        if (atual == null) atual = novo(t);
                        astros.put(t, atual.com(n[0], n.length > 1 ? n[1] : atual.el,
                                n.length > 2 ? n[2] : atual.raio, n.length > 3 ? n[3] : atual.giro));
                    }
                }
            }
        }

        List<Astro> lista = new ArrayList<>();
        for (Astro a : astros.values()) {
            // Out-of-range input is clamped rather than rejected, so el 120 becomes 89 and az -30
            // becomes 330.
            lista.add(new Astro(a.tipo, norm360(a.az), clamp(a.el, -89, 89),
                    clamp(a.raio, 0.15, 40.0), clamp(a.giro, -5.0, 5.0), a.polo, a.rolar, a.longitude));
        }
        // Earth always goes first
        lista.sort((p, q) -> Boolean.compare(q.tipo == Tipo.TERRA, p.tipo == Tipo.TERRA));
        // The sort is stable, so after Earth the bodies keep map order and the ones added last are
        // dropped; 'v10' on the defaults gives five bodies and cuts Venus.
        if (lista.size() > SLOTS) lista = new ArrayList<>(lista.subList(0, SLOTS));
        return new Layout(norm360(giro), List.copyOf(lista),
                norm360(solAz), clamp(solEl, -89, 89), clamp(solRaio, 0.1, 4.0),
                clamp(estrelas, 0, 2), clamp(nebulosa, 0, 2));
    }

    /**
     * Starting values for a body that a spec adds; any kind other than the giants and Earth
     * becomes a two-degree body.
     */
    static Astro novo(Tipo tipo) {
        return switch (tipo) {
            case JUPITER, NETUNO, URANO -> new Astro(tipo, 0, 0, 2.0, 0.030, 0.0, 3.0, 0.0);
            case TERRA                  -> new Astro(tipo, 0, 0, 17.0, 0.25, 16.0, -14.0, -20.0);
            default                     -> new Astro(tipo, 0, 0, 2.0, 0.020, 6.0, 4.0, 0.0);
        };
    }

    // Parses comma-separated numbers, stopping at the first invalid or non-finite one.
    static double[] numeros(String s) {
        // '10,abc,30' yields only [10]; ler uses the array length to tell which optional values
        // were given.
        if (s.isEmpty()) return new double[0];
        String[] partes = s.split(",");
        double[] n = new double[partes.length];
        int k = 0;
        for (String p : partes) {
            try {
                double v = Double.parseDouble(p.trim());
                if (!Double.isFinite(v)) break;
                n[k++] = v;
            } catch (NumberFormatException e) {
                break;
            }
        }
        return Arrays.copyOf(n, k);
    }

    /**
     * % keeps the sign of g, so -30 gives 330 and 725 gives 5; adding 0.0 turns -0.0 into 0.0.
     */
    static double norm360(double g) { g %= 360.0; return g < 0 ? g + 360.0 : g + 0.0; }

    static double clamp(double v, double a, double b) { return v < a ? a : (v > b ? b : v); }

    /**
     * Rounds to one decimal and drops a zero fraction, so 12.04 gives '12' and 12.25 gives '12.3';
     * Locale.ROOT keeps '.' so ler can parse the result back.
     */
    static String num(double v) {
        double r = Math.round(v * 10.0) / 10.0;
        return r == Math.rint(r) ? Long.toString((long) r) : String.format(Locale.ROOT, "%.1f", r);
    }

    /**
     * A zero, negative or NaN radius falls back to the default Earth radius, so (-90, 10, 0) gives
     * 'espaco:t270,10,17'.
     */
    public static String valorComTerra(double az, double el, double raio) {
        Astro t = padrao().astro(Tipo.TERRA);
        if (!(raio > 0)) raio = t.raio;
        return TEMA + ":" + Tipo.TERRA.letra + num(norm360(az)) + "," + num(clamp(el, -89, 89))
                + "," + num(clamp(raio, 0.15, 40.0));
    }

    public static String valorGirado(double az) {
        // The rotation is measured against the default Earth azimuth of 225, so az 315 gives
        // 'espaco:g90'.
        double rel = norm360(az - padrao().astro(Tipo.TERRA).az);
        // Any value num would print as 0 or 360 means no rotation, so the bare theme name is
        // returned.
        if (rel < 0.05 || rel > 359.95) return TEMA;
        return TEMA + ":g" + num(rel);
    }

    /**
     * Builds a unit vector with y up: az 0, el 0 gives (0,0,1), and az 90 gives (-1,0,0).
     */
    public static double[] dir(double az, double el) {
        double a = az * GRAU, e = el * GRAU, ce = Math.cos(e);
        return new double[]{ -Math.sin(a) * ce, Math.sin(e), Math.cos(a) * ce };
    }

    static double[] cruz(double[] a, double[] b) {
        return new double[]{ a[1]*b[2] - a[2]*b[1], a[2]*b[0] - a[0]*b[2], a[0]*b[1] - a[1]*b[0] };
    }

    static double ponto(double[] a, double[] b) { return a[0]*b[0] + a[1]*b[1] + a[2]*b[2]; }

    static double[] unit(double[] v) {
        double l = Math.sqrt(ponto(v, v));
        // A near-zero vector maps to straight up instead of dividing by zero.
        return l < 1e-12 ? new double[]{0, 1, 0} : new double[]{v[0]/l, v[1]/l, v[2]/l};
    }

    // Rodrigues rotation of v around a unit axis
    static double[] girar(double[] v, double[] eixo, double ang) {
        // eixo must already be unit length, as base passes it; otherwise the result is not a pure
        // rotation.
        double c = Math.cos(ang), s = Math.sin(ang), d = ponto(eixo, v);
        double[] cr = cruz(eixo, v);
        return new double[]{
                v[0]*c + cr[0]*s + eixo[0]*d*(1-c),
                v[1]*c + cr[1]*s + eixo[1]*d*(1-c),
                v[2]*c + cr[2]*s + eixo[2]*d*(1-c)
        };
    }

    /**
     * Each argument becomes one column of the matrix, written row by row, so the first three
     * floats are the x components of c0, c1 and c2.
     */
    public static float[] mat3Linhas(double[] c0, double[] c1, double[] c2) {
        return new float[]{ (float) c0[0], (float) c1[0], (float) c2[0],
                (float) c0[1], (float) c1[1], (float) c2[1],
                (float) c0[2], (float) c1[2], (float) c2[2] };
    }

    /**
     * North starts vertical, is tilted by polo toward the horizontal part of the view axis, then
     * rolled by rolar about that axis; longitude then turns west and east about north, which is
     * how quadro spins the surface.
     */
    public static double[][] base(double[] dir, double polo, double rolar, double longitude) {
        double[] eixo = { -dir[0], -dir[1], -dir[2] };

        double[] n1 = { 0, 1, 0 };
        double[] n0 = unit(new double[]{ eixo[0], 0, eixo[2] });
        // A vertical view axis has no horizontal part, so a fixed direction replaces unit's up
        // fallback, which would give polo no direction to tilt toward.
        if (Math.abs(eixo[0]) < 1e-9 && Math.abs(eixo[2]) < 1e-9) n0 = new double[]{ 0, 0, 1 };

        double p = polo * GRAU;
        double[] nLimpo = unit(new double[]{
                n1[0]*Math.cos(p) + n0[0]*Math.sin(p),
                n1[1]*Math.cos(p) + n0[1]*Math.sin(p),
                n1[2]*Math.cos(p) + n0[2]*Math.sin(p)
        });

        double[] norte = unit(girar(nLimpo, unit(eixo), rolar * GRAU));

        double[] oeste = cruz(norte, eixo);
        // If north lies along the view axis the cross product vanishes, so the x axis is used
        // instead.
        if (ponto(oeste, oeste) < 1e-12) oeste = cruz(new double[]{1, 0, 0}, norte);
        oeste = unit(oeste);
        // East is the cross product of two perpendicular unit vectors, so the frame stays
        // orthonormal even when north is not perpendicular to the view axis.
        double[] leste = unit(cruz(oeste, norte));

        double lon = longitude * GRAU;
        double cl = Math.cos(lon), sl = Math.sin(lon);
        // Rotation in the west–east plane: lon 90 turns west into east and east into minus west.
        double[] oesteG = { oeste[0]*cl + leste[0]*sl, oeste[1]*cl + leste[1]*sl, oeste[2]*cl + leste[2]*sl };
        double[] lesteG = { leste[0]*cl - oeste[0]*sl, leste[1]*cl - oeste[1]*sl, leste[2]*cl - oeste[2]*sl };
        double[] norteG = norte;

        return new double[][]{ oesteG, norteG, lesteG };
    }

    /**
     * Matrices are nine row-major floats, and each slot array holds one row per slot; slots past
     * the body count stay zero, with tipo left null.
     */
    public static final class Quadro {

        public final float[] ceuRot = new float[9];

        public final float[] ceu = new float[4];

        public final float[] solDir = new float[3];

        public final float[] sol = new float[4];

        public final float[] nuvemRot = new float[9];

        /**
         * Per slot: corpo holds direction plus the sine of the angular radius, atm holds color
         * plus strength, and mat holds model, ambient, atmosphere height and texture width.
         */
        public final float[][] corpo = new float[SLOTS][4];
        public final float[][] rot = new float[SLOTS][9];
        public final float[][] atm = new float[SLOTS][4];
        public final float[][] mat = new float[SLOTS][4];

        public final Tipo[] tipo = new Tipo[SLOTS];

        public float forca;
    }

    public static Quadro quadro(Layout layout, double tempo, float forcaAmbiente, int[] largurasTex) {
        Quadro q = new Quadro();
        q.forca = Math.max(0f, Math.min(1f, forcaAmbiente));
        double giro = layout.giro;
        // The sky matrix turns by -giro about the vertical, while the sun and body directions add
        // giro to their azimuths.
        double g = -giro * GRAU;
        System.arraycopy(mat3Linhas(
                new double[]{Math.cos(g), 0, Math.sin(g)},
                new double[]{0, 1, 0},
                new double[]{-Math.sin(g), 0, Math.cos(g)}), 0, q.ceuRot, 0, 9);
        q.ceu[0] = (float) layout.estrelas;
        q.ceu[1] = (float) layout.nebulosa;
        q.ceu[2] = 1f; q.ceu[3] = 1f;

        double[] sdir = dir(layout.solAz + giro, layout.solEl);
        q.solDir[0] = (float) sdir[0]; q.solDir[1] = (float) sdir[1]; q.solDir[2] = (float) sdir[2];

        // Slots are filled smallest radius first, so slot indexes, and therefore largurasTex
        // entries, follow ordem rather than the layout's list order.
        List<Astro> ordem = ordem(layout);
        // A non-finite time counts as 0, which keeps spin angles finite.
        double t = Double.isFinite(tempo) ? tempo : 0.0;
        double maiorCobre = 0.0;
        for (int i = 0; i < SLOTS && i < ordem.size(); i++) {
            Astro a = ordem.get(i);
            double[] d = dir(a.az + giro, a.el);
            double sentido = Math.sin(a.raio * GRAU);
            q.tipo[i] = a.tipo;
            q.corpo[i][0] = (float) d[0]; q.corpo[i][1] = (float) d[1];
            q.corpo[i][2] = (float) d[2]; q.corpo[i][3] = (float) sentido;

            // For Earth with giro 0.25 at time 100, fracGraus gives 25, so longitude -20 becomes
            // 315.
            double ang = norm360(a.longitude - fracGraus(a.giro, t));
            double[][] f = base(d, a.polo, a.rolar, ang);
            System.arraycopy(mat3Linhas(f[0], f[1], f[2]), 0, q.rot[i], 0, 9);
            // With no Earth present, nuvemRot stays all zeros.
            if (a.tipo == Tipo.TERRA) System.arraycopy(q.rot[i], 0, q.nuvemRot, 0, 9);

            Tipo tt = a.tipo;
            q.atm[i][0] = tt.atmCor[0]; q.atm[i][1] = tt.atmCor[1];
            q.atm[i][2] = tt.atmCor[2]; q.atm[i][3] = tt.atmForca;
            // A null array, a short array or a non-positive width falls back to LARGURA_PADRAO.
            int largura = (largurasTex != null && i < largurasTex.length && largurasTex[i] > 0)
                    ? largurasTex[i] : LARGURA_PADRAO;
            q.mat[i][0] = tt.modelo; q.mat[i][1] = tt.ambiente;
            q.mat[i][2] = tt.atmAltura; q.mat[i][3] = largura;

            // Only the body hiding the most counts, so two half covers still leave the sun half
            // visible in sol[2].
            maiorCobre = Math.max(maiorCobre, cobreSol(d, a.raio, sdir, layout.solRaio));
        }
        q.sol[0] = (float) Math.sin(layout.solRaio * GRAU);
        q.sol[1] = 1f;
        q.sol[2] = (float) (1.0 - maiorCobre);
        q.sol[3] = 1f;
        return q;
    }

    public static List<Astro> ordem(Layout layout) {
        List<Astro> l = new ArrayList<>(layout.astros);
        // Copies before sorting so the layout's unmodifiable list is untouched; equal radii keep
        // layout order.
        l.sort((a, b) -> Double.compare(a.raio, b.raio));
        return l.size() > SLOTS ? l.subList(0, SLOTS) : l;
    }

    static double fracGraus(double giro, double t) {
        // Zero spin returns early, which avoids dividing by zero for the period.
        if (giro == 0.0) return 0.0;
        // volta is the time for one full turn, so giro 0.25 at time 1540 leaves 100 of a 1440
        // period, which is 25 degrees; negative spin or time gives a negative angle.
        double volta = 360.0 / Math.abs(giro);
        double frac = Math.signum(giro) * ((t % volta) / volta);
        return frac * 360.0;
    }

    // Fraction of the sun disc hidden by a body, smoothed between partial and full cover
    public static double cobreSol(double[] corpoDir, double corpoRaio,
                                  double[] solDir, double solRaio) {
        // The dot product is clamped because rounding can push it just outside [-1, 1], where acos
        // returns NaN.
        double d = Math.acos(Math.max(-1.0, Math.min(1.0, ponto(corpoDir, solDir)))) / GRAU;
        double dentro = corpoRaio - solRaio, fora = corpoRaio + solRaio;
        if (d >= fora) return 0.0;
        // dentro is negative when the body is smaller than the sun, so full cover is never
        // reached.
        if (d <= dentro) return 1.0;
        // t rises linearly from 0 at first contact to 1 at full cover and is then eased by
        // smoothstep; a Moon of 4.2 and a sun of 0.55 give fora 4.75 and dentro 3.65, so d 4.2
        // gives t 0.5 and cover 0.5.
        double t = (fora - d) / Math.max(1e-6, fora - dentro);
        return t * t * (3.0 - 2.0 * t);
    }
}
