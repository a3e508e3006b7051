/*
 * Loads each reality's room content from JSON and caches one instance per id: its divergent enemy
 * profiles, the wave and type lists for rooms 1 and 2, and the boss entry. `de` first asks the
 * content module for a JSON string, then tries a bundled resource, and otherwise builds a
 * placeholder. Any result, placeholder included, stays cached until `esquecer` clears the cache.
 * `ler` turns the JSON into records, filling in defaults for missing values. The static helpers
 * rescale stats only when the content module is a `RealidadesConteudoJar`; on any failure they
 * return the input unchanged, null or 0.
 */
package com.dragonminez.champions.realidades.salas;

import com.dragonminez.champions.realidades.conteudo.ConteudoForca;
import com.dragonminez.champions.realidades.conteudo.ConteudoModelo;
import com.dragonminez.champions.realidades.conteudo.RealidadesConteudoJar;
import com.dragonminez.champions.realidades.servidor.api.RealidadesModulos;
import com.dragonminez.champions.realidades.servidor.api.SubidaContexto;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class ConteudoRealidade {

    /**
     * Each `variantes` entry is a two-element array holding a model and a texture, in the order
     * `ler` builds it.
     */
    public record Divergente(String id, String nome, String modelo, String textura,
            double bp, double vida, double danoKi, double vel, double danoCorpo, double defesa,
            int ai, String golpesKi, boolean metal, String cloneBase, boolean semDistancia,
            List<String[]> variantes) {
        /**
         * Placeholder with every multiplier at 1, ai 2 and empty strings, used wherever no real
         * divergent can be found.
         */
        public static Divergente provisorio(String id) {
            return new Divergente(id, "", "", "", 1, 1, 1, 1, 1, 1, 2, "", false, "", false, List.of());
        }
    }

    public record Leva(String divergente, int qtd) {}

    public record Chefe(String id, String bossfight, String corpo, double porJogador, List<String> acompanhantes) {}

    public final String id;
    public final List<Divergente> divergentes;
    public final List<String> s1Tipos;
    public final List<Leva> s1Levas;
    public final List<String> s2Tipos;
    public final Chefe chefe;
    /**
     * True only for instances built by `provisorio(String)`; `ler` always passes false.
     */
    public final boolean provisorio;
    public final List<Leva> s2Levas;
    public final String s2Alvo;
    public final String s2Elite;

    private ConteudoRealidade(String id, List<Divergente> divergentes,
            List<String> s1Tipos, List<Leva> s1Levas, List<String> s2Tipos, Chefe chefe,
            boolean provisorio, List<Leva> s2Levas, String s2Alvo, String s2Elite) {
        this.id = id;
        // `List.copyOf` makes every list field unmodifiable, so the parse lists can't change the
        // instance afterwards.
        this.divergentes = List.copyOf(divergentes);
        this.s1Tipos = List.copyOf(s1Tipos);
        this.s1Levas = List.copyOf(s1Levas);
        this.s2Tipos = List.copyOf(s2Tipos);
        this.chefe = chefe;
        this.provisorio = provisorio;
        this.s2Levas = List.copyOf(s2Levas);
        this.s2Alvo = s2Alvo;
        this.s2Elite = s2Elite;
    }

    /**
     * Phase 1 gives the room-1 waves and phase 2 the room-2 waves; any other number gives an empty
     * list.
     */
    public List<Leva> levas(int fase) {
        return fase == 1 ? s1Levas : fase == 2 ? s2Levas : List.of();
    }

    /**
     * An empty `s2Alvo` means a random pick; otherwise `divergente` looks the id up, falling back
     * to the first divergent if the id is unknown.
     */
    public Divergente alvoCacada(Random rng) {
        return s2Alvo.isEmpty() ? sortear(rng) : divergente(s2Alvo);
    }

    public Divergente elite(Random rng) {
        return s2Elite.isEmpty() ? sortear(rng) : divergente(s2Elite);
    }

    /**
     * Keeps the identity and appearance fields of `raso` and replaces the six combat values and ai
     * with `ConteudoForca` factors. It returns `raso` unchanged when it is null, when the module
     * isn't a jar, when the reality or divergent is unknown, or when anything throws, linkage
     * errors included.
     */
    public static Divergente comForca(SubidaContexto ctx, String realidadeId, Divergente raso) {
        try {
            if (raso == null || !(RealidadesModulos.conteudo() instanceof RealidadesConteudoJar jar)) return raso;
            ConteudoModelo.Realidade real = jar.realidade(realidadeId);
            ConteudoModelo.Divergente d = real == null ? null : real.divergente(raso.id());
            if (d == null) return raso;
            // The final argument is the boss flag; `vidaDaTabela` passes its `chefe` parameter in
            // the same position, so false here means the ordinary-enemy case.
            double forca = ConteudoForca.forca(jar, real, ctx.rota(), ctx.posicao(), false);
            ConteudoForca.Fatores f = ConteudoForca.divergente(jar.escala(), d, forca);
            return new Divergente(raso.id(), raso.nome(), raso.modelo(), raso.textura(),
                    f.bp(), f.vida(), f.danoKi(), f.vel(), f.danoCorpo(), f.defesa(), f.ai(),
                    raso.golpesKi(), raso.metal(), raso.cloneBase(), raso.semDistancia(), raso.variantes());
        } catch (RuntimeException | LinkageError e) {
            return raso;
        }
    }

    /**
     * Returns `{vida, dano}` for the boss, or null when the jar content or the reality is
     * unavailable or a call fails.
     */
    public static double[] forcaChefe(SubidaContexto ctx, String realidadeId) {
        try {
            if (!(RealidadesModulos.conteudo() instanceof RealidadesConteudoJar jar)) return null;
            ConteudoModelo.Realidade real = jar.realidade(realidadeId);
            if (real == null) return null;
            double forca = ConteudoForca.forca(jar, real, ctx.rota(), ctx.posicao(), true);
            // At least one player is counted, so an empty player list still scales the boss's
            // health as one player.
            int qtd = Math.max(1, ctx.jogadores().size());
            return new double[]{ConteudoForca.vidaChefe(jar.escala(), real, forca, qtd),
                                ConteudoForca.danoChefe(jar.escala(), forca)};
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * Divides the table health by the strength factor, for example a table health of 600 with
     * strength 3 gives 200. It returns 0 when there is no context, no jar, no reality or a
     * failure.
     */
    public static double vidaDaTabela(SubidaContexto ctx, boolean chefe) {
        try {
            if (ctx == null || !(RealidadesModulos.conteudo() instanceof RealidadesConteudoJar jar)) return 0;
            ConteudoModelo.Realidade real = jar.realidade(ctx.realidadeId());
            if (real == null) return 0;
            double vidaTabela = jar.vidaBase(ctx.rota(), ctx.posicao(), chefe);
            double forca = ConteudoForca.forca(jar, real, ctx.rota(), ctx.posicao(), chefe);
            // The negated form also returns 0 when either value is NaN, not only when it is zero
            // or negative.
            if (!(vidaTabela > 0 && forca > 0)) return 0;
            return vidaTabela / forca;
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    /**
     * An unknown id falls back to the first divergent rather than null, so callers always receive
     * a usable profile.
     */
    public Divergente divergente(String id) {
        for (Divergente d : divergentes) if (d.id().equals(id)) return d;
        return divergentes.isEmpty() ? Divergente.provisorio("dv_provisorio") : divergentes.get(0);
    }

    /**
     * Draws uniformly from the divergents, leaving out any whose id equals the boss id when there
     * is more than one. For example, [a, b, boss] becomes a pool of [a, b]. If every entry carries
     * the boss id, the pool is empty and a placeholder is returned.
     */
    public Divergente sortear(Random rng) {
        List<Divergente> pool;
        if (divergentes.size() <= 1 || chefe == null) pool = new ArrayList<>(divergentes);
        else {
            pool = new ArrayList<>(divergentes);
            pool.removeIf(d -> d.id().equals(chefe.id()));
        }
        if (pool.isEmpty()) return Divergente.provisorio("dv_provisorio");
        return pool.get(rng.nextInt(pool.size()));
    }

    /**
     * Guarded by the class lock, since every method that touches it is static synchronized.
     */
    private static final Map<String, ConteudoRealidade> CACHE = new LinkedHashMap<>();

    public static synchronized void esquecer() {
        CACHE.clear();
    }

    public static synchronized ConteudoRealidade de(String realidadeId) {
        // A null id is cached under the empty key.
        String chave = realidadeId == null ? "" : realidadeId;
        ConteudoRealidade cacheada = CACHE.get(chave);
        if (cacheada != null) return cacheada;
        String json;
        try {
            json = RealidadesModulos.conteudo().json(chave);
        } catch (RuntimeException e) {
            json = "";
        }
        JsonObject obj = null;
        if (json != null && !json.isBlank()) {
            try {
                JsonElement el = JsonParser.parseString(json);
                if (el.isJsonObject()) obj = el.getAsJsonObject();
            } catch (RuntimeException ignored) {}
        }
        // The bundled-resource fallback is used only for ids of 1 to 48 lowercase letters, digits
        // or underscores, so the id can't add separators to the resource path.
        if (obj == null && !chave.isEmpty() && chave.matches("[a-z0-9_]{1,48}")) {
            obj = DadosJar.lerRecurso("/data/dragonminez/realidades/realidades/" + chave + ".json");
        }
        // Placeholders are cached as well, so a missing reality is not looked up again until
        // `esquecer` runs.
        ConteudoRealidade lida = obj == null ? provisorio(chave) : ler(chave, obj);
        CACHE.put(chave, lida);
        return lida;
    }

    /**
     * Builds a single placeholder divergent and empty room lists, taking the boss id from the
     * content module or leaving it as "" if that fails or returns null.
     */
    static ConteudoRealidade provisorio(String id) {
        String chefeId = "";
        try { chefeId = RealidadesModulos.conteudo().chefe(id); } catch (RuntimeException ignored) {}
        List<Divergente> divergentes = new ArrayList<>();
        divergentes.add(Divergente.provisorio("dv_provisorio"));
        return new ConteudoRealidade(id, divergentes,
                List.of(), List.of(), List.of(),
                new Chefe(chefeId == null ? "" : chefeId, "", "", -1, List.of()),
                true, List.of(), "", "");
    }

    static ConteudoRealidade ler(String id, JsonObject obj) {
        List<Divergente> divergentes = new ArrayList<>();
        JsonArray arrDivs = Marcadores.arr(obj, "divergentes");
        if (arrDivs != null) {
            for (JsonElement el : arrDivs) {
                // Entries that are not objects are skipped without notice.
                if (!el.isJsonObject()) continue;
                JsonObject d = el.getAsJsonObject();
                JsonObject p = Marcadores.obj(d, "perfil");
                List<String[]> variantes = new ArrayList<>();
                JsonArray arrVars = Marcadores.arr(d, "variantes");
                if (arrVars != null) {
                    for (JsonElement ve : arrVars) {
                        if (ve.isJsonObject()) {
                            variantes.add(new String[]{texto(ve.getAsJsonObject(), "modelo"), texto(ve.getAsJsonObject(), "textura")});
                        }
                    }
                }
                divergentes.add(new Divergente(Marcadores.str(d, "id"),
                        texto(p, "nome"), texto(p, "modelo"), texto(p, "textura"),
                        pos(p, "bp"), pos(p, "vida"), pos(p, "danoKi"), pos(p, "vel"),
                        pos(p, "danoCorpo"), pos(p, "defesa"),
                        Marcadores.num(p, "ai", 2).intValue(), texto(p, "golpesKi"),
                        d.has("metal") && d.get("metal").isJsonPrimitive() && d.get("metal").getAsBoolean(),
                        texto(d, "clone"),
                        d.has("semDistancia") && d.get("semDistancia").isJsonPrimitive() && d.get("semDistancia").getAsBoolean(),
                        List.copyOf(variantes)));
            }
        }
        // Guarantees at least one divergent, so `divergente` and `sortear` always have something
        // to return.
        if (divergentes.isEmpty()) {
            divergentes.add(Divergente.provisorio("dv_provisorio"));
        }
        List<String> s1Tipos = new ArrayList<>(); List<String> s2Tipos = new ArrayList<>();
        List<Leva> s1Levas = new ArrayList<>(); List<Leva> s2Levas = new ArrayList<>();
        String s2Alvo = ""; String s2Elite = "";
        Chefe chefe = new Chefe("", "", "", -1, List.of());
        JsonObject salas = Marcadores.obj(obj, "salas");
        if (salas != null) {
            JsonObject s1 = Marcadores.obj(salas, "s1");
            if (s1 != null) {
                lista(Marcadores.arr(s1, "tipos"), s1Tipos);
                levas(Marcadores.arr(s1, "levas"), s1Levas);
            }
            JsonObject s2 = Marcadores.obj(salas, "s2");
            if (s2 != null) {
                lista(Marcadores.arr(s2, "tipos"), s2Tipos);
                levas(Marcadores.arr(s2, "levas"), s2Levas);
                s2Alvo = texto(s2, "alvo");
                s2Elite = texto(s2, "elite");
            }
            JsonObject c = Marcadores.obj(salas, "chefe");
            if (c != null) {
                JsonObject escala = Marcadores.obj(c, "escala");
                List<String> acompanhantes = new ArrayList<>();
                lista(Marcadores.arr(c, "acompanhantes"), acompanhantes);
                // `porJogador` stays -1 when there is no `escala` object or no `porJogador` key
                // inside it.
                chefe = new Chefe(Marcadores.str(c, "id"), Marcadores.str(c, "bossfight"), texto(c, "corpo"),
                        escala == null ? -1 : Marcadores.num(escala, "porJogador", -1).doubleValue(), List.copyOf(acompanhantes));
            }
        }
        // When the JSON names no boss, the id comes from the content module, while the other boss
        // fields read from JSON are kept.
        if (chefe.id().isEmpty()) {
            String g = "";
            try { g = RealidadesModulos.conteudo().chefe(id); } catch (RuntimeException ignored) {}
            chefe = new Chefe(g == null ? "" : g, chefe.bossfight(), chefe.corpo(), chefe.porJogador(), chefe.acompanhantes());
        }
        return new ConteudoRealidade(id, divergentes, s1Tipos, s1Levas, s2Tipos, chefe, false, s2Levas, s2Alvo, s2Elite);
    }

    /**
     * Each entry must be an array of `[id, count]`; the count is raised to at least 1, so `["x",
     * 0]` becomes `Leva("x", 1)`. Malformed entries are dropped.
     */
    private static void levas(JsonArray arr, List<Leva> into) {
        if (arr == null) return;
        for (JsonElement e : arr) {
            if (e.isJsonArray() && e.getAsJsonArray().size() >= 2) {
                try { into.add(new Leva(e.getAsJsonArray().get(0).getAsString(), Math.max(1, e.getAsJsonArray().get(1).getAsInt()))); }
                catch (RuntimeException ignored) {}
            }
        }
    }

    private static void lista(JsonArray arr, List<String> into) {
        if (arr == null) return;
        // Uses `Locale.ROOT` so lowercasing does not depend on the default locale.
        for (JsonElement e : arr) if (e.isJsonPrimitive()) into.add(e.getAsString().trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Values starting with "<" are treated as empty.
     */
    static String texto(JsonObject obj, String chave) {
        String v = Marcadores.str(obj, chave);
        return v.startsWith("<") ? "" : v;
    }

    /**
     * Zero, negative, NaN and infinite values become 1, so -2 gives 1 while 0.5 is kept.
     */
    static double pos(JsonObject obj, String chave) {
        double v = Marcadores.num(obj, chave, 1).doubleValue();
        return v > 0 && Double.isFinite(v) ? v : 1;
    }
}
