package com.dragonminez.champions.almas.memorias.cliente;

import com.dragonminez.champions.almas.memorias.comum.AlmasFalas;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Leitura da projeção do servidor para o pilar Memórias, restrita à alma ativa: o estado de cada
 * memória e os dados do painel. Nova a cada desenho, para a aba sempre mostrar o que o servidor
 * confirmou.
 */
public final class MemoriasModelo {

    public enum Estado {
        BLOQUEADA, ANDAMENTO, PRONTA, COLETADA;
        static Estado de(String s) {
            for (Estado e : values()) if (e.name().equals(s)) return e;
            // Any unknown or null state string becomes BLOQUEADA.
            return BLOQUEADA;
        }
    }

    public record Memoria(int n, Estado estado, String tipo, int atual, int meta,
                          int prova, int abre, long xp, int fragmentos) {}

    public String definicao = ""; // definição da alma ATIVA — vai também nos pedidos de coleta
    public String chave;          // chave da alma ATIVA em AlmasFalas — null se não houver
    public boolean carregando;
    public boolean dominio;
    public int coletadas;
    public final List<Memoria> memorias = new ArrayList<>();

    /** Constrói do JSON da projeção, pegando a fatia da alma identificada por {@code almaId}.
        JSON malformado devolve um modelo vazio que só guarda definição e chave, sem explodir. */
    public static MemoriasModelo ler(JsonObject projecao, String almaId) {
        MemoriasModelo m = new MemoriasModelo();
        // With null input the model is empty, with definicao "" and chave null.
        if (projecao == null || almaId == null) return m;
        try {
            // A definição da alma ativa vem da lista de almas.
            if (projecao.has("almas") && projecao.get("almas").isJsonArray()) {
                for (var e : projecao.getAsJsonArray("almas")) {
                    JsonObject a = e.getAsJsonObject();
                    // The first entry with a matching id wins; entries without an id are skipped.
                    if (a.has("id") && almaId.equals(a.get("id").getAsString())) {
                        m.definicao = a.get("definicao").getAsString();
                        break;
                    }
                }
            }
            // Set before any later return, so even a model with no memories carries the soul's
            // key.
            m.chave = AlmasFalas.chaveDaAlma(m.definicao);

            if (!projecao.has("memorias") || !projecao.get("memorias").isJsonObject()) return m;
            JsonObject mem = projecao.getAsJsonObject("memorias");
            m.carregando = mem.has("carregando") && mem.get("carregando").getAsBoolean();
            // While the server reports loading, the memory list stays empty.
            if (m.carregando || !mem.has("defs")) return m;

            JsonObject defs = mem.getAsJsonObject("defs");
            // A soul with no entry in defs gives an empty list.
            if (!defs.has(m.definicao)) return m;
            JsonObject d = defs.getAsJsonObject(m.definicao); // fatia da alma ATIVA
            m.dominio = d.get("dom").getAsBoolean();
            m.coletadas = d.get("col").getAsInt();
            for (var e : d.getAsJsonArray("m")) {
                JsonObject x = e.getAsJsonObject();
                m.memorias.add(new Memoria(x.get("n").getAsInt(),
                        Estado.de(x.get("est").getAsString()),
                        x.get("tipo").getAsString(),
                        x.get("at").getAsInt(), x.get("meta").getAsInt(),
                        x.get("prova").getAsInt(), x.get("abre").getAsInt(),
                        x.get("xp").getAsLong(), x.get("fr").getAsInt()));
            }
        } catch (RuntimeException ruim) {
            // Any missing field or wrong type drops the partly filled list. chave is still null if
            // the failure came before it was set.
            MemoriasModelo vazio = new MemoriasModelo(); // corpo malformado de pacote → aba vazia, nunca crash
            vazio.definicao = m.definicao;
            vazio.chave = m.chave;
            return vazio;
        }
        return m;
    }

    /** Memória de índice {@code n}, ou null se ausente. */
    public Memoria memoria(int n) {
        // Linear scan. With duplicate n, the first match is returned.
        for (Memoria x : memorias) if (x.n == n) return x;
        return null;
    }
}
