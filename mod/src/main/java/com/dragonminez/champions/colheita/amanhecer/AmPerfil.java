/*
 * Describes how a show's blocks are ordered and classified. The built-in AMANHECER profile has a
 * fixed sequence and hand-written block sets. Profiles for other resources are derived from a
 * loaded AmShow by doShow and cached per resource path by doRecurso. proximo, anterior and
 * primeiro walk the profile's sequence while skipping blocks the given show lacks. janelaGenerica
 * gives a block's time window from the same fields doShow uses to decide which blocks travel.
 */
package com.dragonminez.champions.colheita.amanhecer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AmPerfil {

    public final String id;

    public final String recurso;

    /**
     * Kept private and copied by sequencia() so callers cannot reorder the shared array.
     */
    private final String[] sequencia;

    private final Set<String> etapasShow;

    private final Set<String> foraDoMapa;

    private final Set<String> comViagem;

    public final boolean mundoAmanhecer;

    public final boolean v4;

    public final String prefixoTexto;

    /**
     * Values are RGB integers reduced to their low 24 bits.
     */
    public final Map<String, Integer> vozes;

    public final String etapaContagem;

    public final boolean pularPermitido;

    /**
     * An empty map means som returns each name unchanged.
     */
    public final Map<String, String> sons;

    private AmPerfil(String id, String recurso, String[] sequencia,
                     Set<String> etapasShow, Set<String> foraDoMapa, Set<String> comViagem,
                     boolean mundoAmanhecer, boolean v4, String prefixoTexto,
                     Map<String, Integer> vozes, String etapaContagem, boolean pularPermitido,
                     Map<String, String> sons) {
        this.id = id;
        this.recurso = recurso;
        this.sequencia = sequencia;
        this.etapasShow = etapasShow;
        this.foraDoMapa = foraDoMapa;
        this.comViagem = comViagem;
        this.mundoAmanhecer = mundoAmanhecer;
        this.v4 = v4;
        this.prefixoTexto = prefixoTexto;
        this.vozes = vozes;
        this.etapaContagem = etapaContagem;
        this.pularPermitido = pularPermitido;
        this.sons = sons;
    }

    /**
     * Keeps insertion order and collapses duplicates; the result cannot be modified.
     */
    private static Set<String> conj(String... v) {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        Collections.addAll(s, v);
        return Collections.unmodifiableSet(s);
    }

    /**
     * etapasShow here also lists names such as ATO1 and ATO4 that are not in the block sequence,
     * so emShowEtapa accepts them too.
     */
    public static final AmPerfil AMANHECER = new AmPerfil(
            "amanhecer_2026", "/assets/dragonminez/colheita/amanhecer/show.json",
            new String[]{"abertura", "guardiao1", "batida1", "guardiao2",
                    "furia", "aurora", "amanhecer", "viagem", "geada"},
            conj("CONVOCACAO", "ABERTURA", "GUARDIAO1", "BATIDA1", "GUARDIAO2",
                    "FURIA", "AURORA", "AMANHECER", "VIAGEM", "GEADA",
                    "ATO1", "GUARDIAO", "BATIDA", "ATO4"),
            conj("viagem", "geada"),                                    // blocos fora do mapa
            conj("abertura", "batida1", "furia", "viagem"),             // blocos com viagem
            true /* mundoAmanhecer */, true /* v4 */, "am.", Collections.emptyMap(),
            null /* etapaContagem */, true /* pularPermitido */,
            Collections.emptyMap() /* sons vazio ⇒ identidade */);

    /**
     * Identity check, so a derived profile with the same id is never treated as AMANHECER.
     */
    public boolean amanhecer() { return this == AMANHECER; }

    /**
     * Names without a mapping, and every name when sons is empty, come back as given.
     */
    public String som(String bloco) {
        if (bloco == null || sons.isEmpty()) return bloco;
        String mapeado = sons.get(bloco);
        return mapeado == null ? bloco : mapeado;
    }

    public String[] sequencia() { return sequencia.clone(); }

    public Set<String> etapasShow() { return etapasShow; }

    public Set<String> blocosForaDoMapa() { return foraDoMapa; }

    public Set<String> blocosComViagem() { return comViagem; }

    public boolean emShowEtapa(String etapa) { return etapa != null && etapasShow.contains(etapa); }

    /**
     * Derived profiles have an empty foraDoMapa, so for them every non-null, non-empty block
     * counts as off the map; for AMANHECER a null block gives false.
     */
    public boolean blocoForaDoMapa(String bloco) {
        return amanhecer() ? foraDoMapa.contains(bloco) : bloco != null && !bloco.isEmpty();
    }

    public boolean blocoComViagem(String bloco) { return bloco != null && comViagem.contains(bloco); }

    /**
     * Returns the first block after bloco that the show contains, e.g. abertura, guardiao1,
     * batida1 with guardiao1 absent gives batida1 for abertura. Null if bloco is not in the
     * sequence or nothing present follows it.
     */
    public String proximo(AmShow show, String bloco) {
        boolean achou = false;
        for (String b : sequencia) {
            if (achou && show.bloco(b) != null) return b;
            if (b.equals(bloco)) achou = true;
        }
        return null;
    }

    /**
     * Returns the last present block before bloco, or null when bloco is first, absent or null.
     * Unlike primeiro, show must be non-null here.
     */
    public String anterior(AmShow show, String bloco) {
        String ultimo = null;
        for (String b : sequencia) {
            if (b.equals(bloco)) return ultimo;
            if (show.bloco(b) != null) ultimo = b;
        }
        return null;
    }

    /**
     * A null show gives null instead of failing.
     */
    public String primeiro(AmShow show) {
        for (String b : sequencia) {
            if (show != null && show.bloco(b) != null) return b;
        }
        return null;
    }

    /**
     * Only non-null profiles are stored, so a resource that fails to load is retried on every
     * call.
     */
    private static final Map<String, AmPerfil> DO_RECURSO = new ConcurrentHashMap<>();

    /**
     * The default path, null and the empty string all map to AMANHECER without loading anything.
     */
    public static AmPerfil doRecurso(String recurso) {
        if (recurso == null || recurso.isEmpty()
                || "/assets/dragonminez/colheita/amanhecer/show.json".equals(recurso)) return AMANHECER;
        AmPerfil cache = DO_RECURSO.get(recurso);
        if (cache != null) return cache;
        AmShow show = AmShow.doRecurso(recurso);
        if (show == null) return null;
        AmPerfil p = doShow(show, recurso);
        DO_RECURSO.put(recurso, p);
        return p;
    }

    /**
     * Values the perfil object omits default to the show's id and an empty text prefix. The step
     * set is fixed to SHOW and CONTAGEM, and no block is off the map.
     */
    public static AmPerfil doShow(AmShow show, String recurso) {
        JsonObject perf = show.perfilCru;
        String pid = perf != null && perf.has("id") && perf.get("id").isJsonPrimitive()
                ? perf.get("id").getAsString() : show.id;
        String prefixo = perf != null && perf.has("textos") && perf.get("textos").isJsonPrimitive()
                ? perf.get("textos").getAsString() : "";
        Map<String, Integer> vozes = new HashMap<>();
        if (perf != null && perf.has("vozes") && perf.get("vozes").isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : perf.getAsJsonObject("vozes").entrySet()) {
                if (!en.getValue().isJsonPrimitive()) continue;
                // An optional leading # is stripped, e.g. "#FF8800" gives 0xFF8800, and the mask
                // cuts "1234567" to 0x234567. Strings that fail to parse, including values above
                // the int range, are skipped silently.
                String hex = en.getValue().getAsString();
                try { vozes.put(en.getKey(),
                        Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16) & 0xFFFFFF);
                } catch (NumberFormatException ignored) {}
            }
        }
        // The order comes from the show itself rather than a fixed list.
        String[] seq = show.ordem.toArray(new String[0]);
        Set<String> comViag = new LinkedHashSet<>();
        for (String b : seq) {
            AmShow.Bloco bl = show.bloco(b);
            if (bl == null) continue;
            // A block travels if it has both tele bounds or a non-empty lugar array. These are the
            // same two sources janelaGenerica reads.
            boolean tele = !Double.isNaN(bl.teleDe) && !Double.isNaN(bl.teleAte);
            JsonArray kf = bl.cru != null && bl.cru.has("lugar") && bl.cru.get("lugar").isJsonArray()
                    ? bl.cru.getAsJsonArray("lugar") : null;
            if (tele || (kf != null && !kf.isEmpty())) comViag.add(b);
        }
        return new AmPerfil(pid, recurso, seq, conj("SHOW", "CONTAGEM"), conj(),
                Collections.unmodifiableSet(comViag),
                false, false, prefixo, Collections.unmodifiableMap(vozes),
                "CONTAGEM", pularPermitido(perf), sons(perf));
    }

    /**
     * Both key and value must start with "dragonminez:"; other entries are dropped.
     */
    public static Map<String, String> sons(JsonObject perf) {
        if (perf == null || !perf.has("sons") || !perf.get("sons").isJsonObject())
            return Collections.emptyMap();
        Map<String, String> mapa = new HashMap<>();
        for (Map.Entry<String, JsonElement> en : perf.getAsJsonObject("sons").entrySet()) {
            if (!en.getValue().isJsonPrimitive()) continue;
            if (!en.getKey().startsWith("dragonminez:")) continue;
            String v = en.getValue().getAsString();
            if (!v.startsWith("dragonminez:")) continue;
            mapa.put(en.getKey(), v);
        }
        return Collections.unmodifiableMap(mapa);
    }

    /**
     * Only a JSON boolean true enables skipping; the string "true" does not.
     */
    public static boolean pularPermitido(JsonObject perf) {
        return perf != null && perf.has("pularPermitido")
                && perf.get("pularPermitido").isJsonPrimitive()
                && perf.get("pularPermitido").getAsJsonPrimitive().isBoolean()
                && perf.get("pularPermitido").getAsBoolean();
    }

    /**
     * The tele bounds win when both are set. Otherwise each lugar entry [t, _, dur] gives [t,
     * t+dur], with dur defaulting to 6 and floored at 0.5. The result is the last entry in array
     * order with t <= desde, or the first valid entry if none qualifies. E.g. [[2],[10,0,3],[20]]
     * gives [10,13] for desde 12 and [2,8] for desde 1.
     */
    public static double[] janelaGenerica(AmShow.Bloco b, double desde) {
        if (b == null) return null;
        if (!Double.isNaN(b.teleDe) && !Double.isNaN(b.teleAte)) {
            return new double[]{b.teleDe, b.teleAte};
        }
        JsonArray kf = b.cru != null && b.cru.has("lugar") && b.cru.get("lugar").isJsonArray()
                ? b.cru.getAsJsonArray("lugar") : null;
        if (kf == null || kf.isEmpty()) return null;
        double[] melhor = null;
        for (JsonElement el : kf) {
            if (!el.isJsonArray() || el.getAsJsonArray().isEmpty()) continue;
            JsonArray kfa = el.getAsJsonArray();
            double t;
            // Entries whose first element is not readable as a number are skipped.
            try { t = kfa.get(0).getAsDouble(); } catch (RuntimeException ignored) { continue; }
            double dur = 6.0;
            if (kfa.size() > 2 && kfa.get(2).isJsonPrimitive() && kfa.get(2).getAsJsonPrimitive().isNumber()) {
                dur = Math.max(0.5, kfa.get(2).getAsDouble());
            }
            if (melhor == null || t <= desde) melhor = new double[]{t, t + dur};
        }
        return melhor;
    }
}
