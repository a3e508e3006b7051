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
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.slf4j.LoggerFactory;

/** Race data read from show.json: looped lap notes (aurora block) and real-time marks
 *  (amanhecer block), plus lamp, scene and timing parameters. */
public final class AmCorridaDados {

    public final int versao;
    public final double laco;

    /** Lap note positions and their subdivisions: base, "corre" only, and both merged. */
    public final double[] voltaBase, voltaCorre, voltaTodas; public final int[] sBase, sCorre, sTodas;
    /** Real-time marks (amanhecer), sorted by time. */
    public final double[] amNotas; public final int[] amS; public final String[] amTag;

    /** Positions and angles of the three lamps, with defaults where absent. */
    public final double[][] farois; public final double[] farolAng;
    public final double[] sol, heroi; public final double solte;

    /** Interior scene: heart, focus point and initial front. */
    public final double[] coracao, foco, frente0;
    /** Lamp thresholds (3 values) and animation floor. */
    public final double[] limiares; public final double anima;

    /** Whether the aurora / amanhecer blocks carry notes. */
    public final boolean temAurora, temAmanhecer;

    /** Fixed mode: set only when the aurora race asks for it, the aurora block has a
     *  numeric duration and at least two (P, pct) points are given. Points are sorted by P. */
    public final boolean fixa; public final double auroraDur; public final double[][] pctFixa;
    /** Start time of the race window; first entry of "janelas" when present. */
    public final double inicioCorrida;

    /** Show and data published together, so the unlocked read in de never pairs a show with another's data. */
    private record Par(AmShow show, AmCorridaDados dados) {}
    private static volatile Par cache;
    private static volatile boolean recursoLido; private static volatile String recursoHash;
    private static volatile AmCorridaDados recursoDados;

    AmCorridaDados(JsonObject au, JsonObject am) {
        this(au, am, null);
    }

    AmCorridaDados(JsonObject au, JsonObject am, JsonObject auBloco) {
        temAurora = au != null && au.has("notas");
        temAmanhecer = am != null && am.has("notas");
        // Version, lamps, sun and hero come from the aurora race when there is one, otherwise from
        // amanhecer. The two are never merged.
        JsonObject b = au != null ? au : am != null ? am : new JsonObject();
        versao = (int) num(b, "v", 1);
        laco = au != null ? num(au, "laco", 54.857142857142854) : 54.857142857142854;

        // Lap: an explicit "volta" object wins; otherwise notes are split by tag.
        // Positions present in base are dropped from corre.
        TreeMap<Long, Integer> base = new TreeMap<>(), corre = new TreeMap<>();
        // When "volta" is an object, aurora "notas" are not used for the lap at all, and tags are
        // ignored.
        JsonObject vo = au != null && au.has("volta") && au.get("volta").isJsonObject() ? au.getAsJsonObject("volta") : null;
        if (vo != null) {
            for (JsonElement e : arr(vo, "base")) poe(base, e, laco);
            for (JsonElement e : arr(vo, "corre")) poe(corre, e, laco);
        } else if (au != null) for (JsonElement e : arr(au, "notas")) {
            if (!e.isJsonObject()) continue;
            String tag = str(e.getAsJsonObject(), "tag", "base");
            // Any tag other than "corre", including a missing one, goes to base.
            poe("corre".equals(tag) ? corre : base, e, laco);
        }
        corre.keySet().removeAll(base.keySet());
        voltaBase = tempos(base); sBase = subs(base);
        voltaCorre = tempos(corre); sCorre = subs(corre);
        // corre has no base keys left, so putAll adds entries without overwriting any. The result
        // is the union in position order.
        TreeMap<Long, Integer> todas = new TreeMap<>(base); todas.putAll(corre);
        voltaTodas = tempos(todas); sTodas = subs(todas);

        List<double[]> an = new ArrayList<>(); List<String> at = new ArrayList<>();
        if (am != null) for (JsonElement e : arr(am, "notas")) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            an.add(new double[]{num(o, "t", 0), num(o, "s", 0)});
            at.add(str(o, "tag", "choque"));
        }
        Integer[] ord = new Integer[an.size()];
        for (int i = 0; i < ord.length; i++) ord[i] = i;
        // Arrays.sort on objects is stable, so marks with equal "t" keep their file order. "s" is
        // truncated to int below.
        Arrays.sort(ord, (x, y) -> Double.compare(an.get(x)[0], an.get(y)[0]));
        amNotas = new double[ord.length]; amS = new int[ord.length]; amTag = new String[ord.length];
        for (int k = 0; k < ord.length; k++) {
            amNotas[k] = an.get(ord[k])[0]; amS[k] = (int) an.get(ord[k])[1];
            amTag[k] = at.get(ord[k]);
        }

