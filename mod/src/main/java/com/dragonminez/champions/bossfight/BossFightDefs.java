/*
 * Loads boss fight definitions from JSON classpath resources into three lazily built, read-only
 * maps: the main index (index.json, plus index_rof.json when RofLutas.ativas()), the public
 * catalogue (index_publico.json) and the realidades pack. Each map is built once under the class
 * lock, using a double-checked read of its volatile field. recarregar() clears all three, so the
 * next lookup rebuilds them. For main and public entries, a same-named file in the folder set by
 * pastaConfig can override top-level keys before the BossFightDef is built. An entry that fails to
 * read or parse is logged and skipped.
 */
package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.sagarof.lutas.RofLutas;
import com.dragonminez.champions.sagarof.lutas.RofMissaoDaLuta;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/** Índice e leitura das definições JSON de boss fight: um arquivo por encontro,
 *  listados em index.json. Uma definição quebrada é pulada; o resto sobe.
 */
public final class BossFightDefs {

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Leading slash makes getResourceAsStream resolve from the classpath root, so nome "x" reads
     * /assets/dragonminez/bossfights/x.json.
     */
    static final String RAIZ = "/assets/dragonminez/bossfights/";

    /**
     * Null means not loaded yet; volatile so a map built under the lock is seen whole by threads
     * on the unlocked fast path.
     */
    private static volatile Map<String, BossFightDef> defs;
    /** Pasta de overrides, fixada por {@link #pastaConfig(Path)}. */
    private static volatile Path configDir;

    private BossFightDefs() {}

    /**
     * Only affects maps built afterwards; already loaded maps keep their content until
     * recarregar().
     */
    static void pastaConfig(Path dir) { configDir = dir; }

    /** Todas as definições do índice principal. */
    public static Collection<BossFightDef> todos() {
        // Values come from an unmodifiable LinkedHashMap, so they follow index order and cannot be
        // changed by callers.
        return mapa().values();
    }

    /** Procura o ID no índice principal, depois no público e, para realidades_*, no de realidades. */
    public static BossFightDef porId(String id) {
        if (id == null) return null;
        // Main map wins when an id appears in more than one map.
        var def = mapa().get(id);
        if (def != null) return def;
        def = mapaPublico().get(id);
        // The prefix check means other misses never trigger reading the realidades pack.
        if (def == null && id.startsWith("realidades_")) {
            def = mapaRealidades().get(id);
        }
        return def;
    }

    // ── Conteúdo de Roleplay (pack dmz_realidades_lore) ──────────────────────
    static final String RAIZ_REALIDADES = "/assets/dmz_realidades_lore/bossfights/";
    private static volatile Map<String, BossFightDef> defsRealidades;

    private static Map<String, BossFightDef> mapaRealidades() {
        // Reads the volatile field once for the fast path.
        var m = defsRealidades;
        if (m != null) return m;
        synchronized (BossFightDefs.class) {
            // Re-check under the lock, since another thread may have finished the build while this
            // one waited.
            if (defsRealidades != null) return defsRealidades;
            var novo = new LinkedHashMap<String, BossFightDef>();
            var indice = BossFightDefs.ler(RAIZ_REALIDADES + "realidades_index.json");
            if (indice != null && indice.has("encontros") && indice.get("encontros").isJsonArray()) {
                for (var el : indice.getAsJsonArray("encontros")) {
                    // Objects, arrays and JSON nulls in the list are skipped.
                    if (!el.isJsonPrimitive()) continue;
                    try {
                        var json = ler(RAIZ_REALIDADES + el.getAsString() + ".json");
                        if (json == null) continue;
                        var def = new BossFightDef(json);
                        // A duplicate id replaces the earlier def but keeps its original position
                        // in the LinkedHashMap; no config override or problemas() check is applied
                        // in this loader.
                        novo.put(def.id, def);
                    } catch (RuntimeException e) {
                        LOG.error("[DMZ bossfight] realidades {} ilegivel: {}", el, e.toString());
                    }
                }
            }
            // Assigned only after filling, so readers never see a partial map.
            defsRealidades = Collections.unmodifiableMap(novo);
            return defsRealidades;
        }
    }

    // ── Catálogo público ─────────────────────────────────────────────────────
    private static volatile Map<String, BossFightDef> defsPublicos;

