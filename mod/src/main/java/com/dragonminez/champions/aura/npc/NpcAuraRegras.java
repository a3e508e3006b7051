/*
 * Parses a JSON rule file into NPC aura settings keyed by entity type, by NPC name, by fight and
 * type with optional per-phase overrides, by fight for doubles, and by form reference for visual
 * models. ler does the parse: it reads the ligado switch, fills the type and name maps through
 * secao, builds the instance, and then secoesDaSaga fills the fight, double and visual maps
 * through porLuta callbacks. Entries that fail validation are skipped instead of thrown, and most
 * failures add a message naming their JSON path to problemas. lerComPadrao layers a default JSON
 * underneath to fill in what the main file lacks. The lookup methods normalize type and name
 * arguments with the same key functions the parser used.
 */
package com.dragonminez.champions.aura.npc;

import com.dragonminez.champions.aura.silhueta.AuraSilhuetaPaletaIds;
import com.dragonminez.champions.aura.silhueta.AuraSilhuetaPedido;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

public final class NpcAuraRegras {
    /**
     * Classpath resource read by textoDoJar; the leading slash resolves it from the classpath
     * root, not relative to this package.
     */
    public static final String ARQUIVO_JAR = "/assets/dragonminez/aura_silhueta/npcs.json";
    /**
     * Bounds for the clamp in aura(String, ...): 0.02 becomes 0.05 and 2.7 becomes 2.0. Values at
     * or below 0.001 never reach the clamp and yield no aura.
     */
    public static final float INTENSIDADE_MIN = 0.05f;
    public static final float INTENSIDADE_MAX = 2.0f;
    /**
     * Marker for an explicitly disabled entry, with an empty palette, zero intensity and no
     * format; ouSem returns this shared instance.
     */
    public static final Aura SEM = new Aura("", 0, "");

    /**
     * One resolved aura as built by aura(String, ...): a validated palette id, a clamped intensity
     * and a normalized format, where "" means no format.
     */
    public record Aura(String paleta, float intensidade, String formato) {
        public AuraSilhuetaPedido pedido() {
            // Duration -1 is passed on every request, and an empty formato is sent as null rather
            // than as "".
            return AuraSilhuetaPedido.de(paleta).comIntensidade(intensidade).comDuracao(-1)
                    .comFormato(formato.isEmpty() ? null : formato);
        }

        /**
         * Locale.ROOT fixes the decimal separator to a dot, so palette p, intensity 1.5 and format
         * ponta give "p 1.50 ponta"; an empty format adds nothing.
         */
        public String texto() {
            return paleta + String.format(Locale.ROOT, " %.2f", intensidade) + (formato.isEmpty() ? "" : " " + formato);
        }
    }

    public record PorFase(@Nullable Aura padrao, java.util.Map<String, Aura> fases) {
        @Nullable
        Aura de(@Nullable String chave) {
            // A null phase key or a phase with no entry falls back to padrao, which may itself be
            // null; with fases {x} and padrao P, de("y") returns P.
            Aura aura = chave == null ? null : fases.get(chave);
            return aura != null ? aura : padrao;
        }
    }

    /**
     * Model file names from a visual entry; visualDe defaults corpo to cabeca and geoCorpo to geo,
     * and every part matches [a-z0-9_]+.
     */
    public record Visual(String geo, String cabeca, String corpo, String geoCorpo) {}

    /**
     * False when the file disables it or could not be read; tipo, npc, luta and duble then return
     * null.
     */
    public final boolean ligado;
    private final Map<String, Aura> tipos;
    private final Map<String, Aura> npcs;
    /**
     * Fight key (trimmed, lowercase) to normalized type key to phase rules; secoesDaSaga fills
     * this and the next two maps after the constructor has run.
     */
    private final Map<String, Map<String, PorFase>> lutas = new LinkedHashMap<>();
    private final Map<String, Map<String, Aura>> dubles = new LinkedHashMap<>();
    /**
     * Outer key is the NpcFormaRef.chave() of the form named at the top level of the visual
     * section, inner key is the type key.
     */
    private final Map<String, Map<String, Visual>> visual = new LinkedHashMap<>();
    public final List<String> problemas;

    /**
     * Callback that porLuta invokes once per accepted fight/type pair, with the fight key trimmed
     * and lowercased, the normalized type key, the raw value and a dotted path for messages.
     */
    private interface Entrada {
        void ler(String luta, String tipo, JsonElement json, String caminho);
    }