        // Lamps: {n pos ang} per lamp; defaults kept where absent.
        JsonArray fa = arr(b, "farois");
        farois = new double[3][]; farolAng = new double[3];
        double[][] pad = {{-20, 0, 38}, {20, 0, 40}, {0, 0, 7}};
        for (int i = 0; i < 3; i++) farois[i] = pad[i];
        for (JsonElement e : fa) {
            if (!e.isJsonObject()) continue; JsonObject o = e.getAsJsonObject();
            // "n" is 1-based, and entries outside 1..3 are skipped. A later entry with the same n
            // overrides an earlier one. A missing "ang" sets 0.
            int n = (int) num(o, "n", 0); if (n < 1 || n > 3) continue;
            double[] p = vec(o.get("pos")); if (p != null) farois[n - 1] = p;
            farolAng[n - 1] = num(o, "ang", 0);
        }
        double[] s0 = vec(b.get("sol")), h0 = vec(b.get("heroi"));
        sol = s0 != null ? s0 : new double[]{0, 34, 31};
        heroi = h0 != null ? h0 : new double[]{-2.6, 0, 27.4};

        // Read only from the amanhecer race.
        solte = am != null ? num(am, "solte", 29.716) : 29.716;

        // Interior scene (amanhecer "dentro"), with defaults.
        JsonObject de = am != null && am.has("dentro") && am.get("dentro").isJsonObject()
                ? am.getAsJsonObject("dentro") : new JsonObject();
        double[] c0 = vec(de.get("coracao")), f0 = vec(de.get("foco")), fr = vec(de.get("frente0"));
        coracao = c0 != null ? c0 : new double[]{0, 15.5, 62};
        foco = f0 != null ? f0 : new double[]{0, 13, 34};
        frente0 = fr != null ? fr : new double[]{0, 12, 34};