    private static Map<String, BossFightDef> mapaPublico() {
        var m = defsPublicos;
        if (m != null) return m;
        synchronized (BossFightDefs.class) {
            // The build runs while holding the class lock shared by all three loaders and
            // recarregar(), so those callers wait.
            if (defsPublicos == null) defsPublicos = carregarPublicos();
            return defsPublicos;
        }
    }

    private static Map<String, BossFightDef> carregarPublicos() {
        var novo = new LinkedHashMap<String, BossFightDef>();
        var indice = BossFightDefs.ler(RAIZ + "index_publico.json");
        if (indice != null && indice.has("encontros") && indice.get("encontros").isJsonArray()) {
            for (var el : indice.getAsJsonArray("encontros")) {
                if (!el.isJsonPrimitive()) continue;
                var nome = el.getAsString();
                try {
                    var json = ler(RAIZ + nome + ".json");
                    if (json == null) continue;
                    // Override raso por chave de topo; as cenas ficam de fora.
                    var up = override(nome);
                    // Each override key replaces the jar value wholesale, including arena, which
                    // is not merged here as it is in carregar().
                    if (up != null) up.entrySet().forEach(en -> {
                        if (!"cenas".equals(en.getKey())) json.add(en.getKey(), en.getValue());
                    });
                    var def = new BossFightDef(json);
                    // Dropping defs without a publico block lets porChave dereference d.publico
                    // without a null check.
                    if (def.publico == null) {
                        LOG.warn("[DMZ bossfight] {} em index_publico sem bloco publico", nome);
                        continue;
                    }
                    // Problems are only logged; the def is still registered.
                    var problemas = def.problemas();
                    if (!problemas.isEmpty()) {
                        LOG.warn("[DMZ bossfight] {}: {}", nome, problemas);
                    }
                    novo.put(def.id, def);
                } catch (RuntimeException e) {
                    LOG.error("[DMZ bossfight] {} ilegivel: {}", nome, e.toString());
                }
            }
        }
        return Collections.unmodifiableMap(novo);
    }

    /** Catálogo público, na ordem do índice. */
    public static List<BossFightDef> publicos() {
        // Fresh copy, so the caller may modify the list.
        return new ArrayList<>(mapaPublico().values());
    }

    /** Acha a entrada de {@link #publicos()} cuja chave pública bate. */
    public static BossFightDef porChave(String chave) {
        if (chave == null || chave.isEmpty()) return null;
        for (var d : mapaPublico().values()) {
            // First match in index order wins.
            if (chave.equals(d.publico.chave())) return d;
        }
        return null;
    }

    /** A missão daquela cadeia naquele objetivo: o par chave+objetivo, não o
     *  objetivo sozinho. */
    public static BossFightDef porMissao(String cadeiaChave, int objetivo) {
        for (var d : mapa().values()) {
            // Searches only the main map; both the chain key and the exact objective must match,
            // and the first match in index order is returned.
            if (d.missao.chave().equals(cadeiaChave) && d.missao.objetivo() == objetivo) return d;
        }
        return null;
    }

    /** Acha o encontro de que aquele objetivo é membro, não só a missão-gatilho. */
    public static BossFightDef porMembro(String cadeiaChave, int objetivo) {
        for (var d : mapa().values()) {
            // Matches any objective in the encounter's group, the int being boxed for contains.
            if (d.missao.chave().equals(cadeiaChave) && d.grupoObjetivos.contains(objetivo)) return d;
        }
        return null;
    }

    /** Descarta os índices: o próximo acesso relê os manifestos e os arquivos. */
    public static synchronized void recarregar() {
        // Uses the loaders' lock, so a reset cannot interleave with a build; callers still holding
        // an old map reference keep using it.
        defs = null;
        defsPublicos = null;
        defsRealidades = null;
    }

    private static Map<String, BossFightDef> mapa() {
        var m = defs;
        if (m != null) return m;
        synchronized (BossFightDefs.class) {
            if (defs == null) defs = carregar();
            return defs;
        }
    }

