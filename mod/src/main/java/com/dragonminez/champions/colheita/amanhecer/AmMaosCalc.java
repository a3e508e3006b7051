/*
 * Loads the aurora_25 hands block of show.json into an immutable Dados snapshot, cached for one
 * AmShow instance at a time, and supplies the stateless timing curves the effect evaluates each
 * frame. de reads the fixed classpath resource through ler, which falls back field by field to
 * defaults, so a partial or malformed file still yields usable data; usar replaces the cached
 * snapshot directly. The helpers take times in seconds and mark phases in units of C via c(k), so
 * c(7) is 12.0 and c(9) equals DUR. alma and petala reseed a Mulberry generator from their index
 * on every call, so their output depends only on their arguments.
 */
package com.dragonminez.champions.colheita.amanhecer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

public final class AmMaosCalc {

    /**
     * Unit length for c; PB is a quarter of it and DUR is nine of them.
     */
    public static final double C = 1.7142857142857142;
    public static final double PB = 0.42857142857142855;
    public static final double DUR = 15.428571428571427;
    public static final double D0 = 150.0;
    public static final double PITCH = 14.0;

    private AmMaosCalc() {
    }

    /**
     * Converts a phase count to seconds, e.g. c(2) = 3.43 and c(8) = 13.71.
     */
    public static double c(double k) {
        return k * C;
    }

