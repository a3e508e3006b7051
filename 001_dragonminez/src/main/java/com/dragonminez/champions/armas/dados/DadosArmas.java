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

/**
 * O conjunto de dados JSON das armas. Os índices de clipe só fazem sentido se os dois lados montarem a mesma
 * lista, então esta classe é o único dono dela.
 */
public final class DadosArmas {

    /** Clipes que sempre ganham índice, mesmo sem o JSON citá-los. */
    public static final String[] CLIPES_FIXOS = {
            "combat.rea_chao", "combat.rea_levanta",
            "combat.rea_lancado_cima", "combat.rea_lancado_baixo", "combat.rea_lancado_costas",
            "combat.rea_media_costas", "combat.rea_media_flanco_esq", "combat.rea_media_flanco_dir",
            "combat.rea_media_rosto"
    };


    public final JsonObject estilos;
    public final JsonObject cenas;
    /** Tabelas genéricas (de "tabelas" nas lâminas) + as extras que ainda não existiam. */
    public final Map<String, Tabela> tabelas;
    /** Tabelas por arma, na ordem de K.ARMAS_IDS. */
    public final List<Map<String, Tabela>> porArma;
    public final String hash;

    /**
     * This list and indiceClipe are changed only through addClipe. A clip's index is its position
     * in this list.
     */
    private final List<String> clipes = new ArrayList<>();
    private final Map<String, Integer> indiceClipe = new HashMap<>();

    public DadosArmas(JsonObject estilos, JsonObject laminas, JsonObject cenas, String hash) {
        this(estilos, laminas, cenas, hash, null, null);
    }

    /**
     * As tabelas e clipes extras vêm da Luta Divina e podem faltar. Uma tabela extra com o mesmo nome de uma
     * das lâminas não a substitui.
     */
    public DadosArmas(JsonObject estilos, JsonObject laminas, JsonObject cenas, String hash,
                      Map<String, Tabela> tabelasExtra, List<String> clipesExtra) {
        this.estilos = estilos;
        this.cenas = cenas == null ? new JsonObject() : cenas;
        this.hash = hash;

        Map<String, Tabela> genericas = new LinkedHashMap<>();
        if (laminas != null && laminas.has("tabelas")) {
            for (Map.Entry<String, JsonElement> e : laminas.getAsJsonObject("tabelas").entrySet()) {
                // Each table entry must be an object with "n" and "v", or construction throws.
                genericas.put(e.getKey(), tabela(e.getKey(), e.getValue().getAsJsonObject()));
            }
        }
        if (tabelasExtra != null) {
            // putIfAbsent keeps the table from the blade data when an extra one has the same name.
            for (Map.Entry<String, Tabela> e : tabelasExtra.entrySet()) genericas.putIfAbsent(e.getKey(), e.getValue());
        }
        this.tabelas = Collections.unmodifiableMap(genericas);

        List<Map<String, Tabela>> porArma = new ArrayList<>();
        JsonObject pa = laminas != null && laminas.has("porArma") ? laminas.getAsJsonObject("porArma") : new JsonObject();
        // There is one map per id, empty when the JSON lacks that weapon, so a position in porArma
        // always matches the position in K.ARMAS_IDS.
        for (String id : K.ARMAS_IDS) {
            Map<String, Tabela> m = new LinkedHashMap<>();
            if (pa.has(id)) {
                for (Map.Entry<String, JsonElement> e : pa.getAsJsonObject(id).entrySet())
                    m.put(e.getKey(), tabela(e.getKey(), e.getValue().getAsJsonObject()));
            }
            porArma.add(Collections.unmodifiableMap(m));
        }
        this.porArma = Collections.unmodifiableList(porArma);

        // Clipes: estilos primeiro, depois os fixos, depois o que as cenas usarem, por fim os extras.
        if (estilos != null && estilos.has("clipes")) {
            for (String nome : estilos.getAsJsonObject("clipes").keySet()) addClipe(nome);
        }
        // Indexes depend on this order. Example: with 3 style clips, "combat.rea_chao" gets index
        // 3 unless a style already named it, in which case it keeps its earlier index. Reordering
        // these loops shifts every later index.
        for (String f : CLIPES_FIXOS) addClipe(f);
        for (Map.Entry<String, JsonElement> e : this.cenas.entrySet()) {
            // Keys starting with "_" and values that are not objects are not scenes.
            if (e.getKey().startsWith("_") || !e.getValue().isJsonObject()) continue;
            JsonObject c = e.getValue().getAsJsonObject();
            for (String fase : new String[]{"atk", "vit"}) {
                if (c.has(fase) && c.getAsJsonObject(fase).has("clipe"))
                    addClipe(c.getAsJsonObject(fase).get("clipe").getAsString());
            }
            if (c.has("soltura") && c.getAsJsonObject("soltura").has("reacao"))
                addClipe(c.getAsJsonObject("soltura").get("reacao").getAsString());
        }
        if (clipesExtra != null) for (String c : clipesExtra) addClipe(c);
    }

    private void addClipe(String nome) {
        // A duplicate keeps its first index and a null name is ignored, so repeats never shift
        // later clips.
        if (nome == null || indiceClipe.containsKey(nome)) return;
        indiceClipe.put(nome, clipes.size());
        clipes.add(nome);
    }

    private static Tabela tabela(String nome, JsonObject o) {
        // "n" and "v" are required. A missing one throws and aborts the whole construction.
        int n = o.get("n").getAsInt();
        JsonArray va = o.getAsJsonArray("v");
        double[] v = new double[va.size()];
        for (int i = 0; i < v.length; i++) v[i] = va.get(i).getAsDouble();
        return new Tabela(nome, n, v);
    }

    /** O nome do clipe no índice dado, ou null fora da lista; indiceClipe devolve -1 para nome desconhecido. */
    public String clipe(int id) { return id >= 0 && id < clipes.size() ? clipes.get(id) : null; }
    public int indiceClipe(String nome) { Integer i = nome == null ? null : indiceClipe.get(nome); return i == null ? -1 : i; }
    public int nClipes() { return clipes.size(); }

    /**
     * A tabela com o nome dado: a da arma no índice, se existir, senão a genérica.
     */
    public Tabela tabela(String nome, int armaNaMao) {
        // A negative or out-of-range index, or a weapon without this table, falls back to the
        // generic table.
        Tabela t = armaNaMao >= 0 && armaNaMao < porArma.size() ? porArma.get(armaNaMao).get(nome) : null;
        return t != null ? t : tabelas.get(nome);
    }

    /** A cena com o id dado, ou null se não existir ou não for um objeto. */
    public JsonObject cena(String id) {
        return cenas.has(id) && cenas.get(id).isJsonObject() ? cenas.getAsJsonObject(id) : null;
    }

    /** Ids de estilo conhecidos pelo JSON. */
    public List<String> estilosIds() {
        List<String> r = new ArrayList<>();
        // Returns a new list on every call, empty when there is no "estilos" object.
        if (estilos != null && estilos.has("estilos")) r.addAll(estilos.getAsJsonObject("estilos").keySet());
        return r;
    }

}