        // Lamp thresholds and animation floor from "faroisPorPct".
        JsonObject fp = au != null && au.has("faroisPorPct") && au.get("faroisPorPct").isJsonObject()
                ? au.getAsJsonObject("faroisPorPct") : new JsonObject();
        JsonArray li = arr(fp, "limiares");
        // Taken only with exactly three entries. Any other count uses the defaults.
        limiares = li.size() == 3 ? new double[]{li.get(0).getAsDouble(), li.get(1).getAsDouble(),
                li.get(2).getAsDouble()} : new double[]{0.33, 0.66, 1.0};
        anima = num(fp, "anima", 0.9);
        // Aurora block duration and its "jogo.pctPrevia" points for the fixed mode.
        auroraDur = auBloco != null && auBloco.has("dur") && auBloco.get("dur").isJsonPrimitive()
                && auBloco.get("dur").getAsJsonPrimitive().isNumber() ? auBloco.get("dur").getAsDouble() : Double.NaN;
        JsonObject jg = auBloco != null && auBloco.has("jogo")
                && auBloco.get("jogo").isJsonObject() ? auBloco.getAsJsonObject("jogo") : new JsonObject();
        List<double[]> pk = new ArrayList<>();
        for (JsonElement e : arr(jg, "pctPrevia"))
            if (e.isJsonArray() && e.getAsJsonArray().size() >= 2)
                try { pk.add(new double[]{e.getAsJsonArray().get(0).getAsDouble(),
                        e.getAsJsonArray().get(1).getAsDouble()}); } catch (RuntimeException ignored) {}
        // List.sort is stable, so points with equal P keep their file order. Entries whose first
        // two elements don't read as numbers were skipped above.
        pk.sort((x, y) -> Double.compare(x[0], y[0]));
        pctFixa = pk.toArray(new double[0][]);
        fixa = au != null && au.has("fixa") && au.get("fixa").isJsonPrimitive()
                && au.get("fixa").getAsBoolean() && !Double.isNaN(auroraDur) && pctFixa.length >= 2;
        JsonArray jn = arr(au, "janelas");
        double ini = 42.857142857142854;
        // Only the first element of the first window is used. If it doesn't read as a number, the
        // default start is kept.
        if (jn.size() > 0 && jn.get(0).isJsonArray() && jn.get(0).getAsJsonArray().size() >= 1) {
            try { ini = jn.get(0).getAsJsonArray().get(0).getAsDouble(); } catch (RuntimeException ignored) {}
        }
        inicioCorrida = ini;
    }

    static void poe(TreeMap<Long, Integer> m, JsonElement e, double laco) {
        double t; int s;
        // An object without a numeric "t" gets NaN and is dropped by the finite check.
        if (e.isJsonObject()) { t = num(e.getAsJsonObject(), "t", Double.NaN); s = (int) num(e.getAsJsonObject(), "s", 0); }
        else if (e.isJsonPrimitive()) { t = e.getAsDouble(); s = 0; } else return;
        if (!Double.isFinite(t)) return;
        double p = AmCorridaCalc.posicaoNoLaco(t, laco);
        // A later entry at the same rounded position overwrites the earlier subdivision, so the
        // last one wins.
        m.put(Math.round(p * 10000.0), s); // dedup by 1e-4 of the lap position
    }
    /**
     * Keys turn back into positions at 4 decimals. For example, 1.23456 rounds to key 12346 and
     * comes back as 1.2346.
     */
    static double[] tempos(TreeMap<Long, Integer> m) { double[] o = new double[m.size()]; int i = 0; for (long k : m.keySet()) o[i++] = k / 10000.0; return o; }
    static int[] subs(TreeMap<Long, Integer> m) { int[] o = new int[m.size()]; int i = 0; for (int v : m.values()) o[i++] = v; return o; }

    /** Lap notes: true = includes "corre" when there are any. */
    public double[] volta(boolean corre) { return corre && voltaCorre.length > 0 ? voltaTodas : voltaBase; }
    /**
     * The index matches volta(corre) only when both calls get the same flag.
     */
    public int[] subsVolta(boolean corre) { return corre && voltaCorre.length > 0 ? sTodas : sBase; }

    /* ---- factory by show (uses the bundled resource) ---- */

    /** Returns the race data for the given show, or {@code null}. Cached by show identity;
     *  {@code show.json} is read lazily, once, and used only if its hash matches the show's. */
    public static AmCorridaDados de(AmShow S) {
        if (S == null) return null;
        Par par = cache;
        if (par != null && par.show() == S) return par.dados();
        synchronized (AmCorridaDados.class) {
            par = cache;
            if (par != null && par.show() == S) return par.dados();
            lerRecurso();
            AmCorridaDados d = doShow(S.hash, recursoHash, recursoDados);
            cache = new Par(S, d); return d;
        }
    }

    /** Reads the given resource and returns its data only if its hash matches
     *  {@code hashDoShow}; does not touch the cache of {@link #de}. */
    public static AmCorridaDados paraOShow(String hashDoShow, JsonObject recurso) {
        // The given resource is parsed even when the hashes differ, and nothing is cached.
        String h = recurso != null && recurso.has("hash") && recurso.get("hash").isJsonPrimitive()
                ? recurso.get("hash").getAsString() : null;
        return doShow(hashDoShow, h, recurso == null ? null : ler(recurso));
    }

    /** Hash guard: returns the resource data only when the show hash is non-empty and equal to the resource hash. */
    static AmCorridaDados doShow(String hashDoShow, String hashDoRecurso, AmCorridaDados doRecurso) {
        // A null or empty show hash never matches, even when the resource hash is also null or
        // empty.
        return hashDoShow != null && !hashDoShow.isEmpty() && hashDoShow.equals(hashDoRecurso) ? doRecurso : null;
    }

    /** Reads the bundled show.json once (hash + data). Missing resource leaves both empty;
     *  unreadable resource logs a warning. */
    private static void lerRecurso() {
        if (recursoLido) return;
        // The flag is set before reading, so a missing or unreadable resource is never retried.
        // recursoHash then stays null, and doShow returns null for every show.
        recursoLido = true;
        try (InputStream in = AmShow.class.getResourceAsStream("/assets/dragonminez/colheita/amanhecer/show.json")) {
            if (in == null) return;
            JsonObject raiz = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            recursoHash = raiz.has("hash") && raiz.get("hash").isJsonPrimitive()
                    ? raiz.get("hash").getAsString() : null;
            recursoDados = ler(raiz);
        } catch (Exception e) {
            LoggerFactory.getLogger("DMZ/Amanhecer")
                    .warn("[Amanhecer/corrida] show.json unreadable: {}", e.toString());
        }
    }

    /** Sets the cached data for a show directly. */
    public static synchronized void usar(AmShow S, AmCorridaDados d) { cache = new Par(S, d); }

    /* ---- reading from show.json blocks ---- */

    public static AmCorridaDados ler(Reader r) { return ler(JsonParser.parseReader(r).getAsJsonObject()); }

    public static AmCorridaDados ler(JsonObject raiz) {
        JsonObject bl = raiz != null && raiz.has("blocos") && raiz.get("blocos").isJsonObject()
                ? raiz.getAsJsonObject("blocos") : null;
        if (bl == null) return null;
        JsonObject au = corrida(bl, "aurora"), am = corrida(bl, "amanhecer");
        // Null when neither block has a "corrida" object. The whole aurora block is passed
        // separately for "dur" and "jogo".
        if (au == null && am == null) return null;
        JsonObject ab = bl.has("aurora") && bl.get("aurora").isJsonObject() ? bl.getAsJsonObject("aurora") : null;
        return new AmCorridaDados(au, am, ab);
    }

    static JsonObject corrida(JsonObject blocos, String b) {
        if (blocos.has(b) && blocos.get(b).isJsonObject()) {
            JsonObject B = blocos.getAsJsonObject(b);
            return B.has("corrida") && B.get("corrida").isJsonObject() ? B.getAsJsonObject("corrida") : null;
        }
        return null;
    }

    static double num(JsonObject o, String k, double p) {
        // Only numeric primitives are taken. A numeric string falls back to the default, whereas
        // getAsDouble paths such as vec would parse it.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsJsonPrimitive().isNumber() ? o.get(k).getAsDouble() : p;
    }
    static String str(JsonObject o, String k, String p) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : p;
    }
    static JsonArray arr(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }
    static double[] vec(JsonElement e) {
        // Fewer than 3 elements or any non-numeric element gives null, so the caller keeps its
        // default. Elements past the third are ignored.
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 3) return null;
        JsonArray a = e.getAsJsonArray();
        try { return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()}; }
        catch (RuntimeException f) { return null; }
    }
}