    /** Returns the cached data for the given show, loading show.json on first use. */
    public static Dados de(AmShow S) {
        // A null show never touches the cache and gets the defaults.
        if (S == null) return VAZIO;
        // Unsynchronized fast path; cacheDe and cache are volatile, and usar writes both under the
        // same class lock.
        if (cacheDe == S) return cache;
        synchronized (AmMaosCalc.class) {
            // Rechecked under the lock so two threads racing on a new show parse the file only
            // once.
            if (cacheDe == S) return cache;
            Dados d = VAZIO;
            // The resource path is fixed; S only decides whether the cached copy is reused.
            try (InputStream in = AmShow.class.getResourceAsStream("/assets/dragonminez/colheita/amanhecer/show.json")) {
                if (in != null) d = ler(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception e) {
                LoggerFactory.getLogger("DMZ/Amanhecer").warn("[Amanhecer/maos] show.json unreadable: {}", e.toString());
            }
            // A missing or unreadable file still caches VAZIO for this show, so the read is not
            // retried until a different show is passed.
            cache = d;
            cacheDe = S;
            return d;
        }
    }

    /**
     * A null d installs the defaults, keeping cache non-null for readers of de.
     */
    public static synchronized void usar(AmShow S, Dados d) {
        cacheDe = S;
        cache = d == null ? VAZIO : d;
    }

    public static Dados ler(Reader r) {
        return ler(JsonParser.parseReader(r).getAsJsonObject());
    }

    public static Dados ler(JsonObject raiz) {
        JsonObject bl = obj(raiz, "blocos");
        if (bl == null) return VAZIO;
        // The block name is fixed, and it is stored in Dados as sobreposto.
        String so = "aurora_25";
        JsonObject A = obj(bl, so), M = obj(A, "maos"), RE = obj(A, "rei");
        // The hands effect counts as present only when the block has a maos object; every other
        // value falls back to its default.
        boolean dominio = M != null;
        double[] centro = vec(M, "centro", new double[]{0, 12, 38}),
                sol = vec(M, "sol", new double[]{0, 34, 31}),
                heroi = vec(M, "heroi", new double[]{-2.6, 0, 27.4});
        double raio = AmShow.num(M, "raio", 78),
                dur = A != null ? AmShow.num(A, "dur", 15.428571428571427) : 15.428571428571427;
        int part = (int) AmShow.num(M, "particulas", 600);
        int bras = (int) AmShow.num(M, "brasas", 200);
        List<Olhar> ol = new ArrayList<>();
        // Each olhar entry needs an alvo array of anchor name plus x, y, z; a missing or short
        // array throws and drops only that entry.
        for (JsonElement e : AmShow.arr(M, "olhar")) try {
            JsonObject o = e.getAsJsonObject();
            JsonArray al = o.getAsJsonArray("alvo");
            ol.add(new Olhar(AmShow.num(o, "de", 0), AmShow.num(o, "ate", 0),
                    al.get(0).getAsString(), al.get(1).getAsDouble(), al.get(2).getAsDouble(),
                    al.get(3).getAsDouble(), clamp(AmShow.num(o, "peso", 0.2), 0, 1)));
        } catch (RuntimeException ignorado) {
            // malformed entries are skipped
        }
        AmShow.VCurva rp = null;
        AmShow.Curva re = null, ry = null;
        double mix = 1.0;
        // Each rei curve is parsed separately, so one bad curve leaves the others usable.
        if (RE != null) {
            try {
                rp = RE.has("pos") ? AmShow.vcurva(RE.get("pos")) : null;
            } catch (RuntimeException ignorado) {
                rp = null;
            }
            try {
                re = RE.has("esc") ? AmShow.curva(RE.get("esc")) : null;
            } catch (RuntimeException ignorado) {
                re = null;
            }
            try {
                ry = RE.has("yaw") ? AmShow.curva(RE.get("yaw")) : null;
            } catch (RuntimeException ignorado) {
                ry = null;
            }
            // The blend time is clamped to [0.05, 4.0], so pesoRei never divides by zero.
            mix = clamp(AmShow.num(RE, "mistura", 1.0), 0.05, 4.0);
        }
        // A position curve without its own yaw gets the YAW_PADRAO keyframes.
        if (rp != null && ry == null) ry = curvaDe(YAW_PADRAO);
        Set<String> esp = new HashSet<>();
        Set<String> ceu = new HashSet<>();
        JsonObject V = obj(bl, "maos_vislumbre"), VM = obj(V, "maos");
        boolean vis = V != null && VM != null && AmShow.bool(VM, "vislumbre");
        // Actor flags are merged from three blocks, and the sets collapse duplicate ids; an actor
        // without an id adds the empty string.
        for (JsonObject B : new JsonObject[]{A, V, obj(bl, "abertura")})
            for (JsonElement e : AmShow.arr(B, "atores")) {
                if (!e.isJsonObject()) continue;
                JsonObject a = e.getAsJsonObject();
                String id = AmShow.str(a, "id", "");
                if (AmShow.bool(a, "espelho")) esp.add(id);
                if (AmShow.bool(a, "ceu")) ceu.add(id);
            }
        JsonObject AB = obj(obj(bl, "abertura"), "maos"),
                RO = obj(AB, "rosto");
        // A face exists only when abertura.maos.rosto is present; its actor name defaults to
        // rosto_ceu.
        String ra = RO == null ? null : AmShow.str(RO, "ator", "rosto_ceu");
        // The eclipse flag is true unless rosto sets eclipse to false.
        return new Dados(dominio, so, centro, raio, sol, heroi, dur, part, bras, ol, rp, re, ry, mix, esp,
                vis, V == null ? 5.0 : AmShow.num(V, "dur", 5.0),
                ra, RO != null && (!RO.has("eclipse") || AmShow.bool(RO, "eclipse")),
                AmShow.num(RO, "t0", 60.0), ceu);
    }

    /**
     * Fades in over mistura seconds from s = 0 and out over mistura seconds after dur, taking the
     * smaller ramp. With dur 15.43 and mistura 1, s = 0.5 gives 0.5, s = 5 gives 1, and s = 15.93
     * gives 0.5.
     */
    public static double pesoRei(double s, double dur, double mistura) {
        if (s < 0) return 0;
        return Math.min(ss(s / mistura), 1.0 - ss((s - dur) / mistura));
    }

    /**
     * Returns x, y, z, scale and yaw at time s, leaving NaN in every slot whose curve is absent or
     * cannot be evaluated.
     */
    public static double[] rei(Dados d, double s, Map<String, double[]> anc) {
        double[] o = {Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        if (d == null || d.reiPos == null) return o;
        double[] p = new double[3];
        // The position is copied only when AmMotor.vetor reports success, so a failed lookup
        // leaves NaN rather than zeros.
        if (AmMotor.vetor(d.reiPos, s, anc, p)) {
            o[0] = p[0];
            o[1] = p[1];
            o[2] = p[2];
        }
        if (d.reiEsc != null) o[3] = AmMotor.curva(d.reiEsc, s, Double.NaN);
        if (d.reiYaw != null) o[4] = AmMotor.curva(d.reiYaw, s, Double.NaN);
        return o;
    }

    /** Returns the angle equivalent to b (in degrees) that lies within 180 of a. */
    public static double perto(double a, double b) {
        double x = b;
        while (x - a > 180) x -= 360;
        while (x - a < -180) x += 360;
        return x;
    }

    public static double clamp(double x, double a, double b) {
        return x < a ? a : x > b ? b : x;
    }

    /**
     * Smoothstep with its input clamped, so values outside [0, 1] saturate at 0 or 1.
     */
    public static double ss(double u) {
        u = clamp(u, 0, 1);
        return u * u * (3 - 2 * u);
    }

    public static double eout(double u) {
        u = clamp(u, 0, 1);
        return 1 - (1 - u) * (1 - u) * (1 - u);
    }

    public static double lerp(double a, double b, double k) {
        return a + (b - a) * k;
    }

    /** Integer hash of three values mapped to [0, 1). */
    public static double hash(int a, int b, int c) {
        // Multiply-xor mixing on wrapping 32-bit ints; the mask below reads the result as unsigned
        // before dividing by 2^32.
        int h = a * 374761393 ^ b * 668265263 ^ c * 1274126177;
        h = (h ^ h >>> 13) * 1274126177;
        return ((h ^ h >>> 16) & 0xffffffffL) / 4294967296.0;
    }

    public static double ruido1(double x) {
        // Value noise: hashes at the integer lattice points either side of x are blended by
        // smoothstep of the fraction and mapped to [-1, 1).
        double i = Math.floor(x), f = x - i, u = f * f * (3 - 2 * f);
        return lerp(hash((int) i, 77, 0), hash((int) i + 1, 77, 0), u) * 2 - 1;
    }

    public static double fase2(double t) {
        double p = 0.8571428571428571;
        // Positive modulo with period 0.857 (half of C), so t = -0.1 gives 0.757 rather than a
        // negative phase.
        return (t % p + p) % p;
    }

    public static double pulso(double t, double s) {
        // Decays from 1 at the start of each period (0.368 after 0.2 s), active only strictly
        // between c(2) = 3.43 and c(7) = 12.0.
        return (s > c(2) && s < c(7)) ? Math.exp(-fase2(t) * 5) : 0;
    }

    public static double solR(double eK, double pLive, double pulso) {
        // With eK = 10, pLive = 1 and pulso = 1 this is 10 × 1.06 × 1.1 = 11.66.
        return eK * (0.72 + 0.34 * clamp(pLive, 0, 1)) * (1 + 0.10 * pulso);
    }

    public static double frente(double solR, double queima) {
        // A full burn (queima = 1) pushes the front 130 past the sun radius.
        return solR + 4 + queima * queima * 126;
    }

    public static double cinza(double s) {
        // Rises from 0 at c(8) = 13.71 to 1 at 15.31, reaching full 0.12 before c(9).
        return s > c(8) ? ss((s - c(8)) / (c(9) - c(8) - 0.12)) : 0;
    }

    public static double carga(double eK, double s) {
        // Scales eK / 13, capped at 1, and drains over the same 0.5 s that gasto rises, starting
        // at 12.05.
        return clamp(eK / 13.0, 0, 1) * (1 - ss((s - c(7) - 0.05) / 0.5));
    }

    public static double cresce(double s) {
        return ss((s - c(2)) / (c(7) - c(2)));
    }

    public static double gasto(double s) {
        return ss((s - c(7) - 0.05) / 0.5);
    }

    public static double vento(double s) {
        // Inhale ramps up from c(4) = 6.86 over 1.05 s, then releases over 0.3 s.
        double x = (s - c(4)) / 1.05;
        double insp = x > 0 && x < 1 ? ss(x)
                : (x >= 1 && s < c(5) + 0.2 ? 1 - ss((s - c(4) - 1.05) / 0.3) : 0);
        // Exhale is a half sine starting 0.18 before c(5) and lasting 0.9 s; it is subtracted, so
        // the result ranges from 5.5 to -7.
        double y = (s - c(5) + 0.18) / 0.9;
        double sopro = y > 0 && y < 1 ? Math.sin(Math.PI * y) : 0;
        return insp * 5.5 - sopro * 7.0;
    }

    public static double acha(double s) {
        double x = (s - c(2) - 0.55) / 1.9;
        // The 1.15 factor finishes the half sine at about 87% of the 1.9 s window; it then holds
        // at sin(pi), about zero, until the window closes.
        return x > 0 && x < 1 ? Math.sin(Math.PI * Math.min(1.0, x * 1.15)) : 0;
    }

    public static double kReal(double esc) {
        // Equals esc × 1.586, e.g. esc = 1 gives about 1.59.
        return 0.74 * esc * D0 / 70.0;
    }

    public static double[] dirOlhos(double t) {
        // A unit vector in the y-z plane whose elevation steps from 43 to 25 at t = 64.
        double e = Math.toRadians(elevacao(t));
        return new double[]{0, Math.sin(e), Math.cos(e)};
    }

    public static double elevacao(double t) {
        return t < 64.0 ? 43.0 : 25.0;
    }

    public static double anelR(double s0) {
        // Saturates toward 1.8; s0 = 0.5 gives 1.8 × (1 - e^-1) = 1.14, and zero or negative input
        // gives 0.
        return s0 > 0 ? 1.8 * (1 - Math.exp(-s0 * 2.0)) : 0;
    }

    public static final double EYE_Y = 355.0, EYE_Z = -67.0, TESTA_Y = 399.0, BOCA_Y = 296.0, BOCA_Z = -60.0;

    public static double eclipseNaTesta(double t) {
        // Holds 1 until t = 64.4, then fades to 0 by 70.4.
        return 1.0 - ss((t - 64.4) / 6.0);
    }

    public static double brilhoRosto(double dis) {
        return 1.0 - ss((dis - 0.55) / 0.45);
    }

    public static double[] pupila(double dx, double dy, double dz, double k) {
        // Depth is floored at 40 so close targets cannot swing the pupil wildly; dx = 20 with dz =
        // 10 gives 20 / 40 × 12 = 6, then clamped to 3.2 before scaling by k.
        double z = Math.max(40, Math.abs(dz));
        return new double[]{clamp(dx / z * 12, -3.2, 3.2) * k, clamp(dy / z * 12, -2.6, 2.6) * k};
    }

    public static double[] alma(int j, double t, double ex) {
        // The draw order below fixes every value, so adding or moving a proximo call changes all
        // the motion.
        AmMotor.Mulberry R = new AmMotor.Mulberry(2586 + 7L * j);
        // u is this index's progress through a loop, wrapped to [0, 1), with a per-index speed
        // between 0.42 and 0.72.
        double v = 0.42 + R.proximo() * 0.30, u = ((t * v + R.proximo()) % 1.0 + 1.0) % 1.0;
        double sw = 0.5 + 0.5 * Math.sin(u * 9 + j);
        double ox = (R.proximo() - 0.5) * 20 * (1 - u) + Math.sin(u * 7 + j) * 1.6 * (1 - u * 0.6), oy = (R.proximo() - 0.5) * 7 * (1 - u);
        double a0 = ex * Math.sin(Math.PI * Math.min(1.0, u * 1.05)) * (0.5 + 0.5 * sw), tam = lerp(6.5, 2.4, u);
        // Returns eased progress u^1.5, x and y offsets that shrink as u grows, opacity and a size
        // going from 6.5 to 2.4.
        return new double[]{Math.pow(u, 1.5), ox, oy, a0, tam};
    }

    public static double[] petala(int j, double s, double raio) {
        AmMotor.Mulberry R = new AmMotor.Mulberry(2938 + j * 11L);
        // A random direction at most 1.22 rad from vertical; petals nearer the top get a smaller
        // start delay t0.
        double lon = R.proximo() * Math.PI * 2, lat = 0.12 + R.proximo() * 1.1;
        double dx = Math.cos(lon) * Math.sin(lat), dy = Math.cos(lat), dzp = Math.sin(lon) * Math.sin(lat);
        double zen = lat / Math.PI, t0 = (zen * 0.72 + R.proximo() * 0.20) * 1.3 / 1.04;
        double id = s - c(7) - t0;
        // Each petal lives for 2.6 s after c(7) + t0 and is null outside that window; tam and the
        // spin draws happen only after this check.
        if (id < 0 || id > 2.6) return null;
        // The -5 here and the +8 per second below give a net outward drift of 3 per second, with a
        // fall of 3.6 × id².
        double px = dx * (raio * 0.95 - id * 5), py = dy * (raio * 0.95 - id * 5), pz = dzp * (raio * 0.95 - id * 5), tam = 3.2 + R.proximo() * 5.5;
        px += dx * id * 8 + Math.sin(id * 2 + j) * 1.6;
        pz += dzp * id * 8;
        py -= id * id * 3.6;
        double rx = id * (1 + R.proximo() * 2.2) + j, ry = id * (0.6 + R.proximo() * 1.8) + 2 * j, rz = id * (1 + R.proximo()) + 3 * j;
        // k fades the petal out between 1.5 s and 2.6 s of its life; q fades from 1 to 0 over its
        // first 1.1 s.
        double k = 1.0 - clamp((id - 1.5) / 1.1, 0, 1), q = Math.max(0, 1 - id / 1.1);
        // The z component is negated; the array holds position, scaled size, three spin angles,
        // then q and k.
        return new double[]{px, py, -pz, tam * k, rx, ry, rz, q, k};
    }

    /**
     * Time/value keyframes used for yaw when show.json gives a position curve but no yaw.
     */
    static final double[][] YAW_PADRAO = {{0.0, 50}, {0.9, 28}, {2.1, 8}, {3.4285714285714284, 0}, {12.0, 0},
            {13.714285714285714, -6}, {15.428571428571427, 22}};

    /**
     * One gaze target: active from de to ate, aimed at offset x, y, z from anchor anc, blended by
     * peso in [0, 1].
     */
    public record Olhar(double de, double ate, String anc, double x, double y, double z, double peso) {
    }

    /**
     * Builds [time, value] pairs as JSON so the built-in keyframes go through the same
     * AmShow.curva parser as file data.
     */
    static AmShow.Curva curvaDe(double[][] k) {
        JsonArray a = new JsonArray();
        for (double[] p : k) {
            JsonArray x = new JsonArray();
            x.add(p[0]);
            x.add(p[1]);
            a.add(x);
        }
        return AmShow.curva(a);
    }

    /**
     * Parsed snapshot for one show; lists and sets are wrapped unmodifiable, while the double
     * arrays are stored as given, not copied.
     */
    public static final class Dados {
        public final boolean dominio;
        public final String sobreposto;
        public final double[] centro, sol, heroi;
        public final double raio, dur;
        public final int particulas, brasas;
        public final List<Olhar> olhar;
        public final AmShow.VCurva reiPos;
        public final AmShow.Curva reiEsc, reiYaw;
        public final double reiMistura;
        public final Set<String> espelho;
        public final boolean vislumbre;
        public final double vislumbreDur;
        public final String rostoAtor;
        public final boolean rostoEclipse;
        public final double rostoT0;
        public final Set<String> ceu;

        Dados(boolean dominio, String sobreposto, double[] centro, double raio, double[] sol, double[] heroi,
              double dur, int particulas, int brasas, List<Olhar> olhar, AmShow.VCurva reiPos, AmShow.Curva reiEsc, AmShow.Curva reiYaw, double reiMistura, Set<String> espelho,
              boolean vislumbre, double vislumbreDur, String rostoAtor, boolean rostoEclipse, double rostoT0, Set<String> ceu) {
            this.dominio = dominio;
            this.sobreposto = sobreposto;
            this.centro = centro;
            this.raio = raio;
            this.sol = sol;
            this.heroi = heroi;
            this.dur = dur;
            this.particulas = particulas;
            this.brasas = brasas;
            this.olhar = Collections.unmodifiableList(olhar);
            this.reiPos = reiPos;
            this.reiEsc = reiEsc;
            this.reiYaw = reiYaw;
            this.reiMistura = reiMistura;
            this.espelho = Collections.unmodifiableSet(espelho);
            this.vislumbre = vislumbre;
            this.vislumbreDur = vislumbreDur;
            this.rostoAtor = rostoAtor;
            this.rostoEclipse = rostoEclipse;
            this.rostoT0 = rostoT0;
            this.ceu = Collections.unmodifiableSet(ceu);
        }

        /**
         * A face is configured only when abertura.maos.rosto exists, since ler sets rostoAtor only
         * in that case.
         */
        public boolean temRosto() {
            return rostoAtor != null;
        }
    }

    /**
     * Defaults matching the fallbacks in ler; it must be declared before cache, whose initializer
     * reads it.
     */
    public static final Dados VAZIO = new Dados(false, "aurora_25", new double[]{0, 12, 38}, 78,
            new double[]{0, 34, 31}, new double[]{-2.6, 0, 27.4}, 15.428571428571427, 600, 200,
            new ArrayList<>(), null, null, null, 1, new HashSet<>(), false, 5.0, null, false, 60.0,
            new HashSet<>());
    private static volatile AmShow cacheDe;
    private static volatile Dados cache = VAZIO;

    /**
     * Falls back to p unless the array's first three elements all read as numbers; a short or
     * non-numeric array throws and is caught.
     */
    static double[] vec(JsonObject o, String k, double[] p) {
        try {
            if (o != null && o.has(k) && o.get(k).isJsonArray()) {
                JsonArray a = o.getAsJsonArray(k);
                return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
            }
        } catch (RuntimeException ignorado) {
            // falls back to the default below
        }
        return p;
    }

    static JsonObject obj(JsonObject o, String k) {
        // Returns null for a null parent, a missing key or a non-object value, so calls such as
        // obj(obj(bl, "abertura"), "maos") can be nested.
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : null;
    }
}
