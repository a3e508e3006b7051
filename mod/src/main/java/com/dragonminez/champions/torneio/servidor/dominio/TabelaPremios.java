package com.dragonminez.champions.torneio.servidor.dominio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Quem leva o quê, por colocação. As chaves seguem {@link Colocacao#ORDEM}; posições sem prêmio
 * não são guardadas.
 */
public final class TabelaPremios {

    public static final TabelaPremios VAZIA = new TabelaPremios(Map.of());

    /** Teto de prêmios por posição. */
    private static final int MAX_POR_POSICAO = 8;

    private final Map<String, List<Premio>> porPosicao;

    private TabelaPremios(Map<String, List<Premio>> porPosicao) {
        // Rebuilds the map in Colocacao.ORDEM order. Keys outside that order and empty lists are
        // dropped, and lists are copied as immutable.
        Map<String, List<Premio>> ordenado = new LinkedHashMap<>();
        for (String chave : Colocacao.ORDEM) {
            List<Premio> l = porPosicao.get(chave);
            if (l != null && !l.isEmpty()) ordenado.put(chave, List.copyOf(l));
        }
        this.porPosicao = Collections.unmodifiableMap(ordenado);
    }

    /** Só posições com prêmio — nunca lista vazia. */
    public Map<String, List<Premio>> mapa() {
        return porPosicao;
    }

    public List<Premio> de(String posicao) {
        return porPosicao.getOrDefault(posicao, List.of());
    }

    public boolean vazia() {
        return porPosicao.isEmpty();
    }

    /** O título do campeão, se houver; senão, vazio. */
    public String tituloDoCampeao() {
        // Position "1" is the champion, and the first title found there is returned.
        for (Premio p : de("1"))
            if (p.tipo() == Premio.Tipo.TITULO) return p.valor();
        return "";
    }

    /** Se há algum prêmio na tabela. */
    public boolean premiado() {
        return !vazia();
    }

    /** Acrescenta um prêmio à colocação. Imutável: devolve a tabela nova. */
    public TabelaPremios com(String posicao, Premio premio) {
        String chave = Colocacao.normalizar(posicao);
        // A position that does not normalize, or a null prize, returns this same table.
        if (chave == null || premio == null) return this;
        Map<String, List<Premio>> m = new LinkedHashMap<>(porPosicao);
        java.util.ArrayList<Premio> l = new java.util.ArrayList<>(m.getOrDefault(chave, List.of()));
        // A position already holding 8 prizes is left as is, with no error.
        if (l.size() >= MAX_POR_POSICAO) return this;
        l.add(premio);
        m.put(chave, l);
        return new TabelaPremios(m);
    }

    /** Tira a colocação inteira; posição nula limpa a tabela toda. */
    public TabelaPremios sem(String posicao) {
        if (posicao == null) return VAZIA;
        String chave = Colocacao.normalizar(posicao);
        // An unknown position returns this same table.
        if (chave == null) return this;
        Map<String, List<Premio>> m = new LinkedHashMap<>(porPosicao);
        m.remove(chave);
        return new TabelaPremios(m);
    }

    public JsonObject paraJson() {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, List<Premio>> e : porPosicao.entrySet()) {
            JsonArray a = new JsonArray();
            for (Premio p : e.getValue()) a.add(p.paraJson());
            o.add(e.getKey(), a);
        }
        return o;
    }

    /**
     * Lê posição → lista de prêmios (ou um prêmio solto). Chave desconhecida ou prêmio inválido
     * vira aviso em {@code erros}, sem impedir a leitura do resto.
     */
    public static TabelaPremios deJson(JsonObject o, List<String> erros) {
        if (o == null) return VAZIA;
        Map<String, List<Premio>> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getKey().startsWith("_")) continue; // chaves com "_" são ignoradas

            String posicao = Colocacao.normalizar(e.getKey());
            if (posicao == null) {
                if (erros != null) erros.add("colocação desconhecida: " + e.getKey());
                continue;
            }
            // Keys that normalize to the same position share one list. A list left empty is
            // dropped by the constructor.
            List<Premio> l = m.computeIfAbsent(posicao, k -> new java.util.ArrayList<>());
            JsonElement v = e.getValue();
            java.util.List<JsonElement> itens = new java.util.ArrayList<>();
            // Any other value, including null or a number, yields no items and no error.
            if (v != null && v.isJsonArray()) v.getAsJsonArray().forEach(itens::add);
            else if (v != null && v.isJsonObject()) itens.add(v); // objeto solto vale como um item

            for (JsonElement x : itens) {
                String[] erro = {""};
                // Premio.deJson writes its reason into erro[0]. An empty reason gets the generic
                // message.
                Premio p = x != null && x.isJsonObject() ? Premio.deJson(x.getAsJsonObject(), erro) : null;
                if (p == null) {
                    if (erros != null) erros.add(e.getKey() + ": "
                            + (erro[0].isEmpty() ? "prêmio inválido" : erro[0]));
                    continue;
                }
                // Items past 8 per position are dropped without a warning, while invalid ones are
                // still reported.
                if (l.size() < MAX_POR_POSICAO) l.add(p);
            }
        }
        return new TabelaPremios(m);
    }
}