    private NpcAuraRegras(boolean ligado, Map<String, Aura> tipos, Map<String, Aura> npcs, List<String> problemas) {
        this.ligado = ligado;
        this.tipos = Collections.unmodifiableMap(tipos);
        this.npcs = Collections.unmodifiableMap(npcs);
        this.problemas = Collections.unmodifiableList(problemas);
    }

    /**
     * Disabled rules with no problems recorded, used by doJar when the resource cannot be read.
     */
    public static NpcAuraRegras vazia() {
        return new NpcAuraRegras(false, new LinkedHashMap<>(), new LinkedHashMap<>(), new ArrayList<>());
    }

    @Nullable
    public static String textoDoJar() {
        // Any read failure, not just a missing resource, ends in null.
        try (InputStream is = NpcAuraRegras.class.getResourceAsStream(ARQUIVO_JAR)) {
            return is == null ? null : new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static NpcAuraRegras doJar() {
        String texto = textoDoJar();
        return texto == null ? vazia() : ler(texto);
    }

    /**
     * json is parsed first so that, if merging throws (for example on null or non-object input in
     * either argument), that plain result is returned. Missing lutas, dubles and visual sections
     * are copied whole from the default; sections already present are not merged key by key.
     */
    public static NpcAuraRegras lerComPadrao(@Nullable String json, @Nullable String jsonPadrao) {
        NpcAuraRegras regras = ler(json);
        try {
            JsonObject raiz = JsonParser.parseString(json).getAsJsonObject();
            JsonObject raizPadrao = JsonParser.parseString(jsonPadrao).getAsJsonObject();
            boolean mudou = false;
            for (String chave : new String[]{"lutas", "dubles", "visual"}) {
                if (!raiz.has(chave) && raizPadrao.has(chave)) {
                    raiz.add(chave, raizPadrao.get(chave));
                    mudou = true;
                }
            }
            // Only default type entries that define forma are added, and only when the main file
            // has no entry under the same raw key, so keys that differ only in case or namespace
            // count as different here even though they normalize alike later.
            if (raizPadrao.has("tipos") && raizPadrao.get("tipos").isJsonObject()) {
                JsonObject tiposPadrao = raizPadrao.getAsJsonObject("tipos");
                JsonObject tiposAtual = raiz.has("tipos") && raiz.get("tipos").isJsonObject()
                        ? raiz.getAsJsonObject("tipos") : new JsonObject();
                for (Map.Entry<String, JsonElement> tipoEntry : tiposPadrao.entrySet()) {
                    if (!tiposAtual.has(tipoEntry.getKey()) && tipoEntry.getValue().isJsonObject()
                            && tipoEntry.getValue().getAsJsonObject().has("forma")) {
                        tiposAtual.add(tipoEntry.getKey(), tipoEntry.getValue());
                        mudou = true;
                    }
                }
                // Re-adding is needed when tiposAtual was created fresh; it only affects the
                // result through the reparse when mudou is true.
                raiz.add("tipos", tiposAtual);
            }
            // Reparsing the merged tree rebuilds every map and the problem list from scratch, so
            // problems from the first parse are not repeated.
            return mudou ? ler(raiz.toString()) : regras;
        } catch (RuntimeException e) {
            return regras;
        }
    }

    public static NpcAuraRegras ler(@Nullable String json) {
        List<String> problemas = new ArrayList<>();
        LinkedHashMap<String, Aura> tipos = new LinkedHashMap<>();
        LinkedHashMap<String, Aura> npcs = new LinkedHashMap<>();
        if (json == null || json.isBlank()) {
            problemas.add("arquivo vazio");
            return new NpcAuraRegras(false, tipos, npcs, problemas);
        }
        JsonObject raiz;
        try {
            raiz = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            problemas.add("JSON ileg\u00edvel: " + e.getMessage());
            return new NpcAuraRegras(false, tipos, npcs, problemas);
        }
        // Absent or JSON null means enabled, and a value Gson cannot read as a boolean also falls
        // back to true.
        boolean ligado = !raiz.has("ligado") || bool(raiz.get("ligado"), true);
        secao(raiz, "tipos", tipos, problemas, true);
        secao(raiz, "npcs", npcs, problemas, false);
        // The instance is built first because secoesDaSaga writes into its own maps; problemas is
        // the same list, so later messages still show through the unmodifiable view.
        NpcAuraRegras regras = new NpcAuraRegras(ligado, tipos, npcs, problemas);
        regras.secoesDaSaga(raiz, problemas);
        return regras;
    }

    private void secoesDaSaga(JsonObject raiz, List<String> problemas) {
        porLuta(raiz, "lutas", problemas, (luta, tipo, j, caminho) -> {
            PorFase pf = porFase(j, problemas, caminho);
            if (pf != null)
                lutas.computeIfAbsent(luta, k -> new LinkedHashMap<>()).put(tipo, pf);
        });
        porLuta(raiz, "dubles", problemas, (luta, tipo, j, caminho) -> {
            Aura aura = aura(j, problemas, caminho);
            if (aura != null)
                dubles.computeIfAbsent(luta, k -> new LinkedHashMap<>()).put(tipo, aura);
        });
        porLuta(raiz, "visual", problemas, (nome, tipo, j, caminho) -> {
            // The top-level key must be a valid form reference, read here with grau 0 and carga
            // 1.35; only its chave() is used to store the visual.
            NpcFormaRef ref = NpcFormaRef.deForma(nome, 0, 1.35f);
            Visual visual = ref == null ? null : visualDe(j);
            if (visual == null) {
                problemas.add(caminho + ": use a forma ra\u00e7a/grupo/forma e { geo, cabeca, corpo }");
            } else {
                this.visual.computeIfAbsent(ref.chave(), k -> new LinkedHashMap<>()).put(tipo, visual);
            }
        });
    }

    /**
     * Keys starting with _ are skipped at both levels. A non-object fight value or an invalid type
     * key is reported and skipped without stopping the rest of the section.
     */
    private static void porLuta(JsonObject raiz, String nome, List<String> problemas, Entrada entrada) {
        JsonElement s = raiz.get(nome);
        if (s == null || s.isJsonNull()) return;
        if (!s.isJsonObject()) {
            problemas.add("\"" + nome + "\" n\u00e3o \u00e9 um objeto");
            return;
        }
        for (Map.Entry<String, JsonElement> luta : s.getAsJsonObject().entrySet()) {
            if (luta.getKey().startsWith("_")) continue;
            String caminhoLuta = nome + "." + luta.getKey();
            if (!luta.getValue().isJsonObject()) {
                problemas.add(caminhoLuta + ": n\u00e3o \u00e9 um objeto");
                continue;
            }
            for (Map.Entry<String, JsonElement> tipo : luta.getValue().getAsJsonObject().entrySet()) {
                if (tipo.getKey().startsWith("_")) continue;
                String chave = chaveTipo(tipo.getKey());
                if (chave == null) {
                    problemas.add(caminhoLuta + ": tipo inv\u00e1lido '" + tipo.getKey() + "'");
                    continue;
                }
                // Messages use the raw keys in the path, while storage uses the trimmed, lowercase
                // fight key and the normalized type key.
                entrada.ler(luta.getKey().trim().toLowerCase(Locale.ROOT), chave, tipo.getValue(),
                        caminhoLuta + "." + tipo.getKey());
            }
        }
    }

    // Accepts either a single aura or an object with "padrao" and/or "fases".
    @Nullable
    private static PorFase porFase(JsonElement json, List<String> problemas, String caminho) {
        // An object with neither fases nor padrao falls through and is read as a single aura
        // object.
        if (json != null && json.isJsonObject()
                && (json.getAsJsonObject().has("fases") || json.getAsJsonObject().has("padrao"))) {
            JsonObject objeto = json.getAsJsonObject();
            Aura padrao = objeto.has("padrao") ? ouSem(objeto.get("padrao"), problemas, caminho + ".padrao") : null;
            Map<String, Aura> fases = new LinkedHashMap<>();
            // A fases value that is not an object adds no phases and no problem entry.
            if (objeto.has("fases") && objeto.get("fases").isJsonObject()) {
                for (Map.Entry<String, JsonElement> fase : objeto.getAsJsonObject("fases").entrySet()) {
                    Aura aura = ouSem(fase.getValue(), problemas, caminho + ".fases." + fase.getKey());
                    if (aura != null) fases.put(fase.getKey(), aura);
                }
            }
            // Null when neither part survived, so the callback stores nothing; a disabled padrao
            // still counts because ouSem returns SEM for it.
            return padrao == null && fases.isEmpty() ? null : new PorFase(padrao, Collections.unmodifiableMap(fases));
        }
        Aura aura = ouSem(json, problemas, caminho);
        return aura == null ? null : new PorFase(aura, java.util.Map.of());
    }

    // An explicitly disabled entry yields SEM instead of null, so it overrides other rules.
    @Nullable
    private static Aura ouSem(@Nullable JsonElement json, List<String> problemas, String caminho) {
        if (json != null && json.isJsonObject() && json.getAsJsonObject().has("ligado")
                && !bool(json.getAsJsonObject().get("ligado"), true))
            return SEM;
        return aura(json, problemas, caminho);
    }

    @Nullable
    private static Visual visualDe(@Nullable JsonElement json) {
        // Null when geo or cabeca is missing or any part fails the name check; {geo: g, cabeca: h}
        // gives Visual(g, h, h, g).
        if (json == null || !json.isJsonObject()) return null;
        JsonObject objeto = json.getAsJsonObject();
        String geo = arquivo(objeto, "geo", "");
        String cabeca = arquivo(objeto, "cabeca", "");
        String corpo = arquivo(objeto, "corpo", cabeca);
        return geo.isEmpty() || cabeca.isEmpty() || corpo.isEmpty() ? null
                : new Visual(geo, cabeca, corpo, arquivo(objeto, "geoCorpo", geo));
    }

    // Returns the file name if it is valid, "" if present but invalid, otherwise the default.
    private static String arquivo(JsonObject objeto, String chave, String padrao) {
        if (!objeto.has(chave) || !objeto.get(chave).isJsonPrimitive()) return padrao;
        String valor = objeto.get(chave).getAsString().trim();
        // Numbers are primitives too, so 5 reads as "5" and passes the check.
        return valor.matches("[a-z0-9_]+") ? valor : "";
    }

    private static void secao(JsonObject raiz, String nome, Map<String, Aura> destino, List<String> problemas,
                              boolean tipo) {
        JsonElement s = raiz.get(nome);
        if (s == null || s.isJsonNull()) return;
        if (!s.isJsonObject()) {
            problemas.add("\"" + nome + "\" n\u00e3o \u00e9 um objeto");
            return;
        }
        for (Map.Entry<String, JsonElement> entry : s.getAsJsonObject().entrySet()) {
            if (entry.getKey().startsWith("_")) continue;
            // The tipo flag picks the normalizer: namespaced type keys for the tipos section,
            // plain trimmed names for npcs.
            String chave = tipo ? chaveTipo(entry.getKey()) : chaveNpc(entry.getKey());
            if (chave == null) {
                problemas.add(nome + ": chave inv\u00e1lida '" + entry.getKey() + "'");
                continue;
            }
            Aura aura = aura(entry.getValue(), problemas, nome + "." + entry.getKey());
            // Keys that normalize to the same value overwrite earlier ones in file order, e.g.
            // "Foo" and "dragonminez:foo" in tipos.
            if (aura != null) destino.put(chave, aura);
        }
    }

    @Nullable
    public static Aura aura(@Nullable JsonElement json, List<String> problemas, String caminho) {
        if (json == null || json.isJsonNull()) return null;
        String paleta;
        double intensidade = 1;
        String formato = "";
        if (json.isJsonPrimitive()) {
            paleta = json.getAsString();
        } else if (json.isJsonObject()) {
            JsonObject objeto = json.getAsJsonObject();
            // Disabled returns null here, unlike ouSem, so in tipos and npcs a disabled entry just
            // leaves no rule.
            if (objeto.has("ligado") && !bool(objeto.get("ligado"), true)) return null;
            paleta = objeto.has("paleta") && objeto.get("paleta").isJsonPrimitive()
                    ? objeto.get("paleta").getAsString() : "";
            // forma replaces any paleta. grau defaults to -1 and carga to NaN when absent, and
            // values of the wrong kind throw inside the try and are reported as an invalid forma.
            if (objeto.has("forma")) {
                NpcFormaRef ref;
                try {
                    ref = NpcFormaRef.deForma(objeto.get("forma").getAsString(),
                            objeto.has("grau") ? objeto.get("grau").getAsInt() : -1,
                            objeto.has("carga") ? objeto.get("carga").getAsDouble() : Double.NaN);
                } catch (RuntimeException e) {
                    ref = null;
                }
                if (ref == null) {
                    problemas.add(caminho + ": forma inv\u00e1lida '" + objeto.get("forma")
                            + "' (ra\u00e7a/grupo/forma, grau 0 a 3)");
                    return null;
                }
                paleta = ref.texto();
            }
            if (objeto.has("intensidade")) {
                try {
                    intensidade = objeto.get("intensidade").getAsDouble();
                } catch (RuntimeException e) {
                    problemas.add(caminho + ": intensidade não é número");
                    return null;
                }
            }
            if (objeto.has("formato") && objeto.get("formato").isJsonPrimitive())
                formato = objeto.get("formato").getAsString();
        } else {
            problemas.add(caminho + ": use um objeto ou o nome da paleta");
            return null;
        }
        return aura(paleta, intensidade, formato, problemas, caminho);
    }

    @Nullable
    public static Aura aura(@Nullable String paleta, double intensidade, @Nullable String formato,
                            List<String> problemas, String caminho) {
        String id;
        // Form references are parsed and re-rendered with texto(); any other string goes through
        // the palette id table.
        if (NpcFormaRef.eh(paleta)) {
            NpcFormaRef ref = NpcFormaRef.ler(paleta);
            id = ref == null ? null : ref.texto();
        } else {
            id = AuraSilhuetaPaletaIds.paleta(paleta);
        }
        // The palette is checked first, so a bad palette is reported even when the intensity would
        // disable the entry.
        if (id == null) {
            problemas.add(caminho + ": " + AuraSilhuetaPaletaIds.motivo(paleta));
            return null;
        }
        if (!Double.isFinite(intensidade)) {
            problemas.add(caminho + ": intensidade inválida");
            return null;
        }
        // Intensity at or below 0.001 returns null with no problem entry, so 0 turns an entry off.
        if (intensidade <= 0.001d) return null;
        String forma = AuraSilhuetaPaletaIds.formato(formato);
        if (forma == null) {
            problemas.add(caminho + ": formato desconhecido '" + formato + "' (envelope, ponta, coluna ou \"\")");
            return null;
        }
        float clamp = (float) Math.max(INTENSIDADE_MIN, Math.min(INTENSIDADE_MAX, intensidade));
        return new Aura(id, clamp, forma);
    }

    @Nullable
    public static String chaveTipo(@Nullable String nome) {
        if (nome == null) return null;
        String normalizado = nome.trim().toLowerCase(Locale.ROOT);
        if (normalizado.isEmpty()) return null;
        if (normalizado.indexOf(':') < 0) normalizado = "dragonminez:" + normalizado;
        return normalizado.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ? normalizado : null;
    }

    @Nullable
    public static String chaveNpc(@Nullable String nome) {
        if (nome == null) return null;
        String normalizado = nome.trim().toLowerCase(Locale.ROOT);
        return normalizado.isEmpty() || normalizado.length() > 96 ? null : normalizado;
    }

    @Nullable
    public Aura tipo(@Nullable String chaveTipo) {
        if (!ligado) return null;
        String chave = chaveTipo(chaveTipo);
        return chave == null ? null : tipos.get(chave);
    }

    @Nullable
    public Aura npc(@Nullable String nomeNpc) {
        if (!ligado) return null;
        String chave = chaveNpc(nomeNpc);
        return chave == null ? null : npcs.get(chave);
    }

    @Nullable
    public Aura luta(@Nullable String lutaId, @Nullable String fase, @Nullable String tipo) {
        if (!ligado || lutaId == null) return null;
        java.util.Map<String, PorFase> mapa = lutas.get(lutaId.toLowerCase(Locale.ROOT));
        String chave = mapa == null ? null : chaveTipo(tipo);
        PorFase pf = chave == null ? null : mapa.get(chave);
        return pf == null ? null : pf.de(fase);
    }

    @Nullable
    public Aura duble(@Nullable String lutaId, @Nullable String tipo) {
        if (!ligado || lutaId == null) return null;
        java.util.Map<String, Aura> mapa = dubles.get(lutaId.toLowerCase(Locale.ROOT));
        String chave = mapa == null ? null : chaveTipo(tipo);
        return chave == null ? null : mapa.get(chave);
    }

    @Nullable
    public Visual visual(@Nullable String formaId, @Nullable String tipo) {
        java.util.Map<String, Visual> mapa = formaId == null ? null : visual.get(formaId);
        String chave = mapa == null ? null : chaveTipo(tipo);
        return chave == null ? null : mapa.get(chave);
    }

    /**
     * The outer maps are read-only views over the live fields.
     */
    public java.util.Map<String, java.util.Map<String, PorFase>> lutas() { return Collections.unmodifiableMap(lutas); }
    public java.util.Map<String, java.util.Map<String, Aura>> dubles() { return Collections.unmodifiableMap(dubles); }
    public java.util.Map<String, java.util.Map<String, Visual>> visuais() { return Collections.unmodifiableMap(visual); }
    public Map<String, Aura> tipos() { return tipos; }
    public Map<String, Aura> npcs() { return npcs; }

    public boolean vazio() {
        // dubles and visual do not count toward being non-empty.
        return !ligado || tipos.isEmpty() && npcs.isEmpty() && lutas.isEmpty();
    }

    /**
     * Null, JSON null and values whose conversion throws all give padrao.
     */
    private static boolean bool(JsonElement v, boolean padrao) {
        try {
            return v == null || v.isJsonNull() ? padrao : v.getAsBoolean();
        } catch (RuntimeException e) {
            return padrao;
        }
    }
}