    private static Map<String, BossFightDef> carregar() {
        var novo = new LinkedHashMap<String, BossFightDef>();
        for (var nome : indice()) {
            try {
                var json = ler(RAIZ + nome + ".json");
                // A missing resource warns here; a resource that exists but fails to parse was
                // already logged inside ler.
                if (json == null) { LOG.warn("[DMZ bossfight] {}.json ausente no jar", nome); continue; }
                // Override raso por chave de topo; `cenas` não é sobrescrevível.
                var over = override(nome);
                if (over != null) over.entrySet().forEach(en -> {
                    // This return leaves only the lambda, skipping just the cenas key.
                    if ("cenas".equals(en.getKey())) return;
                    // `arena` em objeto é mesclada componente a componente com a do jar.
                    if ("arena".equals(en.getKey()) && en.getValue() != null && en.getValue().isJsonObject()
                            && json.has("arena") && json.get("arena").isJsonObject()) {
                        // Component merge on a copy: jar arena {a:1,b:2} with override {b:3}
                        // becomes {a:1,b:3}.
                        var merged = json.getAsJsonObject("arena").deepCopy();
                        for (var c : en.getValue().getAsJsonObject().entrySet())
                            merged.add(c.getKey(), c.getValue());
                        json.add("arena", merged);
                    } else {
                        // Any other key, or an arena that is not an object on either side,
                        // replaces the jar value outright.
                        json.add(en.getKey(), en.getValue());
                    }
                });
                // Runs after the overrides, so it works on the already overridden JSON.
                RofMissaoDaLuta.aplicar(json);
                var def = new BossFightDef(json);
                var problemas = def.problemas();
                if (!problemas.isEmpty()) LOG.warn("[DMZ bossfight] {}: {}", nome, problemas);
                // Checked after validation: defs with a public block are kept out of the main map
                // and reach lookups only through index_publico.json.
                if (def.publico != null) {
                    LOG.warn("[DMZ bossfight] {} tem bloco publico: vai em index_publico.json, nao em index.json", nome);
                    continue;
                }
                novo.put(def.id, def);
            } catch (RuntimeException e) {
                LOG.error("[DMZ bossfight] {} ilegivel: {}", nome, e.toString());
            }
        }
        LOG.info("[DMZ bossfight] {} encontro(s): {}", novo.size(), novo.keySet());
        return Collections.unmodifiableMap(novo);
    }

    /** Manifesto: os IDs de index.json, mais os de index_rof.json quando ativos. */
    static List<String> indice() {
        var out = new ArrayList<String>();
        var root = ler(RAIZ + "index.json");
        // A missing or malformed index yields an empty list, and nothing loads.
        if (root != null && root.has("encontros") && root.get("encontros").isJsonArray()) {
            for (var el : root.getAsJsonArray("encontros")) {
                if (el.isJsonPrimitive()) out.add(el.getAsString());
            }
        }
        // Encontros da árvore ROF: listados à parte e só lidos quando RofLutas.ativas().
        var rof = RofLutas.ativas()
                ? ler(RAIZ + "index_rof.json") : null;
        // ROF ids already listed are skipped, so each id is loaded once; index.json keeps its
        // order first.
        if (rof != null && rof.has("encontros") && rof.get("encontros").isJsonArray()) {
            for (var el : rof.getAsJsonArray("encontros")) {
                if (el.isJsonPrimitive() && !out.contains(el.getAsString())) out.add(el.getAsString());
            }
        }
        return out;
    }

    /** Nome do manifesto da árvore ROF. */
    public static final String INDICE_ROF = "index_rof.json";

    /** Lê um JSON do classpath; null se ausente, ilegível ou não for objeto. */
    public static JsonObject ler(String caminho) {
        // try-with-resources closes both stream and reader; a missing resource returns null here
        // without any log line.
        try (var in = BossFightDefs.class.getResourceAsStream(caminho)) {
            if (in == null) return null;
            try (var r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                var el = JsonParser.parseReader(r);
                // A top-level array or primitive also gives null.
                return el.isJsonObject() ? el.getAsJsonObject() : null;
            }
        } catch (Exception e) {
            // Qualquer Exception (falha de parse também), mas loga.
            LOG.warn("[DMZ bossfight] {}: {}", caminho, e.toString());
            return null;
        }
    }

    /** Override opcional {@code <id>.json} na pasta de config. */
    private static JsonObject override(String id) {
        var dir = configDir;
        // Without a config folder no overrides apply.
        if (dir == null) return null;
        var f = dir.resolve(id + ".json");
        // Missing files and directories are ignored silently; only read or parse failures are
        // logged.
        if (!Files.isRegularFile(f)) return null;
        try (var r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            var el = JsonParser.parseReader(r);
            // A valid JSON file whose top level is not an object is ignored without a warning.
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception e) {
            LOG.warn("[DMZ bossfight] override {} ignorado: {}", f, e.toString());
            return null;
        }
    }
}
