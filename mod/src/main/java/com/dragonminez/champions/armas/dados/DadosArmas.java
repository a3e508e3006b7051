package com.dragonminez.champions.armas.dados;

import com.dragonminez.champions.armas.logica.K;
import com.dragonminez.champions.armas.logica.Tabela;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// o conjunto de dados das armas já lido: os JSONs (estilos, as tabelas de
// lâminas e as cenas de agarrão) e os CLIPES - a tabela de nomes por índice.
// O índice de cada clipe sai da ordem da receita: os clipes do estilos.json,
// os fixos abaixo e os que as cenas pedem, sem repetir.
// As tabelas por arma têm prioridade sobre as tabelas gerais do laminas.json.
public final class DadosArmas {
    /**
     * The order here sets the clip indices. These come right after the clips from estilos.json, so
     * reordering renumbers every clip after them.
     */
    public static final String[] CLIPES_FIXOS = {
            "combat.rea_chao", "combat.rea_levanta",
            "combat.rea_lancado_cima", "combat.rea_lancado_baixo",
            // reações às costas
            "combat.rea_lancado_costas", "combat.rea_media_costas",
            // reações de contato lateral/frontal
            "combat.rea_media_flanco_esq", "combat.rea_media_flanco_dir",
            "combat.rea_media_rosto"
    };

    public final JsonObject estilos;
    public final JsonObject cenas;
    public final Map<String, Tabela> tabelas;
    /**
     * Index i matches position i in K.ARMAS_IDS. There is one map per id even when porArma has no
     * entry for it.
     */
    public final List<Map<String, Tabela>> porArma; // uma por arma, na ordem de K.ARMAS_IDS
    public final String hash;

    private final List<String> clipes = new ArrayList<>();
    private final Map<String, Integer> indiceClipe = new HashMap<>();

    public DadosArmas(JsonObject estilos, JsonObject laminas, JsonObject cenas, String hash) {
        this(estilos, laminas, cenas, hash, null, null);
    }

    /**
     * As tabelas e clipes extras vêm da Luta Divina e podem faltar. Uma tabela extra com o mesmo
     * nome de uma das lâminas não a substitui; os clipes extras entram depois dos das cenas.
     */
    public DadosArmas(JsonObject estilos, JsonObject laminas, JsonObject cenas, String hash,
                      Map<String, Tabela> tabelasExtra, List<String> clipesExtra) {
        this.estilos = estilos;
        this.cenas = cenas == null ? new JsonObject() : cenas;
        this.hash = hash;

        // LinkedHashMap keeps the order of laminas.json. An entry without "n" or "v", or one that
        // is not an object, throws.
        Map<String, Tabela> tb = new LinkedHashMap<>();
        if (laminas != null && laminas.has("tabelas")) {
            for (Map.Entry<String, JsonElement> e : laminas.getAsJsonObject("tabelas").entrySet()) {
                tb.put(e.getKey(), tabela(e.getKey(), e.getValue().getAsJsonObject()));
            }
        }
        if (tabelasExtra != null) {
            // putIfAbsent keeps the table from laminas.json when an extra one has the same name.
            for (Map.Entry<String, Tabela> e : tabelasExtra.entrySet()) tb.putIfAbsent(e.getKey(), e.getValue());
        }
        tabelas = Collections.unmodifiableMap(tb);

        List<Map<String, Tabela>> porFam = new ArrayList<>();
        JsonObject pa = laminas != null && laminas.has("porArma")
                ? laminas.getAsJsonObject("porArma") : new JsonObject();
        for (String familia : K.ARMAS_IDS) {
            Map<String, Tabela> mapa = new LinkedHashMap<>();
            if (pa.has(familia)) {
                for (Map.Entry<String, JsonElement> e : pa.getAsJsonObject(familia).entrySet()) {
                    mapa.put(e.getKey(), tabela(e.getKey(), e.getValue().getAsJsonObject()));
                }
            }
            porFam.add(Collections.unmodifiableMap(mapa));
        }
        porArma = Collections.unmodifiableList(porFam);

        // a receita dos clipes: os do estilos.json, os fixos acima, e o que as cenas pedem.
        if (estilos != null && estilos.has("clipes")) {
            for (String id : estilos.getAsJsonObject("clipes").keySet()) addClipe(id);
        }
        for (String id : CLIPES_FIXOS) addClipe(id);
        for (Map.Entry<String, JsonElement> e : this.cenas.entrySet()) {
            // Keys starting with "_" and values that are not objects are not scenes and add no
            // clips.
            if (e.getKey().startsWith("_") || !e.getValue().isJsonObject()) continue;
            JsonObject cena = e.getValue().getAsJsonObject();
            for (String lado : new String[]{"atk", "vit"}) {
                if (cena.has(lado) && cena.getAsJsonObject(lado).has("clipe")) {
                    addClipe(cena.getAsJsonObject(lado).get("clipe").getAsString());
                }
            }
            if (cena.has("soltura") && cena.getAsJsonObject("soltura").has("reacao")) {
                addClipe(cena.getAsJsonObject("soltura").get("reacao").getAsString());
            }
        }
        if (clipesExtra != null) for (String id : clipesExtra) addClipe(id);
    }

    /**
     * The first occurrence keeps its index. Repeats and null are ignored, so indices never shift.
     */
    private void addClipe(String id) {
        if (id == null || indiceClipe.containsKey(id)) return;
        indiceClipe.put(id, clipes.size());
        clipes.add(id);
    }

    private static Tabela tabela(String clipe, JsonObject o) {
        int n = o.get("n").getAsInt();
        JsonArray a = o.getAsJsonArray("v");
        double[] v = new double[a.size()];
        // Every value in "v" is read as a double. A non-numeric element throws.
        for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsDouble();
        return new Tabela(clipe, n, v);
    }

    // ─── a tabela de nomes ──────────────────────────────────────────────────

    public String clipe(int i) {
        // Out of range gives null, not an exception.
        return i >= 0 && i < clipes.size() ? clipes.get(i) : null;
    }

    /**
     * Returns -1 for an unknown or null id.
     */
    public int indiceClipe(String id) {
        Integer i = id == null ? null : indiceClipe.get(id);
        return i == null ? -1 : i;
    }

    public int nClipes() {
        return clipes.size();
    }

    /**
     * The per-weapon table wins over the general one. An armaStat out of range uses only the
     * general tables. Returns null if neither has the clip.
     */
    public Tabela tabela(String clipe, int armaStat) {
        Tabela t = armaStat >= 0 && armaStat < porArma.size() ? porArma.get(armaStat).get(clipe) : null;
        return t != null ? t : tabelas.get(clipe);
    }

    public JsonObject cena(String id) {
        return cenas.has(id) && cenas.get(id).isJsonObject() ? cenas.getAsJsonObject(id) : null;
    }

    /** Os ids de estilo do manifesto (ordem de declaração). */
    public List<String> estilosIds() {
        // Builds a new list on each call.
        List<String> out = new ArrayList<>();
        if (estilos != null && estilos.has("estilos")) {
            out.addAll(estilos.getAsJsonObject("estilos").keySet());
        }
        return out;
    }
}
